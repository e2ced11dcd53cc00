/*
 * Activiti service step that asks the hosting server to power on a user's virtual machine and, on
 * success, records a billing checkpoint marking the resource as occupied. execute follows ids from
 * the userVmId process variable to the UserVm, its owner, the VirtualMachine and that machine's
 * WiseServer, logs in as the owner and sends the power request; the UserVm record is not modified.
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

public class VmPowerOnAction implements ServiceAction {
    private Logger logger = LoggerFactory.getLogger(VmPowerOnAction.class);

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
        // The userVmId variable's toString is the UserVm id; that record supplies both the owner
        // id and the vm id used below.
        UserVm userVm = userVmManager.getById(variables.get(USERVMID).toString());
        User user = userManager.getById(userVm.getUserId());
        VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
        WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());
        // Credentials are the owner's username and platform password; when login yields null the
        // step logs an error and returns, so no power request or checkpoint happens.
        WiseOSHelper.LoginBean loginBean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
        if(loginBean == null) {
            logger.error("executing... {} error!", getClass().getSimpleName());
            return;
        }
        // Sends action code 1 with false, addressing the device by its remote id with the fresh
        // token; only a successful result leads to a checkpoint.
        WiseOSHelper.PowerResult result = wiseOSHelper.devicePower(AccessMode.MANAGE,wiseServer,loginBean.getAtoken(),virtualMachine.getRemoteId(),1,false);
        if(result.isSuccess()) {
            //开机成功，创建必要的计费检查点
            CheckPoint checkPoint = new CheckPoint();
            checkPoint.setCheckTime(System.currentTimeMillis());
            checkPoint.setUserResourceId(userVm.getId());
            checkPoint.setUserId(userVm.getUserId());
            // Occupation true is the one field that differs from the power-off checkpoint besides
            // the remark text.
            checkPoint.setOccupation(true);
            checkPoint.setResourceType("userVm");
            // Bill cycle is the current hour with minutes and seconds zeroed: a start at 18:42
            // gives the 18:00:00 cycle of that day.
            checkPoint.setBillCycle(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH")+":00:00");
            checkPoint.setRemark("云工作站" + virtualMachine.getName() + " 设备开机");
            checkPoint.setResourceId(userVm.getVmId());
            checkPoint.setResourceName(virtualMachine.getName());
            checkPoint = checkPointManager.saveOrUpdate(checkPoint);
        }
    }

    @Override
    public String actionName() {
        return "执行虚拟机开机";
    }

    @Override
    public String actionDescri() {
        return "执行虚拟机开机操作，参数：userVmId";
    }
}
