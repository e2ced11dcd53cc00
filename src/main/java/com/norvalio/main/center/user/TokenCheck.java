/*
 * Scheduled task that logs out users whose token has been expired for more than 30 minutes. It
 * scans all users, clears the token, heartbeat, expire time and client type of each such user, and
 * saves them. It then reports the saved users in a single logout_user message.
 */
package com.norvalio.main.center.user;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.MessageBuilder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 用户Token有效监控
 *
 */
@Component
public class TokenCheck implements Task {

	private Logger logger = LoggerFactory.getLogger(TokenCheck.class);

	@Lazy
	@Autowired
	private UserManager userManager;

	@Override
	public TaskResult run() {
		logger.info("用户Token移出任务启动中...");
		List<User> users = userManager.findAll();
		//需要退出的用户
		List<User> reportUsers =new ArrayList<>();
		for (User user : users) {
			// Users with no token, or an empty one, are skipped.
			if(user.getToken() !=null && !user.getToken().isEmpty()) {
				long expireTime = user.getExpireTime();
				// Grace period of 1800000 ms (30 minutes): a token that expired 10 minutes ago is
				// kept, and one that expired 31 minutes ago is cleared.
				if(System.currentTimeMillis() > expireTime) {
					//过期超过1800000ms才移出
					if (System.currentTimeMillis() - expireTime > 1800000) {
						//token移出
						user.setToken(null);
						user.setHeartBeat(null);
						user.setExpireTime(null);
						user.setClientType(null);
						// The saved copy replaces the loop variable, so the report carries the
						// persisted state.
						user = userManager.saveOrUpdate(user);
						reportUsers.add(user);
					}
				}
			}
		}
		// The message is sent only when at least one user was logged out.
		if(reportUsers.size()>0) {
			MessageBuilder.MESSAGE("logout_user", "").report(reportUsers);
		}
		logger.info("用户Token移出任务运行完成！");
		return new TaskResult(true, "");
	}
}
