/*
 * Supplies a fixed thread pool sized to the number of available processors. Each call creates a
 * new pool.
 */
package com.norvalio.main.setting.graphql;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ExecutorFactory {

    public static final Executor newExecutor() {
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    private ExecutorFactory() {

    }
}
