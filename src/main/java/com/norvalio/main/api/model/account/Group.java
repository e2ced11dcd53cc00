/*
 * JPA entity for an organisation in table c_group. It holds the name, description, preset flag,
 * domain abbreviation, cloud and private-line flags, account type and creation time. The business
 * and share-group lists are transient and travel only with the object. getGroupOu builds an OU
 * value from the name when none is stored. It then hands the whole entity to a GroupManager
 * fetched from the Spring context, so it needs that context running and writes back on each call.
 * isPublicCloud decides public-cloud status by comparing the name with a fixed literal.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Only id is declared unique; the name index does not stop two groups sharing a name.
 */
@Entity
@Table(name = "c_group",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "name")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Group extends IdColumnAndExtendProps {
    /** 组织名称 */
    @Column(length=255)
    private String name;

    /** 组织描述 */
    @Column(columnDefinition = "longtext")
    private String descri;

    /** 是否系统预置 */
    @Column
    private Boolean rsystem;

    // 域名缩写
    @Column
    private String addomain;

    /** 是否使用公有云 */
    @Column
    private Boolean propCloud;

    /** 组织ou */
    @Column
    private String groupOu;

    /** 内网连接 */
    @Column
    private Boolean privateLine;

    /** 账户类型 */
    @Column
    private String accountType = "global";

    // Starts false. The short constructor keeps this value, and only the long constructor
    // overwrites it.
    @Column
    private Boolean preferArrearage = false;

    // Transient, so JPA never loads or saves it. It starts as an empty list unless the long
    // constructor replaces it.
    @Transient
    private List<Business> businesses = new ArrayList<Business>();

    // Also transient and starts empty; it is never filled from the database.
    @Transient
    private List<ShareGroup> shareGroups = new ArrayList<ShareGroup>();

    // Stored as a datetime column holding both date and time.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    // Short form: privateLine is forced to false, and groupOu stays null so getGroupOu will derive
    // it. preferArrearage and both lists keep their initial values, and the primitive rsystem is
    // boxed.
    public Group(String name, String descri, boolean rsystem, String addomain, Boolean propCloud, String accountType, Date createTime) {
        this.name = name;
        this.descri = descri;
        this.rsystem = rsystem;
        this.addomain = addomain;
        this.propCloud = propCloud;
        this.privateLine = false;
        this.accountType = accountType;
        this.createTime = createTime;
    }

    //名称为“公有云域”时即为公有云组织
    public boolean isPublicCloud(){
        // Case-insensitive match of the whole name, not a substring; name must be non-null or this
        // throws NullPointerException.
        return name.compareToIgnoreCase("公有云域") == 0;
    }

    //未设置ou时，由名称去掉测试/正式前缀生成
    //每次获取都会保存组织
    public String getGroupOu() {
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        // A null or empty OU is rebuilt from the name. Every occurrence of the four prefixes is
        // removed anywhere in the name, so '测试_sales' gives 'cloud_sales'.
        if (this.groupOu == null || this.groupOu.isEmpty()) {
            this.groupOu = "cloud_" + this.name.replace("测试_","").replace("测试-","").replace("正式_","").replace("正式-","");
        }

        // Passes the whole entity to saveOrUpdate on every call, including when groupOu was
        // already set.
        groupManager.saveOrUpdate(this);
        return this.groupOu;
    }

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public Boolean getRsystem() {
        return rsystem;
    }

    public String getAddomain() {
        return addomain;
    }

    public Boolean getPropCloud() {
        return propCloud;
    }

    public Boolean getPrivateLine() {
        return privateLine;
    }

    public String getAccountType() {
        return accountType;
    }

    public Boolean getPreferArrearage() {
        return preferArrearage;
    }

    public List<Business> getBusinesses() {
        return businesses;
    }

    public List<ShareGroup> getShareGroups() {
        return shareGroups;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setRsystem(Boolean rsystem) {
        this.rsystem = rsystem;
    }

    public void setAddomain(String addomain) {
        this.addomain = addomain;
    }

    public void setPropCloud(Boolean propCloud) {
        this.propCloud = propCloud;
    }

    // Only changes the field; unlike getGroupOu it does not save.
    public void setGroupOu(String groupOu) {
        this.groupOu = groupOu;
    }

    public void setPrivateLine(Boolean privateLine) {
        this.privateLine = privateLine;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setPreferArrearage(Boolean preferArrearage) {
        this.preferArrearage = preferArrearage;
    }

    public void setBusinesses(List<Business> businesses) {
        this.businesses = businesses;
    }

    public void setShareGroups(List<ShareGroup> shareGroups) {
        this.shareGroups = shareGroups;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    // Assigns every field directly, including both lists and preferArrearage, so any nulls passed
    // replace the initial defaults.
    public Group(String name, String descri, Boolean rsystem, String addomain, Boolean propCloud, String groupOu, Boolean privateLine, String accountType, Boolean preferArrearage, List<Business> businesses, List<ShareGroup> shareGroups, Date createTime) {
        this.name = name;
        this.descri = descri;
        this.rsystem = rsystem;
        this.addomain = addomain;
        this.propCloud = propCloud;
        this.groupOu = groupOu;
        this.privateLine = privateLine;
        this.accountType = accountType;
        this.preferArrearage = preferArrearage;
        this.businesses = businesses;
        this.shareGroups = shareGroups;
        this.createTime = createTime;
    }
    // Used by JPA when loading. It keeps the field initializers: accountType is 'global',
    // preferArrearage is false and both lists are empty.
    public Group () {
    }
}
