/*
 * writeTo sends the multipart body through a CountingOutputStream, whose two write methods add to
 * a running total and pass it to the listener. With no listener set, the body goes straight to the
 * caller's stream.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.core.OrionDeviceAgent.CancelledException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart upload body that reports to its ProgressListener the total of bytes written so far,
 * after each write. A listener that throws CancelledException stops the upload: writeTo then
 * throws an IOException caused by it.
 */
public class MultipartEntityWithProgressListener extends MultipartEntity {

    public interface ProgressListener {
        void onTransferred(long num) throws CancelledException;
    }

    private ProgressListener mProgressListener;

    public MultipartEntityWithProgressListener(HttpMultipartMode mode, String boundary, Charset charset) {
        super(mode, boundary, charset);
    }

    public void setProgressListener(ProgressListener listener) {
        this.mProgressListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter is made for each writeTo, so a second write of the same body counts again
        // from 0.
        super.writeTo(mProgressListener == null ? outstream : new CountingOutputStream(outstream, mProgressListener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener mListener;
        private long mTransferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.mListener = listener;
        }

        /**
         * FilterOutputStream's own bulk write would send each byte through write(int) and report
         * once per byte; this override writes and reports once per chunk.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The bytes are counted only after the wrapped stream accepts them, so a write that
            // throws is not counted.
            out.write(b, off, len);
            transferred(len);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred(1);
        }

        private void transferred(int len) throws IOException {
            // The total is a long and accumulates across calls: writes of 4096 bytes and then 1
            // byte report 4096 and then 4097.
            mTransferred += len;
            try {
                mListener.onTransferred(mTransferred);
            } catch (CancelledException e) {
                // CancelledException is not an IOException, so it is wrapped with its cause to
                // pass through the stream's write signature.
                throw new IOException(e);
            }
        }
    }
}
