/*
 * Unbuffered output stream over a native pipe's write end, sending every write straight to the
 * native methods of PlatformPipe.
 */
package com.bridelin.exec.internal.pipe;

import java.io.IOException;
import java.io.OutputStream;

class PlatformPipeOutputStream extends OutputStream {
    private int _fileDesc;

    @Override
    public void write(int data)
        throws IOException {
        PlatformPipe.write(getFileDesc(), data);
    }

    @Override
    public void write(byte[] data, int off, int len)
        throws IOException {
        // Arguments are checked here before they reach native code, so an invalid range fails with
        // a Java exception.
        if (data == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || off + len > data.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        PlatformPipe.write(getFileDesc(), data, off, len);
    }

    @Override
    public void close()
        throws IOException {
        // Setting the descriptor to -1 makes a second close a no-op. Later writes pass -1 to the
        // native write.
        if (getFileDesc() != -1) {
            PlatformPipe.close(getFileDesc());
            _fileDesc = -1;
        }
    }

    protected PlatformPipeOutputStream(int fileDesc) {
        _fileDesc = fileDesc;
    }

    protected int getFileDesc() {
        return _fileDesc;
    }
}
