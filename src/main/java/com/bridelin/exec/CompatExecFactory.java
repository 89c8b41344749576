package com.bridelin.exec;

import java.io.File;

/**
 * Backwards compatible static helper methods for creating instances of the
 * {@link Exec} class. New code should use {@link ExecFactory} instead.
 */
public class CompatExecFactory
{

    /**
     * Create a new Exec object with the default factory, i.e.
     * {@link ExecFactory#getInstance()}.
     * 
     * @param processSpec
     *            program to run
     * @return A new Exec object.
     * 
     * @deprecated use the non-static method
     *             {@link ExecFactory#getExec(String[])}.
     */
    @Deprecated
    public static Exec create(String[] processSpec)
    {
        // Delegates to the shared default factory held by ExecFactory, which is built for
        // ExecType.PlatformExec.
        return ExecFactory.getInstance().getExec(processSpec);
    }

    /**
     * Creates a new Exec object with the default factory, i.e.
     * {@link ExecFactory#getInstance()}, and with a timeout value for the
     * newly created process.
     * 
     * @param processSpec
     *            program to run
     * @param timeout
     *            number of milliseconds to wait for the child process to
     *            terminate.
     * @return A new Exec object.
     * 
     * @deprecated use the non-static method
     *             {@link ExecFactory#getExec(String[], Long)}.
     */
    @Deprecated
    public static Exec create(String[] processSpec, long timeout)
    {
        // The primitive timeout is autoboxed to Long, so this overload always passes a non-null
        // timeout, unlike create(String[]).
        return ExecFactory.getInstance().getExec(processSpec, timeout);
    }

    /**
     * Same as above, but with timeout and environment variable and working
     * directory also.
     * 
     * @param processSpec
     *            The command, program and switches in the shape of a String
     *            array.
     * @param environment
     *            Array of environment variables for the sub process, or NULL if
     *            we want to use our own environment. Use the notation of
     *            {@link Runtime#exec(String, String[], File)}.
     * @param workingDir
     *            Path of the directory within which the executable code should
     *            be run, or null.
     * @param millisToWait
     *            number of milliseconds to wait for the child process to
     *            terminate.
     * @return A new Exec object.
     * 
     * @deprecated use the non-static method
     *             {@link ExecFactory#getExec(String[], String[], File, Long)}.
     */
    @Deprecated
    public static Exec create(String[] processSpec, String[] environment,
            String workingDir, long millisToWait)
    {
        // Null stays null, which keeps PlatformExecImpl eligible for its native spawn path; any
        // other string becomes a File without checking that the directory exists.
        File dir = (null == workingDir) ? null : new File(workingDir);
        return ExecFactory.getInstance().getExec(processSpec, environment, dir,
                millisToWait);
    }

}
