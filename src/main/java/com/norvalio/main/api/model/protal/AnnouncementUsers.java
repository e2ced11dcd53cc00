/*
 * Records, for one announcement and one user, whether that user has read it. announcementId is a
 * plain string with no foreign key, and the pair has no unique constraint, so duplicate or
 * dangling rows are not prevented here.
 */
package com.norvalio.main.api.model.protal;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_announcement_user",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"})
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AnnouncementUsers extends IdColumn {
    @Column
    private String announcementId;
    @Column
    private String user;
    // A primitive boolean, so it can never be null and a new no-arg instance starts as unread
    // (false).
    @Column
    private boolean readFlag;

    public String getAnnouncementId() {
        return announcementId;
    }

    public String getUser() {
        return user;
    }

    public boolean isReadFlag() {
        return readFlag;
    }

    public void setAnnouncementId(String announcementId) {
        this.announcementId = announcementId;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setReadFlag(boolean readFlag) {
        this.readFlag = readFlag;
    }

    // Builds a complete row in one call, for example with readFlag false when an announcement is
    // first sent out.
    public AnnouncementUsers(String announcementId, String user, boolean readFlag) {
        this.announcementId = announcementId;
        this.user = user;
        this.readFlag = readFlag;
    }

    public AnnouncementUsers() {
    }
}
