/*
 * Shows a YouTube picker built entirely in code: a search box, a hidden preview player with
 * spinner and media controls, a share button and a list. Feeds are read off the UI path by
 * FeedTask on AppState's executor and applied by FeedDone on AppState's handler, into mTopVideos
 * when the query is null or mSearchVideos otherwise. Recent videos load from preferences in
 * onCreate and are rewritten by share. play resolves a stream URL asynchronously and starts a
 * repeating progress task that stopProgress cancels; share hands the selected video to the target
 * fragment and pops the back stack.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.views.MediaControlView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A YouTube picker: top videos and the ones shared lately, or the results of a search. A tap plays
 * the video above the list; "Share" hands it to the room screen that opened the search (its
 * target fragment, request code Constants.INTENT_ID_YOUTUBE), which sends it to the room.
 */
public class YTSearchFragment extends Fragment {
    private static final String TAG = Util.getLogTag(YTSearchFragment.class);
    /**
     * Preference key holding the recent videos as a JSON array of toJSON objects.
     */
    private static final String PREF_RECENT = "ytRecentVideos";
    /**
     * Caps what share saves; the in-memory list itself is not trimmed.
     */
    private static final int MAX_RECENT = 10;
    /**
     * Sent as max-results on every feed request.
     */
    private static final int PAGE = 25;

    /** One video, as the search feed describes it. */
    static class YTItem {
        String id;
        String title;
        String author;
        String thumbnailUrl;
        /** Display text, "m:ss". */
        String duration;
        int durationSeconds;
        long views;

        /**
         * Reads both the feed's field names and the names toJSON writes, so saved items parse
         * back: uploader falls back to author, duration to durationSeconds, viewCount to views.
         * Only id is required; a missing id throws JSONException, other missing fields become ""
         * or 0.
         */
        static YTItem fromJSON(JSONObject o) throws JSONException {
            YTItem item = new YTItem();
            item.id = o.getString("id");
            item.title = o.optString("title");
            item.author = o.optString("uploader", o.optString("author"));
            JSONObject thumbnail = o.optJSONObject("thumbnail");
            // A nested thumbnail object gives hqDefault, else sqDefault, else ""; without it the
            // flat thumbnailUrl written by toJSON is used.
            item.thumbnailUrl = thumbnail != null ? thumbnail.optString("hqDefault", thumbnail.optString("sqDefault"))
                    : o.optString("thumbnailUrl");
            item.durationSeconds = o.optInt("duration", o.optInt("durationSeconds"));
            item.duration = Util.durationString(item.durationSeconds);
            item.views = o.optLong("viewCount", o.optLong("views"));
            return item;
        }

        /**
         * Writes the keys fromJSON checks first, with a flat thumbnailUrl, so a save and reload
         * keeps every field.
         */
        JSONObject toJSON() throws JSONException {
            return new JSONObject().put("id", id).put("title", title).put("uploader", author)
                    .put("thumbnailUrl", thumbnailUrl).put("duration", durationSeconds).put("viewCount", views);
        }
    }

    VideoView mVideoView;
    YTItem mSelectedItem;
    MediaControlView mMediaControlView;
    View mSpinner;
    final List<YTItem> mSearchVideos = new ArrayList<YTItem>();
    final List<YTItem> mRecentVideos = new ArrayList<YTItem>();
    final List<YTItem> mTopVideos = new ArrayList<YTItem>();

    /**
     * Always trimmed; empty means the list is not in search mode.
     */
    private String mQuery = "";
    private YTSearchFragmentVideoAdapter mAdapter;
    private View mPreview;
    private Button mShareButton;
    /**
     * Handle of the repeating progress task; it must be cancelled before a new one starts or two
     * tasks would run.
     */
    private ScheduledFuture<?> mProgressFuture;

