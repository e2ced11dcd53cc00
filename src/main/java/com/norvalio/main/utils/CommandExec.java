/*
 * Runs an operating-system command through Apache Commons Exec and captures its output in memory.
 * The constructor builds the command line, and the fluent setters add arguments, accepted exit
 * codes and a timeout. process() then runs the command and wraps the outcome in an ExecutorOutput.
 * The executor and command line stay with the instance across calls, so process() attaches a fresh
 * watchdog and stream handler to the executor each time it runs.
 */
package com.norvalio.main.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;

public class CommandExec {

    private Executor executor;
    private CommandLine cmdLine;
    private int timeout;

    /**
     * CommandExec for execute os command
     */
    public CommandExec(String commandLine, boolean parse) {
        // With parse set, CommandLine.parse splits the string into executable and arguments,
        // honouring quotes; otherwise the whole string is taken as the executable name.
        if (parse) {
            this.cmdLine = CommandLine.parse(commandLine);
        } else {
            this.cmdLine = new CommandLine(commandLine);
        }
        // use default executor
        this.executor = new DefaultExecutor();
        // Milliseconds for the watchdog: 50,000,000 ms is about 13.9 hours.
        this.timeout = 50000000;
    }

    /**
     * add command arg
     */
    public CommandExec addArg(String arg) {
        cmdLine.addArgument(arg);
        return this;
    }

    /**
     * add command args
     */
    public CommandExec addArgs(String[] args) {
        for(String arg : args) {
            cmdLine.addArgument(arg);
        }
        return this;
    }

    /**
     * Replaces the command line wholesale, so arguments added earlier through addArg or addArgs
     * belong to the old object and no longer apply.
     */
    public void setCmdLine(CommandLine cmdLine) {
        this.cmdLine = cmdLine;
    }

    public CommandExec setExitValue(int value) {
        executor.setExitValue(value);
        return this;
    }

    public CommandExec setExitValue(int[] values) {
        executor.setExitValues(values);
        return this;
    }

    /**
     * set timeout
     */
    public CommandExec setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public Executor getExecutor() {
        return executor;
    }

    public CommandLine getCmdLine() {
        return cmdLine;
    }

    /**
     * execute the os command
     */
    public ExecutorOutput process() {
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(out, err);
        int exitValue = 0;
        // The watchdog and stream handler are set on the shared executor, so overlapping process()
        // calls on one instance would replace each other's handlers.
        executor.setWatchdog(watchdog);
        executor.setStreamHandler(streamHandler);
        try {
            // DefaultExecutor throws ExecuteException, an IOException, when the exit code is not
            // accepted or the watchdog kills the process, so the non-zero branch is reached only
            // after setExitValue has accepted that code.
            exitValue = executor.execute(cmdLine);
            if (exitValue == 0) {
                return new ExecutorOutput(true, out.toString());
            }
            return new ExecutorOutput(false, err.toString());
        } catch (IOException  e) {
            e.printStackTrace();
            // On failure any captured stdout and stderr are dropped and only the exception message
            // is returned.
            return new ExecutorOutput(false, e.getMessage());
        }
    }

    /**
     * Result of process(): stdout on success, otherwise stderr or the exception message.
     */
    public static class ExecutorOutput {
        private final boolean success;
        private final String output;

        public ExecutorOutput(boolean success, String output) {
            this.success = success;
            this.output = output;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getOutput() {
            return output;
        }
    }

}
