/*
 * Builds a new ExternalExecImpl on each getExec call and keeps no state of its own, so every
 * caller gets a separate object; ExecFactory.getInstance(ExecType.ExternalExec) returns this
 * factory.
 */
package com.bridelin.exec.impl;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;

import java.io.File;

public class ExternalExecFactory extends ExecFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec)
    {
        return new ExternalExecImpl(processSpec);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec, Long timeout)
    {
        return new ExternalExecImpl(processSpec, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec, String[] environment,
            File workingDir, Long millisToWait)
    {
        // The environment, directory and timeout go into an ExecTemplate, which PlatformExecImpl
        // reuses if the exec server can't be reached.
        return new ExternalExecImpl(processSpec, environment, workingDir,
                millisToWait);
    }
}
