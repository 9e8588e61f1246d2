/*
 * Holds process-wide integer flags in an array indexed by the constants below, filled with
 * defaults by the static initializer. setFlag updates the Java copy and then forwards the value to
 * native code, while both getters read only the Java array.
 */
package com.solveria.typhoid;

import android.media.MediaRecorder;

// In-memory flags that start with the application; setFlag also passes the value to native code.
public class Flags {
  public static final int AUDIO_SOURCE = 1;
  public static final int USE_GAIN_CONTROL = 2;
  public static final int USE_ECHO_CANCEL = 3;
  public static final int USE_NOISE_SUPPRESSION = 4;
  public static final int DEBUGGING = 5;
  public static final int USE_WEBRTC_PROCESSING = 6;

  /**
   * This is the array length, so valid flag indices run from 0 to 7.
   */
  public static final int NUM_FLAGS = 8;

  static int[] sFlagValues = new int[NUM_FLAGS];

  static {
    OKLog.i("Flags", "initializing flags");
    sFlagValues[AUDIO_SOURCE] = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    sFlagValues[USE_GAIN_CONTROL] = 1;
    sFlagValues[USE_ECHO_CANCEL] = 1;
    sFlagValues[USE_NOISE_SUPPRESSION] = 1;
    sFlagValues[DEBUGGING] = 0;
    sFlagValues[USE_WEBRTC_PROCESSING] = 1;
  }

  /**
   * An index outside the array throws before Native.setFlag runs, so native code never receives
   * it.
   */
  public static void setFlag(int flag, int val) {
    sFlagValues[flag] = val;
    Native.setFlag(flag, val);
  }

  public static int getFlag(int flag) {
    return sFlagValues[flag];
  }

  public static boolean getBoolFlag(int flag) {
    // Any nonzero value counts as true; for example, 2 returns true.
    return sFlagValues[flag] != 0;
  }
}
