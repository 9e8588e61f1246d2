/*
 * Holds an outgoing room message that carries a thumbnail and a square image, and sends it as a
 * placeholder first, then with uploaded image URLs. getTask returns a MyTask that chains
 * asynchronous calls: placeholder upsert, square upload, thumb upload, then a final upsert. Each
 * step starts only from the previous step's callback, and only if that step reported ok. Any
 * failure jumps straight to allDone. allDone reports the outcome to the Room and then runs the
 * sender's callback.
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

/** represents a pending YT message */
public class PendingYTMessage extends Room.PendingMessage {
    /** locally cached thumbnail */
    private RawImage mThumb;
    /** locally cached square */
    private RawImage mSquare;

    /**
     * Room fills the common fields on the builder before build() is called, so the built message
     * includes them; the new message starts with queue state 1.
     */
    public static PendingYTMessage create(Room room, Pickleback.RoomMessage.Builder b, RawImage thumb, RawImage square) {
        Room.fillCommonFieldsInPendingMessage(room, b);
        return new PendingYTMessage(1, b.build(), thumb, square);
    }

    private PendingYTMessage(int queueState, Pickleback.RoomMessage msg,
                             RawImage thumb, RawImage square) {
        super(msg);
        // mQueueState is inherited from Room.PendingMessage and is written back out by
        // getMessageToSave.
        this.mQueueState = queueState;
        this.mThumb = thumb;
        this.mSquare = square;
    }

    @Override
    public RawImage getPendingThumb() {
        return mThumb;
    }

    @Override
    public Pickleback.SavedPendingMessage getMessageToSave() {
        // Only each image's path, width and height reach the saved proto through toProto; a loaded
        // Bitmap held in either RawImage is not saved.
        Pickleback.SavedPendingMessage.Builder b = Pickleback.SavedPendingMessage.newBuilder()
                .setQueueState(mQueueState)
                .setMessage(mData)
                .setImageThumb(mThumb.toProto())
                .setImageSquare(mSquare.toProto());
        return b.build();
    }

    @Override
    public MessageSenderService.Task getTask(Room room) {
        return new MyTask(room, this);
    }

    /**
     * One send attempt for a PendingYTMessage; its callbacks run in sequence, so its fields are
     * touched by one step at a time.
     */
    private static class MyTask implements MessageSenderService.Task {

        private static final String TAG = Util.getLogTag(MyTask.class);

        private Room mRoom;
        private PendingYTMessage mPending;
        private Runnable mCallback;
        /**
         * Both results are passed to UploadHelper.uploadImage, and their url fields are read in
         * thumbDone, after both uploads have reported ok.
         */
        private S3Uploader.UploadResult mThumbUploadResult = new S3Uploader.UploadResult();
        private S3Uploader.UploadResult mSquareUploadResult = new S3Uploader.UploadResult();

        MyTask(Room r, PendingYTMessage pending) {
            this.mRoom = r;
            this.mPending = pending;
            String myUserId = AppState.INSTANCE.getMyId();
            if (myUserId.length() == 0) {
                (""+Math.random()).replace('.', '_');
            }
        }

        @Override
        public boolean isHiPri() {
            return false;
        }

        @Override
        public void execute(Runnable callback) {
            // Kept so that allDone can signal the sender once the whole chain finishes, whether it
            // succeeded or failed.
            mCallback = callback;
            Pickleback.RoomMessage req = mPending.getData();
            OKLog.i(TAG, "sending image placeholder: " + req);
            // The first upsert sends the stored message unchanged; thumbDone later sends the
            // version with image data.
            PicklebackClient.INSTANCE.UpsertMessage(mRoom.getId(), req, new Rpc.Callback<Pickleback.UpsertMessageResponse>()
            {
                @Override
                public void done(Status status, Pickleback.UpsertMessageResponse response)
                {
                    OKLog.i(TAG, "******* placeholder done, status " + status + ", response: " + response);
                    placeholderDone(status);
                }
            });
        }

        private void placeholderDone(Status status)
        {
            OKLog.i(TAG, "placeholder done");
            // A failed placeholder ends the send here, and neither image is uploaded.
            if (!status.ok()) {
                allDone(status);
            } else {
                // The square is uploaded before the thumb; squareDone starts the thumb upload only
                // after this one succeeds.
                UploadHelper.uploadImage(mPending.mSquare, mSquareUploadResult, new Rpc.StatusCallback()
                {
                    @Override
                    public void done(Status s) {
                        squareDone(s);
                    }
                });
            }
        }

        private void squareDone(Status status)
        {
            OKLog.i(TAG, "square done");
            if (!status.ok()) {
                allDone(status);
            } else {
                UploadHelper.uploadImage(mPending.mThumb, mThumbUploadResult, new Rpc.StatusCallback()
                {
                    @Override
                    public void done(Status s) {
                        thumbDone(s);
                    }
                });
            }
        }

        private void thumbDone(Status status) {
            OKLog.i(TAG, "thumb done");
            if (!status.ok()) {
                allDone(status);
            } else {
                // The placeholder flag is cleared, the thumbnail URL comes from the thumb upload,
                // the gallery thumb URL comes from the square upload, and the width and height
                // come from the thumb.
                Pickleback.RoomMessage req = mPending.getData().toBuilder().clearIsPlaceholder().setThumbnailUrl(mThumbUploadResult.url).setGalleryThumbUrl(mSquareUploadResult.url).setWidth(mPending.mThumb.width).setHeight(mPending.mThumb.height).build();
                PicklebackClient.INSTANCE.UpsertMessage(mRoom.getId(), req, new Rpc.Callback<Pickleback.UpsertMessageResponse>()
                {
                    @Override
                    public void done(Status status, Pickleback.UpsertMessageResponse r) {
                        // The server's copy replaces the pending data, and the local image files
                        // are deleted only on success; after a failure both files stay on disk.
                        if (status.ok()) {
                            mPending.updateWithData(r.getMessage());
                            File toDelete = new File(mPending.mThumb.path);
                            toDelete.delete();

                            toDelete = new File(mPending.mSquare.path);
                            toDelete.delete();
                        }
                        allDone(status);
                    }
                });
            }
        }

        private void allDone(Status status) {
            if (!status.ok()) {
                OKLog.i(TAG, "failed to upload images: " + status);
            } else {
                OKLog.i(TAG, "all done with image sends, ok");
            }
            // The room learns the result before the callback runs, so it is updated by the time
            // the sender moves on.
            mRoom.pendingMessageDone(mPending, status.ok());
            mCallback.run();
        }
    }
}
