package blackboard.exec.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

/**
 * Abstract class to accept incoming connections and passes the connection
 * to some subclass to wrap up the work. Subclasses may send some
 * error/completion status message to the client.
 * 
 */
public abstract class TcpServer extends TcpEndpoint implements Callable<Integer> {
    private ServerSocket _serverSocket;
    
    public TcpServer() throws UnknownHostException, IOException {
        this(0);
    }
    
    public TcpServer(int port)
    throws UnknownHostException, IOException {
        _serverSocket = createServerSocket(port);
    }
    
    public int getServerPort() {
        return _serverSocket.getLocalPort();
    }
    
    protected void finalize() throws Throwable {
        super.finalize();
        
        close();
    }
    
    protected void close() throws IOException {
        closeSocket(_serverSocket);
        
        _serverSocket = null;
    }
    
    public Integer call() throws IOException {
        boolean alive = true;
        
        try {
            while (alive) {
                try {
                    alive = accept();
                }
                
                catch (SocketTimeoutException e) {
                    // Keep listening
                }
                
                catch (IOException e) {
                    // Keep listening
                }
            }
        }
        
        catch (RuntimeException e) {
            logError(e);
            
            throw e;
        }
        
        finally {
            close();
        }
        
        return null;
    }
    
    /**
     * 
     * @return True if server should keep listening
     *         after accepting connection.
     *         False if server should shut down.
     */
    private boolean accept() throws IOException {
        boolean alive = true;
        Socket socket = null;
        
        try {
            socket = _serverSocket.accept();
            
            configureServerSocket(socket);
            
            if (!handshake(socket)) {
                alive = false;
            }
            
            else {
                alive = handle(socket);
            }
        }
        
        catch (SecurityException e) {
            // Keep on going
        }
        
        finally {
            closeSocket(socket);
        }
        
        return alive;
    }
    
    protected abstract boolean handle(Socket socket) throws IOException;
}
