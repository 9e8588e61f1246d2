package com.solveria.typhoid;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A view of the next limit bytes of a stream: it reports end of stream after them, reads nothing
 * beyond them, and close() leaves the underlying stream open.
 */
class LimitedInputStream extends FilterInputStream {
    private int mLimit;

    LimitedInputStream(InputStream in, int limit) {
        super(in);
        mLimit = limit;
    }

    @Override
    public int available() throws IOException {
        return Math.min(super.available(), mLimit);
    }

    @Override
    public int read() throws IOException {
        if (mLimit <= 0) {
            return -1;
        }
        int b = super.read();
        if (b >= 0) {
            --mLimit;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (mLimit <= 0) {
            return -1;
        }
        int n = super.read(b, off, Math.min(len, mLimit));
        if (n >= 0) {
            mLimit -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(Math.min(n, mLimit));
        if (skipped >= 0) {
            mLimit -= skipped;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() {
    }
}
