/*
 * Checks that a SharedSpace can undo a local update. It sets metadata with two text tiles, applies
 * a local update that edits one tile and enlarges the other, and requires the undo to restore both
 * the tile text and the enlarged tile.
 */
package com.solveria.typhoid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solveria.typhoid.Tecate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stage change that the server refuses is undone: the stage is as it was before it. */
@RunWith(RobolectricTestRunner.class)
public class SharedSpaceTest {
    @Test
    public void anUndoneUpdateBringsBackTheTileAndTheEnlargedOne() {
        SharedSpace space = new SharedSpace("r1");
        space.setMetadata(Tecate.SharedSpaceMetadata.newBuilder()
                .addTiles(Tecate.MediaTile.newBuilder().setId(7).setType(Tecate.MediaTile.Type.TEXT).setTextBody("Hello"))
                .addTiles(Tecate.MediaTile.newBuilder().setId(8).setType(Tecate.MediaTile.Type.TEXT).setTextBody("Hi"))
                .build());

        space.applyLocalUpdate(Tecate.SharedSpaceUpdate.newBuilder().setType(Tecate.SharedSpaceUpdate.Type.UPDATE)
                .addTiles(Tecate.MediaTile.newBuilder().setId(7).setType(Tecate.MediaTile.Type.TEXT).setTextBody("Bye"))
                .setProps(Tecate.SharedSpaceProps.newBuilder().setEnlargedTileId(8))
                .build());
        assertEquals("Bye", space.getTile(7).getMetadata().getTextBody());

        // The undo returns true because a local update was applied. Afterwards tile 7 reads
        // "Hello" again and the enlarged id is back at its default, as it was before the update.
        assertTrue(space.undoLocalUpdateIfValid());
        assertEquals("Hello", space.getTile(7).getMetadata().getTextBody());
        assertEquals(SharedSpace.ENLARGED_TILE_ID_DEFAULT, space.getEnlargedTileId());
    }
}
