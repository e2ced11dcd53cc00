/*
 * Builds GET requests to the configured router's /exec/3de endpoint to add a user, delete a user,
 * grant a product to a user and revoke it, and maps each JSON reply onto the nested result types.
 * Each public call reads the base URL from SystemConfig and fills a format string with it, a time
 * value and URL-encoded parameters. The URL then goes through HttpUtils.schemaWrapper and is sent
 * with the RestTemplate that HttpUtils returns for it. Exceptions thrown by the request are logged
 * and turned into a null return. A token cache keyed by id sits alongside and drops entries older
 * than 15 minutes when they are looked up.
 */
package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.setting.SystemConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Spring keeps one instance of this bean, so tokenCache and httpUtils are shared by every caller
 * that has it injected.
 */
@Component
public class WiseRouterHelper {
    /**
     * Field-injected by Spring and read on every request rather than copied here, so each call
     * uses whatever base URL SystemConfig returns at that moment.
     */
    @Autowired
    private SystemConfig systemConfig;

    private Logger logger = LoggerFactory.getLogger(WiseRouterHelper.class);
    /**
     * Placeholders in order are the router base URL, the current epoch milliseconds divided by 3,
     * the user name and the email. User name and email go in URL encoded.
     */
    private String THREEDE_USER_CREATE_FORMAT = "%s/exec/3de?_=%s&name=add&user=%s&email=%s";
    /**
     * Placeholders are base URL, time value and encoded user name, in the same order as the create
     * format.
     */
    private String THREEDE_USER_DEL_FORMAT = "%s/exec/3de?_=%s&name=del&user=%s";
    /**
     * The prod placeholder receives the mod argument of authorizeUser, encoded the same way as the
     * user name.
     */
    private String THREEDE_USER_MOD_FORMAT = "%s/exec/3de?_=%s&name=mod&user=%s&prod=%s";
    /**
     * Same query as the plain delete format plus prod; it is the format dAuthorizeUser sends.
     */
    private String THREEDE_USER_DEL_MOD_FORMAT = "%s/exec/3de?_=%s&name=del&user=%s&prod=%s";
    /**
     * Unlike the formats above, this one and the next have no base-URL placeholder, so the first
     * %s is the time value and any base must be joined on separately.
     */
    private String THREEDE_USER_LIST_FORMAT = "/exec/3de?_=%s&name=list";
    private String THREEDE_USER_INFO_FORMAT = "/exec/3de?_=%s&name=list&user=%s";

    /**
     * Holds only the epoch milliseconds at which an entry was stored; getCacheToken compares that
     * value with the current time to decide expiry.
     */
    public static class CacheToken {
        private Long cacheTime;

        public Long getCacheTime() {
            return cacheTime;
        }

        public void setCacheTime(Long cacheTime) {
            this.cacheTime = cacheTime;
        }

        public CacheToken(Long cacheTime) {
            this.cacheTime = cacheTime;
        }

        public CacheToken() {

        }
    }

    /**
     * Keyed by unify id; expired entries are not swept in the background but removed when
     * getCacheToken looks them up.
     */
    private ConcurrentHashMap<String, CacheToken> tokenCache = new ConcurrentHashMap<>();
    //通讯工具
    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Picks the server address for the access mode: PUBLIC gives address, PRIVATE gives intranet
     * and MANAGE gives management. A null accessMode throws NullPointerException at the switch.
     */
    public String getAvaliableIp(AccessMode accessMode, WiseServer server) {
        switch (accessMode) {
            case PUBLIC:
                return server.getAddress();
            case PRIVATE:
                return server.getIntranet();
            case MANAGE:
                return server.getManagement();
        }

        // Reached only for a mode with no case above, which falls back to the public address.
        return server.getAddress();
    }

    /**
     * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c" and a value cannot add its own query
     * parameters. UTF-8 support is required of every JVM, so the checked exception is only
     * rethrown unchecked. A null value stays null, and String.format then writes the text "null"
     * into the URL.
     */
    private String encodeParam(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    //同步获取
    private synchronized CacheToken getCacheToken(String unifyId) {
        // A default of null makes this behave like get; a missing key and an expired entry both
        // end as a null return.
        CacheToken cacheToken = tokenCache.getOrDefault(unifyId, null);

        // An entry counts as expired once 900,000 ms have passed; stored at t=0, a lookup at
        // t=899,999 returns it and one at t=900,000 removes it and returns null. Because the
        // method is synchronized, the check and the removal cannot interleave with another call to
        // it.
        if (cacheToken != null && (System.currentTimeMillis() - cacheToken.cacheTime) >= 15 * 60 * 1000) {
            //过期了
            tokenCache.remove(unifyId);
            cacheToken = null;
        }

        return cacheToken;
    }

    /**
     * Reply record carried in the data field of CreateThreeDEUserResult; ignoreUnknown lets
     * replies with extra fields still deserialize.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ThreeDEuserIns {

        public ThreeDEuserIns() {
        }

        public ThreeDEuserIns(String username, String password, String platpwd, String email, String phone,
                              String groupId, String remark, Boolean authorization, Date createTime) {
            this.username = username;
            this.password = password;
            this.platpwd = platpwd;
            this.email = email;
            this.phone = phone;
            this.groupId = groupId;
            this.remark = remark;
            this.authorization = authorization;
            this.createTime = createTime;
        }

        private String username;
        private String password;
        private String platpwd;
        private String email;
        private String phone;
        private String groupId;
        private String remark;
        private Boolean authorization;
        private Date createTime;

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getPlatpwd() {
            return platpwd;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getRemark() {
            return remark;
        }

        public Boolean getAuthorization() {
            return authorization;
        }

        public Date getCreateTime() {
            return createTime;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPlatpwd(String platpwd) {
            this.platpwd = platpwd;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setAuthorization(Boolean authorization) {
            this.authorization = authorization;
        }

        public void setCreateTime(Date createTime) {
            this.createTime = createTime;
        }
    }

    /**
     * Envelope used as the reply type of all four user calls; data can stay null when a reply has
     * no such field, so callers should check it as well as success.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CreateThreeDEUserResult {
        private boolean success;
        private String msg;
        private ThreeDEuserIns data;

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public ThreeDEuserIns getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setData(ThreeDEuserIns data) {
            this.data = data;
        }

        /**
         * The no-argument constructor lets Jackson create the object before calling the setters.
         */
        public CreateThreeDEUserResult(){}

        public CreateThreeDEUserResult(boolean success, String msg, ThreeDEuserIns data) {
            this.success = success;
            this.msg = msg;
            this.data = data;
        }

    }


