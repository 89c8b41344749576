/*
 * Runs the Java-based launch types through ExecFactory.getInstance(type).getExec, and
 * CompatExecFactory.create, as a caller would. Each test builds an Exec, runs it and checks the
 * returned status, getReturnValue and the captured stdout and stderr. Two tests also set pipes, to
 * check which types copy output into them.
 */
package com.bridelin.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridelin.exec.ExecFactory.ExecType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Java launch paths, through the factories as a caller uses them.
 */
class ExecFactoryTest
{
    /**
     * Prints GREETING and the working directory, writes to stderr and exits with 2, so one run
     * checks environment, directory, status and both streams.
     */
    private static final String[] ECHO = { "sh", "-c",
            "echo \"$GREETING $(pwd)\"; echo oops >&2; exit 2" };

    @TempDir
    Path _dir;

    @Test
    void javaRuntimeExecAppliesEnvironmentAndDirectoryAndCopiesIntoPipes() throws Exception
    {
        // The arguments after the command are the environment as NAME=value strings, the working
        // directory and a timeout in ms.
        Exec exec = ExecFactory.getInstance(ExecType.JavaRuntimeExec).getExec(
                ECHO, new String[] { "GREETING=hello" }, _dir.toFile(), 5000L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        exec.setOutPipe(out);
        exec.setErrPipe(err);
        // Compared with toRealPath, the resolved form of the temporary directory, since that is
        // what pwd reports here.
        String expected = "hello " + _dir.toRealPath() + "\n";

        assertEquals(2, exec.run(true));
        assertEquals(2, exec.getReturnValue());
        assertEquals(expected, exec.getStdOut());
        assertEquals("oops\n", exec.getStdErr());
        // The pipes get a copy of the output that getStdOut and getStdErr also return.
        assertEquals(expected, out.toString());
        assertEquals("oops\n", err.toString());
    }

    @Test
    void processBuilderExecAppliesEnvironmentAndDirectoryAndRefusesPipes() throws Exception
    {
        // A null timeout is accepted here.
        Exec exec = ExecFactory.getInstance(ExecType.ProcessBuilderExec).getExec(
                ECHO, new String[] { "GREETING=hi" }, _dir.toFile(), null);

        // This type refuses pipes with a RuntimeException, but run still captures both streams.
        assertThrows(RuntimeException.class, () -> exec.setOutPipe(new ByteArrayOutputStream()));
        assertThrows(RuntimeException.class, () -> exec.setErrPipe(new ByteArrayOutputStream()));
        assertEquals(2, exec.run(true));
        assertEquals("hi " + _dir.toRealPath() + "\n", exec.getStdOut());
        assertEquals("oops\n", exec.getStdErr());
    }

    @Test
    void commandOutlivingItsTimeoutEndsInExecuteTimeoutException()
    {
        Exec exec = ExecFactory.getInstance(ExecType.ProcessBuilderExec).getExec(
                new String[] { "sleep", "20" }, 300L);
        long start = System.nanoTime();

        assertThrows(ExecuteTimeoutException.class, () -> exec.run(true));
        // 300 ms against a 20-second sleep; finishing within 5 s shows the wait is cut off, not
        // sat out.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
    }

    @Test
    void misuseEndsInExecuteException()
    {
        Exec exec = ExecFactory.getInstance(ExecType.JavaRuntimeExec).getExec(
                new String[] { "no-such-program-here" });

        // Asking for the return value before any run is misuse and throws.
        assertThrows(ExecuteException.class, exec::getReturnValue);
        ExecuteException e = assertThrows(ExecuteException.class, () -> exec.run(true));
        assertTrue(e.getMessage().contains("no-such-program-here"));
    }

    @SuppressWarnings("deprecation")
    @Test
    void compatCreateRunsInTheGivenDirectory() throws Exception
    {
        // The deprecated entry point takes the directory as a String and a plain timeout.
        Exec exec = CompatExecFactory.create(new String[] { "pwd" }, null,
                _dir.toString(), 5000);

        assertEquals(0, exec.run(true));
        assertEquals(_dir.toRealPath() + "\n", exec.getStdOut());
    }

    @Test
    void backgroundRunDeliversTheWholeOutput() throws Exception
    {
        // Ten background runs per type, so output that only sometimes goes missing is likely to
        // show up.
        for (ExecType type : new ExecType[] { ExecType.JavaRuntimeExec, ExecType.PlatformExec }) {
            for (int i = 0; i < 10; i++) {
                Exec exec = ExecFactory.getInstance(type).getExec(
                        new String[] { "sh", "-c", "echo hello; echo oops >&2" });
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                exec.setOutPipe(out);

                // run(false) returns -1 at once instead of an exit status.
                assertEquals(-1, exec.run(false));
                long deadline = System.currentTimeMillis() + 5000;
                // "hello\n" is 6 bytes, so the loop waits until the whole line has reached the
                // pipe, or for 5 s at most.
                while (out.size() < 6 && System.currentTimeMillis() < deadline)
                    Thread.sleep(10);
                assertEquals("hello\n", out.toString(), type + " run " + i);
                assertEquals("hello\n", exec.getStdOut());
            }
        }
    }

}
