/*
 * Scheduled task that logs a start message, calls findAll on the user resource manager, logs
 * completion and reports success with an empty message.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.resource.UserNorvaLioManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserNorvaLioContext implements Task {
    private Logger logger = LoggerFactory.getLogger(UserNorvaLioContext.class);

    @Autowired
    private UserNorvaLioManager userNorvaLioManager;

    @Override
    public TaskResult run() {
        logger.info("检测企业专有云的授权期限任务扫描中...");
        userNorvaLioManager.findAll();
        logger.info("检测企业专有云的授权期限任务扫描完成！");
        // Success is returned whatever findAll does, because its return value is discarded and no
        // exception is caught here.
        return new TaskResult(true, "");
    }
}
