/*
 * Base for components that launch a workflow instance. Subclasses supply the definition id and the
 * variables, and startProcess combines them through the Activiti runtime service taken from the
 * Spring context. The id is resolved first, so a null id ends the call before getVariables is
 * invoked and before any engine lookup.
 */
package com.norvalio.main.api.service.process;

import com.norvalio.main.utils.SpringContextHelper;

import java.util.Map;

import org.activiti.engine.RuntimeService;

/**
 * 流程提交者，用于向流程引擎提交指定流程，即发起流程。
 * 常用于非用户发起的流程提交，如超时自动批审申请工单
 * 同时也用于用户通过BPM引用逻辑发起指定的流程场景。
 */
public abstract class ProcessCommiter {
    /**
     * 提交者名称
     * @return
     */
    abstract public String commiterName();

    /**
     * 描述提交者行为
     * @return
     */
    abstract public String commiterDescri();

    /**
     * 获取当前提交者唯一key
     * @return
     */
    public String getCommiterKey(){
        // The fully qualified class name is the key, so each concrete subclass gets its own, and
        // inner committers match their configuration on it.
        return this.getClass().getName();
    }

    /**
     * 用于标识当前提交者对应的流程是否是系统内部配置流程。
     * @return
     */
    abstract public boolean isInnerProcess();

    /**
     * 获取内部提交者流程定义ID方式和外部不同，外部使用传入的流程配置
     * 内部从已启用的内部流程配置中获取流程定义ID
     * @return
     */
    abstract protected String getProcessDefinitionId();

    /**
     * 流程变量
     * @return
     */
    abstract protected Map<String,Object> getVariables();

    /**
     * 流程启动动作
     * @return
     */
    public boolean startProcess(){
        String definitionId = getProcessDefinitionId();
        if(definitionId == null)
            return false;
        Map<String,Object> variables = getVariables();
        RuntimeService runtimeService = SpringContextHelper.getBean(RuntimeService.class);
        // The variables go to the engine as returned. The created instance is discarded, so true
        // only means this call returned without throwing.
        runtimeService.startProcessInstanceById(definitionId, variables);
        return true;
    }
}
