package com.solveria.typhoid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;

import com.solveria.typhoid.views.StageSnapshotPreview;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * When I change the stage, the server asks me for its picture, which becomes the room's stage
 * snapshot; the media chooser's snapshotter shows the stage with its shutter.
 */
@RunWith(RobolectricTestRunner.class)
public class StageSnapshotTest {
    @Test
    public void theStageIsSnapshotForTheRoomAndShownInTheSnapshotter() throws Exception {
        final StageRoom r = StageRoom.withPhoto("snap");
        Screens.await("the room's stage snapshot", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !AppState.INSTANCE.getRoom(r.room).getStageSnapshotUrl().isEmpty();
            }
        });
        r.main.findViewById(R.id.addContentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment chooser = (DialogFragment) RoomTests.top(r.main).getChildFragmentManager().findFragmentByTag("mediaChooser");
        ((GridView) chooser.getView().findViewById(R.id.mediaTypeGridView)).performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof StageSnapshotPreview && ShadowDialog.getLatestDialog().isShowing());
    }
}
