/*
 * Process task that deactivates a user disk record. execute reads the record id from the
 * execution's variables, loads the record through the manager bean taken from the Spring context,
 * sets it inactive and saves it. The two name methods only return fixed text.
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
* @Description 区块链网盘-锁定操作
*/
public class DiskLockAction implements ServiceAction {

	private Logger logger = LoggerFactory.getLogger(DiskLockAction.class);
	
	/**
	 * Process variable key for the record id. A missing variable makes toString throw
	 * NullPointerException.
	 */
	private String USERDISKID = "userDiskId";
	
	public void execute(DelegateExecution execution){
		logger.info("executing... {}", this.getClass().getSimpleName());
		UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);
		
		Map<String, Object> variables = execution.getVariables();
        UserDisk userDisk = userDiskManager.getById(variables.get(USERDISKID).toString());
        
        userDisk.setActive(false);
        userDisk = userDiskManager.saveOrUpdate(userDisk);
	}

	@Override
	public String actionName() {
		return "设置区块链网盘资源锁定";
	}

	@Override
	public String actionDescri() {
		return "执行区块链网盘资源锁定，参数：" + USERDISKID;
	}
	
}
