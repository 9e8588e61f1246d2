/*
 * Toggles the recommended-rooms show-at-launch setting when its control is clicked.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class RecommendedRoomsFragmentShowAtLaunchListener implements View.OnClickListener {
    final RecommendedRoomsFragment fragment;
    final RecommendedRoomsFragment self;
    
    RecommendedRoomsFragmentShowAtLaunchListener(RecommendedRoomsFragment p, RecommendedRoomsFragment p2) {
        fragment = p;
        self = p2;
    }

    @Override
    public void onClick(View v) {
        // The new value is the inverse of the check view's selected state; it is then saved and
        // drawn through self.
        boolean newValue = !fragment.mShowAtLaunchCheck.isSelected();
        self.setShowAtAppLaunch(newValue);
        self.updateShowAtAppLaunchView(newValue);
    }
}
