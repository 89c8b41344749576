/*
 * Tests ExternalExec against ExecServer running as a second JVM on a free local port. startServer
 * gives that JVM the same six values that configure hands to TcpServerConfig in this JVM, so both
 * sides agree on port, handshake and reply codes. It returns only once the port accepts
 * connections. The tests tell where a command ran from the parent pid it prints, and also cover
 * interruption, a refused handshake, the shutdown code and the local fallback. stopServer kills
 * any started server after each test.
 */
package blackboard.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.exec.tcp.ExecTcpClient;
import blackboard.exec.tcp.TcpServer;
import blackboard.exec.tcp.TcpServerConfig;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;
import com.bridelin.exec.ExecuteException;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ExternalExec against the exec server program, started as its own JVM.
 */
class ExecServerTest {
    /**
     * The handshake and shutdown codes and the two reply codes, passed in this order both on the
     * server's command line and to TcpServerConfig.configure.
     */
    private static final long HANDSHAKE = 1234567;
    private static final long SHUTDOWN = 7654321;
    private static final long INVALID_REPLY = 13;
    private static final long VALID_REPLY = 42;
    
    /**
     * Prints the pid of the process that started sh, writes to stderr and exits with 4, so one run
     * shows where the command ran and that status and both streams came back.
     */
    private static final String REPORT = "echo $PPID; echo oops >&2; exit 4";
    
    /**
     * Stays null in tests that never start a server, which stopServer checks before killing it.
     */
    private Process _server;
    private int _port;
    
    @AfterEach
    void stopServer() {
        if (null != _server) {
            // Forcible kill, so no server JVM outlives a test, including one that failed.
            _server.destroyForcibly();
        }
    }
    
    @Test
    void tooFewArgumentsEndInInstantiationException() {
        // Five arguments where startServer passes six.
        assertThrows(InstantiationException.class,
            () -> ExecServer.main(new String[] { "1", "2", "3", "4", "5" }));
    }
    
    @Test
    void commandRunsOnTheServerAndReportsBackOnEveryRun() throws Exception {
        startServer();
        Exec exec = external(REPORT);
        
        // Two runs of the same Exec show it can be run again with the same results.
        for (int run = 0; run < 2; run++) {
            assertEquals(4, exec.run(true));
            assertEquals(4, exec.getReturnValue());
            // sh's parent is the process that spawned it, so the server JVM's pid proves the
            // command ran there and not in this JVM.
            assertEquals(_server.pid() + "\n", exec.getStdOut());
            assertEquals("oops\n", exec.getStdErr());
        }
    }
    
    @Test
    void callerStopsWaitingWhenInterruptedOrWhenTheServerStops(@TempDir File dir) throws Exception {
        startServer();
        File started = new File(dir, "started");
        String script = "touch " + started + "; sleep 3";
        // Interrupts the test thread only after the script has created the file, so the interrupt
        // lands while run is waiting on the server.
        whenCreated(started, Thread.currentThread()::interrupt);
        
        assertThrows(ExecuteException.class, () -> external(script).run(true));
        // Thread.interrupted also clears the flag, so the second run below does not start already
        // interrupted.
        assertTrue(Thread.interrupted());
        
        // Deleted so that the second watcher waits for the second script instead of firing at
        // once.
        started.delete();
        whenCreated(started, _server::destroy);
        
        // Kills the server while the command sleeps; the 20-second bound makes a caller that hangs
        // on the dead connection fail the test.
        assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> assertThrows(ExecuteException.class, () -> external(script).run(true)));
    }
    
    @Test
    void programThatDoesNotExistEndsInExecuteExceptionInTheCaller() throws Exception {
        startServer();
        Exec exec = ExecFactory.getInstance(ExecFactory.ExecType.ExternalExec)
            .getExec(new String[] { "no-such-program-here" });
        
        ExecuteException e = assertThrows(ExecuteException.class, () -> exec.run(true));
        assertTrue(e.getMessage().contains("no-such-program-here"), e.getMessage());
    }
    
    @Test
    void wrongHandshakeIsRefusedAndTheServerKeepsServing() throws Exception {
        startServer();
        // Only the handshake differs from the server's, by one, so the connection must be refused.
        TcpServerConfig.configure(_port, 2, HANDSHAKE + 1, SHUTDOWN, INVALID_REPLY, VALID_REPLY);
        
        assertThrows(SecurityException.class, () -> new ExecTcpClient(_port));
        
        // Restores the matching values; the next run working shows the refused client left the
        // server serving.
        configure(_port);
        Exec exec = external(REPORT);
        assertEquals(4, exec.run(true));
        assertEquals(_server.pid() + "\n", exec.getStdOut());
    }
    
    @Test
    void shutdownCodeStopsTheServer() throws Exception {
        startServer();
        
        TcpServer.invokeShutdown(_port);
        
        assertTrue(_server.waitFor(10, TimeUnit.SECONDS));
        // Once the server has exited, nothing listens on its port any more.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", _port));
    }
    
    @Test
    void withoutServerTheCommandRunsLocally() throws Exception {
        // Nothing listens on this port, so ExternalExec runs the command itself and the parent pid
        // below is this JVM's.
        configure(freePort());
        Exec exec = external(REPORT);
        
        assertEquals(4, exec.run(true));
        assertEquals(4, exec.getReturnValue());
        assertEquals(ProcessHandle.current().pid() + "\n", exec.getStdOut());
        assertEquals("oops\n", exec.getStdErr());
    }
    
    private static void whenCreated(File file, Runnable action) {
        new Thread(() -> {
            while (!file.exists()) {
                Thread.onSpinWait();
            }
            
            action.run();
        }).start();
    }
    
    private static Exec external(String script) {
        // The last argument is a 10000 ms timeout for each run.
        return ExecFactory.getInstance(ExecFactory.ExecType.ExternalExec)
            .getExec(new String[] { "sh", "-c", script }, 10000L);
    }
    
    private static void configure(int port) {
        TcpServerConfig.configure(port, 2, HANDSHAKE, SHUTDOWN, INVALID_REPLY, VALID_REPLY);
    }
    
    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed again so the server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
    
    private void startServer() throws Exception {
        _port = freePort();
        configure(_port);
        
        // Same Java binary, class path and library path, so ExecServer and anything it loads start
        // as they do in this JVM.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Output is discarded, so the server never blocks writing to a pipe nobody reads.
        _server = new ProcessBuilder(java,
            "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            ExecServer.class.getName(), String.valueOf(_port), "2",
            String.valueOf(HANDSHAKE), String.valueOf(SHUTDOWN),
            String.valueOf(INVALID_REPLY), String.valueOf(VALID_REPLY))
            .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
        
        // Polls every 50 ms for up to 20 s; it gives up early if the server process has already
        // died.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new Socket("127.0.0.1", _port).close();
                return;
            }
            
            catch (ConnectException e) {
                if (System.currentTimeMillis() > deadline || !_server.isAlive()) {
                    throw e;
                }
                
                Thread.sleep(50);
            }
        }
    }
}
