/*
 * Wire format for every message: fixed-width big-endian ints and longs from DataOutputStream, plus
 * length-prefixed strings, string arrays, exception records and exec templates built from them.
 * Each write method has a read counterpart that consumes fields in the same order, so the two must
 * change together. Acknowledgements are single longs compared against the configured valid-reply
 * value.
 */
package blackboard.exec.tcp;

import blackboard.util.SimpleExecLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpTransmitter extends SimpleExecLogger {
    private static final int BUF_SIZE = 16384; // in bytes
    
    public DataInputStream getInputStream(Socket socket)
    throws IOException {
        return new DataInputStream(socket.getInputStream());
    }
    
    public DataOutputStream getOutputStream(Socket socket)
    throws IOException {
        return new DataOutputStream(socket.getOutputStream());
    }
    
    public void writeInteger(DataOutputStream os, int value)
    throws IOException {
        os.writeInt(value);
    }
    
    public int readInteger(DataInputStream is)
    throws IOException {
        return is.readInt();
    }
    
    public void writeLong(DataOutputStream os, long value)
    throws IOException {
        os.writeLong(value);
    }
    
    public long readLong(DataInputStream is)
    throws IOException {
        return is.readLong();
    }
    
    public void writeAck(DataOutputStream os) throws IOException {
        writeLong(os, TcpServerConfig.getValidReply());
    }
    
    public void writeNonAck(DataOutputStream os) throws IOException {
        writeLong(os, TcpServerConfig.getInvalidReply());
    }
    
    public void readAck(DataInputStream is)
    throws IOException, SecurityException {
        // Any other long, including the invalid reply, raises SecurityException.
        if (TcpServerConfig.getValidReply() != readLong(is)) {
            throw new SecurityException(
                "Invalid acknowledgement received");
        }
    }
    
    public void writeString(DataOutputStream os, String text)
    throws IOException {
        // A null string is sent as length -1 with no body, which keeps it distinct from the empty
        // string, sent as length 0.
        if (null == text) {
            writeInteger(os, -1);
            
            return;
        }
        
        // getBytes here and new String on the reading side both use the platform default charset,
        // and the prefix counts bytes, not characters.
        byte[] bytes = text.getBytes();
        
        writeInteger(os, bytes.length);
        
        // Writes in chunks of at most BUF_SIZE; for example, a 40000-byte string goes out as
        // 16384, 16384 and 7232 bytes.
        for (int i = 0; i < bytes.length;) {
            int len = BUF_SIZE;
            
            if ((i + len) > bytes.length) {
                len = bytes.length - i;
            }
            
            os.write(bytes, i, len);
            
            i += len;
        }
    }
    
    public String readString(DataInputStream is)
    throws IOException {
        int length = readInteger(is);
        
        if (-1 == length) {
            return null;
        }
        
        byte[] bytes = new byte[length];
        
        for (int i = 0; i < length;) {
            int len = BUF_SIZE;
            
            if ((i + len) > length) {
                len = length - i;
            }
            
            // readFully blocks until each chunk is complete and throws EOFException if the stream
            // ends first.
            is.readFully(bytes, i, len);
            
            i += len;
        }
        
        return new String(bytes);
    }
    
    public void writeException(
        DataOutputStream os,
        Exception e) throws IOException {
        if (null == e) {
            // No exception is encoded as an empty class name, with no message or stack fields
            // after it.
            writeString(os, "");
            
            return;
        }
        
        writeString(os, e.getClass().getName());
        
        writeString(os, e.getMessage());
        
        writeString(os, getStackTrace(e));
    }
    
    /**
     * Reads the class name, then the message and stack, and returns null on an empty name. The
     * rebuilt exception's message is the sender's message line followed by the sender's stack
     * trace text.
     */
    public Exception readException(DataInputStream is)
    throws IOException {
        String className = readString(is);
        
        if (0 == className.length()) {
            return null;
        }
        
        try {
            Class<?> clazz = Class.forName(className);
            
            // Only exception types may be instantiated from the received name
            Constructor<? extends Exception> cons =
                clazz.asSubclass(Exception.class).getConstructor(String.class);
            
            String message = readString(is);
            String stack = readString(is);
            
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            
            if (null != message) {
                pw.println(message);
            }
            
            pw.println(stack);
            
            return cons.newInstance(sw.toString());
        }
        
        catch (Exception e) {
            // Any failure, such as an unknown class, a non-Exception type or no String
            // constructor, is rethrown as an unchecked RuntimeException that names the class.
            throw new RuntimeException("Cannot instantiate exception of type " +
                className, e);
        }
    }
    
    public void writeArray(DataOutputStream os, String[] array)
    throws IOException {
        // Arrays use the same -1 marker for null as strings do; elements go through writeString,
        // so null elements survive the trip.
        if (null == array) {
            writeInteger(os, -1);
        }
        
        else {
            writeInteger(os, array.length);
            
            for (String element : array) {
                writeString(os, element);
            }
        }
    }
    
    protected String[] readArray(DataInputStream is)
    throws IOException {
        String[] result = null;
        
        int length = readInteger(is);
        
        // Any negative count yields null, not only -1.
        if (length >= 0) {
            result = new String[length];
            
            for (int i = 0; i < length; ++i) {
                result[i] = readString(is);
            }
        }
        
        return result;
    }
    
    public void writeExec(DataOutputStream os, ExecTemplate execTemplate)
    throws UnknownHostException, IOException {
        writeArray(os, execTemplate.getProcessSpec());
        writeArray(os, execTemplate.getEnv());
        
        // A missing directory travels as an empty string, which readExec maps back to null, as it
        // does blank paths.
        if (null == execTemplate.getWorkingDir()) {
            writeString(os, "");
        }
        
        else {
            writeString(os, execTemplate.getWorkingDir().getAbsolutePath());
        }
        
        if (null == execTemplate.getTimeout()) {
            // A missing timeout travels as -1, and readExec passes that long on, so the receiving
            // template holds -1, not null.
            writeLong(os, -1);
        }
        
        else {
            writeLong(os, execTemplate.getTimeout());
        }
    }
    
    protected ExecTemplate readExec(DataInputStream is)
    throws IOException {
        String[] processSpec = readArray(is);
        String[] env = readArray(is);
        String dir = readString(is);
        long timeout = readLong(is);
        
        File workingDir = null;
        
        if ((null != dir) && (dir.trim().length() > 0)) {
            workingDir = new File(dir);
        }
        
        return new ExecTemplate(processSpec, env, workingDir, timeout);
    }
    
    /**
     * @return The stack trace of the given throwable, as a string
     */
    protected static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        try {
            // The trace text starts with the throwable's toString line, followed by one line per
            // frame and then any causes.
            t.printStackTrace(pw);
            
            return sw.toString();
        }
        
        finally {
            pw.close();
        }
    }
}
