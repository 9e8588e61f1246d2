/*
 * Bridge to the bundled native code. loadModules loads the three libraries once, calls initNative
 * with the current flag values, sets the loaded flag and then runs every callback registered
 * before loading. The other members are JNI entry points for stream decoding and rendering, the
 * audio engine, audio and vpx encoding, and the fec74 encoder. Most of them take an opaque long
 * handle returned by a matching init, create, setup or new call, and that handle must be passed
 * back on later calls until the matching destroy, delete or stop call.
 */
package com.solveria.typhoid;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Native {
    private static final String TAG = Util.getLogTag(Native.class);
    /**
     * Set only after all three libraries have loaded and initNative has returned.
     */
    private static boolean mLoadedModules = false;
    private static List<ModulesLoadedCallback> callbacks = new ArrayList<ModulesLoadedCallback>();

    public interface ModulesLoadedCallback {
        public void onModulesLoaded();
    }

    /**
     * If the modules are already loaded, cb runs immediately on the caller's thread; otherwise it
     * waits and runs on whatever thread later calls loadModules.
     */
    public static void registerModulesLoadedCallback(ModulesLoadedCallback cb) {
        if (mLoadedModules) {
            cb.onModulesLoaded();
        } else {
            callbacks.add(cb);
        }
    }

    public static void loadModules() {
        if (!mLoadedModules) {
            // If a library is missing, loadLibrary throws UnsatisfiedLinkError, so the flag stays
            // false and no callback runs.
            System.loadLibrary("vpx");
            System.loadLibrary("protobuf");
            System.loadLibrary("typhoidnative");
            OKLog.w(TAG, "loaded libraries");
            // The flags are passed to native code before mLoadedModules is set and before the
            // callbacks run, so callbacks see initialized native state.
            initNative(Flags.sFlagValues);
            mLoadedModules = true;
            // Callbacks run in registration order. A second loadModules call takes the else branch
            // and does not run them again.
            for (ModulesLoadedCallback cb : callbacks) {
                cb.onModulesLoaded();
            }
        } else {
            OKLog.w(TAG, "already loaded libraries once");
        }
    }

    public static boolean hasLoadedModules() {
        return mLoadedModules;
    }

    public static native void initNative(int[] nativeFlags);

    /**
     * Returns the stream handle that every later stream call takes; onFrameCallback is given to
     * native code.
     */
    public static native long initStreamState(Runnable onFrameCallback, String decoderName);

    public static native void setStreamLatencyThreshold(long streamState, double latencyThreshold);

    public static native void newUdpPacket(long streamState, ByteBuffer buffer);

    public static native void newStreamFrame(long streamState, boolean keyframe, long ts_usec, int len, ByteBuffer buf);

    public static native void setFlag(int flag, int value);

    public static native void setStreamAudioMuted(long streamState, boolean mute);
    public static native void setStreamAudioSilenced(long streamState, boolean silence);

    /* crashForTesting causes the application to crash, useful for testing crash reporting */
    public static native void crashForTesting();

    public static native void drawVideoFrame(long streamState);

    /**
     * Writes into the caller-supplied StreamInfo instead of returning a new object.
     */
    public static native void fillStreamInfo(long streamState, IncomingStream.StreamInfo out);

    public static native void destroyStreamState(long streamState);

    public static native void clearStreamBuffer(long streamState);

    public static native void setStreamSurface(long streamState, Surface surface);

    public static native void setStreamMetadata(long streamState, int width, int height, int icr, int sr, int channels, int co);

    public static native byte[] getStats(long streamState);

    public static native void createAudioEngine();
    public static native void shutdownAudio();

    /**
     * Returns the encoder handle used by the other fec74 calls until fec74DeleteEncoder.
     */
    public static native long fec74NewEncoder();
    public static native void fec74DeleteEncoder(long encoder);
    public static native byte[] fec74getNextPacketByteArray(long encoder, int maxPayload);

    public static native void fec74AddPacketToEncode(long encoder, byte[] packet);

    public static native boolean fec74HasPacketToSend(long encoder);

    public static native long createAudioEncoder(int samplingRate, int bitrate);

    public static native int destroyAudioEncoder(long encoder);

    /**
     * Out-parameter for encodeAudio; its package-private volume field is written from native code.
     */
    public static class AudioEncodeResult {
        double volume;
    }

    /**
     * The encoded bytes go into out, and the volume goes into result.
     */
    public static native int encodeAudio(long encoder, ByteBuffer buffer, byte[] out,
                                         AudioEncodeResult result);

    /**
     * Out-parameter for vpxEncode; it reports whether the frame is a keyframe and gives its
     * keyframe id.
     */
    public static class VpxEncodeResult {
        int keyframeId;
        boolean isKeyframe;
    }

    /**
     * Returns the encoder handle used by the other vpx calls.
     */
    public static native long vpxSetupEncoder();

    public static native int vpxResetKFParameters(long encoder, int frames,
                                        int msecPerFrame);

    public static native int vpxStopEncoding(long encoder);

    public static native int vpxSetParameters(long encoder,
                                              int maxBufferLevel, int bitrate,
                                              int frameDropDecimation);

    public static native int vpxEncode(long encoder,
                                       long ptsMsec,
                                       byte[] frameBytes, byte[] encodedBytes,
                                       VpxEncodeResult output);
}
