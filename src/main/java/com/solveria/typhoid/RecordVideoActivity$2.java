package com.solveria.typhoid;

import android.view.View;

/**
 * Keeps its activity, but clicking this listener takes no action.
 */
class RecordVideoActivity$2 implements View.OnClickListener {
    final RecordVideoActivity activity;

    RecordVideoActivity$2(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
