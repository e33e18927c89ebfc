/*
 * Starts the app on the Sugar ORM application base and initializes Firebase once the superclass
 * setup has run.
 */
package de.lanbemex.groupalarm;

import com.google.firebase.FirebaseApp;
import com.orm.SugarApp;

public class App extends SugarApp {

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Firebase
        FirebaseApp.initializeApp(this);
    }
}
