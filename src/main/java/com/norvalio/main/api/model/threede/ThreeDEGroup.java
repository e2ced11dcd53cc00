/*
 * Maps one row of table c_3de_group to a mutable JPA entity holding a name, a longtext description
 * and a creation timestamp. Reads may come from Hibernate's read-write second-level cache.
 */
package com.norvalio.main.api.model.threede;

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
 * 3de组别
 */
@Entity
@Table(
        name = "c_3de_group",
        uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {
                @Index(columnList = "name")
        }
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ThreeDEGroup extends IdColumn {

    // The index on name is not unique, so the schema itself allows several groups with the same
    // name. A length of 255 matches the JPA default.
    @Column(length = 255)
    private String name;

    @Column(columnDefinition = "longtext")
    private String descri;

    // Keeps both date and time. The getter returns the same Date reference that was stored, so
    // mutating it changes the entity.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public ThreeDEGroup(String name, String descri, Date createTime) {
        this.name = name;
        this.descri = descri;
        this.createTime = createTime;
    }

    public ThreeDEGroup() {
    }
}
