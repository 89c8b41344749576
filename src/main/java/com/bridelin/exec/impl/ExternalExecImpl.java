package com.bridelin.exec.impl;

import blackboard.exec.tcp.ExecFeedbackTcpServer;
import blackboard.exec.tcp.ExecTcpClient;
import blackboard.exec.tcp.ExecTemplate;
import blackboard.exec.tcp.TcpClient;
import blackboard.exec.tcp.TcpServer;
import blackboard.exec.tcp.TcpServerConfig;
import blackboard.util.ExecutorUtil;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecuteException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class launches a new sub process by sending the request to an external
 * exec server over TCP. The result is reported back to a local feedback
 * server. If the exec server can not be reached, the process is run with
 * {@link PlatformExecImpl} instead.
 */
public class ExternalExecImpl implements Exec
{
    private static final Logger LOG = Logger.getLogger(ExternalExecImpl.class
            .getName());

    private ExecutorService _executor;
    private volatile ExecFeedbackTcpServer _server;
    private ExecTemplate _execTemplate;

    /**
     * Outcome fields written through the public setters by the feedback server's thread and read
     * by the caller's; waitForResult() reads them as soon as _finished is true, so setFinished()
     * must come after the others.
     */
    private volatile Exception _exception;
    private volatile Integer _result;
    private volatile String _stdErr;
    private volatile String _stdOut;
    private volatile boolean _finished;

    /** The local run of the latest run() that fell back, or null. **/
    private Exec _fallback;

    /**
     * Creates a new Exec object
     * 
     * @param processSpec
     *            the command to execute.
     */
    public ExternalExecImpl(String[] processSpec)
    {
        this(processSpec, null);
    }

    /**
     * Creates a new Exec object
     * 
     * @param processSpec
     *            the command to execute.
     * @param timeout
     *            number of milliseconds before timing out the child process.
     */
    public ExternalExecImpl(String[] processSpec, Long timeout)
    {
        this(processSpec, null, null, timeout);
    }

    /**
     * Creates a new Exec object
     * 
     * @param processSpec
     *            the command to execute
     * @param environment
     *            the environment of the command
     * @param workingDir
     *            the current working directory of the command
     * @param millisToWait
     *            number of milliseconds before timing out the child process.
     */
    public ExternalExecImpl(String[] processSpec, String[] environment,
            File workingDir, Long millisToWait)
    {
        // The same template is sent to the exec server and used to build the PlatformExecImpl
        // fallback, so both paths run the same command.
        _execTemplate = new ExecTemplate(processSpec, environment, workingDir,
                millisToWait);
        _finished = false;
    }

    /**
     * Sets the exception that was raised by the executing process.
     * 
     * @param exception
     */
    public void setException(Exception exception)
    {
        _exception = exception;
    }

    /**
     * Called when the executing process is finished. The feedback server ends
     * after it, so a later run may start a new one.
     */
    public void setFinished()
    {
        _server = null;
        _finished = true;
    }

    /**
     * Sets the return value of the executing process.
     * 
     * @param returnValue
     *            the return value.
     */
    public void setReturnValue(Integer returnValue)
    {
        _result = returnValue;
    }

    /**
     * Sets the Standard Out output of the executing process.
     * 
     * @param stdOut
     *            the standard out string to set.
     */
    public void setStdOut(String stdOut)
    {
        _stdOut = stdOut;
    }

