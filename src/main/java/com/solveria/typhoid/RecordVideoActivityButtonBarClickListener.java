/*
 * Click handler holding a RecordVideoActivity whose onClick returns without taking any action.
 */
package com.solveria.typhoid;

import android.view.View;

class RecordVideoActivityButtonBarClickListener implements View.OnClickListener {
    final RecordVideoActivity activity;

    RecordVideoActivityButtonBarClickListener(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
