package com.bridelin.exec.impl;

import blackboard.exec.tcp.ExecTemplate;

import com.bridelin.exec.internal.PlatformExec;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Launch a process by using a native OS variant of the Unix spawn command.
 * <p>
 * The Java {@link Runtime#exec(String[])} method is used instead when a
 * working directory is given or the native spawnp() call is not supported on
 * this platform.
 */
public class PlatformExecImpl extends JavaRuntimeExecImpl
{
    private static final Logger LOG = Logger.getLogger(PlatformExecImpl.class
            .getName());

    /**
     * Constructor without timeout
     * 
     * @param program
     *            the process to launch, first array element - hence [0] - is
     *            the actual program, all others are switches.
     */
    public PlatformExecImpl(String[] program)
    {
        super(program, null);
    }

    /**
     * Constructor
     * 
     * @param program
     *            the process to launch, first array element - hence [0] - is
     *            the actual program, all others are switches.
     * @param timeout
     *            the number of milliseconds before timing out the process.
     */
    public PlatformExecImpl(String[] program, Long timeout)
    {
        super(program, null, null, timeout);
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
    public PlatformExecImpl(String[] program, String[] environment,
            File workingDir, Long timeout)
    {
        super(program, environment, workingDir, timeout);
    }

    /**
     * Creates a new PlatformExecImpl object with the given execTemplate.
     * 
     * @param execTemplate
     *            the configuration to use
     */
    public PlatformExecImpl(ExecTemplate execTemplate)
    {
        // Copies command, environment, directory and timeout from the template, which is how
        // ExternalExecImpl runs the same request locally.
        this(execTemplate.getProcessSpec(), execTemplate.getEnv(),
                execTemplate.getWorkingDir(), execTemplate.getTimeout());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Process createProcess(String[] program, String[] environment,
            File workingDir) throws IOException
    {
        Process process = null;
        // PlatformExec.exec takes no directory, so the native path is used only without one;
        // otherwise, or when unsupported, Runtime.exec applies all three arguments.
        if (workingDir == null && PlatformExec.isSupported()) {
            // Logged at CONFIG, so the chosen launch path is visible only when that level is
            // enabled.
            LOG.log(Level.CONFIG,
                    "Using platform-native spawnp() to run " + program[0]);
            process = PlatformExec.exec(program, environment);
        }
        else {
            LOG.log(Level.CONFIG,
                    "Using Java Runtime.exec() to run " + program[0]);
            process = super.createProcess(program, environment, workingDir);
        }
        return process;
    }

}
