/*
 * Runs one requested process on a pool thread and reports its outcome to the requester's feedback
 * port. The feedback connection and handshake happen before the process starts, so if the
 * connection fails, the task ends with that error and nothing runs.
 */
package blackboard.exec.tcp;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;

import java.util.concurrent.Callable;

public class ExecFeedbackThread implements Callable<Integer> {
    private ExecTemplate _execTemplate;
    private int _feedbackPort;
    
    public ExecFeedbackThread(
        ExecTemplate execTemplate, int feedbackPort) {
        _execTemplate = execTemplate;
        _feedbackPort = feedbackPort;
    }

    public Integer call() throws Exception {
        ExecFeedbackTcpClient client = new ExecFeedbackTcpClient(_feedbackPort);
        
        client.logInfo("Running exec");
        
        try {
            ExecFactory factory = ExecFactory.getInstance(
                ExecFactory.ExecType.PlatformExec);
            
            Exec exec = factory.getExec(
                _execTemplate.getProcessSpec(),
                _execTemplate.getEnv(),
                _execTemplate.getWorkingDir(),
                _execTemplate.getTimeout());
            
            int result = exec.run(true);
            
            client.sendFeedback(exec);
            
            return result;
        }
        
        catch (Exception e) {
            // Any failure while building or running the process is sent back as an exception
            // record, and the task then returns null.
            client.sendException(e);
        }
        
        finally {
            client.close();
        }
        
        return null;
    }
}
