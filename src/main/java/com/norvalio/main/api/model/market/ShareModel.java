/*
 * Maps a shared model's listing to the c_share_model table: who shared it and in which group, a
 * group amount and a global amount, an approver with a status and advice text, a title,
 * description, tags and picture, its ids in a global tree and a group tree, star totals, a
 * download count and two timestamps. It is a plain JPA entity held in Hibernate's read-write
 * second-level cache. Getters and setters read and write the fields directly, so this class never
 * changes the approval status, the counters or the star totals itself.
 */
package com.norvalio.main.api.model.market;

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
@Table(name = "c_share_model",
       uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@SuppressWarnings("unused")
public class ShareModel extends IdColumn {

    @Column
    private String groupname;
    @Column
    private String groupId;
    @Column
    private String username;
    @Column
    private String userId;
    // The two amounts are boxed Doubles and can each be null on their own, so one can be set while
    // the other stays empty.
    @Column
    private Double shareGroupMoney;
    @Column
    private Double shareGlobalMoney;
    @Column
    private String location;
    @Column
    private String approver;
    // A primitive int, so it starts at 0 on a fresh instance and can never be null; this class
    // defines no meaning for its values.
    @Column
    private int approved;
    @Column
    private String picture;
    @Column
    private String title;
    // The longtext column definition goes straight into generated DDL, so this field and the three
    // after it escape the default length that plain @Column strings get (255 under JPA's default).
    @Column(columnDefinition = "longtext")
    private String descri;
    @Column(columnDefinition = "longtext")
    private String tags;
    @Column(columnDefinition = "longtext")
    private String shareAdvice;
    @Column(columnDefinition = "longtext")
    private String approveAdvice;
    // Both tree ids are plain strings with no declared relationship or foreign key, so nothing
    // here keeps them pointing at an existing node.
    @Column
    private String globalTreeId;
    @Column
    private String groupTreeId;
    // Unlike the two amounts, this and the two int counters are primitives, so they start at 0 on
    // a fresh instance and never read back as null.
    @Column
    private double starSum;
    @Column
    private int starCount;
    // An int, so incrementing past 2,147,483,647 wraps to -2,147,483,648 without any error.
    @Column
    private int download;
    // Both dates use the datetime column type with TemporalType.TIMESTAMP, so the time of day is
    // kept; nothing here requires approveTime to be set once createTime is.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date approveTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getGroupname() {
        return groupname;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public Double getShareGroupMoney() {
        return shareGroupMoney;
    }

    public Double getShareGlobalMoney() {
        return shareGlobalMoney;
    }

    public String getLocation() {
        return location;
    }

    public String getApprover() {
        return approver;
    }

    public int getApproved() {
        return approved;
    }

    public String getPicture() {
        return picture;
    }

    public String getTitle() {
        return title;
    }

    public String getDescri() {
        return descri;
    }

    public String getTags() {
        return tags;
    }

    public String getShareAdvice() {
        return shareAdvice;
    }

    public String getApproveAdvice() {
        return approveAdvice;
    }

    public String getGlobalTreeId() {
        return globalTreeId;
    }

    public String getGroupTreeId() {
        return groupTreeId;
    }

    public double getStarSum() {
        return starSum;
    }

    public int getStarCount() {
        return starCount;
    }

    public int getDownload() {
        return download;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setShareGroupMoney(Double shareGroupMoney) {
        this.shareGroupMoney = shareGroupMoney;
    }

    public void setShareGlobalMoney(Double shareGlobalMoney) {
        this.shareGlobalMoney = shareGlobalMoney;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public void setApproved(int approved) {
        this.approved = approved;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setShareAdvice(String shareAdvice) {
        this.shareAdvice = shareAdvice;
    }

    public void setApproveAdvice(String approveAdvice) {
        this.approveAdvice = approveAdvice;
    }

    public void setGlobalTreeId(String globalTreeId) {
        this.globalTreeId = globalTreeId;
    }

    public void setGroupTreeId(String groupTreeId) {
        this.groupTreeId = groupTreeId;
    }

    public void setStarSum(double starSum) {
        this.starSum = starSum;
    }

    public void setStarCount(int starCount) {
        this.starCount = starCount;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Argument order follows field declaration order; with long runs of String, Double and int
    // parameters, a swapped pair such as shareGroupMoney and shareGlobalMoney, or starCount and
    // download, still compiles and lands in the wrong columns. The inherited identifier is not
    // assigned, and both Dates are kept by reference rather than copied.
    public ShareModel(String groupname,
                      String groupId,
                      String username,
                      String userId,
                      Double shareGroupMoney,
                      Double shareGlobalMoney,
                      String location,
                      String approver,
                      int approved,
                      String picture,
                      String title,
                      String descri,
                      String tags,
                      String shareAdvice,
                      String approveAdvice,
                      String globalTreeId,
                      String groupTreeId,
                      double starSum,
                      int starCount,
                      int download,
                      Date approveTime,
                      Date createTime) {
        this.groupname = groupname;
        this.groupId = groupId;
        this.username = username;
        this.userId = userId;
        this.shareGroupMoney = shareGroupMoney;
        this.shareGlobalMoney = shareGlobalMoney;
        this.location = location;
        this.approver = approver;
        this.approved = approved;
        this.picture = picture;
        this.title = title;
        this.descri = descri;
        this.tags = tags;
        this.shareAdvice = shareAdvice;
        this.approveAdvice = approveAdvice;
        this.globalTreeId = globalTreeId;
        this.groupTreeId = groupTreeId;
        this.starSum = starSum;
        this.starCount = starCount;
        this.download = download;
        this.approveTime = approveTime;
        this.createTime = createTime;
    }

    // JPA instantiates the entity through this constructor before populating it from a row; an
    // instance made here holds null in every reference field and zero in approved, starSum,
    // starCount and download.
    public ShareModel() {
    }
}
