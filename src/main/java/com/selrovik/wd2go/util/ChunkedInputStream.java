/*
 * Decodes an HTTP chunked body from the wrapped stream and returns only chunk data. Every read
 * first calls calChunckSize, which reads the next hexadecimal size line once the current chunk is
 * used up. mChunckSize holds the bytes left in the current chunk, and each read is capped to it. A
 * zero size or an unparsable size line makes reads return -1.
 */
package com.selrovik.wd2go.util;

import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends InputStream
{
    private static final int EOF = -1;
    private static final String TAG = Log.getTag(ChunkedInputStream.class);
    private final InputStream mInput;
    /**
     * Bytes left in the current chunk; zero means a size line must be read before any more data is
     * returned.
     */
    private int mChunckSize = 0;
    private static final char CR = '\r';
    private static final char CN = '\n';

    public ChunkedInputStream(final InputStream is) {
        mInput = is;
    }

    @Override
    public int read() throws IOException
    {
        calChunckSize();
        if (0 == mChunckSize)
        {
            return EOF;
        }
        mChunckSize--;
        return mInput.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        calChunckSize();
        
        if (0 == mChunckSize)
        {
            return EOF;
        }
        // Caps the request at the chunk's remaining bytes, so the CRLF after the data and the next
        // size line are never handed out as data.
        int size = Math.min(mChunckSize, length);
        int readSize = mInput.read(buffer, offset, size);
        mChunckSize -= readSize;
        return readSize;
    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
        calChunckSize();
        
        if (0 == mChunckSize)
        {
            return EOF;
        }
        int size = Math.min(mChunckSize, buffer.length);
        int readSize = mInput.read(buffer, 0, size);
        mChunckSize -= readSize;
        return readSize;
    }

    @Override
    public void close() throws IOException
    {
        mInput.close();
    }

    private int calChunckSize() throws IOException
    {
        if (0 == mChunckSize)
        {
            String sizeStr = readLine();

            try
            {
                // Parses the size as hex, so the line "1a" gives 26 bytes; on a parse failure
                // mChunckSize stays 0 and the calling read reports end of stream.
                mChunckSize = Integer.parseInt(sizeStr, 16);
            } catch (NumberFormatException e)
            {
                Log.e(TAG, e.getMessage(), e);
                if (Log.DEBUG.get())
                {
                    Log.d(TAG, "sizeStr="
                            + sizeStr.substring(Math.max(0, sizeStr.length() - 20)));
                }
            }

            if (0 == mChunckSize)
            {
                return EOF;
            }
        }
        return mChunckSize;
    }

    // Reads up to the first LF that ends a non-empty line, dropping CR and LF characters
    private String readLine() throws IOException
    {
        StringBuilder builder = new StringBuilder();
        int intC;
        while ((intC = mInput.read()) >= 0)
        {
            // An LF with nothing collected yet is the CRLF that closes the previous chunk's data,
            // so it is skipped and reading goes on to the real size line.
            if (intC == CN && builder.length() > 0)
            {
                break;
            }
            if (intC != CN && intC != CR)
            {
                builder.append((char) intC);
            }
        }

        return builder.toString();
    }
}
