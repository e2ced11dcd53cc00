/*
 * Process task that powers on a user's physical server. execute loads the user physical server
 * record from the userPhysicsServerId variable and follows it to the user, the physical server and
 * its WiseServer. It logs in to WiseOS with the user's credentials and sends power code 1 for the
 * server's remote id. Only when the result reports success does it save a CheckPoint, here with
 * occupation true and a power-on remark. The record's active flag is not touched.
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
 * @Description 执行物理机开机
 */
public class PhysicsServerPowerOnAction implements ServiceAction {

	private Logger logger = LoggerFactory.getLogger(PhysicsServerPowerOnAction.class);

	/**
	 * Process variable key for the user record id, also echoed in actionDescri.
	 */
	private String USERPHYSICSSERVERID = "userPhysicsServerId";

	public void execute(DelegateExecution execution) {
		logger.info("executing... {}", this.getClass().getSimpleName());
		WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
		UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper
				.getBean(UserPhysicsServerManager.class);
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		WiseServerManager wiseServerManager = SpringContextHelper
				.getBean(WiseServerManager.class);
		PhysicsServerManager physicsServerManager = SpringContextHelper
				.getBean(PhysicsServerManager.class);
		CheckPointManager checkPointManager = SpringContextHelper.getBean(CheckPointManager.class);

		Map<String, Object> variables = execution.getVariables();
		// A missing variable makes toString throw NullPointerException before any remote work.
		UserPhysicsServer userPhysicsServer = userPhysicsServerManager
				.getById(variables.get(USERPHYSICSSERVERID).toString());
		User user = userManager.getById(userPhysicsServer.getUserId());
		PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
		// The WiseServer id is read from the physical server record, not from the user record.
		WiseServer wiseServer =  wiseServerManager.getById(physicsServer.getWiseServerId());
		
		WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer,
				user.getUsername(), user.getPlatpwd());

	
		// A failed login ends the task without an exception and leaves no checkpoint behind.
		if (bean == null) {
			logger.error("executing... {} error!", this.getClass().getSimpleName());
			return;
		}

		// Code 1 here versus 2 in the power-off and lock actions. Apart from this, the occupation
		// flag and the remark text, the flow matches PhysicsServerPowerOffAction.
		WiseOSHelper.NomalResult result = wiseOSHelper.physicsServerPower(AccessMode.MANAGE,
				wiseServer, bean.getAtoken(), physicsServer.getRemoteId(), 1);

		if (result.isSuccess()) {
			CheckPoint checkPoint = new CheckPoint();
			checkPoint.setCheckTime(System.currentTimeMillis());
			checkPoint.setUserResourceId(userPhysicsServer.getId());
			checkPoint.setUserId(userPhysicsServer.getUserId());
			// Occupation is true here, against false in the power-off and lock paths.
			checkPoint.setOccupation(true);
			checkPoint.setResourceType("userVm");
			// The time is truncated to the hour, so a call at 23:59 records yyyy-MM-dd 23:00:00.
			checkPoint.setBillCycle(
					DateUtil.formatDate(new Date(), "yyyy-MM-dd HH") + ":00:00");
			checkPoint.setRemark("物理云工作站" + physicsServer.getHostName()
					+ " 设备开机");
			// resourceId holds the physical server id; userResourceId holds the user record id.
			checkPoint.setResourceId(userPhysicsServer.getAppServerId());
			checkPoint.setResourceName(physicsServer.getHostName());
			checkPoint = checkPointManager.saveOrUpdate(checkPoint);
		}
	}

	@Override
	public String actionName() {
		return "执行物理机开机";
	}

	@Override
	public String actionDescri() {
		return "执行物理机开机操作，参数：" + USERPHYSICSSERVERID;
	}

}
