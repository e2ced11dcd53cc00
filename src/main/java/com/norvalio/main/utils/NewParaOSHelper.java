/*
 * Wraps the REST API of a ParaOS cluster for the rest of the application: logging in, listing
 * users, roles and apps, creating and deleting users, granting and revoking apps, submitting jobs
 * and reading job and audit-log lists. Each call takes a ParaCloud, fills one of the URL templates
 * with the cloud's intranet address, and sends a token from loginParaOS either in a PARA_ATOKEN
 * header or in a cookie header. Most calls catch their exceptions, log them and return null, false
 * or an empty string. The nested static classes are the JSON shapes these calls read, and
 * mergeCaeApps fans app listing out over a thread pool through CaeAppRunnable. Two scheduled
 * methods run every minute on the master node against the first stored cloud: one pushes job
 * status changes into stored ParaJob records and notifies users, the other records new jobs and
 * labels their output folders over WebDAV by security level.
 */
package com.norvalio.main.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.paracloud.ParaJob;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.paracloud.ParaJobManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.HtmlUtils;

@Component
public class NewParaOSHelper {
    private Logger logger = LoggerFactory.getLogger(com.norvalio.main.utils.NewParaOSHelper.class);
    /**
     * URL templates for String.format. The first %s of each is always the cloud address from
     * getAvaliableIp, and some take a second argument such as a user name, an app code or page
     * numbers. Paths under /as, /permission and /pcp are called with a PARA_ATOKEN header, and
     * paths under /api are called with a cookie header.
     */
    private String LOGIN_FORMAT = "%s/api/user/login";
    private String LOGIN_OTP_FORMAT = "%s/api/otp/user/login";
    private String CUSER_FORMAT = "%s/as/user";
    private String DUSER_FORMAT = "%s/as/user?userName=%s";
    /**
     * Asks for page 0 with size 20000, so the whole app list comes back in one response and
     * getAppsList never pages.
     */
    private String APPS_FORMAT = "%s/api/app/list?size=20000&page=0&orderBy=&order=";
    private String ASSIGN_APP_FORMAT = "%s/api/admin/app/assign";
    private String ASSIGN_ROLE_FORMAT = "%s/api/admin/user/assign/role";
    /**
     * The %d takes the Long assignment id that unassignApp receives. assignAppList reads the same
     * /api/admin/app/assigned path to find such an id.
     */
    private String UNASSIGN_APP_FORMAT = "%s/api/admin/app/assigned?userAppIds=%d";
    private String ASSIGN_APP_LIST_FORMAT = "%s/api/admin/app/assigned?appCode=%s";
    /**
     * The two %d slots take page then size. jobList may append a further &submitStart parameter
     * after them.
     */
    private String JOB_LIST = "%s/api/admin/job/list?&page=%d&size=%d";
    private String USERS_FORMAT = "%s/as/user/paging/list";
    /**
     * Fixed to the first page with size 200, so getRolesList returns at most one page of roles.
     */
    private String ROLES_FORMAT = "%s/permission/roles/?no=1&size=200&order=&orderBy=&keyWord=";
    private String PUSER_FORMAT = "%s/as/user/password";
    private String USER_APPS_FORMAT = "%s/pcp/app/bind/user?userName=%s";
    private String USER_BING_APPS_FORMAT = "%s/pcp/users/apps";

    /**
     * Filled by submitJob with the cloud address. The job definition itself travels in the POST
     * body.
     */
    private String SUMIT_JOB = "%s/api/job/submit";

    /**
     * Already carries a query string, so queryLog appends each optional filter with a leading '&'.
     */
    private String LOG_QUERY = "%s/api/admin/audit/log?models=JOB";

    /**
     * One HttpUtils shared by every call. Each call asks it for a RestTemplate by passing the
     * finished URL, and that template sends the request.
     */
    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Read only by getWebDavAddress, which needs the first WiseServer's WebDAV URL.
     */
    @Autowired
    private WiseServerManager wiseServerManager;

    /**
     * Response body of the login call. Unknown JSON keys are ignored. loginParaOS overwrites token
     * with the cookie pair taken from the Set-Cookie header, so other methods receive that cookie
     * text and not whatever the body held.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoginBean {
        private Long id;
        private Date createdDate;
        private Date updatedDate;
        private String username;
        private String uid;
        private Long gid;
        private String sid;
        private String token;
        private String expandFirst;
        private String expandDateFirst;
        private String expandSecond;
        private String homeDirectory;
        private String description;
        private boolean disable;
        private boolean resign;
        private boolean init;
        private String allowDownload;
        private String changePassword;
        private Long passwordExpires;
        private String userSecurityLevel;
        private String roleId;
        private Date disableDate;
        private Date resignDate;
        private String email;
        private String groupNme;
        private boolean accountExpireRemind;
        private Long accountExpireRemindDay;

        public Long getId() {
            return id;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        public Date getUpdatedDate() {
            return updatedDate;
        }

        public String getUsername() {
            return username;
        }

        public String getUid() {
            return uid;
        }

        public Long getGid() {
            return gid;
        }

        public String getSid() {
            return sid;
        }

        public String getToken() {
            return token;
        }

        public String getExpandFirst() {
            return expandFirst;
        }

        public String getExpandDateFirst() {
            return expandDateFirst;
        }

        public String getExpandSecond() {
            return expandSecond;
        }

        public String getHomeDirectory() {
            return homeDirectory;
        }

        public String getDescription() {
            return description;
        }

        public boolean isDisable() {
            return disable;
        }

        public boolean isResign() {
            return resign;
        }

        public boolean isInit() {
            return init;
        }

        public String getAllowDownload() {
            return allowDownload;
        }

        public String getChangePassword() {
            return changePassword;
        }

        public Long getPasswordExpires() {
            return passwordExpires;
        }

        public String getUserSecurityLevel() {
            return userSecurityLevel;
        }

        public String getRoleId() {
            return roleId;
        }

        public Date getDisableDate() {
            return disableDate;
        }

        public Date getResignDate() {
            return resignDate;
        }

        public String getEmail() {
            return email;
        }

        public String getGroupNme() {
            return groupNme;
        }

        public boolean isAccountExpireRemind() {
            return accountExpireRemind;
        }

        public Long getAccountExpireRemindDay() {
            return accountExpireRemindDay;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
        }

        public void setUpdatedDate(Date updatedDate) {
            this.updatedDate = updatedDate;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setGid(Long gid) {
            this.gid = gid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setExpandFirst(String expandFirst) {
            this.expandFirst = expandFirst;
        }

        public void setExpandDateFirst(String expandDateFirst) {
            this.expandDateFirst = expandDateFirst;
        }

        public void setExpandSecond(String expandSecond) {
            this.expandSecond = expandSecond;
        }

        public void setHomeDirectory(String homeDirectory) {
            this.homeDirectory = homeDirectory;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setDisable(boolean disable) {
            this.disable = disable;
        }

        public void setResign(boolean resign) {
            this.resign = resign;
        }

        public void setInit(boolean init) {
            this.init = init;
        }

        public void setAllowDownload(String allowDownload) {
            this.allowDownload = allowDownload;
        }

        public void setChangePassword(String changePassword) {
            this.changePassword = changePassword;
        }

        public void setPasswordExpires(Long passwordExpires) {
            this.passwordExpires = passwordExpires;
        }

        public void setUserSecurityLevel(String userSecurityLevel) {
            this.userSecurityLevel = userSecurityLevel;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public void setDisableDate(Date disableDate) {
            this.disableDate = disableDate;
        }

        public void setResignDate(Date resignDate) {
            this.resignDate = resignDate;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setGroupNme(String groupNme) {
            this.groupNme = groupNme;
        }

        public void setAccountExpireRemind(boolean accountExpireRemind) {
            this.accountExpireRemind = accountExpireRemind;
        }

        public void setAccountExpireRemindDay(Long accountExpireRemindDay) {
            this.accountExpireRemindDay = accountExpireRemindDay;
        }

        public LoginBean() {
        }

        public LoginBean(Long id, Date createdDate, Date updatedDate, String username, String uid, Long gid, String sid, String token, String expandFirst, String expandDateFirst, String expandSecond, String homeDirectory, String description, boolean disable, boolean resign, boolean init, String allowDownload, String changePassword, Long passwordExpires, String userSecurityLevel, String roleId, Date disableDate, Date resignDate, String email, String groupNme, boolean accountExpireRemind, Long accountExpireRemindDay) {
            this.id = id;
            this.createdDate = createdDate;
            this.updatedDate = updatedDate;
            this.username = username;
            this.uid = uid;
            this.gid = gid;
            this.sid = sid;
            this.token = token;
            this.expandFirst = expandFirst;
            this.expandDateFirst = expandDateFirst;
            this.expandSecond = expandSecond;
            this.homeDirectory = homeDirectory;
            this.description = description;
            this.disable = disable;
            this.resign = resign;
            this.init = init;
            this.allowDownload = allowDownload;
            this.changePassword = changePassword;
            this.passwordExpires = passwordExpires;
            this.userSecurityLevel = userSecurityLevel;
            this.roleId = roleId;
            this.disableDate = disableDate;
            this.resignDate = resignDate;
            this.email = email;
            this.groupNme = groupNme;
            this.accountExpireRemind = accountExpireRemind;
            this.accountExpireRemindDay = accountExpireRemindDay;
        }
    }

    /**
     * Address lookup used by nearly every call. It returns the cloud's intranet field as it is and
     * does not probe it, so a null intranet makes callers log and return null, while an address
     * that cannot be reached fails later inside the HTTP call.
     */
    public String getAvaliableIp(ParaCloud cloud) {
        return cloud.getIntranet();
    }

