package blackboard.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger that provides plumbing to {@link System#err} and the standard Java
 * logging framework in order to provide a decent "out-of-the-box" logging
 * solution.
 * <p>
 * This logger uses the following logging levels from highest to lowest
 * priority:
 * <ul>
 * <li>Level.SEVERE = Error messages
 * <li>Level.FINER = Informative messages
 * <li>Level.FINEST = Debugging messages
 * </ul>
 */
public class SimpleExecLogger
{
    /**
     * Named after the runtime class, so a subclass logs under its own name rather than under
     * SimpleExecLogger.
     */
    private final Logger LOG = Logger.getLogger(this.getClass().getName());

    /**
     * Convenience method that plums the error message to the java logging
     * framework and to System.err as well as the stack trace to System.err.
     * 
     * @param e
     *            the exception to dump to the logger
     */
    public void logError(Exception e) {
        // The exception is passed as well as its message so handlers can record the stack trace;
        // the message itself may be null.
        LOG.log(Level.SEVERE, e.getMessage(), e);
        System.err.println(e.getMessage());
        e.printStackTrace(System.err);
    }

    /**
     * Convenience method that plums the information message to the java logging
     * framework.
     * 
     * @param message
     *            the message to pass to the logger
     */
    public void logInfo(String message) {
        // FINER is below the default INFO threshold, so these messages stay hidden unless the
        // logger level is lowered.
        LOG.log(Level.FINER, message);
    }

    /**
     * Convenience method that plums the debugging message to the java logging
     * framework.
     * 
     * @param message
     *            the message to pass to the logger
     */
    public void logDebug(String message) {
        LOG.log(Level.FINEST, message);
    }

}
