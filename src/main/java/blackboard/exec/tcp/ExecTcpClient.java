/*
 * Requester side of an exec request. The constructor connects and handshakes, then sendExecRequest
 * writes the template followed by the feedback port, in the order ExecTcpServer.handleExec reads
 * them.
 */
package blackboard.exec.tcp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

public class ExecTcpClient extends TcpClient {
    public ExecTcpClient(int serverPort) throws UnknownHostException, IOException {
        super(serverPort);
    }
    
    public void sendExecRequest(ExecTemplate execTemplate, int feedbackPort)
    throws UnknownHostException, IOException {
        DataOutputStream os = getOutputStream(_socket);
        
        writeExec(os, execTemplate);
        
        writeInteger(os, feedbackPort);
    }
}
