/*
 * Maps a user account to table c_user as a JPA entity held in the second-level cache. It holds
 * credentials, contact details, login and token state, status flags, timestamps and numeric uid
 * and gid values. Extended properties live only in memory through the overridden extendProps
 * accessors. Before the first insert, a PrePersist hook gets UserManager through
 * SpringContextHelper and assigns a uid, so persisting needs the Spring context running. toString
 * prints the secret fields as asterisks, so a logged User does not reveal them.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * username and email are indexed but not unique. Only id carries a unique constraint, so the
 * schema alone does not stop two rows sharing a username or email.
 */
@Entity
@Table(name = "c_user", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {@Index(columnList = "username"),
        @Index(columnList = "email")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class User extends IdColumnAndExtendProps {

    @Column
    private String username; //用户名
    // password, platpwd, captcha, salt and token are always masked in toString; any new secret
    // field should be masked there too.
    @Column
    private String password; //用户密码
    @Column
    private String platpwd; //用户的使用平台密码
    @Column
    private String alias; //用户的别名,显示名称
    @Column
    private String email; //用户邮箱
    @Column
    private String phone; //用户的手机号
    @Column
    private String captcha; //验证码
    // longtext leaves the stored setting text with no practical length cap in the schema.
    @Column(columnDefinition = "longtext")
    private String setting;
    @Column(nullable = true)
    private boolean locked; //用户的是否锁定
    // active, firstLogin, deleted and visitCloud are boxed, so each may be null on rows where it
    // was never set, which is distinct from false.
    @Column(nullable = true)
    private Boolean active; //用户的是否激活
    @Column(columnDefinition = "longtext")
    private String msg; //用户锁定信息
    // A boxed count, so a null means no stored value and arithmetic on it needs a null check
    // first.
    @Column(nullable = true)
    private Integer loginTimes; //用户登录失败次数
    @Column
    private String salt; //用户的盐
    @Column(columnDefinition = "longtext")
    private String detail; //描述信息
    // orgId and groupId are plain string ids rather than mapped relations, so Hibernate does not
    // check that they point at existing rows.
    @Column
    private String orgId; //用户所属组织
    @Column
    private String groupId; //用户权限组
    @Column
    private Boolean firstLogin; //首次登录
    @Column
    private Boolean deleted; //删除
    @Column(columnDefinition = "longtext")
    private String remark;//备注
    @Column(columnDefinition = "longtext")
    private String token;//记录用户登录生成的token
    // expireTime, heartBeat, billTime and passwordUpdateTime are stored as plain Long numbers,
    // unlike the Date columns. Nothing in this class fixes their unit.
    @Column
    private Long expireTime;//token的剩余时间
    @Column
    private Long heartBeat; //用户心跳
    @Column
    private String clientType; //客户端类型
    @Column
    private Boolean visitCloud; //用户是否可以访问云管理平台
    @Column
    private String ipaddress;  //登录IP

    @Column
    private Long billTime;

    // Defaults to false only under the no-argument constructor; the full constructor overwrites it
    // with its argument, which may be null.
    @Column
    private Boolean preferArrearage = false;     //上次登录是否欠费

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date loginTime;  //上次登录时间

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;  //创建时间
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;  //更新时间
    @Column
    private Long passwordUpdateTime;  //修改密码时间

    @Column
    private String telephone; //固定电话

    // Stored as the enum constant's name, so renaming a ClassifiedLevel constant breaks reading
    // existing rows, while reordering the constants does not.
    @Column(nullable = true)
    @Enumerated(EnumType.STRING)
    private ClassifiedLevel classifiedLevel; //密级

    // Transient means this is not a c_user column, so the list is lost when a User is reloaded
    // from the database. It starts empty for no-argument construction.
    @Transient
    private List<Property> extendProps = new ArrayList<>(); //扩展属性

    // gidNumber has no default and no hook; only uidNumber is filled in automatically on insert.
    @Column
    private Integer gidNumber;
    @Column
    private Integer uidNumber;
    // A plain string id with no relation mapping, so it is not checked against existing users.
    @Column
    private String mainUserId; //主用户ID

    // Copies every argument as is, including nulls, and keeps the passed extendProps list itself.
    // A non-null uidNumber given here is kept by the PrePersist hook.
    public User(String username, String password, String platpwd, String alias, String email, String phone, String captcha, String setting,
                boolean locked, Boolean active, String msg, Integer loginTimes, String salt, String detail, String orgId, String groupId,
                Boolean firstLogin, Boolean deleted, String remark, String token, Long expireTime, Long heartBeat, String clientType,
                Boolean visitCloud, String ipaddress, Long billTime, Boolean preferArrearage, Date loginTime, Date createTime, Date updateTime, Long passwordUpdateTime
            , String telephone, ClassifiedLevel classifiedLevel, List<Property> extendProps, Integer gidNumber, Integer uidNumber, String mainUserId) {
        this.username = username;
        this.password = password;
        this.platpwd = platpwd;
        this.alias = alias;
        this.email = email;
        this.phone = phone;
        this.captcha = captcha;
        this.setting = setting;
        this.locked = locked;
        this.active = active;
        this.msg = msg;
        this.loginTimes = loginTimes;
        this.salt = salt;
        this.detail = detail;
        this.orgId = orgId;
        this.groupId = groupId;
        this.firstLogin = firstLogin;
        this.deleted = deleted;
        this.remark = remark;
        this.token = token;
        this.expireTime = expireTime;
        this.heartBeat = heartBeat;
        this.clientType = clientType;
        this.visitCloud = visitCloud;
        this.ipaddress = ipaddress;
        this.billTime = billTime;
        this.preferArrearage = preferArrearage;
        this.loginTime = loginTime;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.passwordUpdateTime = passwordUpdateTime;
        this.telephone = telephone;
        this.classifiedLevel = classifiedLevel;
        this.extendProps = extendProps;
        this.gidNumber = gidNumber;
        this.uidNumber = uidNumber;
        this.mainUserId = mainUserId;
    }

    // Required by JPA. It leaves every field null except locked, preferArrearage (both false) and
    // extendProps (an empty list).
    public User() {
    }

    @Override
    public String toString() {
        // Masks the five secret fields; telephone, gidNumber, uidNumber and mainUserId are left
        // out, and extendProps prints through its own toString.
        return "User{" +
                "username='" + username + '\'' +
                ", password='******'" +
                ", platpwd='******'" +
                ", alias='" + alias + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", captcha='******'" +
                ", setting='" + setting + '\'' +
                ", locked=" + locked +
                ", active=" + active +
                ", msg=" + msg +
                ", loginTimes=" + loginTimes +
                ", salt='******'" +
                ", detail='" + detail + '\'' +
                ", orgId='" + orgId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", firstLogin=" + firstLogin +
                ", deleted=" + deleted +
                ", remark='" + remark + '\'' +
                ", token='******'" +
                ", expireTime=" + expireTime +
                ", heartBeat=" + heartBeat +
                ", clientType='" + clientType + '\'' +
                ", visitCloud=" + visitCloud +
                ", ipaddress='" + ipaddress + '\'' +
                ", billTime=" + billTime +
                ", preferArrearage=" + preferArrearage +
                ", loginTime=" + loginTime +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", passwordUpdateTime=" + passwordUpdateTime +
                ", extendProps=" + extendProps +
                ", classifiedLevel=" + classifiedLevel +
                '}';
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPlatpwd() {
        return platpwd;
    }

    public String getAlias() {
        return alias;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCaptcha() {
        return captcha;
    }

    public String getSetting() {
        return setting;
    }

    public boolean isLocked() {
        return locked;
    }

    public Boolean getActive() {
        return active;
    }

    public String getMsg() {
        return msg;
    }

    public Integer getLoginTimes() {
        return loginTimes;
    }

    public String getSalt() {
        return salt;
    }

    public String getDetail() {
        return detail;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Boolean getFirstLogin() {
        return firstLogin;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public String getRemark() {
        return remark;
    }

    public String getToken() {
        return token;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public Long getHeartBeat() {
        return heartBeat;
    }

    public String getClientType() {
        return clientType;
    }

    public Boolean getVisitCloud() {
        return visitCloud;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public Long getBillTime() {
        return billTime;
    }

    public Boolean getPreferArrearage() {
        return preferArrearage;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Long getPasswordUpdateTime() {
        return passwordUpdateTime;
    }

    public String getTelephone() {
        return telephone;
    }

    public ClassifiedLevel getClassifiedLevel() {
        return classifiedLevel;
    }

    // Overrides the accessor declared by IdColumnAndExtendProps and returns the live transient
    // list.
    @Override
    public List<Property> getExtendProps() {
        return extendProps;
    }

    public Integer getGidNumber() {
        return gidNumber;
    }

    public Integer getUidNumber() {
        return uidNumber;
    }

    public String getMainUserId() {
        return mainUserId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    // Stores the value exactly as given; no hashing or salting happens in this class.
    public void setPassword(String password) {
        this.password = password;
    }

    public void setPlatpwd(String platpwd) {
        this.platpwd = platpwd;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setLoginTimes(Integer loginTimes) {
        this.loginTimes = loginTimes;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setFirstLogin(Boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public void setHeartBeat(Long heartBeat) {
        this.heartBeat = heartBeat;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setVisitCloud(Boolean visitCloud) {
        this.visitCloud = visitCloud;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public void setBillTime(Long billTime) {
        this.billTime = billTime;
    }

    public void setPreferArrearage(Boolean preferArrearage) {
        this.preferArrearage = preferArrearage;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setPasswordUpdateTime(Long passwordUpdateTime) {
        this.passwordUpdateTime = passwordUpdateTime;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setClassifiedLevel(ClassifiedLevel classifiedLevel) {
        this.classifiedLevel = classifiedLevel;
    }

    @Override
    public void setExtendProps(List<Property> extendProps) {
        // Replaces the transient list, and the change is never written to c_user.
        this.extendProps = extendProps;
    }

    public void setGidNumber(Integer gidNumber) {
        this.gidNumber = gidNumber;
    }

    public void setUidNumber(Integer uidNumber) {
        this.uidNumber = uidNumber;
    }

    // A user saved without a uid number gets the next one after the highest, as createUser gives.
    @PrePersist
    private void assignUidNumber() {
        // JPA runs the hook before an insert, not on updates, so a uid supplied by the caller is
        // kept and an existing user's uid is not reassigned.
        if (uidNumber == null) {
            // Queries through UserManager while this entity is being persisted; a null result is
            // handled on the next line.
            Integer maxUid = SpringContextHelper.getBean(UserManager.class).findMaxUid();
            // Worked numbers: a null maximum falls back to 70000, giving 70001, and a maximum of
            // 70512 gives 70513.
            uidNumber = (maxUid == null ? 70000 : maxUid) + 1;
        }
    }

    public void setMainUserId(String mainUserId) {
        this.mainUserId = mainUserId;
    }
}
