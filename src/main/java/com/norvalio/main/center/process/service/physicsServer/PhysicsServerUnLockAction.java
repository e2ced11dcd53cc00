/*
 * Process task that unlocks a user's physical server. execute loads the user physical server
 * record from the userPhysicsServerId variable, sets it active and saves it. Unlike the lock
 * action, it makes no WiseOS call and writes no CheckPoint.
 */
package com.norvalio.main.center.process.service.physicsServer;

import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*
* @Description 执行物理机资源解锁定
*/
public class PhysicsServerUnLockAction implements ServiceAction {

	private Logger logger = LoggerFactory.getLogger(PhysicsServerUnLockAction.class);
	
	/**
	 * Key of the process variable holding the record id; it is also used in the action
	 * description.
	 */
	private String USERPHYSICSSERVERID = "userPhysicsServerId";
	
	public void execute(DelegateExecution execution){
		logger.info("executing... {}", this.getClass().getSimpleName());
		UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
		
		Map<String, Object> variables = execution.getVariables();
        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(variables.get(USERPHYSICSSERVERID).toString());
        
        userPhysicsServer.setActive(true);
        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
	}

	@Override
	public String actionName() {
		return "设置物理机资源解除锁定";
	}

	@Override
	public String actionDescri() {
		return "执行物理机资源解除锁定，参数：" + USERPHYSICSSERVERID;
	}
	
}
