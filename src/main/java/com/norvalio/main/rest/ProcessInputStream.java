/*
 * Wraps an input stream and reports whole-percent progress to a listener as bytes are read through
 * the array read, firing only when the percentage rises.
 */
package com.norvalio.main.rest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ProcessInputStream extends BufferedInputStream {
    private long total;
    private long current = 0;
    private int process = 0;
    private ProcessListener listener;
    public ProcessInputStream(@NotNull InputStream in, ProcessListener listener, long total) {
        super(in);
        this.listener = listener;
        this.total = total;
    }

    @Override
    public synchronized int read(@NotNull byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        if (count > 0) {
            current += count;
        }
        // The percentage uses long arithmetic, so total must be nonzero. For example, total 200
        // and current 50 give 25, and the listener hears 25 once, only after 24 has been passed.
        int cProcess = (int) Math.floor(current * 100 / total);
        if (cProcess > process) {
            process = cProcess;
            listener.processChange(process);
        }
        return count;
    }

    public interface ProcessListener {
        void processChange(int progress);
    }

}
