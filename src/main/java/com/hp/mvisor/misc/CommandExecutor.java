package com.hp.mvisor.misc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands on this machine. {@link RemoteCommandExecutor} runs them on another machine
 * over SSH.
 */
public class CommandExecutor {

    /**
     * Runs the command through {@code bash -c} and returns what it wrote (standard output and
     * standard error together).
     *
     * @throws IOException when the command cannot be started or exits with a non-zero status
     */
    public String executeCommand(String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
        pb.redirectErrorStream(true);
        Process proc = pb.start();
        String output = readAll(proc.getInputStream());
        int status = proc.waitFor();
        if (status != 0) {
            throw new IOException("command exited with status " + status + ": " + output);
        }
        return output;
    }

    /**
     * The file is already on this machine, so nothing is copied: returns whether
     * {@code dirPath/fileName} exists.
     */
    public boolean downLoadFile(String fileName, String dirPath) throws Exception {
        return new File(dirPath, fileName).exists();
    }

    protected static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
