/*
 * Process task that removes a user disk record. execute takes the id from the execution's
 * variables, loads the record, then deletes by the loaded record's id.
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
* @Description 区块链网盘-释放
*/
public class DiskReleaseAction implements ServiceAction {

	private Logger logger = LoggerFactory.getLogger(DiskReleaseAction.class);
	
	private String USERDISKID = "userDiskId";
	
	public void execute(DelegateExecution execution){
		logger.info("executing... {}", this.getClass().getSimpleName());
		UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);
		
		Map<String, Object> variables = execution.getVariables();
        // Because the record is loaded first, the delete uses the stored record's id. If the
        // variable is absent, toString throws NullPointerException before anything is deleted.
        UserDisk userDisk = userDiskManager.getById(variables.get(USERDISKID).toString());
        userDiskManager.delete(userDisk.getId());
	}

	@Override
	public String actionName() {
		return "执行区块链网盘资源释放";
	}

	@Override
	public String actionDescri() {
		return "执行区块链网盘资源释放功能，参数：" + USERDISKID;
	}
	
}
