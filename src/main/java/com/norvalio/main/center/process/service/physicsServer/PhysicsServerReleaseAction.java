/*
 * Process task that releases a user's physical server. execute loads the user physical server
 * record from the userPhysicsServerId variable and finds its WiseServer directly from that record.
 * It logs in to WiseOS with the WiseServer's own username and password rather than the user's. It
 * then resolves the physical server, its pool and the user, and calls mantainPoolUser with false
 * for that user name in that pool. The user record is deleted only when that call succeeds; a
 * failed login or a failed call leaves it in place.
 */
package com.norvalio.main.center.process.service.physicsServer;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

	/**
	*
	* @Description 释放物理机资源
	*/
public class PhysicsServerReleaseAction implements ServiceAction {

	private Logger logger = LoggerFactory.getLogger(PhysicsServerReleaseAction.class);
	
	/**
	 * Process variable key for the user record id; it is also shown in actionDescri.
	 */
	private String USERPHYSICSSERVERID = "userPhysicsServerId";
	
	public void execute(DelegateExecution execution){
		logger.info("executing... {}", this.getClass().getSimpleName());
		PhysicsServerPoolManager physicsServerPoolManager = SpringContextHelper
				.getBean(PhysicsServerPoolManager.class);
		PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
		UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
		WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
		
		Map<String, Object> variables = execution.getVariables();
        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(variables.get(USERPHYSICSSERVERID).toString());
        
        WiseServer wiseServer = wiseServerManager.getById(userPhysicsServer.getWiseServerId());		
		// The credentials stored on the WiseServer are used, so the user's platform password plays
		// no part in this task.
		WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer,
				wiseServer.getUsername(), wiseServer.getPassword());
		if (bean == null) {
			logger.error("executing... {} error, token is null! ", this.getClass().getSimpleName());
			return;
		}
		
		// These lookups run only after a token was obtained. The pool is reached through the
		// physical server's poolId.
		PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
		User user = userManager.getById(userPhysicsServer.getUserId());
		PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
		
		WiseOSHelper.NomalResult result = wiseOSHelper.mantainPoolUser(AccessMode.MANAGE, wiseServer, bean.getAtoken(),
				physicsServerPool, user.getUsername(), false);
        // On failure nothing is logged and the record stays, so the task ends silently.
        if(result.isSuccess()){
        	userPhysicsServerManager.delete(userPhysicsServer.getId());
        }
	}

	@Override
	public String actionName() {
		return "执行物理机资源释放";
	}

	@Override
	public String actionDescri() {
		return "执行物理机资源释放功能，参数：" + USERPHYSICSSERVERID;
	}
	
}
