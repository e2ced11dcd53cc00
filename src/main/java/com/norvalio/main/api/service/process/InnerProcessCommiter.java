/*
 * Committer for system-started processes whose definition id comes from stored configuration
 * rather than from the caller. When no active inner configuration matches, the id is null, and the
 * base startProcess returns false without starting anything.
 */
package com.norvalio.main.api.service.process;

import com.norvalio.main.module.process.ProcessManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.List;

/**
 * 系统内部配置流程提交者
 * 用于管理用户不能配置而必须系统自动启动的流程
 */
public abstract class InnerProcessCommiter extends ProcessCommiter {
    /**
     * 设定该流程为系统内部流程，同时指定相应的流程配置key
     * @return
     */
    @Override
    public boolean isInnerProcess() {
        return true;
    }

    /**
     * 获取内部流程配置信息
     * @return
     */
    @Override
    protected String getProcessDefinitionId() {
        // The configuration is looked up again on every call, so a change to the stored
        // configuration takes effect at the next start.
        com.norvalio.main.api.model.process.Process process = getConfigProcess();
        if(process == null)
            return null;
        return process.getDefinitionId();
    }

    private com.norvalio.main.api.model.process.Process getConfigProcess(){
        ProcessManager processManager = SpringContextHelper.getBean(ProcessManager.class);
        // Filter terms take the form field#EQUAL#value joined by _&_. Matching on the class-name
        // committer key lets each subclass find its own record. With several matches, only the
        // first is used.
        List<com.norvalio.main.api.model.process.Process> processes = processManager.getByFilter("processType#EQUAL#"+getCommiterKey()+"_&_inner#EQUAL#true_&_active#EQUAL#true");
        if(processes.size()>0){
            return processes.get(0);
        }else{
            return null;
        }
    }
}
