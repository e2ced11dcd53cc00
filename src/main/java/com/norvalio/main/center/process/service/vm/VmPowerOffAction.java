/*
 * Activiti service step that asks the hosting server to power off a user's virtual machine and, on
 * success, records a billing checkpoint marking the resource as not occupied. execute follows ids
 * from the userVmId process variable to the UserVm, its owner, its VirtualMachine and that
 * machine's WiseServer, logs in as the owner, then sends the power request. Unlike the lock step,
 * the UserVm record itself is left unchanged.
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

public class VmPowerOffAction implements ServiceAction {

    private Logger logger = LoggerFactory.getLogger(VmPowerOffAction.class);

    private String USERVMID = "userVmId";

    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", getClass().getSimpleName());
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        CheckPointManager checkPointManager = SpringContextHelper.getBean(CheckPointManager.class);
        Map<String, Object> variables = execution.getVariables();
        UserVm userVm = userVmManager.getById(variables.get(USERVMID).toString());
        User user = userManager.getById(userVm.getUserId());
        VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
        WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());
        // Login uses the owner's username and platform password in MANAGE mode; a null bean ends
        // the step with only an error log and no checkpoint.
        WiseOSHelper.LoginBean loginBean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
        if(loginBean == null) {
            logger.error("executing... {} error!", getClass().getSimpleName());
            return;
        }
        // Action code 2 with false; the token comes from the login just made and the device is
        // addressed by the machine's remote id, not the local vm id.
        WiseOSHelper.PowerResult result = wiseOSHelper.devicePower(AccessMode.MANAGE,wiseServer,loginBean.getAtoken(),virtualMachine.getRemoteId(),2,false);
        if(result.isSuccess()) {
            //关机成功，创建必要的计费检查点
            CheckPoint checkPoint = new CheckPoint();
            checkPoint.setCheckTime(System.currentTimeMillis());
            checkPoint.setUserResourceId(userVm.getId());
            checkPoint.setUserId(userVm.getUserId());
            checkPoint.setOccupation(false);
            checkPoint.setResourceType("userVm");
            // Bill cycle keeps only up to the hour: at 09:05 the formatted value ends in 09 and
            // ':00:00' completes it, giving the 09:00:00 cycle.
            checkPoint.setBillCycle(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH")+":00:00");
            checkPoint.setRemark("云工作站" + virtualMachine.getName() + " 设备关机");
            checkPoint.setResourceId(userVm.getVmId());
            checkPoint.setResourceName(virtualMachine.getName());
            checkPoint = checkPointManager.saveOrUpdate(checkPoint);
        }
    }

    @Override
    public String actionName() {
        return "执行虚拟机关机";
    }

    @Override
    public String actionDescri() {
        return "执行虚拟机关机操作，参数：userVmId";
    }
}
