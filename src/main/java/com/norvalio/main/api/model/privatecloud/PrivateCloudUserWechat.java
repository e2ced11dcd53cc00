/*
 * Stores one user's WeChat authorization data (tokens, open ids, profile) as a JPA entity in table
 * c_pri_cloud_user_wechat. The id column comes from IdColumn, and this class adds only plain
 * columns with getters and setters, so any field may be null and nothing is checked or derived
 * here. Rows are held in Hibernate's second-level cache with read-write concurrency, so changes
 * made around Hibernate, such as direct SQL, are not seen in cached copies until they are evicted.
 */
package com.norvalio.main.api.model.privatecloud;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_pri_cloud_user_wechat",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes = {
                @Index(columnList = "userId"),
                @Index(columnList = "unionId")
        })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PrivateCloudUserWechat extends IdColumn {
    // userId and unionId are indexed for lookup but carry no unique constraint, so nothing here
    // stops several rows from sharing one user or one union id.
    @Column
    private String userId;//用户id
    @Column
    private String privateCloud;//局域网标识
    // A bare @Column String gets JPA's default length of 255, so a longer token, scope or avatar
    // address may not fit the column.
    @Column
    private String accessToken;//接口调用凭证
    @Column
    private Integer expiresIn;//access_token接口调用凭证超时时间，单位（秒）
    @Column
    private String openId;//授权用户唯一标识
    @Column
    private String mpServiceOpenId;//服务的openId
    @Column
    private String scope;//用户授权信息
    // Indexed in the @Table annotation above, so lookups by this value avoid a full table scan.
    @Column
    private String unionId;//用户统一标识
    @Column
    private String nickName;//用户昵称
    @Column
    private String headImgUrl;//用户头像地址

    public String getUserId() {
        return userId;
    }

    public String getPrivateCloud() {
        return privateCloud;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public String getOpenId() {
        return openId;
    }

    public String getMpServiceOpenId() {
        return mpServiceOpenId;
    }

    public String getScope() {
        return scope;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPrivateCloud(String privateCloud) {
        this.privateCloud = privateCloud;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(Integer expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setMpServiceOpenId(String mpServiceOpenId) {
        this.mpServiceOpenId = mpServiceOpenId;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    // Sets every column declared here, but not the inherited id.
    public PrivateCloudUserWechat(String userId, String privateCloud, String accessToken, Integer expiresIn, String openId, String mpServiceOpenId, String scope, String unionId, String nickName, String headImgUrl) {
        this.userId = userId;
        this.privateCloud = privateCloud;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.openId = openId;
        this.mpServiceOpenId = mpServiceOpenId;
        this.scope = scope;
        this.unionId = unionId;
        this.nickName = nickName;
        this.headImgUrl = headImgUrl;
    }

    // JPA uses this constructor when it loads a row; all fields start as null.
    public PrivateCloudUserWechat() {
    }
}
