package com.solveria.typhoid.model;

import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the meta data on the Shared Space.
 * Maintains the state and provides methods for updating the state. This allows a local representation
 * that can be changed locally and undone if needed, separate from any view meta data.
 */
public class SharedSpace {
    private static final String TAG = Util.getLogTag(SharedSpace.class);

    /**
     * Means no tile is enlarged. updateProps also falls back to it when an id matches no tile.
     */
    public static final int ENLARGED_TILE_ID_DEFAULT = -1;
    /**
     * addTile drops tiles beyond this cap, so an ADD or REPLACE carrying more tiles keeps only the
     * first ones that fit.
     */
    public static final int MAX_TILES = 4;

    private int mEnlargedTileId = ENLARGED_TILE_ID_DEFAULT;
    private List<Tile> mTiles;

    /**
     * Holds the tile list and enlarged id from before the last local update. It is null after
     * setMetadata or an undo, which allows one level of undo.
     */
    private List<Tile> mLocalUndoTiles;
    private int mLocalUndoEnlargedTileId;

    public SharedSpace(String roomId) {
        mTiles = new ArrayList<Tile>(MAX_TILES);
    }

    /**
     * Undo the last local update (if any) to this instance.
     *
     * @return true if an update was undone, otherwise false
     */
    public boolean undoLocalUpdateIfValid() {
        boolean updated = false;
        if (mLocalUndoTiles != null) {
            mTiles = mLocalUndoTiles;
            mEnlargedTileId = mLocalUndoEnlargedTileId;
            mLocalUndoTiles = null;
            updated = true;
        }
        return updated;
    }

    private void updateTile(Tecate.MediaTile updatedTile) {
        for (Tile t : mTiles) {
            // There is no break, so every tile with a matching id is updated.
            if (t.getId() == updatedTile.getId()) {
                t.update(updatedTile);
            }
        }
    }

    /**
     * The snapshot is taken before any change. A second local update overwrites it, so only the
     * latest local update can be undone. Props are applied before tile changes, so an enlarged id
     * is checked against the tiles as they were before this update.
     */
    public void applyLocalUpdate(Tecate.SharedSpaceUpdate update) {
        // apply without an ack from the server
        // UPDATE changes tiles in place, so the snapshot holds copies
        mLocalUndoTiles = new ArrayList<Tile>(MAX_TILES);
        for (Tile t : mTiles) {
            mLocalUndoTiles.add(Tile.makeTile(t.getMetadata()));
        }
        mLocalUndoEnlargedTileId = mEnlargedTileId;
        if (update.hasProps()) {
            updateProps(update.getProps());
        }
        switch (update.getType()) {
            case ADD:
                for (Tecate.MediaTile t : update.getTilesList()) {
                    addTile(t);
                }
                break;
            case REMOVE:
                for (Tecate.MediaTile t : update.getTilesList()) {
                    removeTile(t.getId());
                }
                break;
            case REMOVE_ALL:
                clearTiles();
                break;
            case REPLACE:
                clearTiles();
                for (Tecate.MediaTile t : update.getTilesList()) {
                    addTile(t);
                }
                break;
            case UPDATE:
                for (Tecate.MediaTile t : update.getTilesList()) {
                    updateTile(t);
                }
                break;
            default:
                OKLog.i(TAG, "Ignoring update to shared space"
                        + update);
        }
    }

    public void setMetadata(Tecate.SharedSpaceMetadata m) {
        // Server metadata replaces the local state, so any pending undo is dropped. Tiles are
        // added before props here, so the enlarged id is checked against the new tiles.
        mLocalUndoTiles = null;
        clearTiles();
        for (Tecate.MediaTile t : m.getTilesList()) {
            addTile(t);
        }
        updateProps(m.getProps());
    }

    private void updateProps(Tecate.SharedSpaceProps props) {
        if (props.hasEnlargedTileId()) {
            int enlargedTileId = props.getEnlargedTileId();
            // Null the enlarged tile if we're passed a tileId that doesn't exist in our shared
            // space model. Otherwise set it to whatever we're told.
            if (enlargedTileId != ENLARGED_TILE_ID_DEFAULT &&
                    getTile(enlargedTileId) == null) {
                mEnlargedTileId = ENLARGED_TILE_ID_DEFAULT;
            } else {
                mEnlargedTileId = enlargedTileId;
            }
        }
    }

    public List<Tile> getTiles() {
        return mTiles;
    }

    public void addTile(Tecate.MediaTile tile) {
        if (mTiles.size() < MAX_TILES) {
            Tile t = Tile.makeTile(tile);
            // A null from Tile.makeTile is skipped and does not count toward MAX_TILES.
            if (t != null)
                mTiles.add(t);
        }
    }

    public void clearTiles() {
        mTiles.clear();
    }

    public void removeTile(Tile tile) {
        mTiles.remove(tile);
    }

    public void removeTile(int tileId) {
        Tile toRemove = null;
        for (Tile t : mTiles) {
            if (t.getId() == tileId) {
                toRemove = t;
                break;
            }
        }
        if (toRemove != null) {
            removeTile(toRemove);
        }
    }

    public Tile getTile(int tileId) {
        for (Tile t : mTiles) {
            if (t.getId() == tileId) {
                return t;
            }
        }
        return null;
    }

    public int getEnlargedTileId() {
        return mEnlargedTileId;
    }
}
