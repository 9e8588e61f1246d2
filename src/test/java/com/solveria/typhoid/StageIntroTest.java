package com.solveria.typhoid;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.solveria.typhoid.views.StageIntroView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My first visit to the stage page shows the stage's introduction, until its last page's Done. */
@RunWith(RobolectricTestRunner.class)
public class StageIntroTest {
    @Test
    public void myFirstVisitToTheStageShowsItsIntroductionUntilDone() throws Exception {
        StageRoom r = StageRoom.withPhoto("intro");
        ((ViewPager) r.main.findViewById(R.id.sharedSpaceViewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        StageIntroView intro = StagePeer.find(r.stage, StageIntroView.class);
        intro.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < intro.getChildCount(); i++) {
            Button next = intro.getChildAt(i).findViewById(R.id.stageNextButton);
            if (next.getText().toString().equals("Done")) {
                next.performClick();
            }
        }
        assertNull(StagePeer.find(r.stage, StageIntroView.class));
    }
}