    /**
     * Logs in with a plain user name and password and returns the parsed body carrying a usable
     * token. Returns null when the cloud has no address or when the request, parsing or cookie
     * handling throws. The scheduled jobs and CaeAppRunnable call this first and stop when it
     * returns null.
     */
    public LoginBean loginParaOS(ParaCloud cloud, String username, String password) {
        logger.info("ParaOS 环境 {} 用户 {} 登录中...", cloud.getName(), username);
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(LOGIN_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The credentials go as a map of username and password. The password is placed as given,
        // unlike createUser and repwdUser, which pass passwords through EncodeUtils first.
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", username);
        try {
            map.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ResponseEntity<LoginBean> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, map, LoginBean.class);
            com.norvalio.main.utils.NewParaOSHelper.LoginBean body = response.getBody();
            logger.info("ParaOS 环境 {} 用户 {} 登录成功！", cloud.getName(), username);
            // The token comes from the Set-Cookie headers and not from the body. Each header
            // holding PAA_TOKEN replaces the token, so when several match, the last one wins. If
            // the body is null, setToken throws a NullPointerException, and the catch below turns
            // that into a null return.
            if (StringUtil.isNotEmpty(response.getHeaders().get("Set-Cookie"))) {
                List<String> responseHeaders = response.getHeaders().get("Set-Cookie");
                for (String header : responseHeaders) {
                    if (header.contains("PAA_TOKEN")) {
                        // Keeps only the text before the first ';'. For example,
                        // "PAA_TOKEN=abc123; Path=/; HttpOnly" gives "PAA_TOKEN=abc123", which
                        // getAppsList, assignApp and the others later send back unchanged as a
                        // cookie header.
                        String[] temp = header.split(";");
                        String token = temp[0];
                        body.setToken(token);
                    }
                }
            }
            return body;
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 用户 {} 登录失败：{}", cloud.getName(), username, e.getMessage());
            return null;
        }
    }

