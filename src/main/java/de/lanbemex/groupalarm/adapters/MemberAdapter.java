/*
 * Lists Members in item_member rows. The superclass writes each item's string form into the name
 * view, and getView then adds the phone number.
 */
package de.lanbemex.groupalarm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Member;

import java.util.List;

public class MemberAdapter extends ArrayAdapter<Member> {

    public MemberAdapter(Context context, List<Member> members) {
        super(context, R.layout.item_member, R.id.name, members);
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        v = super.getView(position, v, p);
        Member m = getItem(position);
        ((TextView)v.findViewById(R.id.phone_number)).setText(m.phone);

        return v;
    }
}
