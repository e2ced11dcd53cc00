/*
 * Stores document entries in table c_documents, each with a user, category, optional parentId,
 * name, description, body content and a path. parentId is a plain string with no foreign key or
 * JPA association, so whatever it refers to is neither loaded nor enforced by the database.
 * Category is indexed so that entries can be listed by category without a full table scan.
 */
package com.norvalio.main.api.model.protal;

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

@Entity
@Table(name = "c_documents",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes = {
                @Index(columnList = "category")
        })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Documents extends IdColumn {
    @Column
    private String user;
    @Column
    private String category;
    // Stored as plain text; nothing here checks that the value exists or keeps an entry from
    // naming itself as its parent.
    @Column
    private String parentId;
    // Name, description and content are all longtext, so none of them is limited to 255
    // characters.
    @Column(columnDefinition = "longtext")
    private String name;
    @Column(columnDefinition = "longtext")
    private String descri;
    @Column(columnDefinition = "longtext")
    private String content;
    // Written only through the setter or the constructor; it is never filled in automatically.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
    // A default-length column, so a path longer than 255 characters may not fit.
    @Column
    private String documentsPath;

    public String getUser() {
        return user;
    }

    public String getCategory() {
        return category;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public String getContent() {
        return content;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getDocumentsPath() {
        return documentsPath;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDocumentsPath(String documentsPath) {
        this.documentsPath = documentsPath;
    }

    // Takes every declared field in order; the inherited id is left to IdColumn.
    public Documents(String user, String category, String parentId, String name, String descri, String content, Date createTime, String documentsPath) {
        this.user = user;
        this.category = category;
        this.parentId = parentId;
        this.name = name;
        this.descri = descri;
        this.content = content;
        this.createTime = createTime;
        this.documentsPath = documentsPath;
    }

    // Used by JPA when it loads rows; all fields start as null.
    public Documents() {
    }
}
