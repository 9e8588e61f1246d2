/*
 * Feeds raw response bodies for the join-room call to Rpc.ProtoTransformer, then checks what it
 * writes into a shared AjaxStatus and what it returns. A success envelope gives code 10000 and a
 * parsed room. A failure with code 5 gives 10005, which Status maps to NOT_MEMBER_OF_ROOM with the
 * error text. A body that is not JSON gives 10008 and the default instance.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.androidquery.callback.AjaxStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How Rpc.ProtoTransformer reads the server's {"success","code","error","data"} envelope. */
@RunWith(RobolectricTestRunner.class)
public class ProtoTransformerTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with its own 200
     * status. The transformer overwrites the code, and each test reads it back.
     */
    private final AjaxStatus mStatus = new AjaxStatus(200, "OK");

    private Pickleback.JoinRoomResponse transform(String body) {
        // The ASCII bodies encode the same under the platform charset and the declared UTF-8.
        return new Rpc.ProtoTransformer().transform("/room/r1/join", Pickleback.JoinRoomResponse.class,
                "UTF-8", body.getBytes(), mStatus);
    }

    @Test
    public void successParsesData() {
        Pickleback.JoinRoomResponse r = transform("{\"success\":true,\"data\":{\"room\":{\"id\":\"r1\"}}}");
        assertEquals(10000, mStatus.getCode());
        assertTrue(new Status(mStatus).ok());
        assertEquals("r1", r.getRoom().getId());
    }

    @Test
    public void failureGivesServerCodeAndMessage() {
        Pickleback.JoinRoomResponse r = transform("{\"success\":false,\"code\":5,\"error\":\"x\"}");
        assertEquals(10005, mStatus.getCode());
        Status status = new Status(mStatus);
        assertEquals(PBError.ErrorCode.NOT_MEMBER_OF_ROOM, status.code);
        assertEquals("x", status.message);
        // A failure envelope carries no data, so the response has no room set.
        assertFalse(r.hasRoom());
    }

    @Test
    public void bodyThatIsNotJsonIs10008() {
        Pickleback.JoinRoomResponse r = transform("<html>busy</html>");
        assertEquals(10008, mStatus.getCode());
        // Compared by equality with the default instance, meaning no field was set.
        assertEquals(Pickleback.JoinRoomResponse.getDefaultInstance(), r);
    }
}
