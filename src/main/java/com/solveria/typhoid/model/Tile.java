/*
 * Wraps a Tecate.MediaTile message in a small class hierarchy: makeTile picks the subclass from
 * the message type, and the factory methods build new tiles from room messages or from a stream
 * publisher. The messages are immutable, so every setter merges the current message into a
 * builder, changes fields, and passes the result to update, which swaps it in only when type and
 * id match. Random tile ids and background colors share one static Random. The color table is
 * filled once when the class loads, from app config or a built-in list.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.RoomManager;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Tile {
  private static final String TAG = Util.getLogTag(Tile.class);
  /**
   * Seeded once from the current time and shared by id and color picks across all tiles.
   */
  private static Random mRand = new Random(Util.now());

  /**
   * Current immutable tile message; it is replaced whole by update rather than edited in place.
   */
  protected Tecate.MediaTile mTile;
  /**
   * Fixed at construction from the message type and compared by update against each incoming
   * message.
   */
  protected Tecate.MediaTile.Type mType = Tecate.MediaTile.Type.UNKNOWN;

  private final static int[] DEFAULT_TILE_BACKGROUNDS = {
    0x69D3FF, // light blue
    0x00A4E8, // darker blue
    0x0081B6,
    0xFF4B60,
    0xA1D53B,
    0xFFDA44, // yellow
    0xA271DE,
    0x6E6E6E,
    0x000000,
  };

  /**
   * Filled by the static block below and never empty, because an empty or unreadable config list
   * falls back to the built-in colors.
   */
  public static final int[] TILE_BACKGROUNDS;
  static {
    List<Integer> bgColorList = null;
    // Any exception while reading the config is logged and leaves bgColorList null, so the
    // fallback applies. That includes a null list reaching size().
    try {
      Pickleback.Config config = AppState.INSTANCE.getConfig();
      bgColorList = config.getTileBackgroundsList();
      OKLog.i(TAG, "Found " + bgColorList.size() + " background colors for tiles");
    } catch (Exception ex) {
      OKLog.w(TAG, "Cannot find tile backgrounds from app config");
    }

    if (null == bgColorList || bgColorList.size() == 0) {
       OKLog.i(TAG, "Using default color list.");
       bgColorList = new ArrayList<Integer>(DEFAULT_TILE_BACKGROUNDS.length);
       for (int color : DEFAULT_TILE_BACKGROUNDS) {
         bgColorList.add(color);
       }
    }

    // Unboxed into a plain array so getNewBackgroundColor can index it directly.
    TILE_BACKGROUNDS = new int[bgColorList.size()];
    for (int i = 0; i < bgColorList.size(); i++) {
      TILE_BACKGROUNDS[i] = bgColorList.get(i);
    }
  }

  public static class UnknownTile extends Tile {
    public UnknownTile(Tecate.MediaTile tile) {
      // Assigns the message directly and leaves mType at UNKNOWN, so update accepts only messages
      // whose type is UNKNOWN.
      mTile = tile;
    }
  }

  public static class StreamTile extends Tile {
    public StreamTile(Tecate.MediaTile tile) {
      super(tile);
    }

    public String getPublisherId() {
      return mTile.getPublisherId();
    }
  }

  public static class VideoTile extends Tile {
    public String videoUrl;
    public boolean isYouTube;
    public String youTubeId;
    public long durationMs;
    public int videoHeight;
    public int videoWidth;

    public VideoTile(Tecate.MediaTile tile) {
      super(tile);
    }
  }

  public static class PhotoTile extends Tile {
    public PhotoTile(Tecate.MediaTile tile) {
      super(tile);
    }

    public Tecate.MediaTile setPhotoStackIndex(int index) {
      return setPhotoStackIndex(index, 0.0f);
    }

    /**
     * Moves the stack to index and returns a sparse message with only id, type, the new index and
     * a fresh timestamp, not the full merged tile. A positive zoomScale is stored and both content
     * offsets are reset to 0. Zero or negative clears all three fields, so the getters below then
     * report -1.
     */
    public Tecate.MediaTile setPhotoStackIndex(int index, float zoomScale) {
      Tecate.MediaTile.Builder builder =
          Tecate.MediaTile.newBuilder().mergeFrom(mTile)
              .setPhotoStackIndex(index);

      if (zoomScale > 0f) {
        builder.setPhotoStackZoomScale(zoomScale)
            .setPhotoStackContentOffsetX(0f)
            .setPhotoStackContentOffsetY(0f);
      } else {
        builder.clearPhotoStackZoomScale()
            .clearPhotoStackContentOffsetX()
            .clearPhotoStackContentOffsetY();
      }

      Tecate.MediaTile photoTile = builder.build();
      // Applies the full merged tile locally before the returned sparse copy is built from mTile's
      // id and type.
      update(photoTile);

      return Tecate.MediaTile.newBuilder()
          .setId(mTile.getId())
          .setType(mTile.getType())
          .setPhotoStackIndex(index)
          .setPhotoStackLastChangeTimestamp(Util.now())
          .build();
    }

    public float getPhotoStackZoomScale() {
      Tecate.MediaTile t = getMetadata();
      // Returns -1 when no zoom is set, for example after setPhotoStackIndex(i) with its default
      // 0.0 scale.
      return t.hasPhotoStackZoomScale() ? t.getPhotoStackZoomScale() : -1f;
    }

    public void setPhotoStackZoomScale(float scale) {
      Tecate.MediaTile photoTile =
          Tecate.MediaTile.newBuilder().mergeFrom(mTile)
              .setPhotoStackZoomScale(scale)
              .build();
      update(photoTile);
    }

    public float getPhotoStackContentOffsetX() {
      Tecate.MediaTile t = getMetadata();
      return t.hasPhotoStackContentOffsetX() ? t.getPhotoStackContentOffsetX() : -1f;
    }

    public float getPhotoStackContentOffsetY() {
      Tecate.MediaTile t = getMetadata();
      return t.hasPhotoStackContentOffsetY() ? t.getPhotoStackContentOffsetY() : -1f;
    }

    /**
     * The ints are widened into the float offset fields, and the zoom scale is left unchanged.
     */
    public void setPhotoStackContentOffsets(int offsetX, int offsetY) {
      Tecate.MediaTile photoTile =
          Tecate.MediaTile.newBuilder().mergeFrom(mTile)
              .setPhotoStackContentOffsetX(offsetX)
              .setPhotoStackContentOffsetY(offsetY)
              .build();
      update(photoTile);
    }
  }

  public static class MessageTile extends Tile {
    public MessageTile(Tecate.MediaTile tile) {
      super(tile);
    }

    public boolean isSticker() {
      return getType() == Tecate.MediaTile.Type.STICKER;
    }

    public int getStickerId() {
      return mTile.getStickerId();
    }

    public String getTextBody() {
      return mTile.getTextBody();
    }

    public void setNewBackground() {
      // Passing the current color makes the picker redraw until it gets a different one.
      int color = Tile.getNewBackgroundColor( getBackground() );
      setNewBackground(color);
    }

    public void setNewBackground(int color) {
      Tecate.MediaTile newTile = Tecate.MediaTile.newBuilder().mergeFrom(mTile)
          .setBackgroundColor(color)
          .build();
      update(newTile);
    }

    public String getMessageId() {
      return mTile.getMessageId();
    }

    // Room message type value: 7 for stickers, 0 for text.
    public int getPBMessageTypeVal() {
      return isSticker() ? 7 : 0;
    }

    public int getBackground() {
      return mTile.getBackgroundColor();
    }

    public String getSenderId() {
      return mTile.getCreatorId();
    }

    public String getSenderName() {
      return mTile.getCreatorName();
    }
  }

  /**
   * Dispatches on the message's own type. TEXT and STICKER share MessageTile, and any other type
   * becomes an UnknownTile.
   */
  public static Tile makeTile(Tecate.MediaTile tile) {
    switch (tile.getType()) {
      case PHOTO_STACK:
        return new PhotoTile(tile);

      case VIDEO:
        return new VideoTile(tile);

      case STREAM:
        return new StreamTile(tile);

      case TEXT:
      case STICKER:
        return new MessageTile(tile);

      default:
        return new UnknownTile(tile);
    }
  }

  public static int getNewTileId() {
    int id;
    do {
      // Draws from 0 to Integer.MAX_VALUE - 2 and redraws while RoomManager reports the id already
      // in the shared space, so the id is unique there at the time of the check.
      id = mRand.nextInt(Integer.MAX_VALUE - 1);
    } while (RoomManager.INSTANCE.sharedSpaceContainsTileId(id));
    return id;
  }

  /**
   * Returns null when the message type isn't handled, or when a text or sticker message's room
   * can't be found. Otherwise the built tile goes through makeTile, so the tile type set here
   * picks the subclass.
   */
  public static Tile makeNewTileForMessage(Room.Message message) {
    Tile tile = null;

    Tecate.MediaTile.Builder tileBuilder = Tecate.MediaTile.newBuilder()
        .setId(getNewTileId())
        .setFeaturerId(AppState.INSTANCE.getMyId())
        .setMessageId(message.getId());

    switch (message.getType()) {
      // text and sticker messages
      case 0:
      case 7:
        Room r = AppState.INSTANCE.getRoom(message.getRoomId());
        if (null == r) {
          OKLog.w(TAG, "something went wrong. Can't find room for messsage "
                  + message);
          return tile;
        }

        // The creator name is resolved through the room, which is why the room lookup has to
        // succeed first.
        tileBuilder.setCreatorId(message.getFromId())
            .setCreatorName(r.getFromName(message));

        if (message.getType() == 0) {
          tileBuilder.setType(Tecate.MediaTile.Type.TEXT)
              .setTextBody(message.getBody());
        } else if (message.getType() == 7) {
          tileBuilder.setStickerId(message.getStickerId())
              .setType(Tecate.MediaTile.Type.STICKER);
        } else {
          OKLog.w(TAG, "Unsupported type " + message.getType());
          return tile;
        }

        // Passing -1 as the current color accepts the first draw from the built-in table, since
        // none of its entries equals -1.
        tileBuilder.setBackgroundColor(getNewBackgroundColor(-1));
        break;

      // single image message
      case 2: {
        // Prefers the thumbnail URL and falls back to the full image URL when no thumbnail is set.
        String url = message.hasThumbnailUrl() ?
            message.getThumbnailUrl()  : message.getImageUrl();
        tileBuilder.setType(Tecate.MediaTile.Type.PHOTO_STACK)
                .addPhotoStackImageUrls(url)
                .setPhotoStackIndex(0);
        break;
      }

      // photo stack message
      case 15:
        tileBuilder.setType(Tecate.MediaTile.Type.PHOTO_STACK)
            .setPhotoStackIndex(0);
        // Image URLs are appended in message order, so index 0 shows the first image.
        for (Pickleback.RoomMessage.PhotoStackImage imageInfo :
            message.getImages()) {
          tileBuilder.addPhotoStackImageUrls(imageInfo.getImageUrl());
        }
        break;

      // video messages
      case 1:
      case 10:
        // The message's thumbnail URL is stored in the tile's messageUrl field.
        tileBuilder.setType(Tecate.MediaTile.Type.VIDEO)
            .setTitle(message.getTitle())
            .setMessageUrl(message.getThumbnailUrl());
        break;

      default:
        return tile;
    }

    return makeTile(tileBuilder.build());
  }

  public static Tile makeStreamTile(String userId) {
    // Built directly as a StreamTile without going through makeTile. The given user is the
    // publisher and the local user is the featurer.
    Tecate.MediaTile t = Tecate.MediaTile.newBuilder()
        .setId(getNewTileId())
        .setType(Tecate.MediaTile.Type.STREAM)
        .setPublisherId(userId)
        .setFeaturerId(AppState.INSTANCE.getMyId())
        .build();
    return new StreamTile(t);
  }

  protected Tile() {
    // mType keeps its UNKNOWN default here.
    mTile = Tecate.MediaTile.getDefaultInstance();
  }

  protected Tile(Tecate.MediaTile tile) {
    mType = tile.getType();
    mTile = tile;
  }

  protected Tile(Tecate.MediaTile.Type type) {
    mType = type;
  }

  public Tecate.MediaTile.Type getType() {
    return mType;
  }

  public Tecate.MediaTile getMetadata() {
    return mTile;
  }

  public int getId() {
    Tecate.MediaTile t = getMetadata();
    return t.getId();
  }

  /**
   * Swaps in updated and returns the old message only when its type equals mType and its id equals
   * the current id. Otherwise the current message is kept and null is returned, so callers can
   * tell whether the change took effect.
   */
  public Tecate.MediaTile update(Tecate.MediaTile updated) {
    Tecate.MediaTile previous = null;

    if (mType.equals(updated.getType()) && getId() == updated.getId()) {
      previous = mTile;
      mTile = updated;
    }
    return previous;
  }

  public static int getNewBackgroundColor(int currentBackground) {
    int color;
    do {
      // Redraws while the pick equals currentBackground. With the nine built-in colors and a
      // current color taken from the table, each draw has an 8 in 9 chance of being accepted.
      color = TILE_BACKGROUNDS[mRand.nextInt(TILE_BACKGROUNDS.length)];
    } while (currentBackground == color);
    return color;
  }

  public boolean isLifted() {
    return mTile.getIsLifted();
  }

  public String getManipulatorId() {
    return mTile.getManipulatorId();
  }

  public int getManipulatorColor() {
    // For example, 0x00A4E8 becomes 0xFF00A4E8, and after clearManipulator stores 0 this returns
    // 0xFF000000.
    return mTile.getManipulatorColor() | 0xFF000000; // add full alpha
  }

  public void setManipulatorSelfId() {
    // Marks the local user as the tile's manipulator and leaves the manipulator color as it was.
    Tecate.MediaTile newTile =
        Tecate.MediaTile.newBuilder().mergeFrom(mTile)
            .setManipulatorId(AppState.INSTANCE.getMyId())
            .build();
    update(newTile);
  }

  public void clearManipulator() {
    Tecate.MediaTile newTile =
        Tecate.MediaTile.newBuilder().mergeFrom(mTile)
            .setManipulatorId("")
            .setManipulatorColor(0) // TODO: Need special color for nothing?
            .build();
    update(newTile);
  }
}
