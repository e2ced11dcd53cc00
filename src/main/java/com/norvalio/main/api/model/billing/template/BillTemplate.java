/*
 * Maps each row of table c_bill_template to a titled template that belongs to a target id, with a
 * default flag and a creation time. The index on targetId supports finding all templates of one
 * target. Entities are cached with the READ_WRITE strategy, and the class holds only accessors and
 * constructors.
 */
package com.norvalio.main.api.model.billing.template;

import com.norvalio.main.api.model.common.IdColumn;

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
 * 账单模板
 */
@Entity
@Table(name = "c_bill_template", uniqueConstraints = {@UniqueConstraint(columnNames = "id")}, indexes = {
        @Index(columnList = "targetId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BillTemplate extends IdColumn {
    @Column
    private String title;
    // A plain indexed string, with no JPA relation to any target entity.
    @Column
    private String targetId;
    // A boxed Boolean, so it can be null as well as true or false, and readers must allow for all
    // three; nothing in this class limits how many templates of one target are marked default.
    @Column
    private Boolean isDefault;
    // Stored as a datetime with time of day; it stays null unless a caller sets it.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;


    public String getTitle() {
        return title;
    }

    public String getTargetId() {
        return targetId;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    public BillTemplate(String title, String targetId, Boolean isDefault, Date createTime) {
        this.title = title;
        this.targetId = targetId;
        this.isDefault = isDefault;
        this.createTime = createTime;
    }

    // JPA uses this to create instances when it loads rows.
    public BillTemplate() {
    }
}
