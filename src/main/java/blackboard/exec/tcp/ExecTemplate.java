/*
 * Holds the process arguments, environment, working directory and timeout that travel in one exec
 * request.
 */
package blackboard.exec.tcp;

import java.io.File;

public class ExecTemplate {
    private String[] _processSpec;
    private String[] _env;
    private File _workingDir;
    private Long _timeout;
    
    public ExecTemplate(String[] processSpec, String[] env,
        File workingDir, Long timeout) {
        _processSpec = processSpec;
        _env = env;
        
        if (null != workingDir) {
            // Stores an absolute copy of the directory, so a relative path is resolved against the
            // current directory when the template is built.
            _workingDir = new File(workingDir.getAbsolutePath());
        }
        
        _timeout = timeout;
    }
    
    public String[] getProcessSpec() {
        return _processSpec;
    }
    
    public String[] getEnv() {
        return _env;
    }
    
    public File getWorkingDir() {
        return _workingDir;
    }
    
    public Long getTimeout() {
        return _timeout;
    }
}
