package com.norvalio.main.api.service.schedule;

import java.util.List;

/**
 * 基于定时器的任务调度管理服务
 */
public interface Schedule {
    /**
     * 向任务注册一个监听器，此监听器将在任务结束时被调用
     * 多次调用此方法，可添加多个监听器
     * @param taskId 任务ID号
     * @param listener 监听器
     */
    void registerListener(String taskId, TaskListener listener);

    /**
     * 从任务中删除一个监听器
     * @param taskId 任务ID号
     * @param cl 监听器的类类型
     */
    void removeListener(String taskId, Class<? extends TaskListener> cl);

    /**
     * 删除服务中指定的任务
     * @param taskId 任务ID号
     * @return 成功返回true，失败返回false
     */
    boolean removeTask(String taskId);

    /**
     * 暂停定义的任务
     * @param taskId 任务ID号
     * @return 成功返回true，失败返回false
     */
    boolean suspendTask(String taskId);

    /**
     * 恢复暂停的任务
     * @param taskId 任务ID号
     * @return 成功返回true，失败返回false
     */
    boolean resumeTask(String taskId);

    /**
     * 提交一个任务到此服务器
     * @param taskId 任务ID号，不能为null或空字符串，标识此任务，必须唯一
     * @param taskName 任务名称
     * @param cronExpression 表示此任务的定时表达式
     * @param task 要执行的任务实例
     * @param listeners 任务运行完毕后执行的监听器列表，可为null
     * @return 返回任务的唯一标识
     */
    String submitTask(String taskId, String taskName, String cronExpression,
                      Task task, List<TaskListener> listeners);

    /**
     * 提交一个任务到此服务器，它只在Master角色上运行
     * @param taskId 任务ID号，不能为null或空字符串，标识此任务，必须唯一
     * @param taskName 任务名称
     * @param cronExpression 表示此任务的定时表达式
     * @param task 要执行的任务实例
     * @param listeners 任务运行完毕后执行的监听器列表，可为null
     * @return 返回任务的唯一标识
     */
    String submitMasterTask(String taskId, String taskName, String cronExpression,
                            Task task, List<TaskListener> listeners);
}
