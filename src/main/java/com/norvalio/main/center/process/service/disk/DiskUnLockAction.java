/*
 * Process task that reverses the disk lock. execute loads the user disk record named by the
 * userDiskId execution variable, sets it active and saves it through the manager bean taken from
 * the Spring context.
 */
package com.norvalio.main.center.process.service.disk;

import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*
* @Description 区块链网盘-解锁定操作
*/
public class DiskUnLockAction implements ServiceAction {

	private Logger logger = LoggerFactory.getLogger(DiskUnLockAction.class);
	
	/**
	 * Key of the process variable holding the disk record id; it is also appended to the action
	 * description.
	 */
	private String USERDISKID = "userDiskId";
	
	public void execute(DelegateExecution execution){
		logger.info("executing... {}", this.getClass().getSimpleName());
		UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);
		
		Map<String, Object> variables = execution.getVariables();
        UserDisk userDisk = userDiskManager.getById(variables.get(USERDISKID).toString());
        
        // Only the active flag is changed before the save.
        userDisk.setActive(true);
        userDisk = userDiskManager.saveOrUpdate(userDisk);
	}

	@Override
	public String actionName() {
		return "设置区块链网盘资源解除锁定";
	}

	@Override
	public String actionDescri() {
		return "执行区块链网盘资源解除锁定，参数：" + USERDISKID;
	}
	
}