    /**
     * Sets the Standard Error output of the executing process.
     * 
     * @param stdErr
     *            the standard error string to set.
     */
    public void setStdErr(String stdErr)
    {
        _stdErr = stdErr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReturnValue() throws ExecuteException
    {
        // After a run that fell back to PlatformExecImpl, the local run answers.
        if (_fallback != null)
            return _fallback.getReturnValue();
        if (_result == null)
            throw new ExecuteException(
                    "No result available as the process has not completed yet.");
        return _result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStdErr() throws UnsupportedEncodingException
    {
        // This exception here means no output has been reported yet, not an encoding problem; it
        // is the only checked exception the interface allows.
        if (_fallback != null)
            return _fallback.getStdErr();
        if (_stdErr == null)
            throw new UnsupportedEncodingException(
                    "No error output available as the process has not completed yet.");
        return _stdErr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStdOut() throws UnsupportedEncodingException
    {
        if (_fallback != null)
            return _fallback.getStdOut();
        if (_stdOut == null)
            throw new UnsupportedEncodingException(
                    "No standard output available as the process has not completed yet.");
        return _stdOut;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int run(boolean waitForResult) throws ExecuteException
    {
        LOG.log(Level.FINER, "Sending exec info");
        // Declared outside the try so the finally block can close it whatever happens in between.
        ExecTcpClient client = null;
        _fallback = null;
        try {
            // Setup a TCP client, start a feedback server and then connect to
            // the server
            client = new ExecTcpClient(TcpServerConfig.getServerPort());
            // The feedback server must exist before the request is sent, because its port travels
            // with the request.
            startFeedbackServer();
            client.sendExecRequest(_execTemplate, _server.getServerPort());
            // Without waiting, -1 is returned; the real status can only be read later through
            // getReturnValue().
            if (!waitForResult)
                return -1;
            return waitForResult();
        }
        catch (IOException e) {
            // Any IOException, including an unreachable exec server or a second run while a reply
            // is pending, runs the command locally instead; the fallback also stops the feedback
            // server.
            return invokePlatformExec(waitForResult);
        }
        finally {
            // Runs on every path; a failure to close is thrown as ExecuteException and replaces
            // both the returned status and any exception from the try block.
            close(client);
        }
    }

    /**
     * Invokes the {@link PlatformExecImpl} class to run the process if the
     * external exec server could not be used.
     * 
     * @param waitForResult
     * @return the return status of the executing process
     * @throws ExecuteException
     */
    private int invokePlatformExec(boolean waitForResult)
            throws ExecuteException
    {
        // Releases the feedback server and its thread before running locally; clearing _server
        // lets a later run start a new one.
        stopFeedbackServer();
        _fallback = new PlatformExecImpl(_execTemplate);
        return _fallback.run(waitForResult);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Stops the feedback server if this object is collected while it is still running.
        super.finalize();
        stopFeedbackServer();
    }

    /**
     * Closes the given client.
     * 
     * @param client
     *            the client to close
     * @throws ExecuteException
     */
    private void close(TcpClient client) throws ExecuteException
    {
        if (null != client) {
            try {
                client.close();
            }
            catch (IOException e) {
                throw new ExecuteException("Error closing feedback client", e);
            }
        }
    }

    /**
     * Waits until the executing process is finished and returns the return
     * value of the process.
     * 
     * @return the executing process's return value.
     * @throws ExecuteException
     *             if there are any issues with the executing process.
     */
    private int waitForResult() throws ExecuteException
    {
        // poor man's thread blocking
        while (!_finished) {
            try {
                // Polls every 10 ms until setFinished() is called; an interrupt ends the wait.
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ExecuteException("Interrupted while waiting for the result", e);
            }
        }
        // rethrow the exception reported for the sub-process
        if (null != _exception) {
            // Runtime and ExecuteException reported for the sub-process are rethrown unchanged;
            // any other exception is wrapped.
            if (_exception instanceof RuntimeException)
                throw (RuntimeException) _exception;
            if (_exception instanceof ExecuteException)
                throw (ExecuteException) _exception;
            throw new ExecuteException("Unexpected exception", _exception);
        }
        // Unboxing a null _result throws NullPointerException, so without an exception the return
        // value must be set before setFinished().
        return _result;
    }

    /**
     * Starts the feedback Tcp server.
     * 
     * @throws UnknownHostException
     * @throws IOException
     */
    private void startFeedbackServer() throws UnknownHostException, IOException
    {
        // A second start while a server is still set is refused; run() treats this like any other
        // IOException and falls back to local execution.
        if (null != _server)
            throw new IOException("Still waiting on reply from remote process");
        // A new request starts without the outcome of an earlier one.
        _exception = null;
        _result = null;
        _stdErr = null;
        _stdOut = null;
        _finished = false;
        _server = new ExecFeedbackTcpServer(this);
        // A single thread runs the feedback server; the executor takes no other task, so its
        // thread ends with the server, after the feedback or through stopFeedbackServer().
        _executor = Executors.newFixedThreadPool(1);
        _executor.submit(_server);
        ExecutorUtil.shutdown(_executor);
    }

    /**
     * Stops the feedback Tcp server.
     */
    private void stopFeedbackServer()
    {
        if (null != _server) {
            try {
                // The server is stopped through its own port; _server is cleared only if this
                // succeeds, and failures are ignored.
                TcpServer.invokeShutdown(_server.getServerPort());
                _server = null;
            }
            catch (Exception e) {
            }
        }
        if (null != _executor) {
            ExecutorUtil.shutdown(_executor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrPipe(OutputStream errPipe)
    {
        // Output is only available as strings from getStdErr() and getStdOut(), so piping is
        // refused as the Exec contract allows.
        throw new RuntimeException("Not implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOutPipe(OutputStream outPipe)
    {
        throw new RuntimeException("Not implemented");
    }
}
