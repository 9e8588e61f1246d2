package com.solveria.typhoid;

import android.view.ViewGroup;

import com.solveria.typhoid.views.TileControlsView;
import com.solveria.typhoid.views.TileView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a stage tile raises its controls; their remove button takes the tile off every stage. */
@RunWith(RobolectricTestRunner.class)
public class StageTileControlsTest {
    @Test
    public void aTapRaisesATilesControlsWhoseRemoveTakesItOffEveryStage() throws Exception {
        final StageRoom r = StageRoom.withPhoto("ctl");
        final TileView tile = r.stage.getTileAt(0);
        tile.getStageView().performClick();
        Screens.await("the tile's controls", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return tile.isShowingControls();
            }
        });
        ViewGroup header = (ViewGroup) StagePeer.find(tile.getStageView(), TileControlsView.class).getChildAt(0);
        header.getChildAt(header.getChildCount() - 1).performClick();
        RoomTests.confirm();
        Screens.await("the tile off both stages", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return r.stage.getTileCount() == 0 && r.bob.stage().getTilesCount() == 0;
            }
        });
    }
}
