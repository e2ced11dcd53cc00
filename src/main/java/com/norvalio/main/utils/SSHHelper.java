/*
 * Opens a JSch session with password login and runs one command on an exec channel. It collects
 * the command's standard output and error in memory, logs the output and exit status, and
 * disconnects the channel and session in the finally block.
 */
package com.norvalio.main.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Runs one command on a host over SSH (password login, JSch).
 */
public class SSHHelper {

    private static final Logger logger = LoggerFactory.getLogger(SSHHelper.class);
    private static final int TIMEOUT = 30000;

    /**
     * Runs the command and waits for it to end; throws when the login fails or the command exits
     * with a non-zero status.
     */
    public static void execCmd(String command, String username, String password, String host, Integer port) throws Exception {
        Session session = new JSch().getSession(username, host, port == null ? 22 : port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        ChannelExec channel = null;
        try {
            session.connect(TIMEOUT);
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Standard error goes to a buffer that is only read into the exception message on
            // failure.
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(TIMEOUT);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Drains standard output until end of stream before waiting for the channel to close.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            // The exit status is only set once the channel has closed, so this polls until then;
            // before that getExitStatus answers -1.
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            int status = channel.getExitStatus();
            logger.info("SSH {}@{} `{}` exit {}: {}", username, host, command, status, out.toString(StandardCharsets.UTF_8.name()));
            if (status != 0) {
                throw new RuntimeException("SSH command failed with exit status " + status + ": "
                        + err.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
            // Runs even when connect fails, so a half-opened session is released too.
            session.disconnect();
        }
    }
}
