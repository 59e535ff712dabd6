/*
 * Collects logged request data as entries of a zip archive built in memory. log hands each
 * non-empty record to a single-thread executor, so entries are written one at a time. close
 * schedules this object's run one second later on that same executor; run then shuts the executor
 * down and closes the zip and buffer streams.
 */
package com.talnemex.utils;

import com.talnemex.utils.log.IDataLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FtpDataLogger implements IDataLogger, Runnable {
    private static final String FTP_HOST = "192.168.33.61";
    private static final String FTP_USERNAME = "anonymous";
    private static final String FTP_PASSWORD = "";
    private static final String FTP_UPLOAD_DIR = "Upload";

    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private final BufferStream mBufferStream;
    private final ZipOutputStream mZipOutputStream;
    private boolean mIsClosed;

    public FtpDataLogger() {
        mBufferStream = new BufferStream();
        mZipOutputStream = new ZipOutputStream(mBufferStream);
    }

    @Override
    public void log(final URI uri, final long time, final byte[] data, final int cbData) {
        if (cbData > 0) {
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    addLogEntry(uri, time, data, cbData);
                }
            });
        }
    }

    @Override
    public synchronized void close() {
        // The flag, guarded by synchronized, ensures that repeated close calls schedule only one
        // shutdown.
        if (!mIsClosed) {
            mIsClosed = true;

            // close with 1 second delay to let pending entries complete
            mExecutor.schedule(this, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void run() {
        // Runs on the executor thread, after the records already queued ahead of it.
        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
            FileUtil.closeSilent(mZipOutputStream);
            FileUtil.closeSilent(mBufferStream);
        }
    }

    private void addLogEntry(URI uri, final long time, final byte[] data, final int cbData) {
        // Tasks queued before shutdown still run, so this check keeps any that run after run()
        // from writing to the closed streams.
        if (!mExecutor.isShutdown()) {
            try {
                String entryName = uri.toASCIIString();
                final int posEnd = entryName.lastIndexOf('?');
                // Drops everything from the last '?' onward; a '?' at index 0 is kept.
                if (posEnd > 0) {
                    entryName = entryName.substring(0, posEnd);
                }
                // The timestamp suffix keeps repeated records for the same address as distinct
                // entry names.
                entryName = Util.UrlEncode(entryName) + "_" + Long.toString(time);
                final ZipEntry entry = new ZipEntry(entryName);
                entry.setTime(time);
                mZipOutputStream.putNextEntry(entry);
                mZipOutputStream.write(data, 0, cbData);
                mZipOutputStream.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static class BufferStream extends ByteArrayOutputStream {
        public BufferStream() {
            super(8192);
        }

        /**
         * Returns the backing array itself, which can be longer than the bytes written; size()
         * gives the valid length.
         */
        public byte[] getBuffer() {
            return buf;
        }
    }
}
