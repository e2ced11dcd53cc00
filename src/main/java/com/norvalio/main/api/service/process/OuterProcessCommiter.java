/*
 * Committer wrapping a user-configurable process record that is handed to its constructor. The
 * definition id is read straight from that record, so the record must be non-null before
 * startProcess runs.
 */
package com.norvalio.main.api.service.process;

/**
 * 用户自定义流程，即用户可以创建和修改的流程类型
 * 必须存在流程配置，否则不能进行提交动作
 */
public abstract class OuterProcessCommiter extends ProcessCommiter {
    private com.norvalio.main.api.model.process.Process process;
    public OuterProcessCommiter(com.norvalio.main.api.model.process.Process process){
        this.process = process;
    }

    public com.norvalio.main.api.model.process.Process getProcess(){
        return process;
    }

    @Override
    public boolean isInnerProcess() {
        return false;
    }

    @Override
    protected String getProcessDefinitionId(){
        return process.getDefinitionId();
    }
}
