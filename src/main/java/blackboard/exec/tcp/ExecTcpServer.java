/*
 * Listens on the configured port and turns each handshaked connection into a task on a fixed pool
 * sized from TcpServerConfig. Only the request is read on the accepting thread. The process runs
 * on the pool, and its result goes to a separate feedback port, not back over this socket.
 */
package blackboard.exec.tcp;

import blackboard.util.ExecutorUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecTcpServer extends TcpServer {
    private ExecutorService _threads;
    
    public ExecTcpServer() throws UnknownHostException, IOException {
        super(TcpServerConfig.getServerPort());
        
        _threads = Executors.newFixedThreadPool(TcpServerConfig.getNumThreads());
    }
    
    protected void close() throws IOException {
        ExecutorUtil.shutdown(_threads);
        
        super.close();
    }
    
    protected boolean handle(Socket socket) throws IOException {
        handleExec(socket);
        
        // Returning true keeps the accept loop running; only a connection that sends the shutdown
        // code stops it.
        return true;
    }

    protected void handleExec(Socket socket) throws IOException {
        DataInputStream is = getInputStream(socket);
        ExecTemplate execTemplate = readExec(is);
        int feedbackPort = readInteger(is);
        
        registerExec(execTemplate, feedbackPort);
    }
    
    public void registerExec(ExecTemplate execTemplate, int feedbackPort) {
        logInfo("Registering exec");
        
        ExecFeedbackThread thread = new ExecFeedbackThread(execTemplate, feedbackPort);
        
        _threads.submit(thread);
    }
}
