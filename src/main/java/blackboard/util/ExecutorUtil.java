package blackboard.util;

import java.util.concurrent.ExecutorService;

/**
 * Helpers for the executors that run the exec and feedback servers.
 */
public class ExecutorUtil {
    /**
     * Stops the executor from taking new tasks; tasks already submitted
     * run to their end and its threads then exit.
     * 
     * @param executor
     *            the executor to shut down
     */
    public static void shutdown(ExecutorService executor) {
        executor.shutdown();
    }
}
