/*
 * Activiti service step that locks a user's virtual machine: it marks the UserVm record inactive,
 * asks the hosting server to change the machine's power state and, on success, writes a billing
 * checkpoint with occupation false. Ids flow from the userVmId process variable to the UserVm,
 * from its user id to the owner's login, and from its vm id to the VirtualMachine whose server id
 * picks the WiseServer. All managers and WiseOSHelper are fetched from the Spring context on each
 * call.
 */
package com.norvalio.main.center.process.service.vm;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.monitor.CheckPointManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Date;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmLockAction implements ServiceAction {
    private Logger logger = LoggerFactory.getLogger(VmLockAction.class);

    private String USERVMID = "userVmId";

    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", getClass().getSimpleName());
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        CheckPointManager checkPointManager = SpringContextHelper.getBean(CheckPointManager.class);
        Map<String, Object> variables = execution.getVariables();
        UserVm userVm = userVmManager.getById(variables.get(USERVMID).toString());
        // The inactive flag is saved before any server contact, so it stays set even when login
        // fails and execute returns early without touching the machine.
        userVm.setActive(false);
        userVm = userVmManager.saveOrUpdate(userVm);
        User user = userManager.getById(userVm.getUserId());
        VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
        WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());
        // Logs in with the owner's username and platform password, not the server's own account; a
        // null result means no token.
        WiseOSHelper.LoginBean loginBean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
        if(loginBean == null) {
            logger.error("executing... {} error!", getClass().getSimpleName());
            return;
        }
        // Passes action code 2 and false, the same arguments the power-off step uses, with the
        // token from this login and the machine's remote id.
        WiseOSHelper.PowerResult result = wiseOSHelper.devicePower(AccessMode.MANAGE,wiseServer,loginBean.getAtoken(),virtualMachine.getRemoteId(),2,false);
        if(result.isSuccess()) {
            //关机成功，创建必要的计费检查点
            CheckPoint checkPoint = new CheckPoint();
            checkPoint.setCheckTime(System.currentTimeMillis());
            checkPoint.setUserResourceId(userVm.getId());
            checkPoint.setUserId(userVm.getUserId());
            checkPoint.setOccupation(false);
            checkPoint.setResourceType("userVm");
            // Bill cycle is truncated to the hour: the pattern stops at HH and ':00:00' is
            // appended, so a lock at 14:37 is filed under the 14:00:00 cycle of that day.
            checkPoint.setBillCycle(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH")+":00:00");
            checkPoint.setRemark("云工作站" + virtualMachine.getName() + " 设备关机");
            checkPoint.setResourceId(userVm.getVmId());
            checkPoint.setResourceName(virtualMachine.getName());
            checkPoint = checkPointManager.saveOrUpdate(checkPoint);
        }
    }

    @Override
    public String actionName() {
        return "设置虚拟机资源锁定";
    }

    @Override
    public String actionDescri() {
        return "执行虚拟机资源无效，参数：userVmId";
    }
}
