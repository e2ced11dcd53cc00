/*
 * Process task that locks a user's physical server. execute marks the user physical server record
 * inactive and saves it, then resolves the user, the physical server and its WiseServer through
 * manager beans. It logs in to WiseOS with the user's username and platform password and requests
 * a power operation with code 2 on the server's remote id. On success it stores a CheckPoint with
 * occupation false. A failed login is logged and ends the task, but the inactive flag has already
 * been saved by then.
 */
package com.norvalio.main.center.process.service.physicsServer;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Date;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 执行物理机资源锁定
 */
public class PhysicsServerLockAction implements ServiceAction {

	private Logger logger = LoggerFactory.getLogger(PhysicsServerLockAction.class);

	/**
	 * Process variable key for the record id; it is reused in the action description text.
	 */
	private String USERPHYSICSSERVERID = "userPhysicsServerId";

	public void execute(DelegateExecution execution) {
		logger.info("executing... {}", this.getClass().getSimpleName());
		UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper
				.getBean(UserPhysicsServerManager.class);

		Map<String, Object> variables = execution.getVariables();
		UserPhysicsServer userPhysicsServer = userPhysicsServerManager
				.getById(variables.get(USERPHYSICSSERVERID).toString());

		// This is saved before any remote call, so the lock holds even when the login or the power
		// call fails.
		userPhysicsServer.setActive(false);
		userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
		WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		WiseServerManager wiseServerManager =SpringContextHelper.getBean(WiseServerManager.class);
		PhysicsServerManager physicsServerManager =SpringContextHelper.getBean(PhysicsServerManager.class);
		CheckPointManager checkPointManager = SpringContextHelper.getBean(CheckPointManager.class);

		User user = userManager.getById(userPhysicsServer.getUserId());
		PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
		// The WiseServer is found through the physical server's wiseServerId, not through the user
		// record.
		WiseServer wiseServer = wiseServerManager.getById(physicsServer.getWiseServerId());
		WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(),
				user.getPlatpwd());

		if (bean == null) {
			logger.error("executing... {} error!", this.getClass().getSimpleName());
			return;
		}

		// Code 2 is the same value the power-off action sends. The result is checked only through
		// isSuccess, and a failure writes no checkpoint.
		WiseOSHelper.NomalResult result = wiseOSHelper.physicsServerPower(AccessMode.MANAGE,
				wiseServer, bean.getAtoken(), physicsServer.getRemoteId(), 2);
		if (result.isSuccess()) {
			CheckPoint checkPoint = new CheckPoint();
			checkPoint.setCheckTime(System.currentTimeMillis());
			checkPoint.setUserResourceId(userPhysicsServer.getId());
			checkPoint.setUserId(userPhysicsServer.getUserId());
			checkPoint.setOccupation(false);
			checkPoint.setResourceType("userVm");
			// The bill cycle is the current hour truncated: a call at 14:37 gives yyyy-MM-dd
			// 14:00:00 with the day filled in.
			checkPoint.setBillCycle(
					DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") + ":00:00");
			checkPoint.setRemark("物理云工作站" + physicsServer.getHostName()
					+ " 设备关机");
			checkPoint.setResourceId(userPhysicsServer.getAppServerId());
			checkPoint.setResourceName(physicsServer.getHostName());
			checkPoint = checkPointManager.saveOrUpdate(checkPoint);
		}
	}

	@Override
	public String actionName() {
		return "设置物理机资源锁定";
	}

	@Override
	public String actionDescri() {
		return "执行物理机资源无效，参数：" + USERPHYSICSSERVERID;
	}

}
