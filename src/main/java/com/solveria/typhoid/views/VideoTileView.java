/*
 * Shows a video tile that plays either a remote stream published into the room or, when there is
 * no publisher, a direct URL or YouTube video in a local VideoView. Stream frames arrive on a
 * TextureView passed to attachStream. handleStreamMetadata feeds playback state, dimensions,
 * duration and playhead into setState, surface sizing and the media controls. Seek and play/pause
 * from MediaControlView either drive the local VideoView or go out as room RPCs, and a pending
 * seek hides stale playhead reports. A header with title and volume indicator swaps places with
 * the controls as they show and fade.
 */
package com.solveria.typhoid.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.IncomingStream;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Pickleback.EmptyResponse;
import com.solveria.typhoid.Pickleback.StreamerVideoRequest;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.Tecate.StreamMetadata.StreamerVideoState;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.Tile;
import com.solveria.typhoid.model.Tile.VideoTile;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoTileView extends TileView implements TecateStreamView, Pickleback.Channel.CMRoomUpdatedListener {
    protected static final String TAG = Util.getLogTag(VideoTileView.class);
    /**
     * A single shared worker thread for every tile; it only schedules playhead polling, and the
     * actual UI work is posted back to the main handler.
     */
    private static ScheduledExecutorService sExecutor =  Executors.newScheduledThreadPool(1,
            new Util.NamedThreadFactory("VideoTileView.sExecutor"));
    private VolumeIndicatorView mVolumeIndicator;
    private TextureView mSurface;
    private RelativeLayout.LayoutParams mSurfaceLP;
    private TextView mTitleView;
    private ImageView mCoverImage;
    private String mCoverImageUrl;
    private LinearLayout mHeader;
    private RelativeLayout mPlayer;
    /**
     * The user's silence choice; setOnStage hands it to the stream only while the tile is on
     * stage.
     */
    private boolean mAudioSilenced;
    /**
     * Timestamp from Util.now() of the last volume level shown, used to throttle
     * handleVolumeUpdate.
     */
    private long mLastVolumeUpdate;
    private IncomingStream mIncomingStream;
    /**
     * Last playback state reported by stream metadata; null until the first report, so neither
     * play nor pause is sent before then.
     */
    private Tecate.StreamMetadata.StreamerVideoState mState;
    private String mPublisherId;
    private VideoView mVideoView;
    /**
     * Width divided by height of the remote stream; 0 means no dimensions have arrived yet, and
     * surface sizing is skipped until they do.
     */
    private double mAspectRatio;
    private int mContainerWidth;
    private int mContainerHeight;
    private MediaControlView mMediaControlView;
    private SeekBar mReadOnlySeekBar;
    /**
     * Target playhead of a seek sent to the room; -1 means none is outstanding.
     */
    private double mPendingSeek = -1;
    private ProgressBar mSpinner;
    private ScheduledFuture<?> mPlayheadFuture;
    /**
     * True while the controls fade-out animation runs, so it isn't started twice and a show
     * request can interrupt it.
     */
    private boolean mFadingControls;
    private TextView mError;
    /**
     * Set by onSizeChanged so the next changed layout pass reapplies the surface size once the new
     * bounds are in effect.
     */
    private boolean mNeedToLayoutSurfaceOnLayout = false;
    /**
     * When true, the next metadata carrying dimensions asks the room to play the video; it is
     * cleared only after that request succeeds.
     */
    private boolean mStartVideoOnTecateConnected = false;

    public VideoTileView(Context context, String roomId, String publisherId, SharedSpaceView sharedSpaceView) {
        super(context, roomId, sharedSpaceView);
        // init() builds every child view with mContext, so it must be set before init runs.
        mContext = context;
        mPublisherId = publisherId;
        init();
    }

    @Override
    protected void onShowControls() {
        OKLog.i(TAG, "onShowControls");
        // Acting while a fade-out is running lets a show request cancel it midway.
        if (mMediaControlView.getVisibility() != VISIBLE || mFadingControls) {
            // Dropping the fade-out listener stops its onAnimationEnd from setting the controls
            // INVISIBLE after they have been shown again.
            mMediaControlView.animate().setListener(null);
            mFadingControls = false;
            mMediaControlView.setVisibility(VISIBLE);
            mMediaControlView.animate().alpha(1);
            // The thin read-only seek bar and the full controls cross-fade: one goes to alpha 0 as
            // the other goes to 1.
            mReadOnlySeekBar.animate().alpha(0);
            mHeader.setVisibility(GONE);
        }
    }

    @Override
    protected void onHideControls() {
        // In local preview mode the controls stay up at all times, because there is no header-only
        // state to fall back to.
        if (!isVideoPreview()) {

            OKLog.i(TAG, "onHideControls");
            if (mMediaControlView.getVisibility() != INVISIBLE) {
                mMediaControlView.setVisibility(INVISIBLE);
                // Cancelling any running animations before forcing alpha keeps a late fade from
                // overriding these values.
                mMediaControlView.animate().cancel();
                mMediaControlView.setAlpha(0);
                mReadOnlySeekBar.animate().cancel();
                mReadOnlySeekBar.setAlpha(1);
            }
            mHeader.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onControlsFadingOut() {
        OKLog.i(TAG, "onControlsFadingOut");
        if (!mFadingControls) {
            mFadingControls = true;
            // The controls stay VISIBLE during the fade and become INVISIBLE only when the
            // animation ends, which also clears the fading flag.
            mMediaControlView.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
                @Override public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFadingControls = false;
                    mMediaControlView.setVisibility(INVISIBLE);
                }
            });
            mReadOnlySeekBar.animate().alpha(1);
        }
    }

    private boolean isVideoPreview() {
        Tile.VideoTile videoTile = (Tile.VideoTile)mTile;

        // Local preview needs a playable source, either YouTube or a direct URL, and no publisher
        // id; once a publisher stream exists, playback goes through the room instead.
        return (videoTile.isYouTube || videoTile.videoUrl != null) && Util.isNullOrEmpty(mPublisherId);
    }

    @Override
    protected void doRefreshTile() {
        setImage(mTile.getMetadata().getMessageUrl());
        setTitle(mTile.getMetadata().getTitle());
        // Any earlier local player and its spinner are torn down, and the cover image is restored,
        // before a new one may be built.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mPlayer.removeView(mVideoView);
            mPlayer.removeView(mSpinner);

            mCoverImage.setVisibility(VISIBLE);
            mCoverImage.setAlpha(1);
        }

        final VideoTile videoTile = (VideoTile)mTile;

        if (isVideoPreview()) {
            // The video has no publisher stream yet, so play it directly from its url within the client.

            mVideoView = new VideoView(mContext);
            mVideoView.setBackgroundColor(Color.BLACK);

            // A width of 0 makes sizeVideoView fall back to the screen width, since the tile may
            // not have been measured yet.
            sizeVideoView(0);

            // Inserting at the control view's index places the video below the controls in
            // z-order, so the controls stay on top.
            mPlayer.addView(mVideoView, mPlayer.indexOfChild(mMediaControlView));

            mSpinner = new ProgressBar(mContext);
            mSpinner.setIndeterminate(true);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    Util.getDp(mContext, 40), Util.getDp(mContext, 40));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mSpinner.setLayoutParams(lp);
            mPlayer.addView(mSpinner, mPlayer.indexOfChild(mMediaControlView));

            mMediaControlView.setDurationTimer(videoTile.durationMs / 1000.0);
            mMediaControlView.setPlaying(false);
            mMediaControlView.setVisibility(VISIBLE);
            mMediaControlView.setAlpha(1);
            mReadOnlySeekBar.setVisibility(GONE);

            // The previous poller is cancelled so only one playhead task runs per tile.
            if (mPlayheadFuture != null) {
                mPlayheadFuture.cancel(true);
                mPlayheadFuture = null;
            }

            mPlayheadFuture = sExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // VideoView may only be touched on the main thread, so each 100 ms tick posts
                    // the read there; it reads mVideoView at run time, so after a refresh it sees
                    // the new view.
                    AppState.INSTANCE.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoView.isPlaying()) {
                                // Integer division gives whole seconds: a position of 65400 ms
                                // sets progress 65.
                                int time = mVideoView.getCurrentPosition() / 1000;
                                mMediaControlView.setProgress(time);
                            }
                        }
                    });
                }
            }, 0, 100, TimeUnit.MILLISECONDS);

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The black background hides the empty surface until the first frame is ready;
                    // then the player, not the spinner or cover, is shown.
                    mVideoView.setBackgroundColor(Color.TRANSPARENT);
                    mVideoView.setVisibility(VISIBLE);
                    mSpinner.setVisibility(GONE);
                    mCoverImage.setVisibility(GONE);
                    mMediaControlView.setPlaying(true);
                }
            });
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mVideoView.setVisibility(GONE);
                    // Progress jumps to the maximum on completion, because the 100 ms poll only
                    // updates while isPlaying() is true.
                    mMediaControlView.setProgress(mMediaControlView.getMax());
                    mMediaControlView.setPlaying(false);
                }
            });
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    showPlayError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });


            if (videoTile.isYouTube) {
                // YouTube needs a playable URL resolved asynchronously first; playback starts only
                // once it arrives.
                Util.getYoutubeVideoUrl(getContext(), videoTile.youTubeId, new Util.OnYoutubeVideoUrl() {
                    @Override
                    public void onSuccess(String videoUrl) {
                        mVideoView.setVideoPath(videoUrl);
                        mVideoView.start();

                    }

                    @Override
                    public void onFailure() {
                        showPlayError();
                    }
                });
            } else if (videoTile.videoUrl != null) {
                mVideoView.setVideoPath(videoTile.videoUrl);
                mVideoView.start();
            }

            // Local playback hides the volume indicator and turns off stream volume updates.
            updateVolumeIndicator();
        }


        updateCanControlVideo();
    }

    private void updateCanControlVideo() {
        updateMediaControls();
    }

    private void showPlayError() {
        Util.shortToast("Sorry, we can't play that video");
    }

    /**
     * Hides or shows this view and its video surface on the stage.
     */
    @Override
    public void setHiddenInStage(boolean hiddenInStage) {
        super.setHiddenInStage(hiddenInStage);

        if (hiddenInStage) {
            setVisibility(View.GONE);
            if (mSurface != null) {
                mSurface.setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.VISIBLE);
            // The surface is shown again only for states where setState would also have it
            // visible; DONE and ERROR keep it hidden.
            if (mSurface != null &&
                    StreamerVideoState.DONE != mState &&
                    StreamerVideoState.ERROR != mState) {
                mSurface.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setOnStage(boolean onStage) {
        super.setOnStage(onStage);
        if (mIncomingStream != null) {
            // On stage the stream runs with the user's silence setting; off stage it is stopped
            // and its audio ignored, whatever that setting is.
            if (onStage) {
                mIncomingStream.setIgnoreAudio(mAudioSilenced);
                mIncomingStream.start();

            } else {
                mIncomingStream.setIgnoreAudio(true);
                mIncomingStream.stop();
            }
        }
    }

    private void init() {
        mPlayer = new RelativeLayout(mContext);
        mPlayer.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Children are stacked in add order: cover image, then controls, then the read-only seek
        // bar. Later inserts use these indexes to place the video views between them.
        addView(mPlayer);

        mCoverImage = new ImageView(mContext);
        mCoverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mCoverImage.setLayoutParams(matchParentCenteredParams());
        mPlayer.addView(mCoverImage);
        // Sizing of the stream surface stays off until both the aspect ratio and the container
        // size become nonzero.
        mAspectRatio = 0;

        mContainerWidth = 0;
        mContainerHeight = 0;

        mMediaControlView = new MediaControlView(mContext);
        mMediaControlView.setAlpha(0);
        mMediaControlView.setVisibility(INVISIBLE);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mPlayer.addView(mMediaControlView, rlp);

        // This bar only mirrors the remote playhead while the full controls are hidden; being
        // disabled keeps it from taking touches.
        mReadOnlySeekBar = new SeekBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        mReadOnlySeekBar.setAlpha(1);
        mReadOnlySeekBar.setIndeterminate(false);
        mReadOnlySeekBar.setEnabled(false);
        //noinspection deprecation
        mReadOnlySeekBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.media_ctrl_progress_bar));

        rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, Util.getDp(mContext, 2));
        rlp.leftMargin = Util.getDp(mContext, 15);
        rlp.rightMargin = Util.getDp(mContext, 15);
        rlp.bottomMargin = Util.getDp(mContext, 20);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mPlayer.addView(mReadOnlySeekBar, rlp);

        mMediaControlView.setOnMediaControlChangeListener(new MediaControlView.OnMediaControlChangeListener() {
            @Override
            public void onSeek(float percent) {
                if (mVideoView != null) {
                    VideoTile tile = (VideoTile)mTile;

                    // The fraction is applied to the tile's duration in milliseconds: 0.5 of
                    // 120000 ms seeks to 60000 ms.
                    mVideoView.seekTo(Math.round(tile.durationMs * percent));
                } else {
                    // For a room video, the target is worked out in the control's own duration
                    // units and kept pending. handleStreamMetadata then ignores playhead reports
                    // until one comes within 1 of it.
                    mPendingSeek = (double) mMediaControlView.getMax() * percent;
                    StreamerVideoRequest req = StreamerVideoRequest.newBuilder()
                            .setStreamId(mPublisherId)
                            .setPlayhead(mPendingSeek)
                            .build();
                    PicklebackClient.INSTANCE.SeekRoomVideo(mRoomId, req, null);

                    if (mIncomingStream != null) {
                        // Frames already buffered from before the seek are dropped so the old
                        // position is not shown.
                        mIncomingStream.clearStreamBuffer();
                    }

                    mControlsView.resetFadeOutDelay();
                }
            }

            @Override
            public void onPlayPauseClicked() {
                if (mVideoView != null) {
                    // The button is updated at once from the local player's own state.
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                        mMediaControlView.setPlaying(false);

                    } else {
                        mVideoView.start();
                        mMediaControlView.setPlaying(true);
                    }

                } else {
                    // For a room video the button flips right away, ahead of the server; only
                    // PLAYING, PAUSED and DONE send a request, and other states, including no
                    // state yet, send nothing.
                    if (mState == StreamerVideoState.PLAYING) {
                        StreamerVideoRequest req = StreamerVideoRequest.newBuilder()
                                .setStreamId(mPublisherId)
                                .build();
                        PicklebackClient.INSTANCE.PauseRoomVideo(mRoomId, req, null);

                        if (mIncomingStream != null) {
                            mIncomingStream.clearStreamBuffer();
                        }

                        mMediaControlView.setPlaying(false);

                    } else if (mState == StreamerVideoState.PAUSED ||
                            mState == StreamerVideoState.DONE) {
                        StreamerVideoRequest req = StreamerVideoRequest.newBuilder()
                                .setStreamId(mPublisherId)
                                .build();
                        PicklebackClient.INSTANCE.PlayRoomVideo(mRoomId, req, null);

                        mMediaControlView.setPlaying(true);
                    }

                    mControlsView.resetFadeOutDelay();
                }
            }

            @Override
            public void onUserChange() {
                mControlsView.resetFadeOutDelay();
            }
        });

        mVolumeIndicator = new VolumeIndicatorView(mContext, this);
        mVolumeIndicator.setVisibility(GONE);
        mVolumeIndicator.setOnStateToggledListener(new VolumeIndicatorView.OnStateToggledListener() {
            @Override
            public void onStateToggled() {
                updateVolumeIndicator();
            }
        });

        mTitleView = new TextView(mContext);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setMaxLines(2);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        mHeader = new LinearLayout(mContext);
        mHeader.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The indicator shares the header with the title; the header is added to this view after
        // the player, so it draws above the video.
        mHeader.addView(mVolumeIndicator);
        mHeader.addView(mTitleView);
        mHeader.setPadding(Util.getDp(mContext, 10), Util.getDp(mContext, 5),
                Util.getDp(mContext, 10), Util.getDp(mContext, 5));
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(mHeader, rlp);

        mAudioSilenced = false;

        // Play/pause visibility is computed once here; it is recomputed on layout changes and room
        // updates.
        updateCanControlVideo();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mContainerWidth = w;
        mContainerHeight = h;

        // The size is applied at once and again on the next changed layout, so the new container
        // bounds are used.
        setSurfaceLayoutParams();
        mNeedToLayoutSurfaceOnLayout = true;

        if (mVideoView != null) {
            // A local player is resized to the new tile width; sizeVideoView falls back to the
            // screen width only when the width is 0.
            sizeVideoView(w);
        }
    }

    private void updateVolumeIndicator() {
        boolean volumeUpdate = false;
        if (mVideoView != null) {
            mVolumeIndicator.setVisibility(GONE);

        } else {
            mVolumeIndicator.setState(mVolumeIndicator.isMuted(), mAudioSilenced);

            // For a stream, the indicator is shown in the action sheet or while muted or silenced.
            // Only then does the stream send volume updates to drive it.
            if (isTileInActionSheet() || mVolumeIndicator.isMutedOrSilenced()) {
                mVolumeIndicator.setVisibility(VISIBLE);
                volumeUpdate = true;

            } else {
                mVolumeIndicator.setVisibility(GONE);
            }
        }

        if (mIncomingStream != null) {
            mIncomingStream.setSendVolumeUpdate(volumeUpdate);
        }
    }

    @Override
    public boolean isAudioSilenced() {
        // Counts a user mute as well as a silenced state, both as tracked by the indicator.
        return mVolumeIndicator.isMutedOrSilenced();
    }

    @Override
    public void setTilePreviewDialog(TilePreviewDialog dialog) {
        super.setTilePreviewDialog(dialog);
        updateVolumeIndicator();
    }

    @Override
    public void onCMRoomUpdated(Pickleback.CMRoomUpdated update) {
        // A room update may change the admin lock, which decides whether play/pause is offered.
        updateCanControlVideo();
    }

    private void sizeVideoView(int maxW) {
        VideoTile videoTile = (VideoTile)mTile;

        int centralWidth = maxW;
        if (centralWidth == 0) {
            // With no width given, the screen width minus a 10 dp margin is used.
            centralWidth = Util.getScreenSize(mContext).x - Util.getDp(mContext, 10);
        }

        /* If the video is wider than it is tall */
        int newWidth;
        int newHeight;
        // Landscape fills the width: 1000 px wide for 1920x1080 gives height 1000*1080/1920 = 562
        // (integer division).
        if (videoTile.videoWidth > videoTile.videoHeight) {
            newWidth = centralWidth;
            newHeight = newWidth * videoTile.videoHeight / videoTile.videoWidth;
        } else {
            // Otherwise the height is filled: 1000 px for 720x1280 gives width 562. A height of 0
            // or less skips the division and leaves a square.
            newHeight = centralWidth;
            newWidth = newHeight;
            if (videoTile.videoHeight > 0) {
                newWidth = newHeight * videoTile.videoWidth / videoTile.videoHeight;
            }
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newWidth, newHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoView.setLayoutParams(lp);
    }

    private void setSurfaceLayoutParams() {
        if (mAspectRatio != 0 && mContainerWidth != 0 && mContainerHeight != 0 && mSurface != null) {

            int newSurfaceWidth = mContainerWidth;
            // Width is filled first. A 1000x600 container with a 16:9 ratio gives 1000x562; a
            // 1000x400 container would need 562 rows, so the height is capped at 400 and the width
            // becomes 711.
            int newSurfaceHeight = (int)(mContainerWidth / mAspectRatio);

            if (newSurfaceHeight > mContainerHeight) {
                newSurfaceHeight = mContainerHeight;
                newSurfaceWidth = (int)(mAspectRatio * newSurfaceHeight);
            }

            mSurfaceLP.height = newSurfaceHeight;
            mSurfaceLP.width = newSurfaceWidth;
            mSurface.setLayoutParams(mSurfaceLP);
        }
    }

    private void setDimensions(int width, int height) {
        // Width and height are cast to double so the ratio keeps its fraction; for example 16:9
        // gives 1.777 instead of 1.
        mAspectRatio = (double)width / (double)height;
        setSurfaceLayoutParams();
    }

    @Override
    public void setLive(boolean live) {
        // Only the player is hidden; the header with title and volume indicator stays.
        mPlayer.setVisibility(live ? VISIBLE : GONE);
    }

    @Override
    public void attachStream(TextureView surface) {
        // A surface still attached is removed first, so the player never holds two.
        if (mSurface != null) {
            // This should not happen.
            OKLog.w(TAG, "did not detach earlier surface " + mSurface);
            detachStream();
        }

        mSurface = surface;
        // The stream surface also becomes the source that the base class snapshots.
        mSnapshotView = mSurface;
        mSurface.setBackgroundColor(Color.BLACK);
        // A surface that already has a parent is left where it is; a new one gets a centered
        // wrap-content size until stream dimensions arrive.
        if (mSurface.getParent() == null) {
            mSurfaceLP = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mSurfaceLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            mSurface.setLayoutParams(mSurfaceLP);
            // Inserting at the cover image's index puts the surface under the cover, so frames
            // show only once setState hides the cover for PLAYING.
            mPlayer.addView(mSurface, mPlayer.indexOfChild(mCoverImage));
            mPlayer.bringChildToFront(mMediaControlView);
            mPlayer.invalidate();
            mSurface.setVisibility(VISIBLE);
        }
    }

    @Override
    public void detachStream() {
        if (mSurface != null) {
            mPlayer.removeView(mSurface);
            mSurface =  null;
            mSnapshotView = null;
        }
    }

    public void setState(StreamerVideoState state) {
        // Repeated reports of the same state are ignored, so the error overlay is not rebuilt on
        // every metadata message.
        if (state == mState) {
            return;
        }

        mState = state;

        // Any state change clears an earlier error overlay.
        if (mError != null) {
            mPlayer.removeView(mError);
            mError = null;
        }

        if (mState == StreamerVideoState.PLAYING) {
            mCoverImage.setVisibility(GONE);

            if (mSurface != null) {
                mSurface.setVisibility(VISIBLE);
            }

            mMediaControlView.setPlaying(true);

        } else {
            mMediaControlView.setPlaying(false);

            if (mState == StreamerVideoState.DONE) {
                mCoverImage.setVisibility(VISIBLE);

                if (mSurface != null) {
                    mSurface.setVisibility(GONE);
                }

            } else if (mState == StreamerVideoState.ERROR){
                if (mSurface != null) {
                    mSurface.setVisibility(GONE);
                }

                mError = new TextView(mContext);
                mError.setTypeface(AppState.INSTANCE.fontMedium);
                mError.setText("Sorry, this video cannot be played");
                mError.setGravity(Gravity.CENTER);
                mError.setTextColor(Color.WHITE);
                // Half-transparent black, so the frame or cover below stays faintly visible under
                // the message.
                mError.setBackgroundColor(0x80000000);
                mError.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                mError.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                mPlayer.addView(mError);
            }
        }
    }

    public void setImage(String imageUrl) {
        // The image reloads only when the URL changes; while the stored URL is null, every call
        // reloads.
        if (mCoverImageUrl == null || !mCoverImageUrl.equals(imageUrl)) {
            mCoverImageUrl = imageUrl;
            loadImage(imageUrl, mCoverImage, 0, null);
            // The cover stays hidden while the stream is playing so it doesn't cover the video.
            mCoverImage.setVisibility(mState == StreamerVideoState.PLAYING ? GONE : VISIBLE);
            setDesiredBlurredBackgroundIndex(0);
        }
    }

    @Override
    public void onReconnecting() { }

    @Override
    public void onConnected() { }

    public void setStartVideoOnTecateConnected() {
        mStartVideoOnTecateConnected = true;
    }

    @Override
    public void handleStreamMetadata(Tecate.StreamMetadata md) {
        if (md.hasStreamerVideoState()) {
            setState(md.getStreamerVideoState());
        }

        // Dimensions are taken to mean frames are flowing, so this is where a deferred start is
        // sent. While the flag is set, each dimension update sends another play request until one
        // succeeds.
        if (md.hasWidth() && md.hasHeight()) {
            setDimensions(md.getWidth(), md.getHeight());

            if (mStartVideoOnTecateConnected) {
                String pubId = mTile.getMetadata().getPublisherId();
                StreamerVideoRequest req = StreamerVideoRequest.newBuilder()
                        .setStreamId(pubId).build();

                PicklebackClient.INSTANCE.PlayRoomVideo(getRoomId(), req, new Rpc.Callback<EmptyResponse>() {
                    @Override
                    public void done(Status s, EmptyResponse r) {
                        if (s.ok()) {
                            mStartVideoOnTecateConnected = false;
                        }
                    }
                });
            }
        }

        if (md.hasStreamerVideoDuration()) {
            // Both progress views share this duration; the read-only bar uses it rounded to whole
            // units.
            mMediaControlView.setDurationTimer(md.getStreamerVideoDuration());
            mReadOnlySeekBar.setMax((int) Math.round(md.getStreamerVideoDuration()));
        }

        if (md.hasStreamerVideoPlayhead()) {
            double playhead = md.getStreamerVideoPlayhead();
            // With no pending seek, every playhead is shown. With one pending at 30, a report of
            // 12.4 is skipped and 29.6 is shown, which also clears it.
            if (mPendingSeek < 0 || Math.abs(mPendingSeek - playhead) < 1) {
                mMediaControlView.setProgress(playhead);
                mReadOnlySeekBar.setProgress((int) Math.round(playhead));
                mPendingSeek = -1;
            }
        }
    }

    @Override
    public void handleVolumeUpdate(float volume) {
        long now = Util.now();
        // Volume is shown at most once per 60 units of Util.now(); reports arriving sooner are
        // dropped.
        if (now - mLastVolumeUpdate > 60) {
            // Updates are throttled; the raw volume is mapped onto a logarithmic level.
            float level = (float) Math.min(10.0, Math.log(Math.max(volume, 2) - 1) / 10.0);
            mVolumeIndicator.updateVolume(level);
            mLastVolumeUpdate = now;
        }
    }

    @Override
    public boolean needVolumeUpdate() {
        return false;
    }

    @Override
    public void setDebugInfoVisible(boolean visible) {

    }

    @Override
    public void updateDebugInfo(IncomingStream.StreamInfo info) {

    }

    @Override
    public boolean isShowingDebugInfo() {
        return false;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    private static RelativeLayout.LayoutParams matchParentCenteredParams() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return lp;
    }

    @Override
    public void setAudioSilenced(boolean audioSilenced) {
        mAudioSilenced = audioSilenced;
        updateVolumeIndicator();
    }

    @Override
    public void setIncomingStream(IncomingStream incomingStream) {
        mIncomingStream = incomingStream;
    }

    @Override
    public IncomingStream getIncomingStream() {
        return mIncomingStream;
    }

    private void updateMediaControls() {
        if (mMediaControlView == null) {
            return;
        }

        // A room missing from app state leaves the controls as they were and only logs a warning.
        Room r = AppState.INSTANCE.getRoom(mRoomId);

        if (r == null) {
            OKLog.w(TAG, "Cannot load room " + mRoomId);
        } else {
            // If user is admin, or room is not admin-locked, they can control the media
            boolean canControl = !r.isAdminLocked() || r.hasAdminAccess();

            mMediaControlView.hidePlayOrPauseButton(!canControl);

            // The progress timer shows only when the tile is wider than half the screen: with a
            // 1080 px screen, 600 px shows it and 500 px hides it.
            mMediaControlView.hideProgressTimer(!(getWidth() > (Util.getScreenSize(mContext).x / 2)));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Media controls depend on the tile width, so they are recomputed on each layout pass that
        // changed the bounds.
        if (changed) {
            if (mNeedToLayoutSurfaceOnLayout) {
                setSurfaceLayoutParams();
                mNeedToLayoutSurfaceOnLayout = false;
            }

            updateMediaControls();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Room updates are received only while attached; onDetachedFromWindow unregisters, so a
        // detached tile does not react to them.
        Pickleback.Channel.registerForCMRoomUpdatedInRoom(mRoomId, this, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stopping the poller here keeps the shared executor from posting work for a view that has
        // left the window.
        if (mPlayheadFuture != null) {
            mPlayheadFuture.cancel(true);
            mPlayheadFuture = null;
        }

        Pickleback.Channel.unregister(this);
    }

    @Override
    public String getPreviewTitle() {
        return "Video";
    }

    @Override
    protected void snapshot(Canvas canvas, int targetDim, int targetLeft, int targetTop, Paint paint) {
        // The live frame is used only while the stream is PLAYING on an available surface;
        // otherwise the cover image is tried.
        if (mSurface != null && mSurface.isAvailable() && mState == StreamerVideoState.PLAYING) {
            RectF viewBounds = new RectF(
                    mSurface.getLeft() + targetLeft,
                    mSurface.getTop() + targetTop,
                    mSurface.getLeft() + targetLeft + targetDim,
                    mSurface.getTop() + targetTop + targetDim);
            Bitmap surfaceBitmap = mSurface.getBitmap();
            // The frame is scaled to fit inside a targetDim square drawn from the target's
            // top-left corner.
            canvas.drawBitmap(Util.scaleBitmapCenterInside(surfaceBitmap, targetDim), targetLeft, targetTop, paint);

        } else {
            if (!Util.isNullOrEmpty(mCoverImageUrl)) {
                // Make sure background image is loaded before drawing
                Drawable coverImageDrawable = mCoverImage.getDrawable();
                // Only an already-loaded bitmap can be drawn; a cover that is still loading falls
                // through to the exception.
                if (coverImageDrawable instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable)coverImageDrawable;
                    canvas.drawBitmap(Util.scaleBitmapCenterInside(bd.getBitmap(), targetDim), targetLeft, targetTop, null);
                    return;
                }
            }

            // When neither a frame nor a cover bitmap exists, the exception is logged and then
            // rethrown to the caller.
            RuntimeException e = new RuntimeException("Cannot snapshot video tile");
            Util.logException(e);
            throw e;
        }
    }
}
