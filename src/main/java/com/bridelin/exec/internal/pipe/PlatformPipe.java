/*
 * Wraps one native pipe as a pair of streams over its two file descriptors. The static initializer
 * forces PlatformExec to initialize, which loads the shared native library that the native methods
 * here bind to. The constructor asks create for the descriptors, and the stream classes call the
 * static native read, write, dataWaiting and close methods with their own descriptor.
 */
package com.bridelin.exec.internal.pipe;

import com.bridelin.exec.internal.PlatformExec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PlatformPipe {
    static {
        // initialize the library
        PlatformExec.isSupported();
    }

    private final PlatformPipeInputStream _in;
    private final PlatformPipeOutputStream _out;

    protected static native boolean dataWaiting(int fileDesc) throws IOException;

    // non-buffered single-byte read/write
    protected static native int read(int fileDesc) throws IOException;

    protected static native int read(int fileDesc, byte[] data, int offset, int len) throws IOException;

    protected static native void write(int fileDesc, int data) throws IOException;

    protected static native void write(int fileDesc, byte[] data, int offset, int len) throws IOException;

    protected static native void close(int fileDesc) throws IOException;

    private static native int[] create() throws IOException;

    public static boolean isSupported() {
        return PlatformExec.isSupported();
    }

    public PlatformPipe() throws IOException {
        // Element 0 is treated as the read end and element 1 as the write end. An IOException from
        // create leaves no object behind.
        int[] fileDesc = create();
        _in = new PlatformPipeInputStream(fileDesc[0]);
        _out = new PlatformPipeOutputStream(fileDesc[1]);
    }

    public InputStream getInputStream() {
        return _in;
    }

    public OutputStream getOutputStream() {
        return _out;
    }

    /**
     * Descriptor of the read end, and getOutFileDesc gives the write end. PlatformExec passes
     * these to spawn to wire the child's stdio.
     */
    public int getInFileDesc() {
        return _in.getFileDesc();
    }

    public int getOutFileDesc() {
        return _out.getFileDesc();
    }

}
