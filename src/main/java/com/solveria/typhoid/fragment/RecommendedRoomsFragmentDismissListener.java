/*
 * Click listener that dismisses the RecommendedRoomsFragment passed as its second constructor
 * argument.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class RecommendedRoomsFragmentDismissListener implements View.OnClickListener {
    final RecommendedRoomsFragment fragment;
    final RecommendedRoomsFragment self;
        
    RecommendedRoomsFragmentDismissListener(RecommendedRoomsFragment p, RecommendedRoomsFragment p2) {
        fragment = p;
        self = p2;
    }

    @Override
    public void onClick(View v) {
        self.dismiss();
    }
}
