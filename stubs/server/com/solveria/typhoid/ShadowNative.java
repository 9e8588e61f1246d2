// Stand-in for the app's JNI library behind Native.java (vpx, protobuf, typhoidnative: codecs, FEC,
// audio engine, rendering), as a Robolectric shadow registered for every run
// (src/test/resources/robolectric.properties). A loopback "codec": audio goes through as its PCM, video
// as the camera frame's luma cut down to at most 80 pixels a side (so a frame stays far below Tecate's
// 100 KiB chunk limit), every video frame a keyframe. The decoder side counts what arrives, keeps the
// last picture and draws it onto the stream's Surface; nothing is played out. FEC is a pass-through
// queue. Every stream method takes handle 0 (a destroyed IncomingStream) as a no-op.
package com.solveria.typhoid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import com.google.protobuf.InvalidProtocolBufferException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Native.class)
public class ShadowNative {
    private static final int MAX_SIDE = 80;
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, StreamState> sStreams = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> sVideoEncoders = new ConcurrentHashMap<>();   // rotation, width, height, keyframe id
    private static final Map<Long, ArrayDeque<byte[]>> sFecEncoders = new ConcurrentHashMap<>();

    /** One IncomingStream's decoder and renderer. */
    static class StreamState {
        final String name;
        Surface surface;
        boolean audioMuted, audioSilenced;
        int lastRenderedFrame, lastVideoFrame, lastPlayedAudioFrame;
        double lastAudioVolume;
        byte[] picture;   // the last video frame as encoded below
        final ByteArrayOutputStream slices = new ByteArrayOutputStream();

        StreamState(String name) {
            this.name = name;
        }
    }

    private static StreamState stream(long handle) {
        return handle == 0 ? null : sStreams.get(handle);
    }

    @Implementation
    protected static void initNative(int[] nativeFlags) {
    }

    @Implementation
    protected static void createAudioEngine() {
    }

    // ---- incoming streams ----

    @Implementation
    protected static long initStreamState(Runnable onFrameCallback, String decoderName) {
        long h = sNextHandle.getAndIncrement();
        sStreams.put(h, new StreamState(decoderName));
        return h;
    }

    @Implementation
    protected static void destroyStreamState(long streamState) {
        sStreams.remove(streamState);
    }

    @Implementation
    protected static void setStreamLatencyThreshold(long streamState, double latencyThreshold) {
    }

    @Implementation
    protected static void setStreamMetadata(long streamState, int width, int height, int icr, int sr, int channels, int co) {
    }

    @Implementation
    protected static void setStreamAudioMuted(long streamState, boolean mute) {
        StreamState s = stream(streamState);
        if (s != null) s.audioMuted = mute;
    }

    @Implementation
    protected static void setStreamAudioSilenced(long streamState, boolean silence) {
        StreamState s = stream(streamState);
        if (s != null) s.audioSilenced = silence;
    }

    @Implementation
    protected static void setStreamSurface(long streamState, Surface surface) {
        StreamState s = stream(streamState);
        if (s != null) {
            synchronized (s) {
                s.surface = surface;
            }
        }
    }

    @Implementation
    protected static void clearStreamBuffer(long streamState) {
        StreamState s = stream(streamState);
        if (s != null) {
            synchronized (s) {
                s.picture = null;
                s.slices.reset();
            }
        }
    }

    /** isAudio, the frame's timestamp and the receiver's frame counter, then the encoded frame. */
    @Implementation
    protected static void newStreamFrame(long streamState, boolean isAudio, long timestamp, int frameNum, ByteBuffer buf) {
        StreamState s = stream(streamState);
        if (s == null) return;
        byte[] data = bytes(buf);
        synchronized (s) {
            if (isAudio) {
                s.lastPlayedAudioFrame = frameNum;
                s.lastAudioVolume = s.audioMuted || s.audioSilenced ? 0 : rms(ByteBuffer.wrap(data), data.length);
            } else {
                s.lastVideoFrame = frameNum;
                s.picture = data;
            }
        }
    }

