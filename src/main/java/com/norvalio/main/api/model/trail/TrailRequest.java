/*
 * Maps one row of the c_trail_request table to an object made of string columns, two Boolean flags
 * and two timestamps. All of these are read and written only through plain getters and setters,
 * with no validation or defaults. The id comes from IdColumn. The READ_WRITE cache annotation lets
 * Hibernate keep loaded rows in its second-level cache. Instances are either created empty by JPA
 * and then filled, or built in one step through the full constructor.
 */
package com.norvalio.main.api.model.trail;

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
 * @Description: 试用申请
 */
@Entity
@Table(name = "c_trail_request", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TrailRequest extends IdColumn {

    @Column
    private String company;
    @Column
    private String address;
    @Column
    private String sales;
    @Column
    private String sphone;
    @Column
    private String contact;
    @Column
    private String email;
    @Column
    private String phone;
    // longtext lets this free-text column grow past the default VARCHAR length that plain @Column
    // strings get; the columnDefinition is passed to schema generation as written, so the database
    // must understand longtext.
    @Column(columnDefinition = "longtext")
    private String trequire;
    @Column
    private String account;
    // Boolean wrappers rather than primitives, so approve and pass can each be null as well as
    // true or false; code that unboxes them must check for null first.
    @Column
    private Boolean approve;
    @Column
    private Boolean pass;
    @Column
    private String approver;
    // Stored as datetime with TIMESTAMP precision, so the time of day is kept as well as the date;
    // nothing here fills updateTime or createTime automatically, so callers must set them.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getCompany(){return company;}
    public String getAddress(){return address;}
    public String getSales(){return sales;}
    public String getSphone(){return sphone;}
    public String getContact(){return contact;}
    public String getEmail(){return email;}
    public String getPhone(){return phone;}
    public String getTrequire(){return trequire;}
    public String getAccount(){return account;}
    public Boolean getApprove(){return approve;}
    public Boolean getPass(){return pass;}
    public String getApprover(){return approver;}
    public Date getUpdateTime(){return updateTime;}
    public Date getCreateTime(){return createTime;}

    public void setCompany(String company) {this.company = company;}
    public void setAddress(String address) {this.address = address;}
    public void setSales(String sales) {this.sales = sales;}
    public void setSphone(String sphone) {this.sphone = sphone;}
    public void setContact(String contact) {this.contact = contact;}
    public void setEmail(String email) {this.email = email;}
    public void setPhone(String phone) {this.phone = phone;}
    public void setTrequire(String trequire) {this.trequire = trequire;}
    public void setAccount(String account) {this.account = account;}
    public void setApprove(Boolean approve) {this.approve = approve;}
    public void setPass(Boolean pass) {this.pass = pass;}
    public void setApprover(String approver) {this.approver = approver;}
    public void setUpdateTime(Date updateTime) {this.updateTime = updateTime;}
    public void setCreateTime(Date createTime) {this.createTime = createTime;}

    // Sets every mapped column in one call, with arguments in the same order as the field
    // declarations; the inherited id is not among them and is left untouched.
    public TrailRequest(String company, String address, String sales, String sphone, String contact, String email,
                        String phone, String trequire, String account, Boolean approve, Boolean pass, String approver,
                        Date updateTime, Date createTime) {
        this.company = company;
        this.address = address;
        this.sales = sales;
        this.sphone = sphone;
        this.contact = contact;
        this.email = email;
        this.phone = phone;
        this.trequire = trequire;
        this.account = account;
        this.approve = approve;
        this.pass = pass;
        this.approver = approver;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // No-argument constructor that JPA needs to create the entity when loading rows; every field
    // starts null.
    public TrailRequest() {
    }
}
