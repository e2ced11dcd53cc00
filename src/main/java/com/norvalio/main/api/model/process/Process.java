/*
 * Maps a process definition to table c_process, with its id and any extra properties coming from
 * IdColumnAndExtendProps. The name is indexed for lookup. Description and config use longtext, so
 * they are not bound by the 255-character default that the other string columns get. The class
 * holds state only: nothing here parses config, links definitionId to anything or keeps updateTime
 * current.
 */
package com.norvalio.main.api.model.process;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 流程
 */
@Entity
@Table(name = "c_process",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes = {
                @Index(columnList = "name")
        })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Process extends IdColumnAndExtendProps {
    // The explicit length of 255 equals the JPA default, so name is no wider than the unannotated
    // string columns.
    @Column(length = 255)
    private String name;
    @Column(columnDefinition = "longtext")
    private String descri;//描述信息
    @Column
    private String definitionId;
    // Kept as opaque text; its format is fixed by whatever code writes and reads it, not by this
    // entity.
    @Column(columnDefinition = "longtext")
    private String config;
    // Stored under column innerType, not inner, because a column with that name would clash with
    // the SQL keyword INNER.
    @Column(name = "innerType")
    private Boolean inner;//true是内置，false是自定义流程
    // A Boolean wrapper, so the column can hold null as well as true and false, and callers must
    // handle the null case.
    @Column
    private Boolean active;
    @Column
    private String processType;
    // Stores date and time to the second or finer as a datetime column; the entity never sets it
    // itself, so callers must update it on each change.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public String getDefinitionId() {
        return definitionId;
    }

    public String getConfig() {
        return config;
    }

    public Boolean getInner() {
        return inner;
    }

    public Boolean getActive() {
        return active;
    }

    public String getProcessType() {
        return processType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setDefinitionId(String definitionId) {
        this.definitionId = definitionId;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setInner(Boolean inner) {
        this.inner = inner;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    // Fills every declared field; the inherited id and extra properties are left as the superclass
    // sets them.
    public Process(String name, String descri, String definitionId, String config, Boolean inner, Boolean active, String processType, Date updateTime) {
        this.name = name;
        this.descri = descri;
        this.definitionId = definitionId;
        this.config = config;
        this.inner = inner;
        this.active = active;
        this.processType = processType;
        this.updateTime = updateTime;
    }

    // Used by JPA when it loads rows; all fields start as null.
    public Process() {
    }
}
