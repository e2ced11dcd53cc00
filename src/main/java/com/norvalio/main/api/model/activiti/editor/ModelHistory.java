/*
 * Keeps one row per saved version of an editor model, holding the model id and type, the version
 * number, the creator and a removal time; unlike the cached entities nearby it carries no
 * second-level cache annotation.
 */
package com.norvalio.main.api.model.activiti.editor;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/**
 * One saved version of an editor model; removalDate is set when the version is removed.
 */
@Entity
@Table(name = "c_act_model_history", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
public class ModelHistory extends IdColumn {
    @Column
    private String modelId;
    @Column
    private Integer modelType;
    // Primitive int, so a row saved without setVersion stores 0, never null; modelType, an
    // Integer, may be null.
    @Column
    private int version;
    @Column
    private String createdBy;
    // null while the version is present; mapped to a datetime column with timestamp precision.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date removalDate;

    public String getModelId() {
        return modelId;
    }

    public Integer getModelType() {
        return modelType;
    }

    public int getVersion() {
        return version;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getRemovalDate() {
        return removalDate;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setModelType(Integer modelType) {
        this.modelType = modelType;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setRemovalDate(Date removalDate) {
        this.removalDate = removalDate;
    }
}
