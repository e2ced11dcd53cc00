/*
 * Maps a record tying a user, a model and a group to an amount and a creation time onto the
 * c_download_water_bills table, indexed on userId so one user's rows can be fetched through that
 * column. It is a plain JPA entity: the constructor and setters copy values straight into the
 * fields, and Hibernate's read-write second-level cache holds loaded rows. Nothing here computes
 * or checks the amount, and every id is a plain string with no declared relationship or foreign
 * key, so nothing keeps it pointing at an existing row.
 */
package com.norvalio.main.api.model.market;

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
@Table(name = "c_download_water_bills",
        uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})}
        , indexes = {@Index(columnList = "userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DownloadWaterBills extends IdColumn {
    @Column
    private String userId;
    @Column
    private String username;
    // A second user identifier, separate from userId; the column name is derived from the field
    // name as spelled, so renaming the field also renames the column it maps to.
    @Column
    private String shargeUserId;
    @Column
    private String modelId;
    @Column
    private String modelTitle;
    @Column
    private String groupId;
    @Column
    private String groupname;
    // Boxed Double, so an amount may be null, and a row from the empty constructor starts as null
    // rather than 0.0; being binary floating point, 0.1 + 0.2 stored here reads back as
    // 0.30000000000000004, not as an exact decimal.
    @Column
    private Double money;
    // The datetime column definition goes verbatim into generated DDL, while
    // TemporalType.TIMESTAMP keeps both the date and the time of day when the java.util.Date is
    // mapped.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getShargeUserId() {
        return shargeUserId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelTitle() {
        return modelTitle;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupname() {
        return groupname;
    }

    public Double getMoney() {
        return money;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setShargeUserId(String shargeUserId) {
        this.shargeUserId = shargeUserId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setModelTitle(String modelTitle) {
        this.modelTitle = modelTitle;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    // Stores the caller's Date object itself rather than a copy, so changing that object later
    // also changes this entity's value.
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public DownloadWaterBills(String userId,
                              String username,
                              String shargeUserId,
                              String modelId,
                              String modelTitle,
                              String groupId,
                              String groupname,
                              Double money,
                              Date createTime) {
        this.userId = userId;
        this.username = username;
        this.shargeUserId = shargeUserId;
        this.modelId = modelId;
        this.modelTitle = modelTitle;
        this.groupId = groupId;
        this.groupname = groupname;
        this.money = money;
        this.createTime = createTime;
    }

    public DownloadWaterBills() {}
}
