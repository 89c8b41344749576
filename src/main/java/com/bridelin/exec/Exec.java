package com.bridelin.exec;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * When creating an instance, call {@code setOutPipe(OutputStream)},
 * {@code setErrPipe(OutputStream)} or neither and then call
 * {@code run(boolean)}.
 * <p>
 * Standard Out (stdout) and Standard Error (stderr) can be specified with an
 * implementation of the {@link OutputStream} class. Unfortunately, some
 * implementations can not be piped. The {@code ExternalExec} implementation
 * is an example of an implementation that can not be piped directly but
 * instead, the output text is available via the {@code getStdOut()} and
 * {@code getStdErr()} methods.
 * <p>
 * There is support for timeouts on the executing process
 */
public interface Exec
{

    /**
     * Gets the return value of the process. Should not be called until the
     * process has completed.
     * 
     * @return The return value from the executing process or error code.
     * @throws ExecuteException
     */
    public int getReturnValue() throws ExecuteException;

    /**
     * Gets the executing process's Standard Error output.
     * <p>
     * Returns the standard error only if the executing process has completed.
     * 
     * @return The Standard Error of the executing process.
     * @throws UnsupportedEncodingException
     */
    public String getStdErr() throws UnsupportedEncodingException;

    /**
     * Gets the executing process's Standard Out output.
     * <p>
     * Returns the standard out only if the executing process has completed.
     * 
     * @return The Standard Out of the executing process.
     * @throws UnsupportedEncodingException
     */
    public String getStdOut() throws UnsupportedEncodingException;

    /**
     * Set the process error stream.
     * <p>
     * Implementations that do not support piped output streams will throw a
     * {@code RuntimeException}.
     * 
     * @param stream
     *            the output stream to set
     * @throws RuntimeException
     *             when not supported by the implementation.
     */
    public void setErrPipe(OutputStream stream);

    /**
     * Set the process output stream.
     * <p>
     * Implementations that do not support piped output streams will throw a
     * {@code RuntimeException}.
     * 
     * @param stream
     *            the output stream to set
     * @throws RuntimeException
     *             when not supported by the implementation.
     */
    public void setOutPipe(OutputStream stream);

    /**
     * Run the process immediately and return immediately if
     * {@code waitForResult} is false or wait until the process has completed if
     * true.
     * 
     * @param waitForResult
     *            true to block until the process has completed (i.e., wait for
     *            the result).
     * @return the return status of the executing process.
     * @throws ExecuteException
     */
    public int run(boolean waitForResult) throws ExecuteException;

}
