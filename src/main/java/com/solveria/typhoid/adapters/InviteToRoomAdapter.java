/*
 * Adapts a caller-supplied list of invite rows for a list view. Each row inflates its own view and
 * gives its view type as the ordinal of its row type. The list must be supplied through addAll
 * before any row is requested.
 */
package com.solveria.typhoid.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.RoomMemberInviteRow;

import java.util.List;

public class InviteToRoomAdapter extends ArrayAdapter<RoomMemberInviteRow> {
    private static final String TAG = Util.getLogTag(InviteToRoomAdapter.class);

    protected List<RoomMemberInviteRow> mRows;

    public InviteToRoomAdapter(Context ctx) {
        super(ctx, 0);
    }

    /**
     * Replaces the backing list by reference instead of appending to it. It does not call
     * notifyDataSetChanged, so a visible list redraws only once the caller notifies it.
     */
    public void addAll(List<RoomMemberInviteRow> collection) {
        mRows = collection;
    }

    @Override
    public int getCount() {
        return mRows != null ? mRows.size() : 0;
    }

    @Override
    public RoomMemberInviteRow getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return RoomMemberInviteRow.RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        RoomMemberInviteRow row = getItem(position);
        // the row's view type is its ordinal
        return row.getViewType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomMemberInviteRow row = getItem(position);
        // The context is cast to Activity to reach its layout inflater, so this adapter needs an
        // Activity context.
        return row.getView(((Activity)getContext()).getLayoutInflater(), convertView);
    }
}
