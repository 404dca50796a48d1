package com.hp.mvisor.misc;

import com.hp.mvisor.adm.monitor.MonitorService;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands on a destination machine and fetches files from it, over SSH (JSch). The
 * constructor does not connect: each call opens its own SSH session and closes it when done. The
 * port is 22 unless the system property {@code mvisor.ssh.port} says otherwise. Host keys are not
 * checked.
 */
public class RemoteCommandExecutor implements CommandExecutor {

    private static final int TIMEOUT_MS = 30000;

    private final String user;
    private final String password;
    private final String ip;

    public RemoteCommandExecutor(String user, String password, String ip) {
        this.user = user;
        this.password = password;
        this.ip = ip;
    }

    /**
     * Runs the command over an exec channel and returns its standard output.
     *
     * @throws IOException when the command exits with a non-zero status
     */
    @Override
    public String executeCommand(String command) throws Exception {
        Session session = connect();
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(TIMEOUT_MS);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            String output = out.toString(StandardCharsets.UTF_8);
            while (!channel.isClosed()) {
                Thread.sleep(20);
            }
            int status = channel.getExitStatus();
            channel.disconnect();
            if (status != 0) {
                throw new IOException("remote command exited with status " + status + ": "
                        + err.toString(StandardCharsets.UTF_8));
            }
            return output;
        } finally {
            session.disconnect();
        }
    }

    /**
     * Copies the remote file {@code dirPath/fileName} over SFTP into this machine's
     * {@link MonitorService#downloadDirectory} and returns whether the copy exists there.
     */
    @Override
    public boolean downLoadFile(String fileName, String dirPath) throws Exception {
        String remote = dirPath.endsWith("/") ? dirPath + fileName : dirPath + "/" + fileName;
        File localDir = new File(MonitorService.downloadDirectory);
        localDir.mkdirs();
        File local = new File(localDir, fileName);
        Session session = connect();
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(TIMEOUT_MS);
            try {
                sftp.get(remote, local.getPath());
            } finally {
                sftp.disconnect();
            }
        } finally {
            session.disconnect();
        }
        return local.exists();
    }

    private Session connect() throws JSchException {
        Session session = new JSch().getSession(user, ip, Integer.getInteger("mvisor.ssh.port", 22));
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(TIMEOUT_MS);
        return session;
    }
}
