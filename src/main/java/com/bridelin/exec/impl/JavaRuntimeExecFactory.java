/*
 * Builds a new JavaRuntimeExecImpl on each getExec call and keeps no state of its own;
 * ExecFactory.getInstance(ExecType.JavaRuntimeExec) returns this factory.
 */
package com.bridelin.exec.impl;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;

import java.io.File;

public class JavaRuntimeExecFactory extends ExecFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec)
    {
        // The timeout is null here, and the environment and working directory are null as well, so
        // Runtime.exec lets the child inherit this process's environment and current directory.
        return new JavaRuntimeExecImpl(processSpec);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec, Long timeout)
    {
        return new JavaRuntimeExecImpl(processSpec, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec, String[] environment,
            File workingDir, Long millisToWait)
    {
        return new JavaRuntimeExecImpl(processSpec, environment, workingDir,
                millisToWait);
    }

}
