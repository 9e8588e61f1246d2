/*
 * Bound service that runs submitted tasks one at a time in two independent queues, high and low
 * priority. Each queue moves on only when a task calls the done runnable it was given. Clients
 * reach the instance through MyBinder.getService and call queue. When the "appBackground"
 * notification fires, the service waits for both queues to drain and then calls stopSelf with the
 * last start id.
 */
package com.solveria.typhoid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayDeque;
import java.util.Deque;

public class MessageSenderService extends Service {
    private static final String TAG = Util.getLogTag(MessageSenderService.class);
    /**
     * The start id from the latest onStartCommand. It is passed to stopSelf so that a stop
     * requested before a newer start does not stop the service.
     */
    private int mStartId;
    private final IBinder mBinder = new MyBinder();
    private Queue mLowPriQueue = new Queue();
    private Queue mHiPriQueue = new Queue();

    /**
     * Tasks whose isHiPri() returns true go to the high-priority queue; all others go to the
     * low-priority one.
     */
    public void queue(Task task) {
        (task.isHiPri() ? mHiPriQueue : mLowPriQueue).queue(task);
    }

    @Override
    public void onCreate() {
        OKLog.i(TAG, "MessageSender onCreate");
        NotificationCenter.register("appBackground", this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object arg1, Object arg2) {
                MessageSenderService.this.onBackground();
            }
        });
    }

    @Override
    public void onDestroy() {
        OKLog.i(TAG, "MessageSender onDestroy");
        NotificationCenter.unregister(this);
    }

    private void onBackground() {
        OKLog.i(TAG, "stopping service due to backgrounding");
        final int stopId = mStartId;
        // The same counter runnable is handed to both queues, and its count of 2 matches the two
        // queues.
        Runnable bc = new Util.BlockingCounter(2, new Runnable() {
            @Override
            public void run() {
                OKLog.w(TAG, "actually calling stopSelf");
                stopSelf(stopId);
            }
        });
        mLowPriQueue.runWhenDone(bc);
        mHiPriQueue.runWhenDone(bc);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Stay alive while we have a binder...
        return mBinder;
    }

    public interface Task {
        void execute(Runnable done);
        boolean isHiPri();
    }

    /**
     * Serial runner: mInProgress is true from the moment a task starts until it calls done, and
     * tasks run in the order they were queued.
     */
    private static class Queue {
        private Deque<Task> mQueue = new ArrayDeque<Task>();
        private boolean mInProgress = false;
        private Runnable mWhenDone;

        /**
         * If the queue is idle, r runs at once on the caller's thread. Otherwise it is stored,
         * replacing any earlier pending runnable, and it runs when the queue empties.
         */
        public void runWhenDone(Runnable r) {
            if (mInProgress) {
                mWhenDone = r;
            } else {
                r.run();
            }
        }

        public void queue(Task task) {
            mQueue.addLast(task);
            maybeKickOff();
        }

        private void maybeKickOff() {
            if (!mInProgress && !mQueue.isEmpty()) {
                mInProgress = true;
                Task task = mQueue.pollFirst();
                task.execute(new Runnable() {
                    @Override
                    public void run() {
                        Queue.this.oneTaskDone();
                    }
                });
            }
        }
        /**
         * After a task finishes, the next task starts if one is queued. Otherwise the pending
         * runnable runs once; it is cleared before running, so a re-entrant call cannot fire it
         * twice.
         */
        private void oneTaskDone() {
            mInProgress = false;
            if (!mQueue.isEmpty()) {
                maybeKickOff();
            } else if (mWhenDone != null) {
                Runnable r = mWhenDone;
                mWhenDone = null;
                r.run();
            }
        }
    }


    public class MyBinder extends Binder {
        public MessageSenderService getService() {
            return MessageSenderService.this;
        }
    }
}
