/*
 * Queues an outgoing text message and sends it with a single upsert to the room, with no uploads.
 * On success the pending message takes the server's returned copy; either way the room is told the
 * outcome and then the sender's callback runs.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.MessageSenderService;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;

public class PendingTextMessage extends Room.PendingMessage {
    /**
     * New messages get queue state 1 after the room's common fields are filled in; restored ones
     * in createFrom get state 2.
     */
    public static PendingTextMessage create(Room room, Pickleback.RoomMessage.Builder b) {
        Room.fillCommonFieldsInPendingMessage(room, b);
        return new PendingTextMessage(1, b.build());
    }

    public static PendingTextMessage createFrom(Pickleback.SavedPendingMessage msg) {
        return new PendingTextMessage( 2, msg.getMessage() );
    }

    private PendingTextMessage(int queueState, Pickleback.RoomMessage msg) {
        super(msg);
        mQueueState = queueState;
    }

    @Override public Pickleback.SavedPendingMessage getMessageToSave() {
        return Pickleback.SavedPendingMessage.newBuilder()
                .setQueueState(mQueueState)
                .setMessage(mData).build();
    }

    public MessageSenderService.Task getTask(final Room room) {
        final PendingTextMessage message = this;
        return new MessageSenderService.Task() {
            @Override
            public boolean isHiPri() {
                // Marked high priority, unlike the image and video tasks.
                return true;
            }

            @Override public void execute(final Runnable callback) {
                // Reads mData when execute runs, so it sends whatever data the message holds at
                // that moment.
                Pickleback.RoomMessage req = mData;

                PicklebackClient.INSTANCE.UpsertMessage(room.getId(), req, new Rpc.Callback<Pickleback.UpsertMessageResponse>() {
                    @Override
                    public void done(Status status, Pickleback.UpsertMessageResponse response) {
                        if (status.ok()) {
                            message.updateWithData(response.getMessage());
                        }
                        room.pendingMessageDone(message, status.ok());
                        callback.run();
                    }
                });
            }
        };
    }
}
