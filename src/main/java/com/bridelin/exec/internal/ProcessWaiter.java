package com.bridelin.exec.internal;

import com.bridelin.exec.ExecuteException;
import com.bridelin.exec.ExecuteTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Reads and drains the content of the output and error streams coming
 * from the process being executed. Waits for the process to end and
 * returns its return value. It also destroys the process in case of
 * asynchronous termination.</p>
 *
 * <p>For this purpose a secondary thread pool is used listening for the
 * data on the output and error pipes.</p>
 *
 * <p>In case the execution is not running asynchronously,
 * waits for the process to terminate and drains all of its output pipes
 * before returning the result value.</p>
 *
 * <p>If configured to run asynchronously, the method promptly returns
 * with negative numeric constant (-1).</p>
 */
public class ProcessWaiter implements Callable<Integer> {
    private static final long NO_TIMEOUT = -1;
    private static final Logger LOG = Logger.getLogger(ProcessWaiter.class.getName());
    /**
     * Runs the stdout and stderr readers of a single call(); it is shut down when call() ends, so
     * a waiter is used once.
     */
    private final ExecutorService _executor = Executors.newFixedThreadPool(3);
    private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream _err = new ByteArrayOutputStream();
    private OutputStream _outPipe;
    private OutputStream _errPipe;
    private Process _process;
    private boolean _waitToTerminate;
    private boolean _detached = false;
    private final long _timeout;

    public ProcessWaiter(Process process, OutputStream outPipe, OutputStream errPipe, Long timeout, boolean waitToTerminate) {
        _process = process;
        _outPipe = outPipe;
        _errPipe = errPipe;
        _waitToTerminate = waitToTerminate;
        // A null timeout means no limit; otherwise it is in milliseconds.
        _timeout = null == timeout ? NO_TIMEOUT : timeout;
    }

    public int readResult() throws ExecuteException {
        // call() runs on its own thread so the timeout covers the whole wait, including draining
        // both streams.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Integer> futureResult = executor.submit(this);
        Integer result;

        try {
            // In asynchronous mode this returns -1 at once, and the process keeps running under
            // call().
            if (!_waitToTerminate) {
                result = -1;
            } else {
                try {
                    if (_timeout == NO_TIMEOUT) {
                        result = futureResult.get();
                    } else {
                        result = futureResult.get(_timeout, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    throw new ExecuteException("Process result reader thread interrupted.", e);
                } catch (ExecutionException e) {
                    throw new ExecuteException("Process result reader thread execution ended up with an exception.", e);
                } catch (TimeoutException e) {
                    throw new ExecuteTimeoutException("Process result reader thread timed out.", e);
                } finally {
                    // whatever happened, the process should be terminated
                    setDetached();
                    // Detached is marked before destroy, so call() only logs the stream errors the
                    // kill causes and returns -1 instead of rethrowing. The process is destroyed
                    // on every path, even after normal completion.
                    _process.destroy();
                }
            }
        } finally {
            // shutdown stops new tasks but does not interrupt a call() still running.
            executor.shutdown();
        }

        return result;
    }

    public String getStdErr() throws UnsupportedEncodingException {
        // Decoded as UTF-8. In waiting mode it is complete once readResult has returned.
        return new String(_err.toByteArray(), "UTF8");
    }

    public String getStdOut() throws UnsupportedEncodingException {
        return new String(_out.toByteArray(), "UTF8");
    }

    /**
     * Synchronized because it is set from the caller's thread and read on the call() thread.
     */
    public synchronized void setDetached() {
        _detached = true;
    }

    public synchronized boolean isDetached() {
        return _detached;
    }

    @Override
    public Integer call() throws Exception {
        // when not waiting for termination the waiter is detached right away;
        // shutting down the executor in the finally block below disposes the reader threads
        if (!_waitToTerminate) {
            setDetached();
        }

        try {
            // Both streams are drained concurrently, so a full pipe cannot stall the child while
            // waitFor runs.
            Future<Integer> outResult = _executor.submit(new ProcessReader(_process.getInputStream(), _out, _outPipe));
            Future<Integer> errResult = _executor.submit(new ProcessReader(_process.getErrorStream(), _err, _errPipe));
            int result;

            try {
                result = _process.waitFor();
                // The readers are joined in both modes, so the captured output is complete before
                // the result is returned and before a background run destroys the process.
                outResult.get();
                errResult.get();
            } catch (InterruptedException e) {
                throw new ExecuteException("Abruptly interrupted while waiting on the process to end.", e);
            } finally {
                // Lets the pool threads exit once the readers finish; running readers are not
                // interrupted.
                _executor.shutdown();  // disposes any associated resources
                if (!_waitToTerminate) {
                    // Closes this side's streams after the process has exited and its output is
                    // read.
                    _process.destroy();
                }
            }
            return result;
        } catch (Exception e) {
            // Once detached, failures caused by the forced destroy are expected and only logged.
            if (isDetached()) {
                LOG.log(Level.CONFIG, "Exception when finishing the execution thread", e);
                return -1;
            } else {
                throw e;
            }
        }
    }
}
