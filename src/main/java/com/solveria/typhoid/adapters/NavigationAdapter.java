/*
 * Drives a fixed navigation drawer list in which each position maps to one of the ROOMS, PEOPLE
 * and SETTINGS constants. Each row shows a label and an icon, and the rooms and people rows also
 * show a badge. Badge counts are read from the shared AppState inside getView, so they change only
 * when the list rebinds its rows.
 */
package com.solveria.typhoid.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;

public class NavigationAdapter extends BaseAdapter {

    public static final int ROOMS = 0;
    public static final int PEOPLE = 1;
    public static final int SETTINGS = 2;
    public static final int PROFILE = 3;

    /**
     * Row count returned by getCount; with the value 3 the rows are positions 0 to 2.
     */
    public static int MAX = 3;

    private Context mContext;

    public NavigationAdapter(Context ctx) {
        mContext = ctx;
    }

    @Override
    public int getCount() {
        return MAX;
    }

    /**
     * Rows carry no data object or id; getView picks each row's content from its position alone.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the previous row's badge state, so each case below sets the badge
        // visibility again.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.navigation_drawer_row, null);
        }

        TextView navigationLabel = (TextView)convertView.findViewById(R.id.navigation_label);
        TextView bageCountLabel = (TextView)convertView.findViewById(R.id.notification_icon_text);
        ImageView navigationIcon = (ImageView)convertView.findViewById(R.id.navigation_icon);
        View badge = convertView.findViewById(R.id.notification_icon);

        int badgeCount;

        switch (position) {
            case ROOMS:
                navigationLabel.setText(R.string.room_list_tab);
                navigationIcon.setImageResource(R.drawable.ic_rooms);

                // get the room badge count
                badgeCount = AppState.INSTANCE.getRoomBadgeCount();

                // A zero or negative count hides the badge, and INVISIBLE keeps its layout space,
                // unlike GONE. A count of 3 makes the badge visible with the text 3.
                if (badgeCount <= 0) {
                    badge.setVisibility(View.INVISIBLE);
                } else {
                    badge.setVisibility(View.VISIBLE);
                    bageCountLabel.setText(String.valueOf(badgeCount));
                }

                break;
            case PEOPLE:
                navigationLabel.setText(R.string.friends_tab);
                navigationIcon.setImageResource(R.drawable.ic_friends);

                // get the suggested friend count
                badgeCount = AppState.INSTANCE.getSuggestedFriendsCount();

                if (badgeCount <= 0) {
                    badge.setVisibility(View.INVISIBLE);
                } else {
                    badge.setVisibility(View.VISIBLE);
                    bageCountLabel.setText(String.valueOf(badgeCount));
                }

                break;
            case SETTINGS:
                navigationLabel.setText(R.string.menu_settings);
                navigationIcon.setImageResource(R.drawable.ic_settings);
                badge.setVisibility(View.INVISIBLE);
                break;
        }

        return convertView;
    }
}
