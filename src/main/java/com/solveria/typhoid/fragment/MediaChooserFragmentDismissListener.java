/*
 * Dismisses the media chooser fragment when the view is clicked.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class MediaChooserFragmentDismissListener implements View.OnClickListener {
    final MediaChooserFragment fragment;
    
    MediaChooserFragmentDismissListener(MediaChooserFragment p) {
        fragment = p;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
