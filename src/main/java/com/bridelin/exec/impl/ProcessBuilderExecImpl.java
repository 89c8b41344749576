package com.bridelin.exec.impl;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecuteException;
import com.bridelin.exec.internal.ProcessWaiter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * Launch a new sub process using the {@link ProcessBuilder} class. This is a
 * better approach over the Java platform's Runtime.exec(), especially for
 * typical failures and I/O.
 * <p>
 * The code example looks like this:
 * 
 * <pre>
 * ProcessBuilder pb = new ProcessBuilder(command);
 * Map&lt;String, String&gt; env = pb.environment();
 * env.put(&quot;MYVAR&quot;, &quot;value&quot;);
 * pb.directory(new File(&quot;/tmp&quot;));
 * Process p = pb.start();
 * </pre>
 * 
 */
public class ProcessBuilderExecImpl implements Exec
{
    /** The native process builder. **/
    private ProcessBuilder _builder;

    /** the process' stdout and stderr read from {@link ProcessBuilder}. **/
    private ProcessWaiter _processWaiter;

    /** the return value of the process. **/
    private Integer _returnValue;

    /** the process milliseconds before timeout. **/
    private Long _timeout;

    /**
     * Creates a new Exec object
     * 
     * @param processSpec
     *            the command to execute.
     */
    public ProcessBuilderExecImpl(String[] processSpec)
    {
        this(processSpec, null);
    }

    /**
     * Creates a new Exec object
     * 
     * @param processSpec
     *            the command to execute.
     * @param millisToWait
     *            the timeout value of the process
     */
    public ProcessBuilderExecImpl(String[] processSpec, Long millisToWait)
    {
        // Unlike the four-argument constructor, this keeps the inherited environment and the
        // current working directory.
        _builder = new ProcessBuilder(processSpec);
        _timeout = millisToWait;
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
     *            the timeout value of the process
     */
    public ProcessBuilderExecImpl(String[] processSpec, String[] environment,
            File workingDir, Long millisToWait)
    {
        _builder = init(processSpec, environment, workingDir);
        _timeout = millisToWait;
    }

    /**
     * Creates the process builder to launch the given process.
     * 
     * @param processSpec
     *            the command to execute
     * @param environment
     *            the environment of the command
     * @param workingDir
     *            the current working directory of the command
     * @return a new process builder
     */
    private static ProcessBuilder init(String[] processSpec,
            String[] environment, File workingDir)
    {
        ProcessBuilder builder = new ProcessBuilder(processSpec);
        // A null directory makes the child use this JVM's working directory.
        builder.directory(workingDir);
        // A null environment keeps the inherited one; a non-null array, even an empty one,
        // replaces it entirely.
        if (null != environment)
            setEnv(builder.environment(), environment);
        return builder;
    }

    /**
     * Replaces the environment of the {@link ProcessBuilder} with the given
     * "name=value" entries.
     * 
     * @param processEnvironment
     *            the process builder's environment map.
     * @param environment
     *            the environment to set.
     */
    private static void setEnv(Map<String, String> processEnvironment,
            String[] environment)
    {
        // Clearing first makes the given entries the whole environment, matching the Runtime.exec
        // notation used by the other implementations.
        processEnvironment.clear();
        for (String line : environment) {
            // Splits at the first '=' only, so "OPTS=a=b" gives OPTS mapped to "a=b"; an entry
            // without '=' yields one element and tmp[1] throws ArrayIndexOutOfBoundsException.
            String tmp[] = line.split("=", 2);
            processEnvironment.put(tmp[0], tmp[1]);
        }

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
     * {@inheritDoc}
     */
    @Override
    public int run(boolean waitForResult) throws ExecuteException
    {
        try {
            Process process = _builder.start();
            // No pipes are passed, so output is always collected by the waiter and read back
            // through getStdOut() and getStdErr().
            _processWaiter = new ProcessWaiter(process, null, null, _timeout,
                    waitForResult);
            _returnValue = _processWaiter.readResult();
            return _returnValue;
        }
        catch (IOException e) {
            // The guard keeps building the message from failing on an empty command list; the
            // program then appears as "null".
            List<String> command = _builder.command();
            String program = null;
            if (null != command && !command.isEmpty())
                program = command.get(0);
            throw new ExecuteException("Exception launching " + program, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStdOut() throws UnsupportedEncodingException
    {
        // run() must come first; before it _processWaiter is null.
        return _processWaiter.getStdOut();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStdErr() throws UnsupportedEncodingException
    {
        return _processWaiter.getStdErr();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrPipe(OutputStream errPipe)
    {
        // Output cannot be redirected; it is read as strings after the run.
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
