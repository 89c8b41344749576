/*
 * Receives one run report and stores it in an ExternalExecImpl. The implicit super() goes to the
 * no-argument TcpServer constructor, which binds port 0, so the port is learned from
 * getServerPort. handle returns false on every path, so the accept loop ends after the first
 * connection that passes the handshake.
 */
package blackboard.exec.tcp;

import com.bridelin.exec.impl.ExternalExecImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ExecFeedbackTcpServer extends TcpServer {
    /**
     * 30 × 60000 = 1,800,000 ms, a thirty-minute read limit instead of the 100 ms default. The
     * feedback client connects before it starts the process and writes only after the process
     * ends.
     */
    private static final int MAX_FEEDBACK_WAIT_TIME = 30 * 60000; // in millis
    
    private ExternalExecImpl _exec;
    
    public ExecFeedbackTcpServer(ExternalExecImpl exec)
    throws UnknownHostException, IOException {
        _exec = exec;
    }
    
    protected boolean handle(Socket socket) throws IOException {
        logInfo("Waiting for exec feedback");
        
        DataInputStream is = getInputStream(socket);
        
        try {
            Exception exception = readException(is);
            
            if (null == exception) {
                int result = readInteger(is);
                String stdOut = readString(is);
                String stdErr = readString(is);
                
                _exec.setStdErr(stdErr);
                _exec.setStdOut(stdOut);
                _exec.setReturnValue(result);
                
                logInfo("Done processing exec feedback");
            }
            
            else {
                _exec.setException(exception);
                
                logInfo("Done receiving exception");
            }
        }
        
        catch (Exception e) {
            // Feedback that can not be read ends the wait with its error
            _exec.setException(e);
            
            return false;
        }
        
        finally {
            // Runs after a success, after a received exception and after a read failure, so the
            // waiting side is released on every path.
            _exec.setFinished();
        }
        
        // Send ack
        writeAck(getOutputStream(socket));
        
        return false;
    }
    
    protected void configureServerSocket(Socket socket)
    throws SocketException {
        super.configureServerSocket(socket);
        
        socket.setSoTimeout(MAX_FEEDBACK_WAIT_TIME);
    }
}
