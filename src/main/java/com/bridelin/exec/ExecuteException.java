package com.bridelin.exec;

/**
 * Thrown when an {@link Exec} instance can not launch its process, is used
 * before the process has completed, or the process ends abnormally.
 */
public class ExecuteException extends Exception
{

    private static final long serialVersionUID = 4606216283390431247L;

    /**
     * Creates an exception with a message and the cause.
     * 
     * @param msg
     *            the detail message
     * @param t
     *            the cause
     */
    public ExecuteException(String msg, Throwable t)
    {
        super(msg, t);
    }

    /**
     * Creates an exception with a message; also used to rebuild an exception
     * reported by the exec server.
     * 
     * @param msg
     *            the detail message
     */
    public ExecuteException(String msg)
    {
        super(msg);
    }

}
