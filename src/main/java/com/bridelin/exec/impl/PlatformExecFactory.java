/*
 * Builds a new PlatformExecImpl on each getExec call; ExecFactory.getInstance() with no argument
 * returns an instance of this factory by default.
 */
package com.bridelin.exec.impl;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;

import java.io.File;

public class PlatformExecFactory extends ExecFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec)
    {
        return new PlatformExecImpl(processSpec);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec, Long timeout)
    {
        return new PlatformExecImpl(processSpec, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec, String[] environment,
            File workingDir, Long millisToWait)
    {
        // A non-null workingDir makes PlatformExecImpl skip the native spawnp() path, which takes
        // no directory, and use Runtime.exec instead.
        return new PlatformExecImpl(processSpec, environment, workingDir,
                millisToWait);
    }

}
