/*
 * Eager singleton holding one ExecutorProvider, whose background executor has a single thread.
 * Submitted tasks therefore run one at a time in submission order. This code never shuts the
 * executor down, so it lives as long as the process.
 */
package com.pelronor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程管理：提供后台执行器
 */
public class ThreadManager {
    private static final ThreadManager instance = new ThreadManager();

    private final ExecutorProvider executorProvider = new ExecutorProvider();

    public static ThreadManager getInstance() {
        return instance;
    }

    public ExecutorProvider getExecutorProvider() {
        return executorProvider;
    }

    public static class ExecutorProvider {
        private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

        public Executor getBackgroundExecutor() {
            return backgroundExecutor;
        }
    }
}
