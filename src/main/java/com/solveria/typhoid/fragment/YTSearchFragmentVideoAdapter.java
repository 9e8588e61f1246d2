/*
 * Feeds the search screen's list from the fragment's three video lists by flattening them into one
 * sequence of section headers and video rows. While searching, it shows one header followed by the
 * search results. Otherwise a Recent header and the recent videos come first, then a Top header
 * and the top videos, and each section appears only if its list is non-empty. getCount, getItem
 * and getItemViewType each apply this same layout, and getView depends on them agreeing: a header
 * position yields a null item and view type 0.
 */
package com.solveria.typhoid.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

import java.text.NumberFormat;

class YTSearchFragmentVideoAdapter extends ArrayAdapter<YTSearchFragment.YTItem> {
    final YTSearchFragment fragment;

    YTSearchFragmentVideoAdapter(YTSearchFragment fragment, Context context, int resource) {
        super(context, resource);
        this.fragment = fragment;
    }

    /**
     * Each non-empty section adds its size plus one for its header. For example, 3 recent and 2
     * top videos give 4 + 3 = 7 rows, and searching with no results gives 0.
     */
    public int getCount() {
        int i = 0;
        boolean haveRecentVideos = true;
        boolean haveSearchVideos = fragment.mSearchVideos.size() > 0;
        if (fragment.mRecentVideos.size() <= 0) {
            haveRecentVideos = false;
        }
        boolean haveTopVideos = fragment.mTopVideos.size() > 0;
        if (fragment.isSearching()) {
            if (haveSearchVideos) {
                i = fragment.mSearchVideos.size() + 1;
            }
            return i;
        }
        if (haveRecentVideos) {
            i = fragment.mRecentVideos.size() + 1;
        }
        if (haveTopVideos) {
            i += fragment.mTopVideos.size() + 1;
        }
        return i;
    }

    public YTSearchFragment.YTItem getItem(int position) {
        boolean haveTopVideos = true;
        boolean haveRecentVideos = fragment.mRecentVideos.size() > 0;
        if (fragment.mTopVideos.size() <= 0) {
            haveTopVideos = false;
        }
        if (fragment.isSearching()) {
            if (position == 0) {
                return null;
            }
            return fragment.mSearchVideos.get(position - 1);
        } else if (position == 0) {
            return null;
        } else {
            // The row right after the recent videos is the Top header, so with 3 recent videos,
            // position 4 returns null.
            if (haveRecentVideos && position == fragment.mRecentVideos.size() + 1) {
                return null;
            }
            if (haveRecentVideos) {
                position--;
            }
            // Later positions are mapped into the top list by removing the recent rows and the Top
            // header. With 3 recent videos, position 5 becomes 4, then 1, then 0, which is the
            // first top video. A position that lands outside both lists returns null.
            if (position >= 0 && position < fragment.mRecentVideos.size()) {
                return fragment.mRecentVideos.get(position);
            }
            position -= fragment.mRecentVideos.size();
            if (haveTopVideos) {
                position--;
            }
            if (position < 0 || position >= fragment.mTopVideos.size()) {
                return null;
            }
            return fragment.mTopVideos.get(position);
        }
    }

    /**
     * Two view types let the list recycle header views and row views separately, so the
     * convertView handed back has the same type and the casts in getView hold.
     */
    public int getViewTypeCount() {
        return 2;
    }

    // Type 0 is a section header, type 1 a video row
    public int getItemViewType(int position) {
        int i = 1;
        if (fragment.isSearching()) {
            if (position == 0) {
                i = 0;
            }
            return i;
        }
        boolean haveRecentVideos = fragment.mRecentVideos.size() > 0;
        boolean haveTopVideos = fragment.mTopVideos.size() > 0;
        if (haveRecentVideos) {
            if (position == 0) {
                return 0;
            }
            if (position <= fragment.mRecentVideos.size()) {
                return 1;
            }
        }
        // Without top videos, every position not already matched as a recent row is treated as a
        // header.
        if (!haveTopVideos) {
            return 0;
        }
        if (haveRecentVideos) {
            // Shifts the position so the Top header lands at 0. With 3 recent videos, position 4
            // becomes 0 (header) and position 5 becomes 1 (row). Positions past the top list also
            // count as headers.
            position -= fragment.mRecentVideos.size() + 1;
        }
        if (position == 0 || position > fragment.mTopVideos.size()) {
            i = 0;
        }
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        YTSearchFragment.YTItem item = getItem(position);
        int type = getItemViewType(position);
        if (convertView == null) {
            if (type == 0) {
                convertView = new TextView(getContext());
            } else {
                convertView = (RelativeLayout) fragment.getActivity().getLayoutInflater().inflate(R.layout.youtube_row, null, false);
            }
        }
        if (type == 0) {
            String headerText;
            // Only position 0 can be the Recent header. Outside search mode, every other header is
            // the Top header, and so is position 0 when there are no recent videos.
            if (fragment.isSearching()) {
                headerText = " Search Results";
            } else if (position == 0 && fragment.mRecentVideos.size() > 0) {
                headerText = " Recent Videos";
            } else {
                headerText = " Top Videos";
            }
            TextView textView = (TextView) convertView;
            textView.setTypeface(AppState.INSTANCE.fontMedium);
            textView.setText(headerText);
            textView.setBackgroundColor(-2236963);
            textView.setTextSize(Util.getSp(getContext(), 6));
        } else {
            AQuery aq = new AQuery(convertView);
            aq.id(R.id.title).typeface(AppState.INSTANCE.fontMedium).text(item.title).id(R.id.thumbnail).image(item.thumbnailUrl);
            aq.id(R.id.duration).typeface(AppState.INSTANCE.fontRegular).text(item.duration + "").id(R.id.author).typeface(AppState.INSTANCE.fontLight).text(item.author);
            aq.id(R.id.views).typeface(AppState.INSTANCE.fontLight).text(NumberFormat.getInstance().format(item.views) + " views");
            // Tags the row with its item so code holding the view can get back the video it shows.
            convertView.setTag(item);
        }
        return convertView;
    }
}