    /**
     * Returns the parsed reply, or null when the request fails; a reply with no body also yields
     * null from getBody.
     */
    public CreateThreeDEUserResult createUser(String username, String email) {
        //创建用户
        logger.info("WiserRouter 创建新用户 {} 中...", username);
        String wiseRouterUrl = systemConfig.getWiseRouterUrl();
        // The time value is epoch millis integer-divided by 3, so 1,700,000,000,000 gives
        // 566,666,666,666; it changes every 3 ms, which gives calls made at different times
        // different URLs.
        String url = httpUtils.schemaWrapper(String.format(THREEDE_USER_CREATE_FORMAT,
                wiseRouterUrl, new Date().getTime() / 3, encodeParam(username), encodeParam(email)));
        HttpHeaders headers = new HttpHeaders();
        // Only empty headers and a fixed string body go with the GET; every parameter travels in
        // the query string.
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<CreateThreeDEUserResult> result = httpUtils
                    .getRestTemplateInstance(url)
                    .exchange(URI.create(url), HttpMethod.GET, entity, CreateThreeDEUserResult.class);
            logger.info("WiserRouter 创建3de新用户 {} 成功！", username);
            return result.getBody();
        } catch (Exception e) {
            logger.info("WiserRouter 创建3de新用户 {} 成功失败： {}", username, e.getMessage());
            return null;
        }
    }

    /**
     * Same request flow as createUser with the delete format; returns null on failure.
     */
    public CreateThreeDEUserResult delUser(String username) {
        //删除用户
        logger.info("WiserRouter 删除用户 {} 中...", username);
        String wiseRouterUrl = systemConfig.getWiseRouterUrl();
        String url = httpUtils.
                schemaWrapper(String.format(THREEDE_USER_DEL_FORMAT, wiseRouterUrl, new Date().getTime() / 3, encodeParam(username)));
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<CreateThreeDEUserResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(URI.create(url), HttpMethod.GET, entity, CreateThreeDEUserResult.class);
            logger.info("WiserRouter 删除3de新用户 {} 成功！", username);
            return result.getBody();
        } catch (Exception e) {
            logger.info("WiserRouter 删除3de新用户 {} 成功失败： {}", username, e.getMessage());
            return null;
        }
    }

    /**
     * Grants the product named by mod to the user through the mod format; returns null on failure.
     */
    public CreateThreeDEUserResult authorizeUser(String username, String mod) {
        //授权用户
        logger.info("WiserRouter 授权用户 {} 中...", username);
        String wiseRouterUrl = systemConfig.getWiseRouterUrl();
        String url = httpUtils.
                schemaWrapper(String.format(THREEDE_USER_MOD_FORMAT, wiseRouterUrl, new Date().getTime() / 3, encodeParam(username), encodeParam(mod)));
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<CreateThreeDEUserResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(URI.create(url), HttpMethod.GET, entity, CreateThreeDEUserResult.class);
            logger.info("WiserRouter 授权用户 {} 成功！", username);
            return result.getBody();
        } catch (Exception e) {
            logger.info("WiserRouter 授权用户 {} 成功失败： {}", username, e.getMessage());
            return null;
        }
    }

    /**
     * Revokes the product named by mod through the del-with-prod format; returns null on failure.
     */
    public CreateThreeDEUserResult dAuthorizeUser(String username, String mod) {
        //删除授权用户
        logger.info("WiserRouter 解授权用户 {} 中...", username);
        String wiseRouterUrl = systemConfig.getWiseRouterUrl();
        String url = httpUtils.
                schemaWrapper(String.format(THREEDE_USER_DEL_MOD_FORMAT, wiseRouterUrl, new Date().getTime() / 3, encodeParam(username), encodeParam(mod)));
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<CreateThreeDEUserResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(URI.create(url), HttpMethod.GET, entity, CreateThreeDEUserResult.class);
            logger.info("WiserRouter 解授权用户 {} 成功！", username);
            return result.getBody();
        } catch (Exception e) {
            logger.info("WiserRouter 解授权用户 {} 成功失败： {}", username, e.getMessage());
            return null;
        }
    }

    /**
     * Same success and msg envelope as CreateThreeDEUserResult but without a data field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NomalResult {
        private boolean success;
        private String msg;

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public NomalResult(){}

        public NomalResult( boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }

    }




}
