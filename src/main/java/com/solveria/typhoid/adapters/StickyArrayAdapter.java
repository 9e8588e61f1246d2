/*
 * Extends ArrayAdapter so a list of T shows one shared sticky header built by a
 * ContactCardFragment, and a single text row when there are no items. getCount and
 * isEmptyViewPosition work together here. Once a profile fragment is set, an empty adapter reports
 * one row and lazily builds mEmptyView. A subclass's getView then returns that view for position
 * 0. setProfileFragment has to be called for the header tabs and the empty row to appear.
 */
package com.solveria.typhoid.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.fragment.ContactCardFragment;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/*
 * ArrayAdapter that shows the profile tabs as its single sticky header and
 * a text row in place of the items when the list is empty.
 */
public class StickyArrayAdapter<T> extends ArrayAdapter<T> implements StickyListHeadersAdapter {
    private static final String TAG = Util.getLogTag(StickyArrayAdapter.class);
    /**
     * While null, an empty adapter reports zero rows and getHeaderView returns a blank View.
     */
    protected ContactCardFragment mProfileFragment;

    /**
     * Built lazily by initEmptyView; isEmptyViewPosition stays false until it exists.
     */
    protected TextView mEmptyView;

    public StickyArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void addAll(List<T> data) {
        super.addAll(data);
    }

    @Override
    public int getCount() {
        // With no items and a fragment set this returns 1, so the header and the empty-text row
        // still draw. With 3 items it returns 3, and with no items and no fragment it returns 0.
        int answer = super.getCount();
        if (answer == 0) {
            if (mProfileFragment != null) {
                if (mEmptyView == null) {
                    initEmptyView();
                }
                answer = 1;
            } else {
                answer = 0;
            }
        }
        return answer;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Separate view types keep the list from recycling the empty-text TextView as the
        // convertView of an item row.
        return isEmptyViewPosition(position) ? 0 : 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View answer;
        if (mProfileFragment != null) {
            if (convertView == null) {
                // The tabs are built once per header view and only refreshed when the list
                // recycles that view.
                convertView = mProfileFragment.createProfileTabs(parent);
            } else {
                mProfileFragment.updateProfileTabs(convertView);
            }
            answer = convertView;
        } else {
            answer = (convertView != null) ? convertView : new View(getContext());
        }
        return answer;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position gets the same id, so all rows sit under one header.
        return 1;
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    public void setEmptyViewText(String text) {
        // Creating the view here lets text be set before getCount first runs.
        if (mEmptyView == null) {
            initEmptyView();
        }
        mEmptyView.setText(text);
    }

    protected boolean isEmptyViewPosition(int position) {
        return mEmptyView != null && super.getCount() == 0 && position == 0;
    }

    private void initEmptyView() {
        mEmptyView = new TextView(getContext());
        mEmptyView.setTypeface(AppState.INSTANCE.fontRegular);
        mEmptyView.setTextColor(0xFF9D9D9D);
        mEmptyView.setGravity(Gravity.CENTER);
        int padding = Util.getDp(getContext(), 20);
        mEmptyView.setPadding(padding, padding, padding, padding);
        // Uses AbsListView.LayoutParams because the view is handed to the list as a row.
        mEmptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    }

    public void setProfileFragment(ContactCardFragment profileFragment) {
        mProfileFragment = profileFragment;
    }
}
