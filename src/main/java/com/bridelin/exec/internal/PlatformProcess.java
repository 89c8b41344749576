package com.bridelin.exec.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The exit status is filled in by a monitor thread. startMonitor must be called, or waitFor blocks
 * forever, because only the monitor sets _completed.
 */
public class PlatformProcess extends java.lang.Process {
    private static final Logger LOG = Logger.getLogger(PlatformProcess.class.getName());

    private final InputStream _in;
    private final OutputStream _out;
    private final InputStream _err;
    private final int _pid;
    private volatile boolean _completed = false;
    private int _returnValue = -1;

    protected PlatformProcess(int pid, InputStream in, OutputStream out, InputStream err) {
        _pid = pid;
        _in = in;
        _out = out;
        _err = err;
    }

    public void startMonitor() {
        Thread processMonitor = new Thread(new Runnable() {
            @Override
            public void run() {
                // The monitor holds this lock for the whole native wait, so callers of the
                // synchronized waitFor block on entry until the status is stored.
                synchronized (PlatformProcess.this) {
                    // Interruptions are ignored; the native wait is retried until it returns.
                    while (!_completed) {
                        try {
                            // Only the low 8 bits are kept, sign-extended: a status of 255 reads
                            // as -1, and 200 as -56.
                            _returnValue = (byte) PlatformExec.waitFor(_pid);
                            _completed = true;
                        } catch (InterruptedException e) {
                        }
                    }
                    PlatformProcess.this.notifyAll();  // wake up the Waiter(s), if any
                    // Streams are left to the actual reader of the streams
                }
            }
        });
        processMonitor.setName("Process monitor thread: " + _pid);
        // Daemon, so a child that never ends does not keep the JVM alive.
        processMonitor.setDaemon(true);
        processMonitor.start();
    }

    /**
     * Kills process and closes all streams
     */
    @Override
    public void destroy() {
        PlatformExec.destroy(_pid);
        // not sure if the file descriptors will be cleared up at process termination,
        // so to be without doubts, let's clean them up here
        try {
            _in.close();
            _out.close();
            _err.close();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Failed to cleanup process " + _pid, e);
        }
    }

    @Override
    public int exitValue() {
        // Matches the java.lang.Process contract for a process still running.
        if (!_completed) {
            throw new IllegalThreadStateException("PlatformProcess:96 - Process has not yet completed");
        }
        return _returnValue;
    }

    /**
     * Error (stderr) stream for the process
     */
    @Override
    public InputStream getErrorStream() {
        return _err;
    }

    /**
     * Input stream consuming stdout of the process
     */
    @Override
    public InputStream getInputStream() {
        return _in;
    }

    /**
     * @return output stream feeding to the process' stdin
     */
    @Override
    public OutputStream getOutputStream() {
        return _out;
    }

    @Override
    public synchronized int waitFor() throws InterruptedException {
        // The loop guards against spurious wakeups; it is woken by notifyAll from the monitor.
        while (!_completed) {
            wait();
        }
        return exitValue();
    }
}
