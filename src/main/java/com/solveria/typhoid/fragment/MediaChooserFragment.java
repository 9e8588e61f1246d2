/*
 * Shows a grid of media types in a dialog and hands the user's pick to the parent RoomFragment.
 * The grid position is the choice: MediaTypeAdapter draws entry i from ICONS[i] and LABELS[i], and
 * the click listener passes the position to onMediaTypeChosen. That method dismisses the dialog
 * and calls the matching RoomFragment method. The stageEmpty argument picks one of two titles.
 */
package com.solveria.typhoid.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveria.typhoid.R;

/**
 * The "add to room" sheet, shown by RoomFragment in its child fragment manager: take a photo, pick
 * one from the gallery, record a video or share a YouTube video. The choice is started from the
 * room screen, so the results land there.
 */
public class MediaChooserFragment extends DialogFragment {
    /**
     * These values equal grid positions, so they must stay in the same order as ICONS and LABELS;
     * a new type needs an entry at the same index in both arrays.
     */
    static final int TAKE_PHOTO = 0, CAMERA_ROLL = 1, RECORD_VIDEO = 2, YOUTUBE = 3, SNAPSHOTTER = 4;
    private static final int[] ICONS = {R.drawable.chooser_photo, R.drawable.chooser_gallery,
            R.drawable.chooser_video, R.drawable.chooser_youtube, R.drawable.chooser_snapshotter};
    private static final String[] LABELS = {"Take photo", "Camera roll", "Record video", "YouTube", "Snapshot"};

    static MediaChooserFragment newInstance(boolean stageEmpty) {
        MediaChooserFragment fragment = new MediaChooserFragment();
        Bundle args = new Bundle();
        // Read once in onCreateView to choose the title.
        args.putBoolean("stageEmpty", stageEmpty);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.media_chooser, container, false);
        ((TextView) root.findViewById(R.id.title)).setText(getArguments().getBoolean("stageEmpty")
                ? R.string.media_chooser_title_empty_stage : R.string.media_chooser_title);
        root.findViewById(R.id.media_chooser_close).setOnClickListener(new MediaChooserFragmentDismissListener(this));
        GridView grid = (GridView) root.findViewById(R.id.mediaTypeGridView);
        grid.setAdapter(new MediaTypeAdapter(getActivity()));
        grid.setOnItemClickListener(new MediaTypeClickListener());
        return root;
    }

    class MediaTypeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onMediaTypeChosen(position);
        }
    }

    void onMediaTypeChosen(int which) {
        // The parent is taken before dismiss; the cast fails when the dialog is shown anywhere
        // other than inside a RoomFragment.
        RoomFragment room = (RoomFragment) getParentFragment();
        dismiss();
        switch (which) {
            case TAKE_PHOTO:
                room.takePhoto();
                break;
            case CAMERA_ROLL:
                room.pickPhoto();
                break;
            case RECORD_VIDEO:
                room.recordVideo();
                break;
            case SNAPSHOTTER:
                room.snapshotStage();
                break;
            // YOUTUBE (3) lands here, as would any position without its own case.
            default:
                room.searchYoutube();
                break;
        }
    }

    static class MediaTypeAdapter extends ArrayAdapter<String> {
        MediaTypeAdapter(Context context) {
            // LABELS sets the adapter's count at five cells, so ICONS needs at least as many
            // entries or getView indexes past its end.
            super(context, R.layout.add_to_room_media_chooser, LABELS);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused when given; otherwise one is inflated.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.add_to_room_media_chooser, parent, false);
            ((ImageView) view.findViewById(R.id.media_icon)).setImageResource(ICONS[position]);
            ((TextView) view.findViewById(R.id.media_text)).setText(LABELS[position]);
            return view;
        }
    }
}
