/*
 * JPA entity in table c_group_bus that links one organisation id to one business system id. It is
 * indexed on both columns so either side can be looked up, and second-level cached read-write.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_group_bus",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "groupId"),@Index(columnList = "busId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class GroupBus extends IdColumn {
    /** 组织id */
    @Column
    private String groupId;

    /** 业务系统id */
    @Column
    private String busId;

    public String getGroupId() {
        return groupId;
    }

    public String getBusId() {
        return busId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    // Both ids are plain strings; nothing here checks that the referenced group or business
    // exists.
    public GroupBus(String groupId, String busId) {
        this.groupId = groupId;
        this.busId = busId;
    }
    public GroupBus() {}
}
