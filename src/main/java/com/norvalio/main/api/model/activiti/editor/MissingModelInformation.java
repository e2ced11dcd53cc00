/*
 * Adds a usedIn string to ModelInformation and passes id, name and type up to the parent
 * constructor. usedIn is null only when null is passed in.
 */
package com.norvalio.main.api.model.activiti.editor;

public class MissingModelInformation extends ModelInformation {
	
	/**
	 * 使用的应用流程名称
	 */
    private String usedIn;


    public MissingModelInformation(Long id, String name, Integer type, String usedIn) {
        super(id, name ,type);
        this.usedIn = usedIn;
    }

    public String getUsedIn() {
        return usedIn;
    }

    public void setUsedIn(String usedIn) {
        this.usedIn = usedIn;
    }
}
