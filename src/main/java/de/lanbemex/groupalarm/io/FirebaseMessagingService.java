package de.lanbemex.groupalarm.io;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

public final class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// The "message" value of the data payload is passed on; a push without that key gives
		// null, which matches no message.
		onMessageReceived(this, message.getData().get("message"));
	}
	
	/**
	 * Starts the service, fetches the messages, and shows a notification for the one whose id
	 * matches the text before the first "|" in data. If none matches, SIP is restarted instead.
	 * Both actions are posted to the main thread.
	 */
	public static void onMessageReceived(final Context c, final String data) {
		CommService.getSingleton(c).performStart();
		
		CommService.getConnector(c).getMessages(new ResponseListener<Message[]>() {
			@Override
			public void response(final Message[] messages) {
				String search = data == null ? "" : data.split("\\|")[0];
				for (final Message message : messages) {
					if (search.equals(message.id)) {
						new Handler(Looper.getMainLooper()).post(() -> CommService.getSingleton(c).showMessageNotification(message));
						return;
					}
				}
				
				new Handler(Looper.getMainLooper()).post(() -> CommService.getSingleton(c).restartSip());
			}
			
			@Override
			public void error(Throwable e) {
				// The error is rethrown only if the crash reporter class can be loaded; otherwise
				// it is silently dropped.
				try {
					// Only rethrow when the crash reporter is present
					Class.forName("net.hockeyapp.android.CrashManager");
					throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
				} catch (ClassNotFoundException notPresent) {
				}
			}
		});
	}
}
