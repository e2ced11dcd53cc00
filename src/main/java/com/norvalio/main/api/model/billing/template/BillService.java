/*
 * Maps each row of table c_bill_service to one titled, categorised block of text that is tied to a
 * template id and a service id, with a creation time. The indexes on templateId and serviceId
 * support lookups by either key. Entities are held in the second-level cache with the READ_WRITE
 * strategy. The class holds no logic beyond field accessors and two constructors.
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
 * 帐单里的服务说明
 */
@Entity
@Table(name = "c_bill_service", uniqueConstraints = {@UniqueConstraint(columnNames = "id")}, indexes = {
        @Index(columnList = "templateId"),
        @Index(columnList = "serviceId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BillService extends IdColumn {
    // Stored as a plain indexed string rather than a JPA relation, so the mapping itself does not
    // check that the template exists.
    @Column
    private String templateId = null;
    // The longtext column definition keeps title, and content below, free of the default string
    // column length.
    @Column(columnDefinition = "longtext")
    private String title = null;
    @Column
    private String category;
    @Column(columnDefinition = "longtext")
    private String content = null;
    @Column
    private String serviceId = null;
    // The datetime column with TIMESTAMP precision stores both date and time; nothing here gives
    // it a default, so it stays null unless set.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;


    public String getTemplateId() {
        return templateId;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getContent() {
        return content;
    }

    public String getServiceId() {
        return serviceId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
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

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    // Fills every persisted field declared here; the id is not set by this constructor.
    public BillService(String templateId, String title, String category, String content, String serviceId, Date createTime) {
        this.templateId = templateId;
        this.title = title;
        this.category = category;
        this.content = content;
        this.serviceId = serviceId;
        this.createTime = createTime;
    }

    // JPA needs a no-argument constructor to build instances when it loads rows.
    public BillService() {
    }
}
