/*
 * Runs as a process service task that unlocks one virtual machine resource: it reads the userVmId
 * process variable, loads that UserVm through UserVmManager, marks it active and saves it back.
 */
package com.norvalio.main.center.process.service.vm;

import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.process.ServiceAction;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 用于对资源配置解锁操作，需要传递参数：userVmId - 资源，比如虚拟机id
 * */
public class VmUnLockAction implements ServiceAction {

    private Logger logger = LoggerFactory.getLogger(VmUnLockAction.class);

    private String USERVMID = "userVmId";

    @Override
    public void execute(DelegateExecution execution) {

        // 内部需要用到注入的bean的，要执行下面的代码取出
        logger.info("executing... {}", this.getClass().getSimpleName());

        // The manager is looked up from the Spring context on each execution instead of being held
        // in a field.
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);

        Map<String,Object> variables = execution.getVariables();

        // A missing userVmId variable makes toString throw a NullPointerException before any
        // lookup happens.
        UserVm userVm = userVmManager.getById(variables.get(USERVMID).toString());

        // 此处要设置为解锁数据，即处于非限制使用状态
        userVm.setActive(true);
        userVm = userVmManager.saveOrUpdate(userVm);

    }

    @Override
    public String actionName() {
        return "设置虚拟机资源解除锁定";
    }

    @Override
    public String actionDescri() {
        return "执行虚拟机资源解除锁定，参数：userVmId";
    }

}
