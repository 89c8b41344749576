package com.bridelin.exec;

/**
 * Thrown when the {@code Exec} class is configured to timeout e.g., if an
 * {@code Exec} instance is created and a timeout value is specified and that
 * timeout value is exceeded. 
 * 
 */
public class ExecuteTimeoutException extends ExecuteException
{

    /**
     * Kept fixed so serialized instances stay readable; change it only when the serialized form
     * changes.
     */
    private static final long serialVersionUID = -2170987215416151959L;

    public ExecuteTimeoutException(String msg, Throwable t)
    {
        super(msg, t);
    }

    public ExecuteTimeoutException(String msg)
    {
        super(msg);
    }

}
