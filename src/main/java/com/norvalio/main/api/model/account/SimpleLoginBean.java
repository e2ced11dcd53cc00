/*
 * Carries the result of a login back to a caller: session token, username, owned businesses,
 * gateway details, three status flags and platform-wide permissions. It is not a JPA entity, so
 * nothing here is persisted. It borrows the GateWayAddress and UserPerm nested types from
 * UserLoginBean. Every accessor stores or returns the list reference itself, so lists are shared
 * rather than copied.
 */
package com.norvalio.main.api.model.account;

import java.util.ArrayList;
import java.util.List;

public class SimpleLoginBean {

    private String token; // session-token
    private String username; // 用户名
    /**
     * Starts as an empty list, so a bean built with the no-argument constructor can be iterated
     * without a null check. The full constructor and the setter can still replace it with null.
     */
    private List<Business> businesses = new ArrayList<>(); // 用户所拥有的业务
    private UserLoginBean.GateWayAddress gateway; // 网关信息
    /**
     * Primitive flags default to false under the no-argument constructor, so an unset bean reads
     * as not overdue, not first login and not private cloud.
     */
    private boolean passwordOverdue; // 密码是否过期
    private boolean firstLogin; // 首次登录
    private boolean privateCloud; // 是否私有云
    private List<UserLoginBean.UserPerm> platPerms = new ArrayList<>(); // 全组织下用户权限

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public List<Business> getBusinesses() {
        return businesses;
    }

    public UserLoginBean.GateWayAddress getGateway() {
        return gateway;
    }

    public boolean isPasswordOverdue() {
        return passwordOverdue;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public boolean isPrivateCloud() {
        return privateCloud;
    }

    /**
     * Returns the live list, so adding to the result changes this bean.
     */
    public List<UserLoginBean.UserPerm> getPlatPerms() {
        return platPerms;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setBusinesses(List<Business> businesses) {
        this.businesses = businesses;
    }

    public void setGateway(UserLoginBean.GateWayAddress gateway) {
        this.gateway = gateway;
    }

    public void setPasswordOverdue(boolean passwordOverdue) {
        this.passwordOverdue = passwordOverdue;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public void setPrivateCloud(boolean privateCloud) {
        this.privateCloud = privateCloud;
    }

    public void setPlatPerms(List<UserLoginBean.UserPerm> platPerms) {
        this.platPerms = platPerms;
    }

    /**
     * Takes both lists as given, replacing the empty defaults; passing null leaves that field
     * null.
     */
    public SimpleLoginBean(String token, String username, List<Business> businesses, UserLoginBean.GateWayAddress gateway, boolean passwordOverdue, boolean firstLogin, boolean privateCloud, List<UserLoginBean.UserPerm> platPerms) {
        this.token = token;
        this.username = username;
        this.businesses = businesses;
        this.gateway = gateway;
        this.passwordOverdue = passwordOverdue;
        this.firstLogin = firstLogin;
        this.privateCloud = privateCloud;
        this.platPerms = platPerms;
    }

    public SimpleLoginBean() {
    }
}
