/*
 * Both read methods forward to the wrapped stream and copy what it returned into mData, growing
 * the array through checkBufferSpace. skip is not overridden, so skipped bytes are not recorded.
 */
package com.talnemex.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Input stream wrapper that keeps a copy of all data read */
public class LoggedInputStream extends FilterInputStream {
    protected byte[] mData;
    protected int mCbData;

    private static final int CB_CHUNK = 4096;
    private static final int CB_MAXALLOC = 262144;

    public LoggedInputStream(InputStream in, int initSize) {
        super(in);
        // Sizes of 4 or less are replaced by a 4096-byte start.
        mData = new byte[(initSize <= 4 ? CB_CHUNK : initSize)];
    }

    public byte[] getData() {
        // Returns the live backing array, which is normally longer than the data; only the first
        // getDataLength bytes are valid.
        return mData;
    }

    public int getDataLength() {
        return mCbData;
    }

    @Override
    public int read() throws IOException {
        final int nextByte = super.in.read();
        if (nextByte >= 0) {
            checkBufferSpace(1);
            mData[mCbData] = (byte)nextByte;
            ++mCbData;
        }

        return nextByte;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        final int cbChunk = super.in.read(buffer, byteOffset, byteCount);
        // End of stream (-1) and zero-length reads leave the copy unchanged.
        if (cbChunk > 0) {
            checkBufferSpace(cbChunk);
            System.arraycopy(buffer, byteOffset, mData, mCbData, cbChunk);
            mCbData += cbChunk;
        }

        return cbChunk;
    }

    private void checkBufferSpace(int cbRequired)
    {
        // A negative value means the pending bytes do not fit, and its magnitude is the shortfall.
        int cbExtra = mData.length - mCbData - cbRequired;
        if (cbExtra < 0) {
            cbExtra = -cbExtra;
            // allocate a CB_CHUNK sized chunk at least.
            // avoid doubling the size of very large buffers
            int cbAdd = mData.length;
            if (cbAdd < CB_CHUNK) {
                cbAdd = CB_CHUNK;
            } else if (cbAdd > CB_MAXALLOC) {
                cbAdd = CB_MAXALLOC;
            }
            // At length 4096 with 4000 bytes used, a 200-byte read falls 104 short, so the array
            // grows by 4096 to 8192.
            if (cbAdd < cbExtra)
                cbAdd = cbExtra;

            final byte[] newData = new byte[mData.length + cbAdd];
            System.arraycopy(mData, 0, newData, 0, mData.length);
            mData = newData;
        }
    }
}
