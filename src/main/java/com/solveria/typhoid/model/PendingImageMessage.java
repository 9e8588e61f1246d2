/*
 * Queues an outgoing image message and sends it in stages: a placeholder message is upserted
 * first, then the square, thumbnail and full-size images are uploaded one after another, and
 * finally the message is upserted again with their URLs and without the placeholder flag. Each
 * step starts from the callback of the one before, so the steps run strictly in order, and any
 * failure skips the rest and goes straight to allDone. The message and its three local images can
 * be saved and restored, so a send can be rebuilt from storage and run again.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.MessageSenderService;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.PBError;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.S3Uploader;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.UploadHelper;
import com.solveria.typhoid.Util;

import java.io.File;

public class PendingImageMessage extends Room.PendingMessage {
    private RawImage mThumb;
    private RawImage mSquare;
    private RawImage mFullSize;

    /**
     * Fresh messages start with queue state 1 after the room's common fields are filled into the
     * builder; restored ones in createFrom start with state 2.
     */
    public static PendingImageMessage create(Room room, Pickleback.RoomMessage.Builder builder,
                                              RawImage fullSize, RawImage thumb, RawImage square) {
        Room.fillCommonFieldsInPendingMessage(room, builder);
        return new PendingImageMessage(1, builder.build(), fullSize, thumb, square);
    }

    public static PendingImageMessage createFrom(Pickleback.SavedPendingMessage msg) {
        return new PendingImageMessage( 2, msg.getMessage() ,
                RawImage.fromProto(msg.getImageFullSize()),
                RawImage.fromProto(msg.getImageThumb()),
                RawImage.fromProto(msg.getImageSquare()));
    }

    private PendingImageMessage(int queueState, Pickleback.RoomMessage msg,
                                RawImage fullSize, RawImage thumb, RawImage square) {
        super(msg);
        mQueueState = queueState;
        mFullSize = fullSize;
        mThumb = thumb;
        mSquare = square;
    }

    public RawImage getPendingThumb() {
        return mThumb;
    }

    /**
     * Stores the same fields createFrom reads back, so a saved message restores with its message
     * data and all three images.
     */
    public Pickleback.SavedPendingMessage getMessageToSave() {
        return Pickleback.SavedPendingMessage.newBuilder()
                .setQueueState(mQueueState)
                .setMessage(mData)
                .setImageFullSize(mFullSize.toProto())
                .setImageThumb(mThumb.toProto())
                .setImageSquare(mSquare.toProto())
                .build();
    }

    /**
     * Each call makes a new task with empty upload results, so running it again uploads every
     * image again.
     */
    public MessageSenderService.Task getTask(Room r) {
        return new MyTask(r, this);
    }

    private static class MyTask implements MessageSenderService.Task {
        private static final String TAG = Util.getLogTag(MyTask.class);

        private PendingImageMessage mPending; // pending message
        /**
         * Filled by UploadHelper during each upload; imageDone reads their url fields when
         * building the final message.
         */
        private S3Uploader.UploadResult mFullSizeUploadResult = new S3Uploader.UploadResult();
        private S3Uploader.UploadResult mThumbUploadResult = new S3Uploader.UploadResult();
        private S3Uploader.UploadResult mSquareUploadResult = new S3Uploader.UploadResult();
        private Runnable mCallback;
        private Room mRoom;

        MyTask(Room room, PendingImageMessage pending) {
            mRoom = room;

            mPending = pending;
            String id = "";
            String myId = AppState.INSTANCE.getMyId();
            if (myId.length() == 0) {
                String rr = "" + Math.random();
                id = rr.replace('.', '_');
            }
        }

        /**
         * Low priority, unlike the text message task, which reports high priority.
         */
        public boolean isHiPri() {
            return false;
        }

        /**
         * The callback is stored first because every path ends in allDone, which runs it.
         */
        public void execute(Runnable callback) {
            mCallback = callback;
            // first upsert message with placeholder set
            Pickleback.RoomMessage req = mPending.getData();

            OKLog.i(TAG, "sending image placeholder: " + req);

            PicklebackClient.INSTANCE.UpsertMessage(mRoom.getId(), req,
                    new Rpc.Callback<Pickleback.UpsertMessageResponse>() {
                        @Override
                        public void done(Status status, Pickleback.UpsertMessageResponse response) {
                            OKLog.i(TAG, "******* placeholder done, status " + status + ", response: " + response);
                            placeholderDone(status);
                        }
                    });
        }

        private void placeholderDone(Status status) {
            OKLog.i(TAG, "placeholder done");
            // A failed placeholder upsert ends the task before any image is uploaded.
            if( !status.ok() ){
                allDone(status);
            }else{
                UploadHelper.uploadImage(mPending.mSquare, mSquareUploadResult, new Rpc.StatusCallback() { @Override public void done(Status status) {  squareDone(status); }});
            }
        }

        private void squareDone(Status status) {
            OKLog.i(TAG, "square done");
            if( !status.ok() ){
                allDone(status);
            }else{
                UploadHelper.uploadImage(mPending.mThumb, mThumbUploadResult, new Rpc.StatusCallback() { @Override public void done(Status status) {  thumbDone(status); }});
            }
        }


        private void thumbDone(Status status) {
            OKLog.i(TAG, "thumb done");
            if( !status.ok() ){
                allDone(status);
            }else{
                UploadHelper.uploadImage(mPending.mFullSize, mFullSizeUploadResult, new Rpc.StatusCallback() { @Override public void done(Status status) {  imageDone(status); }});
            }
        }

        private void imageDone(Status status) {
            if( !status.ok() ){
                allDone(status);
                return;
            }
            // upsert message with image url set
            if( mFullSizeUploadResult.url == null ){
                // A missing full-size URL ends the task with INTERNAL_ERROR instead of upserting;
                // the thumbnail and gallery URLs are used as they are.
                allDone(new Status(PBError.ErrorCode.INTERNAL_ERROR, ""));
                return;
            }
            // Starts from the data sent as the placeholder, clears the placeholder flag, and adds
            // the three URLs with the full-size and thumbnail dimensions; no size is sent for the
            // square image.
            Pickleback.RoomMessage req = mPending.getData().toBuilder()
                    .clearIsPlaceholder()
                    .setImageUrl(mFullSizeUploadResult.url)
                    .setImageSize(Pickleback.ImageDims.newBuilder()
                            .setW(mPending.mFullSize.width)
                            .setH(mPending.mFullSize.height).build())
                    .setThumbnailUrl(mThumbUploadResult.url)
                    .setThumbnailSize(Pickleback.ImageDims.newBuilder()
                            .setW(mPending.mThumb.width)
                            .setH(mPending.mThumb.height).build())
                    .setGalleryThumbUrl(mSquareUploadResult.url)
                    .build();
            OKLog.i(TAG, "uploads done, upserting image: " + req);
            PicklebackClient.INSTANCE.UpsertMessage(mRoom.getId(), req, new Rpc.Callback<Pickleback.UpsertMessageResponse>() {
                @Override
                public void done(Status status, Pickleback.UpsertMessageResponse response) {
                    if (status.ok()) {
                        // Local image files are deleted only after the final upsert succeeds, so a
                        // failed send still has them when it is restored from saved state.
                        mPending.updateWithData(response.getMessage());
                        new File(mPending.mThumb.path).delete();
                        new File(mPending.mSquare.path).delete();
                        new File(mPending.mFullSize.path).delete();
                    }
                    allDone(status);
                }
            });
        }

        /**
         * Reached exactly once per execute on every path, reporting the result to the room and
         * then running the callback given to execute.
         */
        private void allDone(Status status) {
            if( !status.ok()){
                OKLog.i(TAG, "failed to upload image: " + status);
            }else {
                OKLog.i(TAG, "all done with image send, ok");
            }
            mRoom.pendingMessageDone(mPending, status.ok());
            mCallback.run();
        }
    }
}
