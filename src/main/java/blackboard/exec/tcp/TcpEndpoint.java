package blackboard.exec.tcp;

import blackboard.util.SimpleExecLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class TcpEndpoint extends TcpTransmitter {
    private static final String LOCALHOST = "127.0.0.1";
    
    private static final boolean SOCKET_KEEPALIVE = false;
    private static final boolean SOCKET_NO_DELAY = false;
    
    /**
     * A negative linger leaves SO_LINGER unset.
     */
    private static int SOCKET_LINGER = -1;
    /**
     * Zero means client reads wait without limit.
     */
    private static int CLIENT_SOCKET_TIMEOUT = 0;
    /**
     * Accepted server sockets time out reads after 100 ms unless a subclass overrides
     * configureServerSocket.
     */
    private static int SERVER_SOCKET_TIMEOUT = 100;

    protected Socket createSocket(int port)
    throws UnknownHostException, IOException {
        Socket socket = new Socket(LOCALHOST, port);
        
        configureClientSocket(socket);
        
        logDebug("Connecting to socket on port " + port +
            " using local port " + socket.getLocalPort());
        
        return socket;
    }
    
    protected void configureClientSocket(Socket socket)
    throws SocketException {
        socket.setKeepAlive(SOCKET_KEEPALIVE);
        socket.setTcpNoDelay(SOCKET_NO_DELAY);
        
        if (SOCKET_LINGER >= 0) {
            socket.setSoLinger(true, SOCKET_LINGER);
        }
        
        if (CLIENT_SOCKET_TIMEOUT >= 0) {
            socket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
        }
    }
    
    protected void configureServerSocket(Socket socket)
    throws SocketException {
        socket.setKeepAlive(SOCKET_KEEPALIVE);
        socket.setTcpNoDelay(SOCKET_NO_DELAY);
        
        if (SOCKET_LINGER >= 0) {
            socket.setSoLinger(true, SOCKET_LINGER);
        }
        
        if (SERVER_SOCKET_TIMEOUT >= 0) {
            socket.setSoTimeout(SERVER_SOCKET_TIMEOUT);
        }
    }
    
    protected ServerSocket createServerSocket(int port)
    throws IOException {
        // A backlog of 0 makes the JDK use its default queue length. Binding to loopback accepts
        // only local connections, and port 0 gets an ephemeral port.
        ServerSocket serverSocket = new ServerSocket(
            port, 0, InetAddress.getByName(LOCALHOST));
        
        logDebug("Opening server socket on port " +
            serverSocket.getLocalPort());
        
        return serverSocket;
    }
    
    protected void closeSocket(ServerSocket serverSocket)
    throws IOException {
        if (null != serverSocket) {
            logDebug("Closing server socket on port " + serverSocket.getLocalPort());
            
            serverSocket.close();
        }
    }
    
    protected void closeSocket(Socket socket)
    throws IOException {
        if (null != socket) {
            logDebug("Closing socket on port " + socket.getLocalPort());
            
            socket.close();
        }
    }
    
    protected boolean handshake(Socket socket)
    throws IOException, SecurityException {
        return handshake(false, socket, null);
    }
    
    protected boolean handshake(Socket socket, Long code)
    throws IOException, SecurityException {
        return handshake(true, socket, code);
    }
    
    /**
     * The isClient flag picks the side: the client writes the code and then reads an ack, while
     * the server reads a long and answers it. Returns false only for the shutdown code, and that
     * path writes no reply.
     */
    private boolean handshake(boolean isClient, Socket socket, Long code)
    throws IOException {
        DataInputStream is = getInputStream(socket);
        DataOutputStream os = getOutputStream(socket);
        
        if (isClient) {
            writeLong(os, code);
        }
        
        else {
            long secret = readLong(is);
            
            // The shutdown code is checked first, so it wins even if it also equals the handshake
            // code.
            if (TcpServerConfig.getShutdownCode() == secret) {
                return false;
            }
            
            if (TcpServerConfig.getHandshakeCode() != secret) {
                // The rejected client gets the invalid-reply long before the SecurityException is
                // thrown here, so its readAck fails instead of waiting.
                writeNonAck(os);
                
                throw new SecurityException("Invalid passcode specified");
            }
            
            writeAck(os);
        }
        
        if (isClient) {
            readAck(is);
        }
        
        return true;
    }
    
    public static void invokeShutdown(int port)
    throws UnknownHostException, IOException {
        (new SimpleExecLogger()).logDebug(
            "Calling shutdown for server running on port " + port);
        
        ShutdownExecClient client = new ShutdownExecClient(port);
        
        client.sendShutdown();
        
        client.close();
    }
    
    private static class ShutdownExecClient extends TcpClient {
        public ShutdownExecClient(int port)
        throws UnknownHostException, IOException {
            // Goes through TcpClient's no-argument constructor and sets the socket directly, so no
            // handshake runs and the first long the server reads is the shutdown code.
            _socket = createSocket(port);
        }
        
        public void sendShutdown() throws IOException {
            writeLong(getOutputStream(_socket), TcpServerConfig.getShutdownCode());
        }
    }
}
