/*
 * Maps one row of table c_3de_component to a mutable JPA entity holding a name, a groupId and a
 * description. Each is a default varchar column of length 255, and the table has a non-unique
 * index on groupId.
 */
package com.norvalio.main.api.model.threede;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 成员所属组件
 */
@Entity
@Table(
        name = "c_3de_component",
        uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {
                @Index(columnList = "groupId")
        }
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ThreeDEComponent extends IdColumn {

    @Column
    private String name;

    // A plain string with no JPA association, so matching it to other records is left to queries
    // on this indexed column.
    @Column
    private String groupId;

    @Column
    private String descri;

    public String getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDescri() {
        return descri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    // Leaves the id unset. name comes before groupId, and both are Strings, so swapping them still
    // compiles.
    public ThreeDEComponent(String name, String groupId, String descri) {
        this.name = name;
        this.groupId = groupId;
        this.descri = descri;
    }

    public ThreeDEComponent() {
    }
}
