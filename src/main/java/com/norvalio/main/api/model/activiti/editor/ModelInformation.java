/*
 * Plain value holder, not a persistent entity, for an editor model's numeric id, name and type;
 * unlike the entities its id is a Long, and every field is null after the no-argument constructor.
 */
package com.norvalio.main.api.model.activiti.editor;

/**
 * Id, name and type of an editor model.
 */
public class ModelInformation {

    private Long id;

    private String name;

    private Integer type;

    public ModelInformation() {
    }

    public ModelInformation(Long id, String name, Integer type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
