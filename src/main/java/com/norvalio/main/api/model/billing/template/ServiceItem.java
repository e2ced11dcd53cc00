/*
 * Persists a reusable service item: long title and content texts, a short category label and a
 * creation time, kept in Hibernate's read-write second-level cache.
 */
package com.norvalio.main.api.model.billing.template;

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
 * 服务项；BillService copies title, category and content from it into a bill template.
 */
@Entity
@Table(name = "c_service_item", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ServiceItem extends IdColumn {
    // longtext rather than the default column of 255 characters, so long titles fit; content is
    // mapped the same way.
    @Column(columnDefinition = "longtext")
    private String title;
    // Default-length column, so unlike title and content a category is held to 255 characters.
    @Column
    private String category;
    @Column(columnDefinition = "longtext")
    private String content;
    // Nothing here fills createTime; it stays null unless set before the save.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getContent() {
        return content;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public ServiceItem() {
    }
}
