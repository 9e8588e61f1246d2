/*
 * Error used to report a native crash. Its message joins the reason, the thread id and a backtrace
 * built from the static arrays nativeSt and nativeStPC, which must be filled before the
 * constructor runs. The backtrace is laid out in the ndk-stack style, and fillInStackTrace drops
 * the topmost Java frame from the recorded trace.
 */
package com.solveria.typhoid;

public class NativeError extends java.lang.Error {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Util.getLogTag(NativeError.class);
    /**
     * nativeSt and nativeStPC are parallel arrays: index i holds the frame and its program
     * counter.
     */
    public static StackTraceElement[] nativeSt = new StackTraceElement[0];
    public static long[] nativeStPC = new long[0];

    public NativeError(String reason, int threadId) {
        super(reason + " in thread " + threadId + getNdkStackCompatibleTrace());
    }

    @Override
    public Throwable fillInStackTrace() {
        super.fillInStackTrace();
        StackTraceElement[] st = this.getStackTrace();
        // Frame 0 is skipped, so the copy is one element shorter than st.
        StackTraceElement[] clst = new StackTraceElement[st.length - 1];
        int outIndex = 0;
        for (int i = 1; i < st.length; ++i)
            clst[outIndex++] = st[i];
        this.setStackTrace(clst);
        return this;
    }

    public static String getNdkStackCompatibleTrace() {
        String reply;
        // With no native frames the suffix is empty, and the message is just the reason and the
        // thread id.
        if (nativeSt.length == 0) {
            reply = "";
        } else {
            reply =
                    "\n*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***";
            // The pid, tid and name fields hold fixed placeholder values instead of real ones.
            reply += "\npid: 0, tid: 0, name: n/a\n\nbacktrace:";

            if (nativeSt != null && nativeStPC != null) {
                for (int i = 0; i < nativeSt.length && i < nativeStPC.length; ++i) {
                    StackTraceElement e = nativeSt[i];
                    String pcHex = Long.toHexString(nativeStPC[i]);
                    reply +=
                            "\n    #"
                                    + i
                                    + " pc "
                                    + pcHex
                                    + " "
                                    + e.getFileName()
                                    + " ("
                                    + e.getMethodName()
                                    + "+" + e.getLineNumber() + ")";
                }
            }
        }
        return reply;
    }
}
