package com.norvalio.main.api.service.schedule;

/**
 * 任务监听器，此接口的实现者在监听器注册到服务器时，
 * 任务执行结束后执行notify()方法，服务器会传递此任务的参数和状态。
 *
 */
public interface TaskListener {
    /**
     * 任务执行完毕，此方法被服务器调用
     * @param taskResult 执行完任务后的状态或者结果
     */
    public void notify(final TaskResult taskResult);
}