    /**
     * One page of the app list. data holds the remote app entries that CaeAppRunnable reads
     * directly by field. page, size, total and totalPage are read by no code in this class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppsResult {
        private List<CaeApp> data;
        private Integer page;
        private Integer size;
        private Integer total;
        private Integer totalPage;

        public List<CaeApp> getData() {
            return data;
        }

        public Integer getPage() {
            return page;
        }

        public Integer getSize() {
            return size;
        }

        public Integer getTotal() {
            return total;
        }

        public Integer getTotalPage() {
            return totalPage;
        }

        public void setData(List<CaeApp> data) {
            this.data = data;
        }

        public void setPage(Integer page) {
            this.page = page;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public void setTotalPage(Integer totalPage) {
            this.totalPage = totalPage;
        }

        public AppsResult() {
        }

        public AppsResult(List<CaeApp> data, Integer page, Integer size, Integer total, Integer totalPage) {
            this.data = data;
            this.page = page;
            this.size = size;
            this.total = total;
            this.totalPage = totalPage;
        }
    }

    /**
     * Paging block inside RolesResult. It is kept separate from PageBean1 because the users
     * endpoint names its paging fields differently.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PageBean {
        private Integer no;
        private Integer size;
        private Integer total;
        private Integer count;
        private Integer lastItem;
        private Integer firstItem;

        public Integer getNo() {
            return no;
        }

        public Integer getSize() {
            return size;
        }

        public Integer getTotal() {
            return total;
        }

        public Integer getCount() {
            return count;
        }

        public Integer getLastItem() {
            return lastItem;
        }

        public Integer getFirstItem() {
            return firstItem;
        }

        public void setNo(Integer no) {
            this.no = no;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setLastItem(Integer lastItem) {
            this.lastItem = lastItem;
        }

        public void setFirstItem(Integer firstItem) {
            this.firstItem = firstItem;
        }

        public PageBean() {
        }

        public PageBean(Integer no, Integer size, Integer total, Integer count, Integer lastItem, Integer firstItem) {
            this.no = no;
            this.size = size;
            this.total = total;
            this.count = count;
            this.lastItem = lastItem;
            this.firstItem = firstItem;
        }
    }

    /**
     * Wrapper returned by the roles endpoint: a success flag, one page of RoleInfo entries and its
     * paging block.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RolesResult {
        private boolean success;
        private List<RoleInfo> data;
        private PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<RoleInfo> getData() {
            return data;
        }

        public PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<RoleInfo> data) {
            this.data = data;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public RolesResult() {
        }

        public RolesResult(boolean success, List<RoleInfo> data, PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

    /**
     * One role as listed by the roles endpoint. updateTime is kept as a raw Long and is not turned
     * into a Date.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RoleInfo {
        private String createUser;
        private Long createUserId;
        private String description;
        private Long id;
        private String name;
        private Long updateTime;

        public String getCreateUser() {
            return createUser;
        }

        public Long getCreateUserId() {
            return createUserId;
        }

        public String getDescription() {
            return description;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getUpdateTime() {
            return updateTime;
        }

        public void setCreateUser(String createUser) {
            this.createUser = createUser;
        }

        public void setCreateUserId(Long createUserId) {
            this.createUserId = createUserId;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUpdateTime(Long updateTime) {
            this.updateTime = updateTime;
        }

        public RoleInfo() {
        }

        public RoleInfo(String createUser, Long createUserId, String description, Long id, String name, Long updateTime) {
            this.createUser = createUser;
            this.createUserId = createUserId;
            this.description = description;
            this.id = id;
            this.name = name;
            this.updateTime = updateTime;
        }
    }

    /**
     * Fetches the role list with the token in a PARA_ATOKEN header. Returns the parsed wrapper, or
     * null when the address is missing or the request fails. The success flag inside the body is
     * not checked here, so callers must inspect it.
     */
    public com.norvalio.main.utils.NewParaOSHelper.RolesResult getRolesList(ParaCloud cloud, String token) {
        logger.info("ParaOS 环境 {} 获取角色列表中...", cloud.getName());
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(ROLES_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        // The PARA_ATOKEN header carries the token string exactly as the caller passes it, so the
        // caller must use the form this endpoint accepts.
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<RolesResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, RolesResult.class);
            logger.info("ParaOS 环境 {} 获取角色列表成功！", cloud.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取角色列表失败：{}", cloud.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Wrapper for the per-user app binding list: a success flag and the UserApp entries.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserAppsResult {
        private boolean success;
        private List<UserApp> data;

        public boolean isSuccess() {
            return success;
        }

        public List<UserApp> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<UserApp> data) {
            this.data = data;
        }

        public UserAppsResult() {
        }

        public UserAppsResult(boolean success, List<UserApp> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * One binding of a user to an app as returned by the /pcp bind endpoint, with its own id, the
     * app id, a status text and an installed flag.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserApp {
        private Integer id;
        private String userId;
        private Integer appId;
        private String status;
        private boolean installed;
        private Long createTime;
        private Long updateTime;

        public Integer getId() {
            return id;
        }

        public String getUserId() {
            return userId;
        }

        public Integer getAppId() {
            return appId;
        }

        public String getStatus() {
            return status;
        }

        public boolean isInstalled() {
            return installed;
        }

        public Long getCreateTime() {
            return createTime;
        }

        public Long getUpdateTime() {
            return updateTime;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setAppId(Integer appId) {
            this.appId = appId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public void setCreateTime(Long createTime) {
            this.createTime = createTime;
        }

        public void setUpdateTime(Long updateTime) {
            this.updateTime = updateTime;
        }

        public UserApp() {
        }

        public UserApp(Integer id, String userId, Integer appId, String status, boolean installed, Long createTime, Long updateTime) {
            this.id = id;
            this.userId = userId;
            this.appId = appId;
            this.status = status;
            this.installed = installed;
            this.createTime = createTime;
            this.updateTime = updateTime;
        }
    }

    /**
     * Lists the apps bound to one user through the /pcp endpoint with a PARA_ATOKEN header.
     * Returns the parsed wrapper, or null on a missing address or any failure.
     */
    public com.norvalio.main.utils.NewParaOSHelper.UserAppsResult getUserCaeApps(ParaCloud cloud, String token, String userName) {
        logger.info("ParaOS 环境 {} 获取用户应用列表中...", cloud.getName());
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        // userName is formatted straight into the query string, so it is sent exactly as given.
        String url = httpUtils.schemaWrapper(String.format(USER_APPS_FORMAT, address, userName));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<UserAppsResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, UserAppsResult.class);
            logger.info("ParaOS 环境 {} 获取用户应用列表成功！", cloud.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取用户应用列表失败：{}", cloud.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Wrapper for the all-users binding listing: a success flag and one UserAppRel per user.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserAppRelResult {
        private boolean success;
        private List<UserAppRel> data;

        public boolean isSuccess() {
            return success;
        }

        public List<UserAppRel> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<UserAppRel> data) {
            this.data = data;
        }

        public UserAppRelResult() {
        }

        public UserAppRelResult(boolean success, List<UserAppRel> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * One user's bindings: the user id and name plus a BindInfo list with one entry per bound app.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserAppRel {
        private String userId;
        private String userName;
        private List<BindInfo> bindInfo;

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public List<BindInfo> getBindInfo() {
            return bindInfo;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setBindInfo(List<BindInfo> bindInfo) {
            this.bindInfo = bindInfo;
        }

        public UserAppRel() {
        }

        public UserAppRel(String userId, String userName, List<BindInfo> bindInfo) {
            this.userId = userId;
            this.userName = userName;
            this.bindInfo = bindInfo;
        }
    }

    /**
     * One app bound to a user, with its id, name, status text and installed flag.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BindInfo {
        private boolean installed;
        private Integer id;
        private String appName;
        private String status;

        public boolean isInstalled() {
            return installed;
        }

        public Integer getId() {
            return id;
        }

        public String getAppName() {
            return appName;
        }

        public String getStatus() {
            return status;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public BindInfo() {
        }

        public BindInfo(boolean installed, Integer id, String appName, String status) {
            this.installed = installed;
            this.id = id;
            this.appName = appName;
            this.status = status;
        }
    }

    /**
     * Fetches the bindings of all users in one GET with a PARA_ATOKEN header. Unlike
     * getUserCaeApps it takes no user name. It returns null on a missing address or any failure.
     */
    public com.norvalio.main.utils.NewParaOSHelper.UserAppRelResult getUserCaeAppRels(ParaCloud cloud, String token) {
        logger.info("ParaOS 环境 {} 获取用户应用列表中...", cloud.getName());
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(USER_BING_APPS_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<UserAppRelResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, UserAppRelResult.class);
            logger.info("ParaOS 环境 {} 获取用户应用列表成功！", cloud.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取用户应用列表失败：{}", cloud.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * App entry as the ParaOS app list returns it. It is distinct from the model class of the same
     * simple name, which CaeAppRunnable fills from it field by field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CaeApp {
        private Long id;
        private String appCode;
        private String appName;
        private String appType;
        private String appRenderType;
        private String appUrl;
        private String appIconUrl;
        private String appDesc;
        private boolean defShow;
        private String appPriority;
        private Date createdDate;
        private Date updatedDate;

        public Long getId() {
            return id;
        }

        public String getAppCode() {
            return appCode;
        }

        public String getAppName() {
            return appName;
        }

        public String getAppType() {
            return appType;
        }

        public String getAppRenderType() {
            return appRenderType;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public String getAppIconUrl() {
            return appIconUrl;
        }

        public String getAppDesc() {
            return appDesc;
        }

        public boolean isDefShow() {
            return defShow;
        }

        public String getAppPriority() {
            return appPriority;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        public Date getUpdatedDate() {
            return updatedDate;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setAppType(String appType) {
            this.appType = appType;
        }

        public void setAppRenderType(String appRenderType) {
            this.appRenderType = appRenderType;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        public void setAppIconUrl(String appIconUrl) {
            this.appIconUrl = appIconUrl;
        }

        public void setAppDesc(String appDesc) {
            this.appDesc = appDesc;
        }

        public void setDefShow(boolean defShow) {
            this.defShow = defShow;
        }

        public void setAppPriority(String appPriority) {
            this.appPriority = appPriority;
        }

        public void setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
        }

        public void setUpdatedDate(Date updatedDate) {
            this.updatedDate = updatedDate;
        }

        public CaeApp() {
        }

        public CaeApp(Long id, String appCode, String appName, String appType, String appRenderType, String appUrl, String appIconUrl, String appDesc, boolean defShow, String appPriority, Date createdDate, Date updatedDate) {
            this.id = id;
            this.appCode = appCode;
            this.appName = appName;
            this.appType = appType;
            this.appRenderType = appRenderType;
            this.appUrl = appUrl;
            this.appIconUrl = appIconUrl;
            this.appDesc = appDesc;
            this.defShow = defShow;
            this.appPriority = appPriority;
            this.createdDate = createdDate;
            this.updatedDate = updatedDate;
        }
    }

    /**
     * Fetches every app in one request, since the template asks for 20000 entries. Returns null
     * when the address is missing or the call fails. CaeAppRunnable passes the result's data
     * straight into its mapping loop.
     */
    public com.norvalio.main.utils.NewParaOSHelper.AppsResult getAppsList(ParaCloud cloud, String token) {
        logger.info("ParaOS 环境 {} 获取应用列表中...", cloud.getName());
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(APPS_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        // Sent as a cookie header, unlike the PARA_ATOKEN calls. The token from loginParaOS
        // already has the "PAA_TOKEN=value" form, so it fits a cookie header without change.
        headers.add("cookie", token);
        // The entity has headers and no body, which is all a GET to this path carries.
        HttpEntity<String> entity = new HttpEntity<String>(headers);
        try {
            ResponseEntity<AppsResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, AppsResult.class);
            logger.info("ParaOS 环境 {} 获取应用列表成功！", cloud.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取应用列表失败：{}", cloud.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Wrapper from the user paging endpoint: a success flag, the users and a PageBean1 paging
     * block.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UsersResult {
        private boolean success;
        private List<UserIns> data;
        private PageBean1 page;

        public boolean isSuccess() {
            return success;
        }

        public List<UserIns> getData() {
            return data;
        }

        public PageBean1 getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<UserIns> data) {
            this.data = data;
        }

        public void setPage(PageBean1 page) {
            this.page = page;
        }

        public UsersResult() {
        }

        public UsersResult(boolean success, List<UserIns> data, PageBean1 page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

    /**
     * One ParaOS user. It is used both for list entries and for the createUser response. binds,
     * departmentId, level and ukey are kept as plain Object because no fixed type is imposed on
     * them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserIns {
        private Long accountId;
        private String accountName;
        private Long addDatetime;
        private Object binds;
        private Object departmentId;
        private String departmentName;
        private String email;
        private Long groupId;
        private String groupName;
        private String id;
        private String imagePath;
        private Object level;
        private String mobilePhone;
        private String phone;
        private String remark;
        private String roleId;
        private String roleName;
        private Long sex;
        private Long status;
        private Object ukey;
        private Long updateDateTime;
        private String userCard;
        private String userIp;
        private String userId;
        private String userName;
        private String userNameCn;
        private String userType;

        public Long getAccountId() {
            return accountId;
        }

        public String getAccountName() {
            return accountName;
        }

        public Long getAddDatetime() {
            return addDatetime;
        }

        public Object getBinds() {
            return binds;
        }

        public Object getDepartmentId() {
            return departmentId;
        }

        public String getDepartmentName() {
            return departmentName;
        }

        public String getEmail() {
            return email;
        }

        public Long getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getId() {
            return id;
        }

        public String getImagePath() {
            return imagePath;
        }

        public Object getLevel() {
            return level;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getPhone() {
            return phone;
        }

        public String getRemark() {
            return remark;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getRoleName() {
            return roleName;
        }

        public Long getSex() {
            return sex;
        }

        public Long getStatus() {
            return status;
        }

        public Object getUkey() {
            return ukey;
        }

        public Long getUpdateDateTime() {
            return updateDateTime;
        }

        public String getUserCard() {
            return userCard;
        }

        public String getUserIp() {
            return userIp;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserNameCn() {
            return userNameCn;
        }

        public String getUserType() {
            return userType;
        }

        public void setAccountId(Long accountId) {
            this.accountId = accountId;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public void setAddDatetime(Long addDatetime) {
            this.addDatetime = addDatetime;
        }

        public void setBinds(Object binds) {
            this.binds = binds;
        }

        public void setDepartmentId(Object departmentId) {
            this.departmentId = departmentId;
        }

        public void setDepartmentName(String departmentName) {
            this.departmentName = departmentName;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setGroupId(Long groupId) {
            this.groupId = groupId;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setLevel(Object level) {
            this.level = level;
        }

        public void setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }

        public void setSex(Long sex) {
            this.sex = sex;
        }

        public void setStatus(Long status) {
            this.status = status;
        }

        public void setUkey(Object ukey) {
            this.ukey = ukey;
        }

        public void setUpdateDateTime(Long updateDateTime) {
            this.updateDateTime = updateDateTime;
        }

        public void setUserCard(String userCard) {
            this.userCard = userCard;
        }

        public void setUserIp(String userIp) {
            this.userIp = userIp;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setUserNameCn(String userNameCn) {
            this.userNameCn = userNameCn;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }

        public UserIns() {
        }

        public UserIns(Long accountId, String accountName, Long addDatetime, Object binds, Object departmentId, String departmentName, String email, Long groupId, String groupName, String id, String imagePath, Object level, String mobilePhone, String phone, String remark, String roleId, String roleName, Long sex, Long status, Object ukey, Long updateDateTime, String userCard, String userIp, String userId, String userName, String userNameCn, String userType) {
            this.accountId = accountId;
            this.accountName = accountName;
            this.addDatetime = addDatetime;
            this.binds = binds;
            this.departmentId = departmentId;
            this.departmentName = departmentName;
            this.email = email;
            this.groupId = groupId;
            this.groupName = groupName;
            this.id = id;
            this.imagePath = imagePath;
            this.level = level;
            this.mobilePhone = mobilePhone;
            this.phone = phone;
            this.remark = remark;
            this.roleId = roleId;
            this.roleName = roleName;
            this.sex = sex;
            this.status = status;
            this.ukey = ukey;
            this.updateDateTime = updateDateTime;
            this.userCard = userCard;
            this.userIp = userIp;
            this.userId = userId;
            this.userName = userName;
            this.userNameCn = userNameCn;
            this.userType = userType;
        }
    }

    /**
     * Paging block for the users endpoint. It holds both camelCase and snake_case variants of page
     * number and page size, so whichever form the server sends is bound to a field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PageBean1 {
        private Integer count;
        private Integer page;
        private Integer pageNo;
        private Integer page_no;
        private Integer pageSize;
        private Integer page_size;

        public Integer getCount() {
            return count;
        }

        public Integer getPage() {
            return page;
        }

        public Integer getPageNo() {
            return pageNo;
        }

        public Integer getPage_no() {
            return page_no;
        }

        public Integer getPageSize() {
            return pageSize;
        }

        public Integer getPage_size() {
            return page_size;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setPage(Integer page) {
            this.page = page;
        }

        public void setPageNo(Integer pageNo) {
            this.pageNo = pageNo;
        }

        public void setPage_no(Integer page_no) {
            this.page_no = page_no;
        }

        public void setPageSize(Integer pageSize) {
            this.pageSize = pageSize;
        }

        public void setPage_size(Integer page_size) {
            this.page_size = page_size;
        }

        public PageBean1() {
        }

        public PageBean1(Integer count, Integer page, Integer pageNo, Integer page_no, Integer pageSize, Integer page_size) {
            this.count = count;
            this.page = page;
            this.pageNo = pageNo;
            this.page_no = page_no;
            this.pageSize = pageSize;
            this.page_size = page_size;
        }
    }

    /**
     * Lists users with one request by sending page_no 0 and page_size 20000 as form fields. Every
     * filter field is left as an empty string. Returns the parsed wrapper, or null when the
     * address is missing or the call fails.
     */
    public com.norvalio.main.utils.NewParaOSHelper.UsersResult getUserList(ParaCloud cloud, String token) {
        logger.info("ParaOS 环境 {} 获取用户列表中...", cloud.getName());
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(USERS_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // A LinkedMultiValueMap keeps the fields in the order they are added, and the form content
        // type set above makes them go out as form fields and not as JSON.
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
        map.add("page_no", 0);
        map.add("page_size", 20000);
        map.add("userName", "");
        map.add("groupId", "");
        map.add("order", "");
        map.add("orderBy", "");
        map.add("roleId", "");
        map.add("departmentId", "");
        map.add("accountName", "");
        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<MultiValueMap<String, Object>>(map, headers);
        try {
            ResponseEntity<UsersResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, UsersResult.class);
            logger.info("ParaOS 环境 {} 获取用户列表成功！", cloud.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取用户列表失败：{}", cloud.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Creates a user with the given name and an encoded password, authenticating with a
     * PARA_ATOKEN header. Returns the created user as parsed from the response, or null when the
     * address is missing or the call throws. The failure is logged at info level here, not error.
     */
    public com.norvalio.main.utils.NewParaOSHelper.UserIns createUser(ParaCloud cloud, String token, String name, String password) {
        logger.info("ParaOS 环境 {} 创建用户 {} 中...", cloud.getName(), name);
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(CUSER_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userName", name);
        try {
            // If encodeWebPassword throws, only the stack trace is printed, and the request still
            // goes out holding userName alone.
            map.put("password", EncodeUtils.encodeWebPassword(password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpEntity<Map<String, Object>> request = new HttpEntity<Map<String, Object>>(map, headers);
        try {
            ResponseEntity<UserIns> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, UserIns.class);
            logger.info("ParaOS 环境 {} 创建用户 {} 成功！", cloud.getName(), name);
            return response.getBody();
        } catch (Exception e) {
            logger.info("ParaOS 环境 {} 创建用户 {} 失败：{}", cloud.getName(), name, e.getMessage());
            return null;
        }
    }

    /**
     * Generic status reply of success flag, message and code. deleteUser and unassignApp ask for
     * it as the response type and then discard it, while repwdUser returns it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NomalResult {
        private boolean success;
        private String msg;
        private Integer code;

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public Integer getCode() {
            return code;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public NomalResult() {
        }

        public NomalResult(boolean success, String msg, Integer code) {
            this.success = success;
            this.msg = msg;
            this.code = code;
        }
    }

    public static class OTPResult {
        private String code;
    }

    /**
     * Deletes a user, naming it in the query string, with a PARA_ATOKEN header. The response body
     * is discarded, so the caller learns nothing back. A missing address and a failed request are
     * only logged.
     */
    public void deleteUser(ParaCloud cloud, String token, String userName) {
        logger.info("ParaOS 环境 {} 删除用户 {} 中...", cloud.getName(), userName);
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return;
        }
        String url = httpUtils.schemaWrapper(String.format(DUSER_FORMAT, address, userName));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.DELETE, entity, NomalResult.class);
            logger.info("ParaOS 环境 {} 删除用户 {} 成功！", cloud.getName(), userName);
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 删除用户 {} 失败：{}", cloud.getName(), userName, e.getMessage());
        }
    }

    /**
     * Changes a user's password. The old and new passwords are both run through
     * EncodeUtils.encodeWebPassword, and both go in the body with the user name. Returns the
     * server's NomalResult, whose success flag tells whether the change took, or null on a missing
     * address or a failed request.
     */
    public com.norvalio.main.utils.NewParaOSHelper.NomalResult repwdUser(ParaCloud cloud, String token, String username, String oldPassword, String newPassword) {
        logger.info("ParaOS 环境 {} 修改用户 {} 密码中...", cloud.getName(), username);
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(PUSER_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userName", username);
        try {
            // Both encodings sit in one try. If the first throws, neither password field is added,
            // and the request is still sent with only userName.
            map.put("oldPassword", EncodeUtils.encodeWebPassword(oldPassword));
            map.put("newPassword", EncodeUtils.encodeWebPassword(newPassword));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpEntity<Map<String, Object>> request = new HttpEntity<Map<String, Object>>(map, headers);
        try {
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, NomalResult.class);
            logger.info("ParaOS 环境 {} 修改用户 {} 密码成功！", cloud.getName(), username);
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 修改用户 {} 密码失败：{}", cloud.getName(), username, e.getMessage());
            return null;
        }
    }

    /**
     * Request body shape that nests an AssignApp under "app" and an AssignRequest under "request".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AssignPayload {
        private AssignApp app;
        private AssignRequest request;

        public AssignApp getApp() {
            return app;
        }

        public AssignRequest getRequest() {
            return request;
        }

        public void setApp(AssignApp app) {
            this.app = app;
        }

        public void setRequest(AssignRequest request) {
            this.request = request;
        }

        public AssignPayload() {
        }

        public AssignPayload(AssignApp app, AssignRequest request) {
            this.app = app;
            this.request = request;
        }


    }

    /**
     * App description used inside AssignPayload. Every field, including appId and isPublic, is a
     * String.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AssignApp {
        private String appCode;
        private String appId;
        private String appName;
        private String isPublic;
        private String tags;
        private String type;
        private String version;

        public String getAppCode() {
            return appCode;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppName() {
            return appName;
        }

        public String getIsPublic() {
            return isPublic;
        }

        public String getTags() {
            return tags;
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setIsPublic(String isPublic) {
            this.isPublic = isPublic;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public AssignApp() {
        }

        public AssignApp(String appCode, String appId, String appName, String isPublic, String tags, String type, String version) {
            this.appCode = appCode;
            this.appId = appId;
            this.appName = appName;
            this.isPublic = isPublic;
            this.tags = tags;
            this.type = type;
            this.version = version;
        }
    }

    /**
     * Request part of AssignPayload, made of an applicant name and a type string.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AssignRequest {
        private String applyName;
        private String type;

        public String getApplyName() {
            return applyName;
        }

        public String getType() {
            return type;
        }

        public void setApplyName(String applyName) {
            this.applyName = applyName;
        }

        public void setType(String type) {
            this.type = type;
        }

        public AssignRequest() {
        }

        public AssignRequest(String applyName, String type) {
            this.applyName = applyName;
            this.type = type;
        }
    }

    /**
     * Grants one app to one user through a POST carrying the app id and a single-entry user list,
     * with the token as a cookie. Returns the HTTP status code on success, or null when the
     * address is missing or the call throws. The NomalResult body is parsed but not looked at.
     */
    public Integer assignApp(ParaCloud cloud, String token, Long appId, String userName) {
        logger.info("ParaOS 环境 {} 授权用户 {} 应用 {} 中...", cloud.getName(), userName, appId);
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(ASSIGN_APP_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("cookie", token);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("appId", appId);
        List<String> userList = new ArrayList<>();
        userList.add(userName);
        // uids is a list even for one user, and it holds the user name passed in, not a numeric
        // id.
        map.put("uids", userList);
        HttpEntity<Map<String, Object>> entity = new HttpEntity<Map<String, Object>>(map, headers);
        try {
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, entity, NomalResult.class);
            logger.info("ParaOS 环境 {} 授权用户 {} 应用 {} 成功！", cloud.getName(), userName, appId);
            return response.getStatusCodeValue();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 授权用户 {} 应用 {} 失败：{}", cloud.getName(), userName, appId, e.getMessage());
            return null;
        }
    }

    /**
     * Posts a fixed roleId together with the user name as uid, using a cookie token. The raw
     * response body is logged. Returns the HTTP status code, or null when the address is missing
     * or the call fails.
     */
    public Integer assignUserRole(ParaCloud cloud, String token, String userName) {
        logger.info("ParaOS 环境 {} 授权用户 {} 管理员角色", cloud.getName(), userName);
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(ASSIGN_ROLE_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("cookie", token);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("roleId", "1");
        map.put("uid", userName);
        HttpEntity<Map<String, Object>> entity = new HttpEntity<Map<String, Object>>(map, headers);
        try {
            ResponseEntity<String> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, entity, String.class);
            logger.info("返回:{}", response.getBody());
            logger.info("ParaOS 环境 {} 授权用户 {}  管理员角色 成功！", cloud.getName(), userName);
            return response.getStatusCodeValue();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 授权用户 {}  管理员角色 失败：{}", cloud.getName(), userName, e.getMessage());
            return null;
        }
    }

    /**
     * Obtains a one-time login code for a platform user, sending that user's username and platpwd.
     * Returns the code field of the reply, or an empty string when it is missing or empty or when
     * anything throws. Exceptions are swallowed without any log.
     */
    public String loginOPT(ParaCloud cloud, User user) {
        logger.info("单点登录OPT");
        // Reads the intranet address directly, without the null check the other calls do. A null
        // address is formatted into the URL as the text "null", and the request then fails into
        // the catch.
        String address = cloud.getIntranet();
        String url = httpUtils.schemaWrapper(String.format(LOGIN_OTP_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", user.getUsername());
        map.put("password", user.getPlatpwd());
        try {
            ResponseEntity<JSONObject> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, map, JSONObject.class);
            JSONObject body = response.getBody();
            // the body carries the one-time login code, so only the status is logged
            logger.info("ParaOS 环境 返回:{}", response.getStatusCode());
            // A missing body or an empty code both yield "", so callers can test emptiness alone
            // and need no null check.
            if (body != null && StringUtil.isNotEmpty(body.getString("code"))) {
                return body.getString("code");
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same one-time-code login, but it uses the service account stored on the cloud. On failure it
     * also prints the stack trace and logs the error before returning an empty string.
     */
    public String loginOPT(ParaCloud cloud) {
        String address = cloud.getIntranet();
        String url = httpUtils.schemaWrapper(String.format(LOGIN_OTP_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", cloud.getUsername());
        map.put("password", cloud.getPassword());
        logger.info("ParaOS 环境 登录地址:{}", url);
        try {
            ResponseEntity<JSONObject> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, map, JSONObject.class);
            JSONObject body = response.getBody();
            // the body carries the one-time login code, so only the status is logged
            logger.info("ParaOS 环境 返回:{}", response.getStatusCode());
            if (body != null && StringUtil.isNotEmpty(body.getString("code"))) {
                return body.getString("code");
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("ParaOS 登入失败:{}", e.getMessage());
            return "";
        }
    }

    /**
     * Finds the assignment id of one user for one app. It lists every assignment of appCode and
     * returns the id of the first entry whose username equals the given name. Returns null when
     * the address is missing, when no entry matches, or on any exception, including a missing body
     * or userApps array.
     */
    public Long assignAppList(ParaCloud cloud, String token, String appCode, String username) {
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("cookie", token);
        HttpEntity<Map<String, Object>> entity = new HttpEntity<Map<String, Object>>(headers);
        String url = httpUtils.schemaWrapper(String.format(ASSIGN_APP_LIST_FORMAT, address, appCode));
        try {
            ResponseEntity<JSONObject> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, JSONObject.class);
            // An entry without a username makes getString return null, so equals throws. The catch
            // then returns null for the whole lookup, even if a later entry would have matched.
            JSONArray userApps = response.getBody().getJSONArray("userApps");
            for (int i = 0; i < userApps.size(); i++) {
                JSONObject jsonObject = userApps.getJSONObject(i);
                if (jsonObject.getString("username").equals(username)) {
                    return jsonObject.getLong("id");
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Revokes one app assignment by its id, the id that assignAppList returns. Returns null when
     * the address is missing, true when the DELETE finishes without throwing, and false otherwise.
     * The NomalResult body is not inspected, so true means only that the request did not throw.
     */
    public Boolean unassignApp(ParaCloud cloud, String token, Long appAssignId, String userName) {
        logger.info("ParaOS 环境 {} 授权用户 {} 应用 {} 解除中...", cloud.getName(), userName, appAssignId);
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(UNASSIGN_APP_FORMAT, address, appAssignId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("cookie", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.DELETE, entity, NomalResult.class);
            logger.info("ParaOS 环境 {} 授权用户 {} 应用 {} 解除成功！", cloud.getName(), userName, appAssignId);
            return true;
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 授权用户 {} 应用 {} 解除失败：{}", cloud.getName(), userName, appAssignId, e.getMessage());
            return false;
        }
    }

    /**
     * One job as the admin job list returns it. jobChange compares jobStatus and status with
     * stored ParaJob records. jobFolderCreate reads outPutPath, outPutPathTmp and jobSecurityLevel
     * to label folders, and statusChangeMessage formats the rest into a notice.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParaJobResult {
        private String uid;
        private String jobId;
        private String rawJobId;
        private Boolean done;
        private String jobStatus;
        private String status;
        private String outPutPath;
        private String outPutPathTmp;
        private String jobSecurityLevel;
        private String jobName;
        private String appCode;
        private String version;
        private Long submitTime;
        private Integer slots;

        public String getUid() {
            return uid;
        }

        public String getJobId() {
            return jobId;
        }

        public String getRawJobId() {
            return rawJobId;
        }

        public Boolean getDone() {
            return done;
        }

        public String getJobStatus() {
            return jobStatus;
        }

        public String getStatus() {
            return status;
        }

        public String getOutPutPath() {
            return outPutPath;
        }

        public String getOutPutPathTmp() {
            return outPutPathTmp;
        }

        public String getJobSecurityLevel() {
            return jobSecurityLevel;
        }

        public String getJobName() {
            return jobName;
        }

        public String getAppCode() {
            return appCode;
        }

        public String getVersion() {
            return version;
        }

        public Long getSubmitTime() {
            return submitTime;
        }

        public Integer getSlots() {
            return slots;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setJobId(String jobId) {
            this.jobId = jobId;
        }

        public void setRawJobId(String rawJobId) {
            this.rawJobId = rawJobId;
        }

        public void setDone(Boolean done) {
            this.done = done;
        }

        public void setJobStatus(String jobStatus) {
            this.jobStatus = jobStatus;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setOutPutPath(String outPutPath) {
            this.outPutPath = outPutPath;
        }

        public void setOutPutPathTmp(String outPutPathTmp) {
            this.outPutPathTmp = outPutPathTmp;
        }

        public void setJobSecurityLevel(String jobSecurityLevel) {
            this.jobSecurityLevel = jobSecurityLevel;
        }

        public void setJobName(String jobName) {
            this.jobName = jobName;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setSubmitTime(Long submitTime) {
            this.submitTime = submitTime;
        }

        public void setSlots(Integer slots) {
            this.slots = slots;
        }

        public ParaJobResult() {
        }

        public ParaJobResult(String uid, String jobId, String rawJobId, Boolean done, String jobStatus, String status, String outPutPath, String outPutPathTmp, String jobSecurityLevel, String jobName, String appCode, String version, Long submitTime, Integer slots) {
            this.uid = uid;
            this.jobId = jobId;
            this.rawJobId = rawJobId;
            this.done = done;
            this.jobStatus = jobStatus;
            this.status = status;
            this.outPutPath = outPutPath;
            this.outPutPathTmp = outPutPathTmp;
            this.jobSecurityLevel = jobSecurityLevel;
            this.jobName = jobName;
            this.appCode = appCode;
            this.version = version;
            this.submitTime = submitTime;
            this.slots = slots;
        }
    }

    /**
     * One page of jobs. The paging fields are Strings here, unlike the Integer fields of the other
     * paged results. The scheduled jobs read only data and stop paging when data is empty.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParaJobListResult {
        private String page;
        private String size;
        private String totalPage;
        private String total;
        private List<ParaJobResult> data;

        public String getPage() {
            return page;
        }

        public String getSize() {
            return size;
        }

        public String getTotalPage() {
            return totalPage;
        }

        public String getTotal() {
            return total;
        }

        public List<ParaJobResult> getData() {
            return data;
        }

        public void setPage(String page) {
            this.page = page;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setTotalPage(String totalPage) {
            this.totalPage = totalPage;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public void setData(List<ParaJobResult> data) {
            this.data = data;
        }

        public ParaJobListResult() {
        }

        public ParaJobListResult(String page, String size, String totalPage, String total, List<ParaJobResult> data) {
            this.page = page;
            this.size = size;
            this.totalPage = totalPage;
            this.total = total;
            this.data = data;
        }
    }

    /**
     * Fetches one page of the admin job list with a cookie token. page and size go into the %d
     * slots as given. Returns the parsed page, or null when the address is missing or the call
     * fails, and both scheduled loops treat null as the end of paging.
     */
    public ParaJobListResult jobList(ParaCloud cloud, String submitTime, String token, Integer page, Integer size) {
        logger.info("ParaOS 环境 {} 获取job list中...", cloud.getName());
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(JOB_LIST, address, page, size));
        // jobChange passes "" and so gets no time filter. jobFolderCreate passes a timestamp that
        // is appended unescaped as submitStart.
        if (StringUtil.isNotEmpty(submitTime)) {
            url = url + "&submitStart=" + submitTime;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("cookie", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<ParaJobListResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, ParaJobListResult.class);
            logger.info("ParaOS 环境 {} 获取job list成功！", cloud.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取job list成功失败：{}", cloud.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Collects the app lists of several clouds in parallel into one list. It gives one
     * CaeAppRunnable per cloud to a pool of at most 10 threads, waits on a latch until every
     * runnable has counted down, then joins the per-cloud lists. Clouds whose login or listing
     * fails add nothing. An empty input makes newFixedThreadPool(0) throw
     * IllegalArgumentException, which the catch turns into an empty list.
     */
    public List<com.norvalio.main.api.model.paracloud.CaeApp> mergeCaeApps(List<ParaCloud> paraClouds) {
        ConcurrentHashMap<String, List<com.norvalio.main.api.model.paracloud.CaeApp>> result = new ConcurrentHashMap<>();
        try {
            // The latch starts at the number of clouds, and each runnable counts it down once.
            // With 3 clouds, await below returns after the third countDown.
            CountDownLatch latch = new CountDownLatch(paraClouds.size());
            // The pool size is capped at 10 and is otherwise one thread per cloud. With 25 clouds,
            // 10 threads work through the 25 runnables in turn.
            ExecutorService executorService = Executors.newFixedThreadPool(paraClouds.size() > 10 ? 10 : paraClouds.size());
            for (int i = 0; i < paraClouds.size(); i++) {
                com.norvalio.main.utils.NewParaOSHelper.CaeAppRunnable runnable = new com.norvalio.main.utils.NewParaOSHelper.CaeAppRunnable(latch, result, paraClouds.get(i), paraClouds.get(i).getUsername(), paraClouds.get(i).getPassword());
                executorService.submit(runnable);
            }
            // await has no timeout, so this thread blocks until every runnable has finished,
            // successful or not.
            latch.await();
            executorService.shutdown();
            // Results are keyed by cloud address, so clouds sharing an address keep only the list
            // written last. The reduce appends each list into the fresh ArrayList given as
            // identity, which works on this sequential stream.
            List<com.norvalio.main.api.model.paracloud.CaeApp> finalDesktops = result.values().stream().reduce(new ArrayList(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalDesktops;
        } catch (Exception e) {
            // Any exception, including an interrupt during await, drops results already gathered
            // and returns an empty list.
            return new ArrayList<com.norvalio.main.api.model.paracloud.CaeApp>();
        }
    }

    /**
     * Task that logs in to one cloud, lists its apps and stores them as model CaeApp objects under
     * the cloud's address in the shared map. It is built with new, so its helpers are looked up
     * through SpringContextHelper in the constructor and not injected.
     */
    public static class CaeAppRunnable implements Runnable {
        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<com.norvalio.main.api.model.paracloud.CaeApp>> result;
        private ParaCloud server;
        private com.norvalio.main.utils.NewParaOSHelper paraOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private String username;
        private String password;

        public CaeAppRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<com.norvalio.main.api.model.paracloud.CaeApp>> result, ParaCloud server, String username, String password) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            // The lookups run on the calling thread when the task is built, before it is submitted
            // to the pool.
            this.paraOSHelper = SpringContextHelper.getBean(com.norvalio.main.utils.NewParaOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.username = username;
            this.password = password;
        }

        /**
         * Each step runs only when the previous one gave a non-null result: login, then app
         * listing, then mapping. A failed login or listing leaves no entry for this cloud in the
         * map.
         */
        @Override
        public void run() {
            try {
            com.norvalio.main.utils.NewParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, username, password);
            if (bean != null) {
                // The token handed on is the cookie pair that loginParaOS extracted, which
                // getAppsList sends as a cookie header.
                com.norvalio.main.utils.NewParaOSHelper.AppsResult appsResult = paraOSHelper.getAppsList(server, bean.getToken());
                if (appsResult != null) {
                    // The zone and region are read from the managers here, while the region and
                    // zone ids set on each app below come straight from the cloud.
                    AvaliableZone zone = avaliableZoneManager.getById(server.getZoneId());
                    Region region = regionManager.getById(zone.getRegionId());
                    List<com.norvalio.main.api.model.paracloud.CaeApp> apps = new ArrayList<>();
                    // Copies each remote entry into the model class. The remote numeric id becomes
                    // remoteId, and every app gets the same fixed category plus the cloud's
                    // region, zone and id. data is read directly as a field, so a null list throws
                    // here and is handled by the finally block.
                    for (CaeApp app : appsResult.data) {
                        com.norvalio.main.api.model.paracloud.CaeApp caeApp = new com.norvalio.main.api.model.paracloud.CaeApp();
                        caeApp.setId("");
                        caeApp.setRemoteId(app.getId());
                        caeApp.setCode(app.getAppCode());
                        caeApp.setName(app.getAppName());
                        caeApp.setType(app.getAppType());
                        caeApp.setRenderType(app.getAppRenderType());
                        caeApp.setAppUrl(app.getAppUrl());
                        caeApp.setIconPath(app.getAppIconUrl());
                        caeApp.setCategory("仿真应用");
                        caeApp.setRegionId(server.getRegionId());
                        caeApp.setZoneId(server.getZoneId());
                        caeApp.setParaCloudId(server.getId());
                        apps.add(caeApp);
                    }
                    // Keyed by the cloud's address field and not its id. A later cloud with the
                    // same address replaces this list in mergeCaeApps' result.
                    result.put(server.getAddress(), apps);
                }
            }
            } finally {
            // countDown runs in finally, so it is reached even when run() throws. mergeCaeApps
            // waits for it without a timeout, so every path through run() has to end here.
            latch.countDown();
            }
        }
    }

    /**
     * Returns the WebDAV base URL of the first WiseServer, made to start with http and end with
     * '/'. Returns an empty string when there are no servers or the first server has no WebDAV
     * URL. Only the first server is consulted even when several exist.
     */
    private String getWebDavAddress() {
        List<WiseServer> wiseServers = wiseServerManager.findAll();
        if (wiseServers.size() > 0) {
            WiseServer wiseServer = wiseServers.get(0);
            String address = wiseServer.getWebdavUrl();
            if (address == null || Strings.isEmpty(address)) {
                return "";

            }
            if (!address.startsWith("http")) {
                address = "http://" + address;
            }
            if (!address.endsWith("/")) {
                address = address + "/";
            }
            return address;
        }
        return "";
    }

    /**
     * Maps the five known job status keys to display labels and any other key to "".
     * statusChangeMessage sends no notice for that empty result. A null key throws
     * NullPointerException, since a switch on a String dereferences it.
     */
    private String getStatusName(String key) {
        switch (key) {
            case "DONE":
                return "完成";
            case "CANCEL":
                return "取消";
            case "FAIL":
                return "失败";
            case "PENDING":
                return "排队";
            case "RUN":
                return "运行";
        }
        return "";
    }

    /**
     * Escapes HTML special characters so that job fields can be embedded in the HTML notice, and
     * passes null through as null. For example, a job name "a<b" becomes "a&lt;b".
     */
    private String htmlText(String value) {
        return value == null ? null : HtmlUtils.htmlEscape(value, "UTF-8");
    }

    /**
     * Builds an HTML notice describing a job's new status and reports it to the given users. It
     * sends nothing when the status is not one of the five known keys.
     */
    public void statusChangeMessage(List<User> users, ParaJobResult paraJobResult) {
        String statusName = getStatusName(paraJobResult.getJobStatus());
        if (StringUtil.isNotEmpty(statusName)) {
            // Each field is escaped and joined with <br>. A null field prints as the text "null"
            // through %s, and a null submit time prints as an empty string instead. The slot count
            // is not escaped because it is a number.
            String message = String.format("%s 您好，您提交的超算作业已%s,请及时查看。<br>", htmlText(paraJobResult.getUid()), statusName)
                    .concat(String.format("作业号：%s<br>", htmlText(paraJobResult.getRawJobId())))
                    .concat(String.format("作业名称：%s<br>", htmlText(paraJobResult.getJobName())))
                    .concat(String.format("账号名称：%s<br>", htmlText(paraJobResult.getUid())))
                    .concat(String.format("作业状态：%s<br>", htmlText(paraJobResult.getJobStatus())))
                    .concat(String.format("应用软件：%s<br>", htmlText(paraJobResult.getAppCode())))
                    .concat(String.format("软件版本：%s<br>", htmlText(paraJobResult.getVersion())))
                    .concat(String.format("作业提交时间：%s<br>", paraJobResult.getSubmitTime() == null ? "" : DateUtil.parseDate(paraJobResult.getSubmitTime())))
                    .concat(String.format("进程数量：%s", paraJobResult.getSlots()));
            // Reports through the cae_status_notify message type with a fixed title. An empty user
            // list still reaches report.
            MessageBuilder.MESSAGE("cae_status_notify")
                    .setTitleFormat("你有一个作业状态通知").setMessageFormat(message).report(users);
        }
    }

    /**
     * Runs at a fixed 60-second rate. It walks every page of the first cloud's job list and, for
     * each job already stored as a ParaJob whose status differs, updates the stored status,
     * notifies the users whose username matches the job's uid, and saves. Jobs not yet stored are
     * skipped here, because jobFolderCreate is what creates them.
     */
    @Scheduled(fixedRate = 60000)
    public void jobChange() {
        // Only the master node does the work. Other nodes log and return, so each status change is
        // notified once and not once per node.
        if (!ZooKeeperHelper.isMaster()) {
            logger.info("slave node need not run paracloud job list");
            return;
        }
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        ParaJobManager paraJobManager = SpringContextHelper.getBean(ParaJobManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        List<ParaCloud> paraClouds = paraCloudManager.findAll();
        int page = 1;
        int size = 50;
        boolean next = true;
        if (paraClouds.size() > 0) {
            // Only the first stored cloud is polled. Jobs on any further clouds are not synced by
            // this method.
            ParaCloud paraCloud = paraClouds.get(0);
            LoginBean bean = loginParaOS(paraCloud, paraCloud.getUsername(), paraCloud.getPassword());
            if (bean == null) {
                return;
            }
            // Paging starts at 1 with size 50 and stops at the first null or empty page. With 120
            // jobs, pages 1, 2 and 3 hold 50, 50 and 20, and page 4 comes back empty and ends the
            // loop.
            while (next) {
                ParaJobListResult paraJobListResult = jobList(paraCloud, "", bean.getToken(), page, size);
                if (paraJobListResult != null && paraJobListResult.getData().size() > 0) {
//                paraCloud 检查里面的任务状态是否有变更
                    for (ParaJobResult datum : paraJobListResult.getData()) {
                        // The filter is built as "jobId#EQUAL#" plus the remote job id, and only
                        // the first match is used.
                        List<ParaJob> paraJobs = paraJobManager.getByFilter("jobId#EQUAL#" + datum.getJobId());
                        if (paraJobs.size() > 0) {
                            List<User> users = userManager.getByFilter("username#EQUAL#" + datum.getUid());
                            ParaJob paraJob = paraJobs.get(0);

                            logger.info("当前job raw id:{},数据库job status:{},接口job status:{}", paraJob.getRawJobId(), paraJob.getJobStatus(), datum.getJobStatus());
                            // The stored status is the receiver of equals. A changed remote
                            // status, including a null one, counts as a change.
                            if (!paraJob.getJobStatus().equals(datum.getJobStatus())) {
                                logger.info("开发发送状态变更： raw id:{},数据库job status:{},接口job status:{}", paraJob.getRawJobId(), paraJob.getJobStatus(), datum.getJobStatus());
                                paraJob.setJobStatus(datum.getJobStatus());
                                paraJob.setStatus(datum.getStatus());
                                // The notice goes out before the save. If sending throws, the
                                // stored status stays old and the same change is found again on
                                // the next run.
                                statusChangeMessage(users, datum);
                                paraJobManager.saveOrUpdate(paraJob);
                            }
                        }
                    }
                    // The page grows only after a non-empty page, so the loop ends as soon as one
                    // comes back empty or null.
                    page = page + 1;
                } else {
                    next = false;
                }
            }
        }
    }

    /**
     * Submits a job definition to ParaOS with the token as a cookie. Returns the server's JSON
     * reply, or null when the address is missing, the call throws, or the reply body is null.
     */
    public JSONObject submitJob(ParaCloud cloud, String token, JSONObject data) {
        logger.info("提交作业任务");
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(SUMIT_JOB, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("cookie", token);
        // fastjson2's JSONObject is a Map, so its entries copy straight into the HashMap that
        // becomes the request body.
        Map<String, Object> map = new HashMap<String, Object>(data);
        HttpEntity<Map<String, Object>> request = new HttpEntity<Map<String, Object>>(map, headers);
        try {
            ResponseEntity<JSONObject> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, JSONObject.class);
            // requireNonNull makes a null body throw at logging time. The catch then turns it into
            // a null return, so the method never returns an empty body as if it succeeded.
            logger.info("提交作业返回:{}", Objects.requireNonNull(response.getBody()).toJSONString());
            return response.getBody();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("提交作业失败:{}", e.getMessage());
        }
        return null;
    }

    /**
     * One page of audit-log entries returned by queryLog, with Integer paging fields and a list of
     * JobLogResultInfo entries.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JobLogResult {
        private Integer page;
        private Integer size;
        private Integer totalPage;
        private Integer total;
        private List<JobLogResultInfo> data;

        public Integer getPage() {
            return page;
        }

        public Integer getSize() {
            return size;
        }

        public Integer getTotalPage() {
            return totalPage;
        }

        public Integer getTotal() {
            return total;
        }

        public List<JobLogResultInfo> getData() {
            return data;
        }

        public void setPage(Integer page) {
            this.page = page;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setTotalPage(Integer totalPage) {
            this.totalPage = totalPage;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public void setData(List<JobLogResultInfo> data) {
            this.data = data;
        }

        public JobLogResult() {
        }

        public JobLogResult(Integer page, Integer size, Integer totalPage, Integer total, List<JobLogResultInfo> data) {
            this.page = page;
            this.size = size;
            this.totalPage = totalPage;
            this.total = total;
            this.data = data;
        }
    }

    /**
     * One audit-log entry. The dates are kept as the raw Strings sent by the server, with no Date
     * parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JobLogResultInfo {
        private String createdDate;
        private String updatedDate;
        private String id;
        private String uid;
        private String type;
        private String typeDesc;
        private Boolean success;
        private String description;
        private String ip;
        private String errorCode;
        private String errorMsg;
        private String level;
        private String userSecurityLevel;
        private String jobId;
        private String jobSecurityLevel;
        private String appCode;
        private String username;
        private String auditModel;
        private String sufferer;

        public String getCreatedDate() {
            return createdDate;
        }

        public String getUpdatedDate() {
            return updatedDate;
        }

        public String getId() {
            return id;
        }

        public String getUid() {
            return uid;
        }

        public String getType() {
            return type;
        }

        public String getTypeDesc() {
            return typeDesc;
        }

        public Boolean getSuccess() {
            return success;
        }

        public String getDescription() {
            return description;
        }

        public String getIp() {
            return ip;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getLevel() {
            return level;
        }

        public String getUserSecurityLevel() {
            return userSecurityLevel;
        }

        public String getJobId() {
            return jobId;
        }

        public String getJobSecurityLevel() {
            return jobSecurityLevel;
        }

        public String getAppCode() {
            return appCode;
        }

        public String getUsername() {
            return username;
        }

        public String getAuditModel() {
            return auditModel;
        }

        public String getSufferer() {
            return sufferer;
        }

        public void setCreatedDate(String createdDate) {
            this.createdDate = createdDate;
        }

        public void setUpdatedDate(String updatedDate) {
            this.updatedDate = updatedDate;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTypeDesc(String typeDesc) {
            this.typeDesc = typeDesc;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public void setUserSecurityLevel(String userSecurityLevel) {
            this.userSecurityLevel = userSecurityLevel;
        }

        public void setJobId(String jobId) {
            this.jobId = jobId;
        }

        public void setJobSecurityLevel(String jobSecurityLevel) {
            this.jobSecurityLevel = jobSecurityLevel;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setAuditModel(String auditModel) {
            this.auditModel = auditModel;
        }

        public void setSufferer(String sufferer) {
            this.sufferer = sufferer;
        }

        public JobLogResultInfo() {
        }

        public JobLogResultInfo(String createdDate, String updatedDate, String id, String uid, String type, String typeDesc, Boolean success, String description, String ip, String errorCode, String errorMsg, String level, String userSecurityLevel, String jobId, String jobSecurityLevel, String appCode, String username, String auditModel, String sufferer) {
            this.createdDate = createdDate;
            this.updatedDate = updatedDate;
            this.id = id;
            this.uid = uid;
            this.type = type;
            this.typeDesc = typeDesc;
            this.success = success;
            this.description = description;
            this.ip = ip;
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
            this.level = level;
            this.userSecurityLevel = userSecurityLevel;
            this.jobId = jobId;
            this.jobSecurityLevel = jobSecurityLevel;
            this.appCode = appCode;
            this.username = username;
            this.auditModel = auditModel;
            this.sufferer = sufferer;
        }
    }

    /**
     * Queries job-related audit logs with optional page, size, date range and user filters, using
     * a cookie token. Returns the parsed page, or null when the address is missing or the request
     * fails. The filter lookup runs outside the try, so exceptions from it reach the caller.
     */
    public JobLogResult queryLog(ParaCloud cloud, String token, Integer page, Integer size, String startTime, String endTime, String filter) {
        String address = getAvaliableIp(cloud);
        if (address == null) {
            logger.error("ParaCloud {} IP 不可达", cloud.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(LOG_QUERY, address));
        // Each parameter is appended only when present. For example, page 2, size 20 and a start
        // time give "...?models=JOB&page=2&size=20&beginDate=<start>".
        if (page != null) {
            url = url + String.format("&page=%d", page);
        }
        if (size != null) {
            url = url + String.format("&size=%d", size);
        }
        if (StringUtil.isNotEmpty(startTime)) {
            url = url + String.format("&beginDate=%s", startTime);
        }
        if (StringUtil.isNotEmpty(endTime)) {
            url = url + String.format("&endDate=%s", endTime);
        }
        // Only a filter of the form "userId#EQUAL#<id>" has an effect. The platform user with that
        // id is loaded and their username is sent as usernameSearch. Other filter keys are
        // ignored. A userId filter with nothing after the separator makes split[1] throw, and a
        // null user from getById throws too.
        if (StringUtil.isNotEmpty(filter)) {
            String[] split = filter.split("#EQUAL#");
            if (split[0].equals("userId")) {
                UserManager userManager = SpringContextHelper.getBean(UserManager.class);
                User byId = userManager.getById(split[1]);
                url = url + String.format("&usernameSearch=%s", byId.getUsername());
            }
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("cookie", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<JobLogResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, JobLogResult.class);
            logger.info("ParaOS 环境 {} 获取job log list成功！", cloud.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取job log 成功失败：{}", cloud.getName(), e.getMessage());
            return null;
        }
    }


    /**
     * Runs at a fixed 60-second rate on the master node only. It pages through the first cloud's
     * jobs submitted since the time given by DateUtil.getIso8601(-1), 200 per page. Jobs not yet
     * stored are created as ParaJob records. Each job's output folder and tmp folder are labelled
     * over WebDAV with a level derived from the job's security level, using the credentials of the
     * user whose username equals the job's uid.
     */
    @Scheduled(fixedRate = 60000)
    public void jobFolderCreate() {
        if (!ZooKeeperHelper.isMaster()) {
            logger.info("slave node need not run paracloud job list");
            return;
        }
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        ParaJobManager paraJobManager = SpringContextHelper.getBean(ParaJobManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        List<ParaCloud> paraClouds = paraCloudManager.findAll();
        int page = 1;
        int size = 200;
        boolean next = true;
        if (paraClouds.size() > 0) {
            ParaCloud paraCloud = paraClouds.get(0);
            LoginBean bean = loginParaOS(paraCloud, paraCloud.getUsername(), paraCloud.getPassword());
            if (bean != null) {
                // Computed once before paging starts, so every page is filtered by the same start
                // time.
                String submitTime = DateUtil.getIso8601(-1);
                while (next) {
                    // Same paging rule as jobChange: stop at the first null or empty page.
                    ParaJobListResult paraJobListResult = jobList(paraCloud, submitTime, bean.getToken(), page, size);
                    if (paraJobListResult != null && paraJobListResult.getData().size() > 0) {
                        for (ParaJobResult datum : paraJobListResult.getData()) {
                            // Both lookups run for every job. users is reused by whichever branch
                            // runs, and an empty result skips all WebDAV labelling for that job.
                            List<ParaJob> paraJobs = paraJobManager.getByFilter("jobId#EQUAL#" + datum.getJobId());
                            List<User> users = userManager.getByFilter("username#EQUAL#" + datum.getUid());
                            // map the ParaOS job security level to the WebDAV classification level
                            String securityLevel = "PUBLIC";
                            // A null level is switched as "" and so keeps PUBLIC.
                            // Levels other than the three below keep PUBLIC. The label sent to
                            // WebDAV is "WORK_" + level + "_LEVEL", so CONFIDENTIAL becomes
                            // "WORK_SECRET_LEVEL".
                            switch (datum.getJobSecurityLevel() == null ? "" : datum.getJobSecurityLevel()) {
                                case "RESTRICTED":
                                    securityLevel = "TOP_SECRET";
                                    break;
                                case "CONFIDENTIAL":
                                    securityLevel = "SECRET";
                                    break;
                                case "INTERNAL":
                                    securityLevel = "INNER";
                                    break;
                            }
                            // Known job. Its output folder is labelled until a label call
                            // succeeds. Its tmp folder is labelled again on every run in which a
                            // tmp path is present.
                            if (paraJobs.size() > 0) {
                                ParaJob paraJob = paraJobs.get(0);
                                logger.info("当前job raw id:{},数据库job status:{},接口job status:{}", paraJob.getRawJobId(), paraJob.getJobStatus(), datum.getJobStatus());
                                // classification is a retry flag. While it is false and an output
                                // path exists, the raw id and output path are refreshed and
                                // labelling is tried again. Once updateClassified returns true,
                                // later runs skip this block.
                                if (!paraJob.getClassification() && StringUtil.isNotEmpty(datum.getOutPutPath())) {
                                    paraJob.setRawJobId(datum.rawJobId);
                                    paraJob.setOutPutPath(datum.outPutPath);
                                    if (!users.isEmpty()) {
                                        User user = users.get(0);
                                        WebDavHelper webDavHelper = new WebDavHelper(getWebDavAddress(), user.getUsername(), user.getPlatpwd());
                                        // Takes the part after the last ':' and then the part
                                        // after the last occurrence of the username. For user
                                        // alice, "node1:/home/alice/proj/job7/output" gives
                                        // "/home/alice/proj/job7/output", then
                                        // "/proj/job7/output". A path without ':' is used whole,
                                        // and a path not holding the username is kept whole.
                                        String[] split = datum.getOutPutPath().split(":");
                                        logger.info("outputPath:{}", datum.getOutPutPath());
                                        String rawPath = split[split.length - 1];
                                        // The username is quoted before String.split, so a name
                                        // holding characters such as '.' or '+' is matched as its
                                        // literal text. Split also drops trailing empty strings. A path
                                        // ending in the username keeps only the part before it. A
                                        // path made of nothing but the username gives an empty
                                        // array, which the length check below skips.
                                        String[] splitPath = rawPath.split(Pattern.quote(user.getUsername()));
                                        if (splitPath.length > 0) {
                                            // replace removes every "/output" in the string, not
                                            // only a trailing one. "/proj/job7/output" becomes
                                            // "/proj/job7", the folder that gets labelled.
                                            String path = splitPath[splitPath.length - 1].replace("/output", "");
                                            logger.info("path:{}", path);
                                            // The label call's result becomes the flag, so a false
                                            // or failed label leaves the job to be retried on the
                                            // next scheduled run.
                                            Boolean aBoolean = webDavHelper.updateClassified(path, "WORK_" + securityLevel + "_LEVEL");
                                            paraJob.setClassification(aBoolean);
                                        }
                                    }
                                }
                                // The tmp folder keeps its full path after the username, with no
                                // "/output" removal. Its label result is not stored, so it is
                                // applied again on every run.
                                if (StringUtil.isNotEmpty(datum.getOutPutPathTmp())) {
                                    if (!users.isEmpty()) {
                                        User user = users.get(0);
                                        WebDavHelper webDavHelper = new WebDavHelper(getWebDavAddress(), user.getUsername(), user.getPlatpwd());
                                        String[] split = datum.getOutPutPathTmp().split(":");
                                        logger.info("outputPathTmp:{}", datum.getOutPutPathTmp());
                                        String rawPath = split[split.length - 1];
                                        String[] splitPath = rawPath.split(Pattern.quote(user.getUsername()));
                                        if (splitPath.length > 0) {
                                            String path = splitPath[splitPath.length - 1];
                                            logger.info("tmp path:{}", path);
                                            webDavHelper.updateClassified(path, "WORK_" + securityLevel + "_LEVEL");
                                        }
                                    }
                                }
                                // Saved on every run, even when nothing changed, because the tmp
                                // labelling above has no flag of its own.
                                paraJobManager.saveOrUpdate(paraJob);
                            } else {
                                // New job. It is copied from the remote entry with classification
                                // false, so a failed or skipped label below is retried by the
                                // known-job branch on later runs.
                                ParaJob paraJob = new ParaJob();
                                paraJob.setUid(datum.getUid());
                                paraJob.setJobId(datum.getJobId());
                                paraJob.setRawJobId(datum.getRawJobId());
                                paraJob.setDone(datum.getDone());
                                paraJob.setJobStatus(datum.getJobStatus());
                                paraJob.setJobSecurityLevel(datum.getJobSecurityLevel());
                                paraJob.setClassification(false);
                                paraJob.setOutPutPath(datum.getOutPutPath());
                                paraJob.setStatus(datum.getStatus());
                                // Same path derivation and label as the known-job branch. The flag
                                // is true only if updateClassified reports success.
                                if (StringUtil.isNotEmpty(datum.getOutPutPath())) {
                                    if (!users.isEmpty()) {
                                        User user = users.get(0);
                                        WebDavHelper webDavHelper = new WebDavHelper(getWebDavAddress(), user.getUsername(), user.getPlatpwd());
                                        String[] split = datum.getOutPutPath().split(":");
                                        logger.info("outputPath:{}", datum.getOutPutPath());
                                        String rawPath = split[split.length - 1];
                                        String[] splitPath = rawPath.split(Pattern.quote(user.getUsername()));
                                        if (splitPath.length > 0) {
                                            String path = splitPath[splitPath.length - 1].replace("/output", "");
                                            logger.info("path:{}", path);
                                            Boolean aBoolean = webDavHelper.updateClassified(path, "WORK_" + securityLevel + "_LEVEL");
                                            paraJob.setClassification(aBoolean);
                                        }
                                    }
                                }
                                // The tmp folder is labelled at once, just as the known-job branch
                                // does on each later run.
                                if (StringUtil.isNotEmpty(datum.getOutPutPathTmp())) {
                                    if (!users.isEmpty()) {
                                        User user = users.get(0);
                                        WebDavHelper webDavHelper = new WebDavHelper(getWebDavAddress(), user.getUsername(), user.getPlatpwd());
                                        String[] split = datum.getOutPutPathTmp().split(":");
                                        logger.info("outputPathTmp:{}", datum.getOutPutPathTmp());
                                        String rawPath = split[split.length - 1];
                                        String[] splitPath = rawPath.split(Pattern.quote(user.getUsername()));
                                        if (splitPath.length > 0) {
                                            String path = splitPath[splitPath.length - 1];
                                            logger.info("tmp path:{}", path);
                                            webDavHelper.updateClassified(path, "WORK_" + securityLevel + "_LEVEL");
                                        }
                                    }
                                }
                                // This save stores the new job, so the next run finds it through
                                // the jobId filter and takes the known-job branch.
                                paraJobManager.saveOrUpdate(paraJob);
                            }
                        }
                        // Advances only after a non-empty page, so a single null or empty reply
                        // ends this run's paging.
                        page = page + 1;
                    } else {
                        next = false;
                    }
                }
            }
        }
    }
}
