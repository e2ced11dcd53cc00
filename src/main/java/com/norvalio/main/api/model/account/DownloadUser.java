/*
 * JPA entity in table c_download_user that pairs an organisation id with one text column of user
 * names. It is indexed by groupId for lookup per organisation and second-level cached read-write.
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
@Table(name = "c_download_user",
        uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
        indexes = {@Index(columnList = "groupId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DownloadUser extends IdColumn {

    // A single String column; the class imposes no format on its content.
    @Column
    private String userNames;

    @Column
    private String groupId;

    public String getUserNames() {
        return userNames;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setUserNames(String userNames) {
        this.userNames = userNames;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    // Sets both columns and leaves the id unset.
    public DownloadUser(String userNames, String groupId) {
        this.userNames = userNames;
        this.groupId = groupId;
    }

    public DownloadUser() {
    }
}
