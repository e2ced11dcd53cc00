/*
 * Maps one CAE application entry of a combo to table c_combo_cae_app. It uses the same columns as
 * ComboApp (combo id, app id, billing type, count, valid duration, remark, creation time) but in a
 * separate table, so rows of the two kinds are stored and queried apart. The combo link is only
 * the comboId string. Rows are cached read-write in Hibernate's second-level cache.
 */
package com.norvalio.main.api.model.billing.combo.resource;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/**
 *
 * @描述：套餐对应的 CAE 应用
 *
 */
@Entity
@Table(name="c_combo_cae_app",uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@org.hibernate.annotations.Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class ComboCaeApp extends IdColumn {

    @Column
    private String comboId; //套餐id
    // appId is a plain string column. This mapping does not enforce that it names a row in any
    // application table.
    @Column
    private String appId; //应用id
    @Column
    private String billType;		//计费类型
    // counts and month are nullable Integer wrappers. A null one throws NullPointerException when
    // unboxed to int.
    @Column
    private Integer counts;		//数量
    @Column
    private Integer month;		//有效时长
    // A longtext remark is not held to the 255-character default length of a plain string column.
    @Column(columnDefinition = "longtext")
    private String remark;		//备注
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getComboId() {
        return comboId;
    }

    public String getAppId() {
        return appId;
    }

    public String getBillType() {
        return billType;
    }

    public Integer getCounts() {
        return counts;
    }

    public Integer getMonth() {
        return month;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setComboId(String comboId) {
        this.comboId = comboId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setCounts(Integer counts) {
        this.counts = counts;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Arguments follow field order. comboId, appId and billType are consecutive Strings, so
    // misordering them compiles silently.
    public ComboCaeApp(String comboId, String appId, String billType, Integer counts, Integer month, String remark, Date createTime) {
        this.comboId = comboId;
        this.appId = appId;
        this.billType = billType;
        this.counts = counts;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // Needed by JPA to create instances when loading rows.
    public ComboCaeApp() {
    }
}
