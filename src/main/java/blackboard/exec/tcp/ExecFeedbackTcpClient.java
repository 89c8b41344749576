/*
 * Sends the outcome of one run back over a connection that has already passed the handshake.
 * Success is an empty exception record followed by the return value, standard output and standard
 * error; failure is a filled exception record. Each send then blocks for the receiver's one-long
 * acknowledgement and closes the socket, so an instance carries a single report.
 */
package blackboard.exec.tcp;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecuteException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

public class ExecFeedbackTcpClient extends TcpClient {
    protected ExecFeedbackTcpClient(int serverPort)
    throws UnknownHostException, IOException {
        super(serverPort);
    }
    
    public void sendFeedback(Exec exec)
    throws UnknownHostException, IOException, ExecuteException {
        logInfo("Sending exec feedback");
        
        DataOutputStream os = getOutputStream(_socket);
        
        try {
            // Write exception
            writeException(os, null);
            
            writeInteger(os, exec.getReturnValue());
            
            writeString(os, exec.getStdOut());
            writeString(os, exec.getStdErr());
            
            // Wait for ack
            readLong(getInputStream(_socket));
        }
        
        finally {
            logInfo("Done sending exec feedback");
            
            close();
        }
    }
    
    public void sendException(Exception e) throws IOException {
        logInfo("Sending back an exception");
        
        try {
            writeException(getOutputStream(_socket), e);
            
            // Wait for ack
            readLong(getInputStream(_socket));
        }
        
        finally {
            logInfo("Done sending exception");
            
            close();
        }
    }
}
