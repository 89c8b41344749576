/*
 * Starts the exec server from six numeric command-line arguments: port, pool size, handshake code,
 * shutdown code, invalid-reply code and valid-reply code, in that order. The values go into the
 * static TcpServerConfig before the server is built, because ExecTcpServer reads its port and pool
 * size from there. The server runs on a one-thread executor. A shutdown hook later connects to the
 * same port and sends the shutdown code, which ends the server's accept loop.
 */
package blackboard.exec;

import blackboard.exec.tcp.ExecTcpServer;
import blackboard.exec.tcp.TcpServerConfig;
import blackboard.util.ExecutorUtil;
import blackboard.util.SimpleExecLogger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecServer {
    public static final void main(String[] args) throws Exception {
        // With fewer than six arguments, startup stops before anything is configured or bound.
        if ((null == args) || (args.length < 6)) {
            throw new InstantiationException("Too few parameters specified");
        }
        
        int port = Integer.valueOf(args[0]);
        int numThreads = Integer.valueOf(args[1]);
        long handshake = Long.valueOf(args[2]);
        long shutdown = Long.valueOf(args[3]);
        long invalidReply = Long.valueOf(args[4]);
        long validReply = Long.valueOf(args[5]);
        
        TcpServerConfig.configure(port, numThreads, handshake, shutdown, invalidReply, validReply);
            
        ExecutorService executor = Executors.newFixedThreadPool(1);
        
        ExecTcpServer server = new ExecTcpServer();
        
        executor.submit(server);
        
        // The executor's thread ends with the server, so the shutdown code ends the program
        ExecutorUtil.shutdown(executor);
        
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }
    
    private static final class ShutdownThread extends Thread {
        public void run() {
            try {
                ExecTcpServer.invokeShutdown(
                    TcpServerConfig.getServerPort());
            }
            
            catch (UnknownHostException e) {
                // Can ignore
            }
            
            catch (IOException e) {
                (new SimpleExecLogger()).logError(e);
            }
        }
    }
}
