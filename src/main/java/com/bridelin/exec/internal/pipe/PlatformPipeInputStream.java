package com.bridelin.exec.internal.pipe;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * For this class to operate properly from the outside <pre>read()</pre> methods must be synchronized
 * when being called from external code.
 */
class PlatformPipeInputStream extends InputStream {
    /**
     * The unread part of the buffer lies between _bufferOffset and _bufferCount. A negative
     * _bufferCount marks end of stream; both start at 0, so the first read fills the buffer.
     */
    private final byte[] _buffer = new byte[8192];

    private int _fileDesc;
    private int _bufferOffset;
    private int _bufferCount;

    @Override
    public int read()
        throws IOException {
        byte[] buf = new byte[1];
        if (read(buf, 0, 1) != -1) {
            // The mask makes byte 0xFF return 255 rather than -1, which means end of stream.
            return buf[0] & 0xFF;
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] data, int off, int len)
        throws IOException {
        if (data == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || off + len > data.length) {
            throw new ArrayIndexOutOfBoundsException();
        } else if (_bufferCount < 0) {
            // After end of stream, every later read returns it without calling native read again.
            return _bufferCount;
        }

        int read = 0;
        while (read < len) {
            int bufferSize = _bufferCount - _bufferOffset;

            if (bufferSize == 0) {
                // Once some bytes are copied, stop rather than block on a pipe with nothing
                // waiting. Only the first fill of a call may block.
                if (read != 0 && !PlatformPipe.dataWaiting(getFileDesc())) {
                    break;
                }

                // fill the buffer with new data
                fillBuffer();
                bufferSize = _bufferCount - _bufferOffset;

                // if the fillBuffer encounters an end of stream defer it to the next read call
                if (_bufferCount < 0) {
                    // End of stream after partial data returns the partial count. The negative
                    // count is kept for the next call.
                    if (read == 0) {
                        return _bufferCount;
                    }
                    break;
                }
            }

            // For example, with len 10000 and 8192 buffered, 8192 bytes are copied, and a refill
            // follows only if more data is waiting.
            int curRead = Math.min(len - read, bufferSize);
            System.arraycopy(_buffer, _bufferOffset, data, off + read, curRead);
            _bufferOffset += curRead;
            read += curRead;
        }

        return read;
    }

    @Override
    public int available()
        throws IOException {
        if (_bufferCount < 0) {
            return 0;
        } else if (PlatformPipe.dataWaiting(getFileDesc())) {
            // since filling the buffer will cost me the call to dataWaiting
            // let me add calculation from here and estimate, that once there's something waiting
            // there's no reason to return just the buffer
            return _bufferCount - _bufferOffset + 1;
        } else {
            return _bufferCount - _bufferOffset;
        }
    }

    @Override
    public void close()
        throws IOException {
        // -1 marks the stream closed, so a repeated close does nothing.
        if (getFileDesc() != -1) {
            PlatformPipe.close(getFileDesc());
            _fileDesc = -1;
        }
    }

    protected PlatformPipeInputStream(int fileDesc) {
        _fileDesc = fileDesc;
    }

    protected int getFileDesc() {
        return _fileDesc;
    }

    protected void fillBuffer() throws IOException {
        // Any negative result from the native read is kept as the end-of-stream mark.
        _bufferCount = PlatformPipe.read(getFileDesc(), _buffer, 0, _buffer.length);
        _bufferOffset = 0;
    }
}
