/*
 * Client side of a connection to a loopback port. The port constructor connects and immediately
 * sends the configured handshake code, and it throws if no valid acknowledgement comes back.
 */
package blackboard.exec.tcp;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract class TcpClient extends TcpEndpoint {
    protected Socket _socket;
    
    /**
     * Leaves _socket null and performs no handshake; a subclass using this constructor must set
     * the socket itself.
     */
    TcpClient() {
    }

    protected TcpClient(int port)
    throws UnknownHostException, IOException {
        _socket = createSocket(port);
        
        handshake();
    }
    
    protected boolean handshake()
    throws IOException, SecurityException {
        return handshake(_socket, TcpServerConfig.getHandshakeCode());
    }
    
    protected void finalize() throws Throwable {
        super.finalize();
        
        close();
    }
    
    public void close() throws IOException {
        closeSocket(_socket);
        
        _socket = null;
    }
}
