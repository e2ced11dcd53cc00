/*
 * Activiti service step that releases a user's virtual machine: it submits an offline request for
 * the machine to its hosting server and deletes the UserVm record only if the request succeeds.
 * The server is found from the UserVm's own WiseServer id, and login uses the server's stored
 * account rather than the owner's.
 */
package com.norvalio.main.center.process.service.vm;

import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmReleaseAction implements ServiceAction {
    private Logger logger = LoggerFactory.getLogger(VmReleaseAction.class);

    private String USERVMID = "userVmId";

    public void execute(DelegateExecution execution) {
        logger.info("executing... {}", getClass().getSimpleName());
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        Map<String, Object> variables = execution.getVariables();
        UserVm userVm = userVmManager.getById(variables.get(USERVMID).toString());
        WiseServer wiseServer = wiseServerManager.getById(userVm.getWiseServerId());
        WiseOSHelper.LoginBean loginBean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
        // A failed login returns early, so nothing is submitted and the UserVm record is kept.
        if(loginBean == null) {
            logger.error("executing... {} error, token is null! ", getClass().getSimpleName());
            return;
        }
        // The request names the machine by the UserVm's vm id, not by a remote id as the power
        // steps do.
        WiseOSHelper.VmOfflineRequestResult vmOfflineRequestResult = wiseOSHelper.submitVmOfflineRequest(AccessMode.MANAGE, wiseServer, loginBean.getAtoken(), userVm.getVmId());
        // An unsuccessful request also leaves the record in place; no error is logged for it.
        if(vmOfflineRequestResult.isSuccess()) {
            userVmManager.delete(userVm.getId());
        }
    }

    @Override
    public String actionName() {
        return "执行虚拟机资源释放";
    }

    @Override
    public String actionDescri() {
        return "执行虚拟机资源释放功能，参数：userVmId";
    }
}
