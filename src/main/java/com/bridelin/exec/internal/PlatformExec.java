/*
 * Starts an external command through a native library and wires its standard input, output and
 * error to three native pipes. A static initializer picks a library name from the OS name and
 * architecture, loads it, and records whether that worked. isSupported reports that flag, and exec
 * should only be called when it is true. exec passes the child's ends of the pipes to the native
 * spawn, closes those ends in this JVM, and wraps the parent's ends in a PlatformProcess whose
 * monitor thread collects the exit code.
 */
package com.bridelin.exec.internal;

import com.bridelin.exec.internal.pipe.PlatformPipe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlatformExec {
    private static final Logger LOG = Logger.getLogger(PlatformExec.class.getName());
    /**
     * Set only after System.loadLibrary returns, so it stays false on unsupported systems or when
     * loading fails.
     */
    private static boolean _librarySupported = false;
    static {
        try {
            String libname = getLibName();
            if (null != libname) {
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.log(Level.CONFIG, "Loading library: " + libname);
                    LOG.log(Level.CONFIG, "\tUsing library path: " + System.getProperty("java.library.path"));
                }
                // System.loadLibrary maps the bare name to the platform file name, for example
                // "exec-linux-amd64" becomes libexec-linux-amd64.so on Linux, searched on
                // java.library.path.
                System.loadLibrary(libname);
                _librarySupported = true;
            }
        } catch (UnsatisfiedLinkError e) {
            // this is largely ok. The library is used only if isSupported() call returns true
            LOG.log(Level.CONFIG, "Failed to load library", e);
        }
    }

    protected static native int spawn(String command, String[] arguments, String[] environment, int stdFd,
                                      int outFd, int errFd) throws IOException;

    protected static native int waitFor(int processID) throws InterruptedException;

    protected static native void destroy(int processID);

    /**
     * Tests if the native library loaded is supported. If this returns false, calling
     * {@link #exec(String[], String[])} will throw an {@link UnsatisfiedLinkError}
     */
    public static boolean isSupported() {
        return _librarySupported;
    }

    /**
     * args must hold at least one element: args[0] is the command and the remaining elements are
     * copied into its argument array.
     */
    public static Process exec(String[] args, String[] env) throws IOException {
        String cmd = args[0];
        String[] params = new String[args.length - 1];
        for (int i = 0; i < params.length; i++) {
            params[i] = args[i + 1];
        }

        // A null environment is replaced by this JVM's environment, so the child inherits it
        // rather than starting empty.
        if (env == null) {
            env = getCurrentEnv();
        }

        PlatformPipe inPipe = new PlatformPipe();
        PlatformPipe outPipe = new PlatformPipe();
        PlatformPipe errPipe = new PlatformPipe();
        PlatformProcess proc = null;

        try {
            // The child's stdin is the read end of outPipe, and its stdout and stderr are the
            // write ends of inPipe and errPipe. The parent therefore writes to outPipe and reads
            // from inPipe and errPipe.
            int pid = spawn(cmd, params, env, outPipe.getInFileDesc(), inPipe.getOutFileDesc(),
                            errPipe.getOutFileDesc());
            proc = new PlatformProcess(pid, inPipe.getInputStream(), outPipe.getOutputStream(),
                                       errPipe.getInputStream());
            proc.startMonitor();
        } finally {
            // The child-side ends are closed here whether or not spawn succeeded. If the parent
            // kept the stdout and stderr write ends open, its readers would never see end of
            // stream.
            outPipe.getInputStream().close();
            inPipe.getOutputStream().close();
            errPipe.getOutputStream().close();

            // A null proc means spawn or the constructor threw, so the parent-side ends are closed
            // too before the exception propagates.
            if (proc == null) {
                outPipe.getOutputStream().close();
                inPipe.getInputStream().close();
                errPipe.getInputStream().close();
            }
        }

        return proc;
    }

    private static String getLibName() {
        String osName = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch");
        String libname;

        // os.name is lower-cased first, so "SunOS" matches "sunos". Any other OS yields null, and
        // no library load is attempted.
        if ("sunos".equals(osName) || "solaris".equals(osName)) {
            libname = "exec-solaris-" + arch;
        } else if ("linux".equals(osName)) {
            libname = "exec-linux-" + arch;
        } else {
            LOG.log(Level.FINER, "Not loading exec library on unsupported OS: " + osName);
            libname = null;
        }
        return libname;
    }

    private static String[] getCurrentEnv() {
        Map<String, String> sysEnv = System.getenv();
        List<String> env = new ArrayList<String>(sysEnv.size());
       for (Map.Entry<String,String> entry : sysEnv.entrySet()) {
           env.add(entry.getKey() + "=" + entry.getValue());
       }
       return env.toArray(new String[env.size()]);
    }

}
