/*
 * String constants naming four kinds of model relation: form, subprocess, process and decision
 * table. The values are plain text, so changing one means it no longer equals text saved earlier.
 */
package com.norvalio.main.api.model.activiti.editor;

public interface ModelRelationTypes {
 
	
	/**
	 * 表单
	 */
    public static final String TYPE_FORM_MODEL_CHILD = "form-model";
    
    /**
     * 子流程
     */
    public static final String TYPE_SUBPROCESS_MODEL_CHILD = "subprocess-model";
    
    /**
     *  流程模型
     */
    public static final String TYPE_PROCESS_MODEL = "process-model";
    
    /**
     * 相关连的决策表模型
     */
    public static final String TYPE_DECISION_TABLE_MODEL_CHILD = "decision-table-model";

}
