/*
 * Maps one row of c_user_wechat, holding per user the credential, identifiers, scope and profile
 * fields from a WeChat authorization. It is indexed on both userId and unionId, so lookups from
 * either side use an index, and it is cached read-write in Hibernate; UserLoginBean holds one of
 * these.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 用户授权微信信息
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name="c_user_wechat",uniqueConstraints = @UniqueConstraint(columnNames = "id"),
indexes = {@Index(columnList = "userId"),@Index(columnList = "unionId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserWechat extends IdColumn{
    // A plain string column with no JPA relation, so the mapping neither ties it to a user row nor
    // cascades deletes.
    @Column
    private String userId;
    @Column //接口调用凭证
    private String accessToken;
    @Column //凭证有效时间
    private Integer expiresIn;
    @Column //普通用户的标识
    private String openId;
    @Column //公众号授权openid
    private String mpServiceOpenId;
    @Column //用户授权的作用域
    private String scope;
    @Column //微信开放平台统一标识
    private String unionId;

    @Column //用户昵称
    private String nickName;
    @Column //用户头像URL
    private String headImgUrl;
}
