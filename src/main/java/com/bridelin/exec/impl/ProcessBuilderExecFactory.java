/*
 * Builds a new ProcessBuilderExecImpl on each getExec call; those objects throw from setOutPipe
 * and setErrPipe, so output is read through getStdOut and getStdErr.
 */
package com.bridelin.exec.impl;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;

import java.io.File;

public class ProcessBuilderExecFactory extends ExecFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec)
    {
        return new ProcessBuilderExecImpl(processSpec);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec, Long timeout)
    {
        return new ProcessBuilderExecImpl(processSpec, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Exec getExec(String[] processSpec, String[] environment,
            File workingDir, Long millisToWait)
    {
        // A non-null environment replaces the inherited one entirely, and each entry must contain
        // '='; setEnv splits on the first '=' only, so "A=b=c" sets A to "b=c".
        return new ProcessBuilderExecImpl(processSpec, environment, workingDir,
                millisToWait);
    }
}
