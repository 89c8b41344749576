package com.bridelin.exec.impl;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecuteException;
import com.bridelin.exec.internal.ProcessWaiter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Launch a new sub process using one of the variants of the
 * {@link Runtime#exec(String[])} method. The easiest and most straight-forward
 * way to launch a routine on the Java platform. However, there are many subtle,
 * hard to figure out dependencies as concerns the parent process when the child
 * process won't finish (zombies, hung children etc). Because the parent and
 * child can share resources such as file descriptors, a child could keep these
 * resources open if it doesn't finish. This puts some responsibility on the
 * developer when deciding whether it is safe to run a certain routine or not.
 * The code you can put into a Java program when you definitely want to use this
 * approach is something like:
 * 
 * <pre>
 * Runtime rt = Runtime.getRuntime();
 * Process p = rt.exec(command);
 * </pre>
 * 
 */
public class JavaRuntimeExecImpl implements Exec
{

    /** the output piped stream (previously set). **/
    private OutputStream _outPipe;

    /** the error piped stream (previously set). **/
    private OutputStream _errPipe;

    /** the process' stdout and stderr. **/
    private ProcessWaiter _processWaiter;

    /** the top-level program to run. **/
    private String[] _program = null;

    /** the environment to apply to the executing process. **/
    private String[] _env = null;

    /** the current working directory of the child process. **/
    private File _workingDir = null;

    /** the process milliseconds before timeout. **/
    private Long _timeout;

    /** the return value of the process. **/
    private Integer _returnValue;

    /**
     * Constructor without timeout value.
     * 
     * @param program
     *            the process to launch, first array element - hence [0] - is
     *            the actual program, all others are switches.
     */
    public JavaRuntimeExecImpl(String[] program)
    {
        this(program, null);
    }

    /**
     * Constructor with timeout value.
     * 
     * @param program
     *            the process to launch, first array element - hence [0] - is
     *            the actual program, all others are switches.
     * @param timeout
     *            the number of milliseconds before timing out the process.
     */
    public JavaRuntimeExecImpl(String[] program, Long timeout)
    {
        this(program, null, null, timeout);
    }

    /**
     * Constructor
     * 
     * @param program
     *            the process to launch, first array element - hence [0] - is
     *            the actual program, all others are switches.
     * @param environment
     *            the environment to use with the process.
     * @param workingDir
     *            the current working directory of the process.
     * @param timeout
     *            the timeout value of the process
     */
    public JavaRuntimeExecImpl(String[] program, String[] environment,
            File workingDir, Long timeout)
    {
        // Nothing is validated here; a null or empty program only fails when run() calls
        // createProcess().
        _program = program;
        _env = environment;
        _workingDir = workingDir;
        _timeout = timeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStdErr() throws UnsupportedEncodingException
    {
        // _processWaiter is created by run(), so calling this before run() throws
        // NullPointerException.
        return _processWaiter.getStdErr();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStdOut() throws UnsupportedEncodingException
    {
        return _processWaiter.getStdOut();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrPipe(OutputStream stream)
    {
        // Must be set before run(), which hands the stream to the ProcessWaiter; setting it
        // afterwards does not affect a process already started.
        _errPipe = stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOutPipe(OutputStream stream)
    {
        _outPipe = stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int run(boolean waitForResult) throws ExecuteException
    {
        Process process;
        try {
            // Goes through createProcess() so subclasses such as PlatformExecImpl decide how the
            // process is started.
            process = createProcess(_program, _env, _workingDir);
        }
        catch (IOException e) {
            // Only IOException lands here; Runtime.exec rejects an empty array with
            // IndexOutOfBoundsException, so _program[0] exists at this point.
            throw new ExecuteException("Exception launching " + _program[0], e);
        }
        // Each run replaces the previous waiter, so getStdOut() and getStdErr() refer to the
        // latest run.
        _processWaiter = new ProcessWaiter(process, _outPipe, _errPipe,
                _timeout, waitForResult);
        // Cached for getReturnValue(); if readResult() throws, the value from any earlier run is
        // kept.
        _returnValue = _processWaiter.readResult();
        return _returnValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReturnValue() throws ExecuteException
    {
        if (_returnValue == null)
            throw new ExecuteException(
                    "No result available as the process has not completed yet.");
        return _returnValue;
    }

    /**
     * Allows implementations of this class to override the process creation
     * method.
     * 
     * @param program
     * @param environment
     * @param workingDir
     * @return the process for further processing.
     * @throws IOException
     */
    protected Process createProcess(String[] program, String[] environment,
            File workingDir) throws IOException
    {
        // A null environment inherits this JVM's environment and a null directory uses this JVM's
        // working directory.
        return Runtime.getRuntime().exec(program, environment, workingDir);
    }

}
