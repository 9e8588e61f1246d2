/*
 * Wraps an invite taken from a create-invites response, exposing its link and code and converting
 * it to and from bytes for storage.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Invite {

    private static final String TAG = Util.getLogTag(Invite.class);
    private Pickleback.CreateInvitesResponse.Invite mInvite;

    public Invite(Pickleback.CreateInvitesResponse.Invite invite) {
        mInvite = invite;
    }

    public String getInviteLink() {
        return mInvite.getInviteLink();
    }

    public String getInviteCode() {
        return mInvite.getInviteCode();
    }

    @Override
    public String toString() {
        // Delegates entirely to the wrapped invite's own text form.
        return mInvite.toString();
    }

    public Pickleback.CreateInvitesResponse.Invite getInvite() {
        return mInvite;
    }

    /**
     * Returns null, after logging, if writing to the in-memory stream throws an IOException.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] bs = null;
        try {
            mInvite.writeTo(os);
            bs = os.toByteArray();
        } catch (IOException e) {
            Util.logException(TAG, e);
        }
        return bs;
    }

    /**
     * Inverse of toByteArray; returns null, after logging, when the bytes cannot be parsed.
     */
    public static Invite fromByteArray(byte[] buf) {
        Invite invite = null;
        Pickleback.CreateInvitesResponse.Invite i;
        try {
            i = Pickleback.CreateInvitesResponse.Invite.parseFrom(new ByteArrayInputStream(buf));
            invite = new Invite(i);
        } catch (IOException e) {
            Util.logException(TAG, e);
        }
        return invite;
    }
}
