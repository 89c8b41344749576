/*
 * Process-wide settings held in one static instance: listening port, pool size, handshake and
 * shutdown codes, and the longs written as invalid and valid replies. configure must run before
 * any getter, because each getter reads _instance and throws NullPointerException while it is
 * null. A second configure replaces all values at once.
 */
package blackboard.exec.tcp;

public class TcpServerConfig {
    private static TcpServerConfig _instance;
    
    private int _serverPort;
    private int _numThreads;
    private long _handshake;
    private long _shutdown;
    private long _invalidReply;
    private long _validReply;
    
    public static void configure(
        int serverPort, int numThreads,
        long handshake, long shutdown,
        long invalidReply, long validReply) {
        _instance = new TcpServerConfig(
            serverPort, numThreads,
            handshake, shutdown,
            invalidReply, validReply);
    }
    
    private TcpServerConfig(
        int serverPort, int numThreads,
        long handshake, long shutdown,
        long invalidReply, long validReply) {
        _serverPort = serverPort;
        _numThreads = numThreads;
        _handshake = handshake;
        _shutdown = shutdown;
        _invalidReply = invalidReply;
        _validReply = validReply;
    }
    
    public static int getServerPort() {
        return _instance._serverPort;
    }
    
    public static int getNumThreads() {
        return _instance._numThreads;
    }
    
    /**
     * Sent by TcpClient.handshake and compared by the server side against the long it reads.
     */
    public static long getHandshakeCode() {
        return _instance._handshake;
    }
    
    public static long getShutdownCode() {
        return _instance._shutdown;
    }
    
    public static long getInvalidReply() {
        return _instance._invalidReply;
    }
    
    public static long getValidReply() {
        return _instance._validReply;
    }
}