    public static YTSearchFragment newInstance() {
        return new YTSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing preference reads as an empty array; a bad entry ends the loop there,
            // keeping the items parsed before it.
            JSONArray recent = new JSONArray(AppState.INSTANCE.getPrefs().getString(PREF_RECENT, "[]"));
            for (int i = 0; i < recent.length(); i++) {
                mRecentVideos.add(YTItem.fromJSON(recent.getJSONObject(i)));
            }
        } catch (JSONException e) {
            OKLog.w(TAG, "bad recent videos: " + e);
        }
        // A null query marks the top-videos feed. It starts before onCreateView creates mAdapter,
        // which is why FeedDone checks the adapter for null.
        fetch("/feeds/api/standardfeeds/most_popular?v=2&alt=jsonc&max-results=" + PAGE, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity act = getActivity();
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        EditText search = new EditText(act);
        search.setId(R.id.searchInput);
        search.setHint("Search YouTube");
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener(new SearchActionListener());
        root.addView(search);

        FrameLayout preview = new FrameLayout(act);
        preview.setBackgroundColor(0xFF000000);
        preview.setVisibility(View.GONE);
        mVideoView = new VideoView(act);
        mVideoView.setId(R.id.videoPreview);
        mVideoView.setOnPreparedListener(new YTSearchFragmentPreparedListener(this));
        mVideoView.setOnCompletionListener(new YTSearchFragmentCompletionListener(this));
        mVideoView.setOnErrorListener(new YTSearchFragmentErrorListener(this));
        // The player is 200 dp tall; the preview stays GONE until a video is played.
        preview.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getDp(act, 200)));
        mSpinner = new ProgressBar(act);
        preview.addView(mSpinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mMediaControlView = new MediaControlView(act);
        mMediaControlView.setOnMediaControlChangeListener(new YTSearchFragmentMediaControlListener(this));
        preview.addView(mMediaControlView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        root.addView(preview);
        mPreview = preview;

        mShareButton = new Button(act);
        mShareButton.setId(R.id.shareButton);
        mShareButton.setText("Share to the room");
        mShareButton.setVisibility(View.GONE);
        mShareButton.setOnClickListener(new ShareClickListener());
        root.addView(mShareButton);

        ListView list = new ListView(act);
        list.setId(R.id.listView);
        mAdapter = new YTSearchFragmentVideoAdapter(this, act, 0);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new ItemClickListener());
        // Height 0 with weight 1 lets the list take all space left below the other views.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    class SearchActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Also accepts a hardware Enter key; checking ACTION_DOWN keeps the key release from
            // searching a second time.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                search(v.getText().toString());
                return true;
            }
            return false;
        }
    }

    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            share();
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            YTItem item = mAdapter.getItem(position);
            if (item != null) {
                play(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The controls are only switched to paused when playback was actually running.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mMediaControlView.setPlaying(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the repeating task and stops the player once the views are gone, so neither
        // keeps running.
        stopProgress();
        mVideoView.stopPlayback();
    }

    boolean isSearching() {
        return mQuery.length() > 0;
    }

    /**
     * An empty query goes back to the recent and top videos.
     */
    void search(String query) {
        // Whitespace-only input counts as empty. Old results are cleared and redrawn at once, so
        // they don't show while the new fetch runs; "lo fi " becomes "lo fi" and is sent as
        // q=lo%20fi.
        mQuery = query.trim();
        mSearchVideos.clear();
        mAdapter.notifyDataSetChanged();
        if (isSearching()) {
            fetch("/feeds/api/videos?v=2&alt=jsonc&max-results=" + PAGE + "&q=" + Uri.encode(mQuery), mQuery);
        }
    }

    /**
     * Reads a feed on the executor. query is null for the top videos; a search answer that comes
     * after the query changed is dropped.
     */
    private void fetch(String path, final String query) {
        // getString needs the fragment attached to a context.
        final String url = getString(R.string.youtube_host) + path;
        AppState.INSTANCE.executor.execute(new FeedTask(url, query));
    }

    class FeedTask implements Runnable {
        final String mUrl;
        final String mFeedQuery;

        FeedTask(String url, String query) {
            mUrl = url;
            mFeedQuery = query;
        }

        @Override
        public void run() {
            List<YTItem> items = new ArrayList<YTItem>();
            try {
                // The body is decoded as UTF-8; a missing data.items array gives an empty list
                // rather than an error.
                JSONArray found = new JSONObject(new String(Util.readUrl(mUrl), "UTF-8")).getJSONObject("data").optJSONArray("items");
                for (int i = 0; found != null && i < found.length(); i++) {
                    items.add(YTItem.fromJSON(found.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                OKLog.w(TAG, "youtube feed " + mUrl + " failed: " + e);
            }
            // Posts even after a failure, so a failed feed replaces the target list with an empty
            // one; the lists are only touched from the handler, never from the executor thread.
            AppState.INSTANCE.handler.post(new FeedDone(mFeedQuery, items));
        }
    }

    class FeedDone implements Runnable {
        final String mFeedQuery;
        final List<YTItem> mItems;

        FeedDone(String query, List<YTItem> items) {
            mFeedQuery = query;
            mItems = items;
        }

        @Override
        public void run() {
            // Top-feed answers always apply. A search answer applies only while its query is still
            // current: search "cat", then "dog", and a late "cat" answer is dropped because "cat"
            // differs from mQuery "dog".
            List<YTItem> target = mFeedQuery == null ? mTopVideos : mSearchVideos;
            if (mFeedQuery != null && !mFeedQuery.equals(mQuery)) {
                return;
            }
            target.clear();
            target.addAll(mItems);
            // Can be null when the answer arrives before onCreateView.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    // =================================================================
    // preview

    void play(YTItem item) {
        // The previous video's progress task and playback stop before switching, so the old stream
        // cannot keep updating the controls.
        stopProgress();
        mVideoView.stopPlayback();
        mSelectedItem = item;
        mPreview.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.VISIBLE);
        // Sharing needs a target fragment to receive the result, so the button shows only when one
        // is set.
        mShareButton.setVisibility(getTargetFragment() != null ? View.VISIBLE : View.GONE);
        mMediaControlView.setPlaying(false);
        mMediaControlView.setDurationTimer(item.durationSeconds);
        mMediaControlView.setProgress(0);
        // The URL arrives later; PreviewUrl keeps the item so the answer can be matched to the
        // current selection.
        Util.getYoutubeVideoUrl(getActivity(), item.id, new PreviewUrl(this, item));
    }

    static class PreviewUrl implements Util.OnYoutubeVideoUrl {
        final YTSearchFragment fragment;
        final YTItem item;

        PreviewUrl(YTSearchFragment fragment, YTItem item) {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        public void onSuccess(String url) {
            // Another video may have been picked meanwhile.
            if (fragment.mSelectedItem == item && fragment.getView() != null) {
                fragment.mVideoView.setVideoPath(url);
                fragment.mVideoView.start();
                // Runs at once and then every 100 ms; the handle is stored so stopProgress can
                // cancel it.
                fragment.mProgressFuture = AppState.INSTANCE.executor.scheduleAtFixedRate(
                        new YTSearchFragmentProgressTask(fragment), 0, 100, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onFailure() {
            // Errors for a video no longer selected, or after the views are gone, are ignored.
            if (fragment.mSelectedItem == item && fragment.getView() != null) {
                fragment.showPlayError();
            }
        }
    }

    private void stopProgress() {
        if (mProgressFuture != null) {
            // false lets a tick already running finish, but no further ticks run.
            mProgressFuture.cancel(false);
            mProgressFuture = null;
        }
    }

    void showPlayError() {
        // The preview stays visible; only the spinner is hidden under the toast.
        mSpinner.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Sorry, that video can't be played.", Toast.LENGTH_SHORT).show();
    }

    // =================================================================
    // sharing

    /**
     * Hands the video to the room screen, keeps it at the top of the recent videos and closes the
     * search.
     */
    void share() {
        YTItem item = mSelectedItem;
        Fragment room = getTargetFragment();
        // Does nothing without a selected video or a target fragment.
        if (item == null || room == null) {
            return;
        }
        // Walking backwards keeps removal from skipping entries and removes every copy of the id;
        // sharing B from [A, B, C] gives [B, A, C].
        for (int i = mRecentVideos.size() - 1; i >= 0; i--) {
            if (mRecentVideos.get(i).id.equals(item.id)) {
                mRecentVideos.remove(i);
            }
        }
        mRecentVideos.add(0, item);
        JSONArray recent = new JSONArray();
        try {
            // Saves at most MAX_RECENT items; a toJSON failure stops there, keeping the items put
            // before it.
            for (int i = 0; i < Math.min(MAX_RECENT, mRecentVideos.size()); i++) {
                recent.put(mRecentVideos.get(i).toJSON());
            }
        } catch (JSONException e) {
            OKLog.w(TAG, "recent videos not saved: " + e);
        }
        // apply writes in the background; the saved array replaces the whole previous value.
        AppState.INSTANCE.getPrefs().edit().putString(PREF_RECENT, recent.toString()).apply();
        Intent data = new Intent()
                .putExtra("youtubeId", item.id)
                .putExtra("title", item.title)
                .putExtra("thumbnailUrl", item.thumbnailUrl)
                .putExtra("duration", item.durationSeconds);
        // Calls the target's onActivityResult directly with the request code given to
        // setTargetFragment, bypassing the activity.
        room.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        // Closes the search by popping the back stack after the room has the video.
        getFragmentManager().popBackStack();
    }
}
