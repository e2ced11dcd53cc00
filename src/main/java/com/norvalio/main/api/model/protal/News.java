/*
 * Holds one portal news entry: author, category, long title and description, a status string and
 * creation and update times, kept in Hibernate's read-write second-level cache. Nothing in the
 * class fills any field; callers set every value, timestamps included.
 */
package com.norvalio.main.api.model.protal;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A portal page; its id names the editor folder. status becomes "published" once published.
 */
@Entity
@Table(name = "c_news",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"})
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class News extends IdColumn {
    // Plain string, not a relation to a user entity, so it is not checked against the user table.
    @Column
    private String user;
    @Column
    private String category;
    // longtext, so title and descri are not held to the default column length of 255.
    @Column(columnDefinition = "longtext")
    private String title;
    @Column(columnDefinition = "longtext")
    private String descri;
    // Free text, not an enum: any value is stored, so status checks must compare exact strings.
    @Column
    private String status;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
    // Not refreshed automatically; code that edits a row must set updateTime itself.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    public String getUser() {
        return user;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getDescri() {
        return descri;
    }

    public String getStatus() {
        return status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public News() {
    }
}
