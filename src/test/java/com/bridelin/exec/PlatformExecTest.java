/*
 * Tests the default ExecType, which launches through a native library, via
 * ExecFactory.getInstance() with no type. The tests check the environment and file descriptors the
 * child gets, large output on both streams at once, the error for a missing program, and that a
 * timeout kills the native child.
 */
package com.bridelin.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridelin.exec.internal.PlatformExec;

import org.junit.jupiter.api.Test;

/**
 * The default ExecType, which spawns through the native library.
 */
class PlatformExecTest
{

    @Test
    void nativeLibraryIsLoaded()
    {
        // True when the native library could be loaded.
        assertTrue(PlatformExec.isSupported());
    }

    @Test
    void defaultFactoryRunsWithTheGivenEnvironmentAndStandardStreamsOnly() throws Exception
    {
        // $$ is the shell's own pid, so ls lists the shell's open descriptors, and env shows the
        // environment it received.
        Exec exec = ExecFactory.getInstance().getExec(
                new String[] { "sh", "-c", "ls /proc/$$/fd; env >&2; exit 7" },
                new String[] { "GREETING=hello" }, null, null);

        assertEquals(7, exec.run(true));
        assertEquals(7, exec.getReturnValue());
        // Only 0, 1 and 2 are open, so no other descriptor reaches the child.
        assertEquals("0\n1\n2\n", exec.getStdOut());
        assertTrue(exec.getStdErr().contains("GREETING=hello\n"));
        // No PATH, so the given environment replaces this JVM's instead of adding to it.
        assertFalse(exec.getStdErr().contains("PATH="), exec.getStdErr());
    }

    @Test
    void largeOutputOnBothStreamsArrivesWhole() throws Exception
    {
        // 100000 bytes on stdout and 70000 on stderr written at the same time, more than a usual
        // pipe buffer, so both streams have to be read while the child runs.
        Exec exec = ExecFactory.getInstance().getExec(new String[] { "sh", "-c",
                "yes a | head -c 100000 & yes b | head -c 70000 >&2; wait" }, 10000L);

        assertEquals(0, exec.run(true));
        assertEquals("a\n".repeat(50000), exec.getStdOut());
        assertEquals("b\n".repeat(35000), exec.getStdErr());
    }

    @Test
    void programThatDoesNotExistEndsInExecuteException()
    {
        Exec exec = ExecFactory.getInstance().getExec(new String[] { "no-such-program-here" });

        ExecuteException e = assertThrows(ExecuteException.class, () -> exec.run(true));
        // For this type the program name is in the cause's message.
        assertTrue(e.getCause().getMessage().contains("no-such-program-here"));
    }

    @Test
    void timeoutDestroysTheNativeChild() throws Exception
    {
        // The unusual "31.5" lets sleeperAlive pick out this child by its command line.
        Exec exec = ExecFactory.getInstance().getExec(new String[] { "sleep", "31.5" }, 300L);

        assertThrows(ExecuteTimeoutException.class, () -> exec.run(true));
        long deadline = System.currentTimeMillis() + 2000;
        // Gives the kill up to 2 s to take effect before checking.
        while (sleeperAlive() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertFalse(sleeperAlive());
    }

    private static boolean sleeperAlive()
    {
        // Only direct children of this JVM are searched; a missing command line counts as no
        // match.
        return ProcessHandle.current().children().anyMatch(
                h -> h.info().commandLine().orElse("").contains("sleep 31.5"));
    }

}
