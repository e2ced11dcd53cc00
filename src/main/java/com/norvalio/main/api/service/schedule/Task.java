package com.norvalio.main.api.service.schedule;

/**
 * 任务接口，调用者应该实现此接口以提交到调度服务，
 * 本接口只有一个run()方法，run()方法应该实现定时任务要执行的工作。
 *
 */
public interface Task {
    /**
     * 执行任务工作
     */
    public TaskResult run();
}
