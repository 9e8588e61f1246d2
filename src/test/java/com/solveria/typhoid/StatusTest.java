/*
 * Checks that a Status built from a Tecate error is not ok, turns the numeric code into the
 * matching PBError code, and prints as "error<NAME: message>". A code with no matching PBError
 * value falls back to UNKNOWN.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    @Test
    public void tecateErrorStatusGivesItsCodeAndMessage() {
        Status status = new Status(Tecate.ErrorStatus.newBuilder().setCode(5).setMsg("not in room").build());
        assertFalse(status.ok());
        assertEquals(PBError.ErrorCode.NOT_MEMBER_OF_ROOM, status.code);
        assertEquals("error<NOT_MEMBER_OF_ROOM: not in room>", status.toString());
        assertEquals(PBError.ErrorCode.UNKNOWN, new Status(Tecate.ErrorStatus.newBuilder().setCode(999).build()).code);
        assertEquals("NOT_MEMBER_OF_ROOM", status.code.getValueDescriptor().getName());
    }
}
