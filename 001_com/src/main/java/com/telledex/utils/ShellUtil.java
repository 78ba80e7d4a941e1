package com.telledex.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs a shell command and collects its exit code and output.
 */
public class ShellUtil {

    public static class CommandResult {
        /** Exit code of the shell; -1 when it could not be run. */
        public int result = -1;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return "CommandResult[result=" + result + ", success=" + successMsg + ", error="
                    + errorMsg + "]";
        }
    }

    /**
     * Runs the command in "sh" (or "su" when isRoot) and waits for it.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\nexit\n");
            os.flush();
            os.close();
            final Process proc = process;
            FutureTask<String> errTask = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return readAll(new BufferedReader(new InputStreamReader(proc.getErrorStream())));
                }
            });
            new Thread(errTask).start();
            String out = readAll(new BufferedReader(new InputStreamReader(process.getInputStream())));
            String err = errTask.get();
            int result = process.waitFor();
            return new CommandResult(result, out, err);
        } catch (Exception e) {
            return new CommandResult(-1, null, String.valueOf(e));
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static String readAll(BufferedReader reader) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }
}
