package com.bridelin.exec;

import com.bridelin.exec.impl.ExternalExecFactory;
import com.bridelin.exec.impl.JavaRuntimeExecFactory;
import com.bridelin.exec.impl.PlatformExecFactory;
import com.bridelin.exec.impl.ProcessBuilderExecFactory;

import java.io.File;

/**
 * Creates instances of the {@link Exec} class.
 * <p>
 * This class is backwards compatible with the {@link CompatExecFactory} class.
 */
public abstract class ExecFactory extends CompatExecFactory
{

    /**
     * Selects the implementation built by getInstance(ExecType); each constant maps to exactly one
     * factory class in the switch there.
     */
    public enum ExecType
    {
        /**
         * Launch a new sub process by sending the request to an external exec
         * server over TCP and waiting for its feedback. If the server can not
         * be reached, {@link #PlatformExec} is used instead.
         */
        ExternalExec,
        /**
         * 
         * Launch a new sub process using one of the variants of the
         * {@link Runtime#exec(String[])} method. The easiest and most
         * straight-forward way to launch a routine on the Java platform.
         * However, there are many subtle, hard to figure out dependencies as
         * concerns the parent process when the child process won't finish
         * (zombies, hung children etc). Because the parent and child can share
         * resources such as file descriptors, a child could keep these
         * resources open if it doesn't finish. This puts some responsibility on
         * the developer when deciding whether it is safe to run a certain
         * routine or not. The code you can put into a Java program when you
         * definitely want to use this approach is something like:
         * 
         * <pre>
         * Runtime rt = Runtime.getRuntime();
         * Process p = rt.exec(command);
         * </pre>
         */
        JavaRuntimeExec,
        /**
         * Launch a process by using a native OS variant of the Unix spawn
         * command and the Java platform's Runtime class. Falls back to
         * {@link #JavaRuntimeExec} when a working directory is given or the
         * native call is not supported.
         */
        PlatformExec,
        /**
         * Launch a new sub process using the {@link ProcessBuilder} class. This
         * is a better approach over the Java platform's Runtime.exec(),
         * especially for typical failures and I/O.
         */
        ProcessBuilderExec,
    }

    /**
     * Default to {@link ExecType#PlatformExec}
     */
    private static ExecFactory INSTANCE = ExecFactory
            .getInstance(ExecType.PlatformExec);

    /**
     * Create a new Exec object.
     * 
     * @param processSpec
     *            program to run
     * @return A new Exec object.
     */
    public abstract Exec getExec(String[] processSpec);

    /**
     * Creates a new Exec object with a timeout value for the newly created
     * process.
     * 
     * @param processSpec
     *            program to run
     * @param timeout
     *            number of milliseconds to wait for the child process to
     *            terminate.
     * @return A new Exec object.
     */
    public abstract Exec getExec(String[] processSpec, Long timeout);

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
     *            A File object to the directory within which the executable
     *            code should be run, or null.
     * @param millisToWait
     *            number of milliseconds to wait for the child process to
     *            terminate.
     * @return A new Exec object.
     */
    public abstract Exec getExec(String[] processSpec, String[] environment,
            File workingDir, Long millisToWait);

    /**
     * Returns the default factory, which uses {@link ExecType#PlatformExec}.
     * 
     * @return the default factory.
     */
    public static ExecFactory getInstance()
    {
        // Returns the same factory object on every call; it is created once while this class is
        // initialized.
        return INSTANCE;
    }

    /**
     * Creates a new factory for the given {@link ExecType}.
     * 
     * @param type
     * @return the new factory.
     */
    public static ExecFactory getInstance(ExecType type)
    {
        // Each call builds a new factory, unlike getInstance(); a null type makes the switch throw
        // NullPointerException before any case is checked.
        switch (type) {
            case ExternalExec:
                return new ExternalExecFactory();
            case JavaRuntimeExec:
                return new JavaRuntimeExecFactory();
            case PlatformExec:
                return new PlatformExecFactory();
            case ProcessBuilderExec:
                return new ProcessBuilderExecFactory();
            // Reached only if a constant is added to ExecType without a matching case here.
            default:
                throw new RuntimeException("Unknown execution type: " + type);
        }
    }

}