    /** A raw Tecate.UDPPacket: audio carries whole frames; video slices are joined until the last one. */
    @Implementation
    protected static void newUdpPacket(long streamState, ByteBuffer buffer) {
        StreamState s = stream(streamState);
        if (s == null) return;
        try {
            Tecate.UDPPacket p = Tecate.UDPPacket.parseFrom(bytes(buffer));
            boolean audio = p.getChannel() == 0 || p.getChannel() == 15;
            byte[] part = p.getPayload().toByteArray();
            byte[] payload = part;
            if (!audio) {
                synchronized (s) {
                    if ((p.getFlags() & 1) == 0) s.slices.reset();
                    s.slices.write(part, 0, part.length);
                    if ((p.getFlags() & 2) != 0) return;
                    payload = s.slices.toByteArray();
                    s.slices.reset();
                }
            }
            for (Tecate.StreamFrame f : Tecate.UDPPacket.Payload.parseFrom(payload).getFramesList()) {
                ByteBuffer d = ByteBuffer.wrap(f.getData().toByteArray());
                newStreamFrame(streamState, audio, f.getTimestamp(), f.getFrameNum(), d);
            }
        } catch (InvalidProtocolBufferException e) {
            // a lost or broken slice: the frame is dropped
        }
    }

    /** Draws the last picture, grey, scaled onto the Surface. */
    @Implementation
    protected static void drawVideoFrame(long streamState) {
        StreamState s = stream(streamState);
        if (s == null) return;
        synchronized (s) {
            if (s.surface == null || !s.surface.isValid() || s.picture == null || s.picture.length < 4) return;
            int w = ((s.picture[0] & 0xff) << 8) | (s.picture[1] & 0xff), h = ((s.picture[2] & 0xff) << 8) | (s.picture[3] & 0xff);
            if (w == 0 || h == 0 || s.picture.length < 4 + w * h) return;
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                int y = s.picture[4 + i] & 0xff;
                pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
            }
            Canvas c = s.surface.lockCanvas(null);
            try {
                c.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), null,
                        new Rect(0, 0, c.getWidth(), c.getHeight()), null);
            } finally {
                s.surface.unlockCanvasAndPost(c);
            }
            s.lastRenderedFrame = s.lastVideoFrame;
        }
    }

    @Implementation
    protected static void fillStreamInfo(long streamState, IncomingStream.StreamInfo out) {
        StreamState s = stream(streamState);
        if (s == null) return;
        synchronized (s) {
            out.lastRenderedFrame = s.lastRenderedFrame;
            out.lastPlayedAudioFrame = s.lastPlayedAudioFrame;
            out.lastAudioVolume = s.lastAudioVolume;
        }
    }

    /** No statistics are kept: empty, which the caller skips. */
    @Implementation
    protected static byte[] getStats(long streamState) {
        return Tecate.SubscriberStats.getDefaultInstance().toByteArray();
    }

    // ---- publishing ----

    @Implementation
    protected static long createAudioEncoder(int codec, int sampleRate) {
        return sNextHandle.getAndIncrement();
    }

    @Implementation
    protected static int destroyAudioEncoder(long encoder) {
        return 0;
    }

    /** Copies the PCM out (as much as fits) and reports its loudness. */
    @Implementation
    protected static int encodeAudio(long encoder, ByteBuffer buffer, byte[] out, Native.AudioEncodeResult result) {
        byte[] pcm = bytes(buffer);
        int n = Math.min(out.length, pcm.length);
        System.arraycopy(pcm, 0, out, 0, n);
        result.volume = rms(ByteBuffer.wrap(out), n);
        return n;
    }

    @Implementation
    protected static long vpxSetupEncoder() {
        long h = sNextHandle.getAndIncrement();
        sVideoEncoders.put(h, new int[4]);
        return h;
    }

    /** rotation, width and height of the camera's frames. */
    @Implementation
    protected static int vpxSetParameters(long encoder, int rotation, int width, int height) {
        int[] e = sVideoEncoders.get(encoder);
        if (e == null) return -1;
        e[0] = rotation;
        e[1] = width;
        e[2] = height;
        return 0;
    }

    @Implementation
    protected static int vpxResetKFParameters(long encoder, int frames, int msecPerFrame) {
        return 0;
    }

    @Implementation
    protected static int vpxStopEncoding(long encoder) {
        sVideoEncoders.remove(encoder);
        return 0;
    }

    /**
     * The NV21 frame's luma, sampled down to at most MAX_SIDE a side and turned upright, after a
     * 4-byte header (width, height as 16-bit big-endian). Every frame is a keyframe.
     */
    @Implementation
    protected static int vpxEncode(long encoder, long keyframeRequests, byte[] frame, byte[] out, Native.VpxEncodeResult result) {
        int[] e = sVideoEncoders.get(encoder);
        if (e == null || e[1] == 0 || e[2] == 0 || frame.length < e[1] * e[2]) return 0;
        int rotation = e[0], w = e[1], h = e[2];
        int step = Math.max(1, (Math.max(w, h) + MAX_SIDE - 1) / MAX_SIDE);
        int sw = w / step, sh = h / step;
        boolean turned = rotation == 90 || rotation == 270;
        int ow = turned ? sh : sw, oh = turned ? sw : sh;
        out[0] = (byte) (ow >> 8);
        out[1] = (byte) ow;
        out[2] = (byte) (oh >> 8);
        out[3] = (byte) oh;
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int sx, sy;
                switch (rotation) {
                    case 90: sx = y; sy = sh - 1 - x; break;
                    case 180: sx = sw - 1 - x; sy = sh - 1 - y; break;
                    case 270: sx = sw - 1 - y; sy = x; break;
                    default: sx = x; sy = y;
                }
                out[4 + y * ow + x] = frame[sy * step * w + sx * step];
            }
        }
        result.isKeyframe = true;
        result.keyframeId = ++e[3];
        return 4 + ow * oh;
    }

    // ---- FEC: a pass-through queue ----

    @Implementation
    protected static long fec74NewEncoder() {
        long h = sNextHandle.getAndIncrement();
        sFecEncoders.put(h, new ArrayDeque<byte[]>());
        return h;
    }

    @Implementation
    protected static void fec74DeleteEncoder(long encoder) {
        sFecEncoders.remove(encoder);
    }

    @Implementation
    protected static void fec74AddPacketToEncode(long encoder, byte[] packet) {
        ArrayDeque<byte[]> q = sFecEncoders.get(encoder);
        if (q != null) {
            synchronized (q) {
                q.add(packet);
            }
        }
    }

    @Implementation
    protected static boolean fec74HasPacketToSend(long encoder) {
        ArrayDeque<byte[]> q = sFecEncoders.get(encoder);
        if (q == null) return false;
        synchronized (q) {
            return !q.isEmpty();
        }
    }

    @Implementation
    protected static byte[] fec74getNextPacketByteArray(long encoder, int seq) {
        ArrayDeque<byte[]> q = sFecEncoders.get(encoder);
        byte[] p = null;
        if (q != null) {
            synchronized (q) {
                p = q.poll();
            }
        }
        return p != null ? p : new byte[0];
    }

    /** A direct buffer's whole content, as native code sees it (the callers leave its position at the end). */
    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        b.clear();
        byte[] data = new byte[b.capacity()];
        b.get(data);
        return data;
    }

    /** Root mean square of 16-bit little-endian samples. */
    private static double rms(ByteBuffer pcm, int length) {
        double sum = 0;
        int n = length / 2;
        for (int i = 0; i < n; i++) {
            short v = (short) ((pcm.get(2 * i) & 0xff) | (pcm.get(2 * i + 1) << 8));
            sum += v * (double) v;
        }
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }
}
