/*
 * Registers the test itself as a CMBuzz listener, hands Channel.INSTANCE two socket messages by
 * event name (one known, one unknown), then idles the main looper so any delivery queued there
 * runs. It checks that the known event arrives as exactly one parsed CMBuzz, and that the unknown
 * name leaves a refusal line in the log under Channel.TAG.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A socket.io event reaching Channel is handed, by name, to the Pickleback.Channel listeners. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDispatchTest implements Pickleback.Channel.CMBuzzListener {
    /**
     * Every buzz passed to onCMBuzz lands here; the assertions read it only after the looper has
     * been idled.
     */
    private final List<Pickleback.CMBuzz> mBuzzes = new ArrayList<Pickleback.CMBuzz>();

    @Override
    public void onCMBuzz(Pickleback.CMBuzz m) {
        mBuzzes.add(m);
    }

    @Test
    public void eventNameReachesItsListenerAndUnknownNameIsRefused() throws Exception {
        OKLog.useAndroidLog = true;
        Channel.INSTANCE.initWithApplicationContext(RuntimeEnvironment.getApplication());
        Pickleback.Channel.registerForCMBuzz(this, this);

        Channel.INSTANCE.onMessage("CMBuzz", new JSONArray("[{\"roomId\":\"r1\",\"fromId\":\"u2\",\"doorbell\":false}]"));
        Channel.INSTANCE.onMessage("CMNoSuchEvent", new JSONArray("[{\"roomId\":\"r1\"}]"));
        // Runs whatever the dispatch queued on the main looper before mBuzzes is read;
        // unregistering comes after it, while the listener is still needed.
        shadowOf(Looper.getMainLooper()).idle();
        Pickleback.Channel.unregister(this);

        assertEquals(1, mBuzzes.size());
        assertEquals("r1", mBuzzes.get(0).getRoomId());
        // The JSON has "doorbell":false, yet hasDoorbell is expected to be true, because a
        // protobuf has-method reports that the field was set, not its value.
        assertTrue(mBuzzes.get(0).hasDoorbell());
        boolean refused = false;
        // The refusal is matched by its exact text among all lines logged under Channel.TAG; the
        // |= keeps refused true once any line matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Channel.TAG)) {
            refused |= item.msg.equals("Channel message was not handled: CMNoSuchEvent");
        }
        assertTrue(refused);
    }
}
