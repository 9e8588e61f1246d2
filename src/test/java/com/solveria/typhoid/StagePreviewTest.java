package com.solveria.typhoid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solveria.typhoid.views.MessageImageView;
import com.solveria.typhoid.views.TilePreviewDialog;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A photo tapped in the room's history shows in its preview, as the tile it makes on the stage. */
@RunWith(RobolectricTestRunner.class)
public class StagePreviewTest {
    @Test
    public void aPhotoTappedInTheHistoryShowsItsPreview() throws Exception {
        final StageRoom r = StageRoom.withPhoto("pre");
        final MessageImageView[] photo = new MessageImageView[1];
        Screens.await("the photo in the history", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return (photo[0] = StagePeer.find(r.main.findViewById(R.id.history), MessageImageView.class)) != null;
            }
        });
        for (int i = 0; i < photo[0].getChildCount(); i++) {
            if (photo[0].getChildAt(i).hasOnClickListeners()) {
                photo[0].getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TilePreviewDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
