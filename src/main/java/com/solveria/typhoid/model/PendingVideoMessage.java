/*
 * Queues an outgoing video message and sends it in stages: a placeholder upsert, then the video
 * file, then the thumbnail and square images, each started from the callback of the previous step,
 * and finally a second upsert carrying the URLs with the placeholder flag cleared. Any failed step
 * skips the rest and goes to allDone, which reports to the room and runs the sender's callback.
 * The message, the video's file path and both images can be saved and restored, so a send can be
 * rebuilt later.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.MessageSenderService;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.S3Uploader;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.UploadHelper;
import com.solveria.typhoid.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PendingVideoMessage extends Room.PendingMessage {
    private static final String TAG = Util.getLogTag(PendingVideoMessage.class);

    private RawImage mThumb;
    private RawImage mSquare;
    private File mVideo;

    public static PendingVideoMessage create(Room room, Pickleback.RoomMessage.Builder builder,
                                             File video, RawImage thumb, RawImage square) {
        Room.fillCommonFieldsInPendingMessage(room, builder);
        return new PendingVideoMessage(1, builder.build(), video, thumb, square);
    }

    /**
     * Rebuilds the video File from the stored absolute path; the file is not opened here, so a
     * missing file only shows up when uploadVideo tries to read it.
     */
    public static PendingVideoMessage createFrom(Pickleback.SavedPendingMessage msg) {
        File v = new File(msg.getVideoPath());
        return new PendingVideoMessage( 2,
                msg.getMessage(),
                v,
                RawImage.fromProto(msg.getVideoThumb()),
                RawImage.fromProto(msg.getVideoSquare()));
    }

    private PendingVideoMessage(int queueState, Pickleback.RoomMessage msg, File video, RawImage thumb, RawImage square) {
        super(msg);
        mQueueState = queueState;
        mVideo = video;
        mThumb = thumb;
        mSquare = square;
    }

    public RawImage getPendingThumb() {
        return mThumb;
    }

    /**
     * Saves the video as an absolute path rather than its contents, unlike the two images, which
     * are stored through toProto.
     */
    public Pickleback.SavedPendingMessage getMessageToSave() {
        return Pickleback.SavedPendingMessage.newBuilder()
                .setQueueState(mQueueState)
                .setMessage(mData)
                .setVideoPath(mVideo.getAbsolutePath())
                .setVideoThumb(mThumb.toProto())
                .setVideoSquare(mSquare.toProto())
                .build();
    }

    public MessageSenderService.Task getTask(Room r) {
        return new MyTask(r, this);
    }

    private static class MyTask implements MessageSenderService.Task {
        private PendingVideoMessage mPending; // pending message
        /**
         * Each upload fills one of these results; imageDone reads their url fields.
         */
        private S3Uploader.UploadResult mVideoUploadResult = new S3Uploader.UploadResult();
        private S3Uploader.UploadResult mThumbUploadResult = new S3Uploader.UploadResult();
        private S3Uploader.UploadResult mSquareUploadResult = new S3Uploader.UploadResult();
        private Runnable mCallback;
        private Room mRoom;

        MyTask(Room room, PendingVideoMessage pending) {
            mRoom = room;

            mPending = pending;
            String id = "";
            String myId = AppState.INSTANCE.getMyId();
            if (myId.length() == 0) {
                String rr = "" + Math.random();
                id = rr.replace('.', '_');
            }
        }

        public boolean isHiPri() {
            return false;
        }

        /**
         * The callback is stored before the first request so that every later allDone can run it.
         */
        public void execute(Runnable callback) {
            mCallback = callback;
            // first upsert message with placeholder set
            Pickleback.RoomMessage req = mPending.getData();

            OKLog.i(TAG, "sending video placeholder: " + req);

            PicklebackClient.INSTANCE.UpsertMessage(mRoom.getId(), req,
                    new Rpc.Callback<Pickleback.UpsertMessageResponse>() {
                        @Override
                        public void done(Status status, Pickleback.UpsertMessageResponse response) {
                            placeholderDone(status);
                        }
                    });
        }

        /**
         * A failed placeholder upsert ends the task before the video file is read.
         */
        private void placeholderDone(Status status) {
            OKLog.i(TAG, "placeholder done");
            if( !status.ok() ){
                allDone(status);
            }else{
                uploadVideo();
            }
        }

        private void uploadVideo() {
            InputStream is = null;
            // An open failure becomes a failed Status carrying the exception, ending the task
            // without any upload.
            try {
                is = new FileInputStream(mPending.mVideo);
            } catch (IOException e) {
                allDone(new Status(e));
                return;
            }
            // Uploads the raw file stream as video/mp4, passing the file's current length in bytes
            // as its size.
            UploadHelper.upload(is, "video", "video/mp4", mPending.mVideo.length(),
                    mVideoUploadResult,
                    new Rpc.StatusCallback() { @Override public void done(Status status) {  videoDone(status); }});
        }

        private void videoDone(Status status) {
            OKLog.i(TAG, "square done");
            if( !status.ok() ){
                allDone(status);
            }else{
                // Uploads run in the order video, thumbnail, square, each only after the previous
                // one succeeded.
                UploadHelper.uploadImage(mPending.mThumb, mThumbUploadResult, new Rpc.StatusCallback() { @Override public void done(Status status) {  thumbDone(status); }});
            }
        }


        private void thumbDone(Status status) {
            OKLog.i(TAG, "thumb done");
            if( !status.ok() ){
                allDone(status);
            }else{
                UploadHelper.uploadImage(mPending.mSquare, mSquareUploadResult, new Rpc.StatusCallback() { @Override public void done(Status status) {  imageDone(status); }});
            }
        }

        private void imageDone(Status status) {
            if( !status.ok() ){
                allDone(status);
                return;
            }
            // upsert message with video url set

            Pickleback.RoomMessage req = mPending.getData().toBuilder()
                    .clearIsPlaceholder()
                    .setVideoUrl(mVideoUploadResult.url)
                    .setThumbnailUrl(mThumbUploadResult.url)
                    .setThumbnailSize(Pickleback.ImageDims.newBuilder()
                            .setW(mPending.mThumb.width)
                            .setH(mPending.mThumb.height).build())
                    .setGalleryThumbUrl(mSquareUploadResult.url)
                    .build();
            OKLog.i(TAG, "uploads done, upserting image: " + req);
            // Sends the placeholder's data again with the flag cleared and the video, thumbnail
            // and gallery URLs added; only the thumbnail's dimensions are included.
            PicklebackClient.INSTANCE.UpsertMessage(mRoom.getId(), req, new Rpc.Callback<Pickleback.UpsertMessageResponse>() {
                @Override
                public void done(Status status, Pickleback.UpsertMessageResponse response) {
                    if (status.ok()) {
                        // On success the local thumbnail and square files are deleted; the video
                        // file is left in place.
                        mPending.updateWithData(response.getMessage());
                        new File(mPending.mThumb.path).delete();
                        new File(mPending.mSquare.path).delete();
                    }
                    allDone(status);
                }
            });
        }

        /**
         * Reached once per execute on each path, so the room hears exactly one outcome for the
         * message.
         */
        private void allDone(Status status) {
            if( !status.ok()){
                OKLog.i(TAG, "failed to upload video: " + status);
            }else {
                OKLog.i(TAG, "all done with image send, ok");
            }
            mRoom.pendingMessageDone(mPending, status.ok());
            mCallback.run();
        }
    }
}
