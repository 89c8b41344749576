import blackboard.exec.tcp.TcpServerConfig;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;
import com.bridelin.exec.ExecFactory.ExecType;

import java.util.Arrays;

/**
 * Runs a command with the given ExecType and prints its exit status, stdout
 * and stderr. Usage: RunExec &lt;ExecType&gt; &lt;command&gt; [arguments...]
 */
public class RunExec
{
    /**
     * @param args
     *            the ExecType name, then the command and its arguments
     * @throws Exception
     *             when the command can not be run
     */
    public static void main(String[] args) throws Exception
    {
        // The same six values as the README's ExecServer command, so that
        // ExternalExec reaches that server.
        TcpServerConfig.configure(9123, 4, 1234567L, 7654321L, 13L, 42L);
        ExecFactory factory = ExecFactory.getInstance(ExecType.valueOf(args[0]));
        Exec exec = factory.getExec(Arrays.copyOfRange(args, 1, args.length));
        System.out.println("exit status: " + exec.run(true));
        System.out.println("stdout: " + exec.getStdOut());
        System.out.println("stderr: " + exec.getStdErr());
    }
}
