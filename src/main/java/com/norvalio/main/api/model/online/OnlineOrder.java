/*
 * Maps one row of table c_online_order: an order number, a company name and domain, a free-text
 * description, a user count, the strings regionId, zoneId and groupId, and creation and expiry
 * timestamps. Other entities in this package carry an orderId string column, but no JPA
 * association or foreign key to this entity is declared here. The class holds no logic. Reads may
 * come from Hibernate's second-level cache under a read-write strategy when that cache is enabled.
 */
package com.norvalio.main.api.model.online;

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

@Entity
@Table(name="c_online_order", uniqueConstraints = @UniqueConstraint(columnNames="id"))
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class OnlineOrder extends IdColumn {
    @Column
    private String orderNo;
    @Column
    private String company;
    @Column
    private String companyDomain;
    /**
     * The longtext definition is passed straight into generated DDL. It only applies when
     * Hibernate creates the schema, and the database must know that type, as MySQL does.
     */
    @Column(columnDefinition = "longtext")
    private String descri;
    /**
     * A primitive int starts at 0 on a new object and cannot hold null, so a NULL in this column
     * makes Hibernate fail when it loads the row.
     */
    @Column
    private int usercount;
    /**
     * TIMESTAMP keeps both the date and the time of day; the datetime definition is used only for
     * generated DDL.
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;
    @Column
    private String regionId;
    @Column
    private String zoneId;
    @Column
    private String groupId;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;


    public String getOrderNo() {
        return this.orderNo;
    }

    public String getCompany() {
        return this.company;
    }

    public String getCompanyDomain() {
        return this.companyDomain;
    }

    public String getDescri() {
        return this.descri;
    }

    public int getUsercount() {
        return this.usercount;
    }

    /**
     * Returns the stored Date object itself, so changing it through the returned reference changes
     * this entity.
     */
    public Date getExpireTime() {
        return this.expireTime;
    }

    public String getRegionId() {
        return this.regionId;
    }

    public String getZoneId() {
        return this.zoneId;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCompanyDomain(String companyDomain) {
        this.companyDomain = companyDomain;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setUsercount(int usercount) {
        this.usercount = usercount;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Fills every mapped column except the id, which is left to the superclass.
     */
    public OnlineOrder(String orderNo, String company, String companyDomain, String descri, int usercount, Date expireTime, String regionId, String zoneId, String groupId, Date createTime) {
        this.orderNo= orderNo;
        this.company= company;
        this.companyDomain= companyDomain;
        this.descri= descri;
        this.usercount= usercount;
        this.expireTime= expireTime;
        this.regionId= regionId;
        this.zoneId= zoneId;
        this.groupId= groupId;
        this.createTime= createTime;
    }
    /**
     * JPA needs a no-argument constructor to instantiate rows read from the database.
     */
    public OnlineOrder(){

    }
}
