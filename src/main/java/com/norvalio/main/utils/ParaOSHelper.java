/*
 * Wraps the ParaOS REST interface of a ParaCloud for logins, user management, role and app
 * catalogues, and app bindings. Every request resolves the cloud's intranet address, fills one of
 * the URL templates and maps the JSON reply onto one of the nested bean classes. Token-taking
 * calls send the session token in the PARA_ATOKEN header. Any failure is logged and turned into a
 * null result (or nothing, for deleteUser), so callers must null-check. mergeCaeApps fans out over
 * clouds with CaeAppRunnable tasks joined by a CountDownLatch and a shared ConcurrentHashMap, and
 * jobScan runs only on the ZooKeeper master against the first stored cloud.
 */
package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class ParaOSHelper {

    /**
     * Each request method logs a start line and then either a success line or a failure line, all
     * naming the cloud.
     */
    private Logger logger= LoggerFactory.getLogger(ParaOSHelper.class);

    /**
     * URL templates filled by String.format; the first %s is always the address from
     * getAvaliableIp, and the formatted string goes through httpUtils.schemaWrapper before use.
     */
    private String LOGIN_FORMAT="%s/api/user/login";
    private String CUSER_FORMAT="%s/as/user";
    private String DUSER_FORMAT="%s/as/user?userName=%s";
    /**
     * Asks for page 1 with size 20000, so the whole catalogue is expected in one response; apps
     * beyond that count are not returned.
     */
    private String APPS_FORMAT="%s/pcp/app/page?size=20000&no=1&orderBy=&order=";
    /**
     * Identical to UNASSIGN_APP_FORMAT: assignApp sends it as POST and unassignApp as DELETE, so
     * the HTTP method alone picks bind or unbind. %d takes the Long appId, e.g. appId 42 and user
     * bob give ".../pcp/app/bind/user?appId=42&userName=bob".
     */
    private String ASSIGN_APP_FORMAT="%s/pcp/app/bind/user?appId=%d&userName=%s";
    private String UNASSIGN_APP_FORMAT="%s/pcp/app/bind/user?appId=%d&userName=%s";
    private String USERS_FORMAT="%s/as/user/paging/list";
    /**
     * Fixed first page of 200 roles; roles beyond that are not fetched.
     */
    private String ROLES_FORMAT="%s/permission/roles/?no=1&size=200&order=&orderBy=&keyWord=";
    private String PUSER_FORMAT="%s/as/user/password";
    private String USER_APPS_FORMAT="%s/pcp/app/bind/user?userName=%s";
    /**
     * Returns bindings for all users in one call (getUserCaeAppRels), whereas USER_APPS_FORMAT
     * filters by one user name.
     */
    private String USER_BING_APPS_FORMAT="%s/pcp/users/apps";
    private String JOB_LIST="%s/api/admin/job/list";

    /**
     * One HttpUtils per helper; every request gets its RestTemplate from
     * httpUtils.getRestTemplateInstance, passing the final URL.
     */
    private HttpUtils httpUtils=new HttpUtils();

    /**
     * Reply of the login endpoint as read by loginParaOS. Unknown JSON keys are ignored, so extra
     * fields in the reply do not break the mapping, and Lombok supplies the no-args constructor
     * and setters Jackson fills it through.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class LoginBean{
        private String accountId;
        private String accountName;
        private Long addDatetime;
        /**
         * Session token; jobScan passes it on to jobList.
         */
        private String atoken;
        private Long clusterId;
        private String cluster_id;
        private Long departmentId;
        private String email;
        private Long errorLoginCount;
        /**
         * Primitive boolean fields read as false when the key is missing, unlike the Long fields,
         * which stay null.
         */
        private boolean firstLogin;
        private Long groupId;
        private String id;
        private String imagePath;
        /**
         * Typed Object, so Jackson stores whatever JSON shape arrives (map, list, number or
         * string).
         */
        private Object level;
        private String mobilePhone;
        private boolean overtime;
        private Long passwordTime;
        private String phone;
        private String remark;
        private boolean ret;
        private String roleId;
        private String roleName;
        private boolean samePassword;
        private Long sex;
        private Long status;
        private Long statusId;
        private Long updateDateTime;
        private String userCard;
        private String userIp;
        private String userName;
        private String userNameCn;
        private String userType;
    }

    /**
     * Reply shape read by newLoginParaOS, the login CaeAppRunnable uses; there only the non-null
     * result matters, no field is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class NewLoginBean{
        private Long id;
        private Date createdDate;
        private Date updatedDate;
        private String username;
        private String uid;
        private Long gid;
        private String sid;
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
        private Long accountExpires;
        private String userSecurityLevel;
        private String roleId;
        private Date disableDate;
        private Date resignDate;
        private String email;
        private String groupNme;
        // 是否开启账号过期提醒
        private boolean accountExpireRemind;
        // 过期提醒天数
        private Long accountExpireRemindDay;
    }

    /**
     * The intranet address is the host for every URL; when it is null, each caller logs the cloud
     * as unreachable and returns null before any request is made.
     */
    public String getAvaliableIp(ParaCloud cloud) {
        return cloud.getIntranet();
    }

    /**
     * Posts username and password as a JSON map to the login endpoint and maps the reply onto
     * NewLoginBean. The password is sent as passed, whereas createUser and repwdUser run passwords
     * through EncodeUtils.encodeWebPassword. Any exception from the request is logged with its
     * message only and turned into null.
     */
    public NewLoginBean newLoginParaOS(ParaCloud cloud,String username,String password) {
        logger.info("ParaOS 环境 {} 用户 {} 登录中...",cloud.getName(),username);
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return null;
        }
        String url=httpUtils.schemaWrapper(String.format(LOGIN_FORMAT,address));
        HttpHeaders headers=new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is a plain map, so the JSON keys are exactly username and password.
        Map body = new HashMap<String, String>();
        body.put("username", username);
        try {
            body.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // An empty reply yields a null body, which callers see the same way as a failure.
            ResponseEntity<NewLoginBean> response=httpUtils.getRestTemplateInstance(url).postForEntity(url,body,NewLoginBean.class);
            logger.info("ParaOS 环境 {} 用户 {} 登录成功！",cloud.getName(), username);
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 用户 {} 登录失败：{}",cloud.getName(), username,e.getMessage());
            return null;
        }
    }

    /**
     * Same request as newLoginParaOS, but reads the reply as LoginBean, whose atoken jobScan uses
     * as the session token.
     */
    public LoginBean loginParaOS(ParaCloud cloud,String username,String password) {
        logger.info("ParaOS 环境 {} 用户 {} 登录中...",cloud.getName(),username);
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return null;
        }
        String url=httpUtils.schemaWrapper(String.format(LOGIN_FORMAT,address));
        HttpHeaders headers=new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map body = new HashMap<String, String>();
        body.put("username", username);
        try {
            body.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ResponseEntity<LoginBean> response=httpUtils.getRestTemplateInstance(url).postForEntity(url,body,LoginBean.class);
            logger.info("ParaOS 环境 {} 用户 {} 登录成功！",cloud.getName(), username);
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 用户 {} 登录失败：{}",cloud.getName(), username,e.getMessage());
            return null;
        }
    }

    /**
     * One page of the app catalogue: data holds the apps and page the paging counters.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class AppsResult{
        private boolean success;
        private List<CaeApp> data;
        private PageBean page;
    }

    /**
     * Paging counters in the shape used by the app and role lists; the user list uses PageBean1
     * instead.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class PageBean{
        private Integer no;
        private Integer size;
        private Integer total;
        private Integer count;
        private Integer lastItem;
        private Integer firstItem;
    }

    /**
     * Reply of getRolesList, with the same success/data/page envelope as AppsResult.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class RolesResult{
        private boolean success;
        private List<RoleInfo> data;
        private PageBean page;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class RoleInfo{
        private String createUser;
        private Long createUserId;
        private String description;
        private Long id;
        private String name;
        private Long updateTime;
    }

    /**
     * GETs the first 200 roles with the token in PARA_ATOKEN; the whole query sits in
     * ROLES_FORMAT. The entity's body is the literal string "parameters", and what the request
     * relies on is the headers it carries. Returns null when the address is missing or the
     * exchange throws.
     */
    public RolesResult getRolesList(ParaCloud cloud, String token) {
        logger.info("ParaOS 环境 {} 获取角色列表中...",cloud.getName());
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return null;
        }
        String url=httpUtils.schemaWrapper(String.format(ROLES_FORMAT, address));
        HttpHeaders headers=new HttpHeaders();
        headers.add("PARA_ATOKEN",token);
        HttpEntity<String> entity=new HttpEntity<>("parameters",headers);
        try {
            ResponseEntity<RolesResult> result=httpUtils.getRestTemplateInstance(url)
                .exchange(url,HttpMethod.GET,entity,RolesResult.class);
            logger.info("ParaOS 环境 {} 获取角色列表成功！",cloud.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取角色列表失败：{}",cloud.getName(),e.getMessage());
            return null;
        }
    }

    /**
     * Reply of getUserCaeApps: a success flag and one user's app bindings, with no paging block.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class UserAppsResult{
        private boolean success;
        private List<UserApp> data;
    }

    /**
     * One binding row; installed reads false when the key is absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class UserApp{
        private Integer id;
        private String userId;
        private Integer appId;
        private String status;
        private boolean installed;
        private Long createTime;
        private Long updateTime;
    }

    /**
     * GETs one user's bindings, with the user name placed in the query of USER_APPS_FORMAT. It
     * uses the same token header and the same null-on-failure rule as the other reads.
     */
    public UserAppsResult getUserCaeApps(ParaCloud cloud, String token,String userName) {
        logger.info("ParaOS 环境 {} 获取用户应用列表中...",cloud.getName());
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return null;
        }
        String url=httpUtils.schemaWrapper(String.format(USER_APPS_FORMAT, address,userName));
        HttpHeaders headers=new HttpHeaders();
        headers.add("PARA_ATOKEN",token);
        HttpEntity<String> entity=new HttpEntity<>("parameters",headers);
        try {
            ResponseEntity<UserAppsResult> response=httpUtils.getRestTemplateInstance(url)
                .exchange(url,HttpMethod.GET,entity,UserAppsResult.class);
            logger.info("ParaOS 环境 {} 获取用户应用列表成功！",cloud.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取用户应用列表失败：{}",cloud.getName(),e.getMessage());
            return null;
        }
    }

    /**
     * Reply of getUserCaeAppRels: one entry per user, each carrying its bound apps in bindInfo.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class UserAppRelResult{
        private boolean success;
        private List<UserAppRel> data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class UserAppRel{
        private String userId;
        private String userName;
        private List<BindInfo> bindInfo;
    }

    /**
     * One bound app inside a UserAppRel: id and appName identify it, while installed and status
     * give its state.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class BindInfo{
        private boolean installed;
        private Integer id;
        private String appName;
        private String status;
    }

    /**
     * Reads the bindings of all users at once. It logs the same messages as getUserCaeApps, so the
     * log alone does not tell the two calls apart.
     */
    public UserAppRelResult getUserCaeAppRels(ParaCloud cloud,String token) {
        logger.info("ParaOS 环境 {} 获取用户应用列表中...",cloud.getName());
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return null;
        }
        String url=httpUtils.schemaWrapper(String.format(USER_BING_APPS_FORMAT, address));
        HttpHeaders headers=new HttpHeaders();
        headers.add("PARA_ATOKEN",token);
        HttpEntity<String> entity=new HttpEntity<>("parameters",headers);
        try {
            ResponseEntity<UserAppRelResult> response=httpUtils.getRestTemplateInstance(url)
                .exchange(url,HttpMethod.GET,entity,UserAppRelResult.class);
            logger.info("ParaOS 环境 {} 获取用户应用列表成功！",cloud.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取用户应用列表失败：{}",cloud.getName(),e.getMessage());
            return null;
        }
    }

    /**
     * A ParaOS catalogue entry as received. CaeAppRunnable copies it field by field into the
     * application's own model class of the same simple name, which is why that class is written
     * with its full package name throughout.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class CaeApp{
        private Long id;
        private String code;
        private String name;
        private String type;
        private String tags;
        private String renderType;
        private boolean hideInStore;
        private String version;
        private String appUrl;
        private String webUrl;
        private String iconPath;
        private String imgUrl;
        private String description;
        private String useDescription;
        private Integer seq;
        private Long createTime;
        private Long updateTime;
        private String from;
        private boolean released;
        private boolean allPlatform;
        /**
         * "public" is a Java keyword, so the JSON key is mapped onto isPublic; Lombok then names
         * the getter isPublic(), which CaeAppRunnable calls.
         */
        @JsonProperty("public")
        private boolean isPublic;
        /**
         * Kept as an untyped Object and not copied into the local model.
         */
        private Object cluster;
    }

    /**
     * GETs the whole catalogue (one page of up to 20000 items) with the given token in
     * PARA_ATOKEN. Returns null on a missing address or any exception.
     */
    public AppsResult getAppsList(ParaCloud cloud, String token) {
        logger.info("ParaOS 环境 {} 获取应用列表中...",cloud.getName());
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return null;
        }
        String url=httpUtils.schemaWrapper(String.format(APPS_FORMAT, address));
        HttpHeaders headers=new HttpHeaders();
        headers.add("PARA_ATOKEN",token);
        HttpEntity<String> entity=new HttpEntity<>("parameters",headers);
        try {
            ResponseEntity<AppsResult> result=httpUtils.getRestTemplateInstance(url)
                    .exchange(url,HttpMethod.GET,entity,AppsResult.class);
            logger.info("ParaOS 环境 {} 获取应用列表成功！",cloud.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取应用列表失败：{}",cloud.getName(),e.getMessage());
            return null;
        }
    }


    /**
     * Reply of getUserList; its paging block is PageBean1, whose keys differ from PageBean.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class UsersResult{
        private boolean success;
        private List<UserIns> data;
        private PageBean1 page;
    }

    /**
     * One user record, also used as the reply type of createUser; binds, departmentId, level and
     * ukey are Object, so any JSON shape maps.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class UserIns{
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
    }

    /**
     * Holds both camelCase and snake_case spellings of page number and size; whichever keys the
     * reply carries get filled, and the rest stay null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class PageBean1{
        private Integer count;
        private Integer page;
        private Integer pageNo;
        private Integer page_no;
        private Integer pageSize;
        private Integer page_size;
    }

    /**
     * Sends a form-encoded map with page_no 0, page_size 20000 and every filter field empty, as
     * the body of a GET exchange with the token in PARA_ATOKEN. Returns null on a missing address
     * or any exception.
     */
    public UsersResult getUserList(ParaCloud cloud,String token) {
        logger.info("ParaOS 环境 {} 获取用户列表中...",cloud.getName());
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return null;
        }
        String url=httpUtils.schemaWrapper(String.format(USERS_FORMAT, address));
        HttpHeaders headers=new HttpHeaders();
        headers.add("PARA_ATOKEN",token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // LinkedMultiValueMap keeps insertion order, so the form fields go out in the order they
        // are added.
        MultiValueMap<String,Object> map=new LinkedMultiValueMap<>();
        map.add("page_no",0);
        map.add("page_size",20000);
        map.add("userName","");
        map.add("groupId","");
        map.add("order","");
        map.add("orderBy","");
        map.add("roleId","");
        map.add("departmentId","");
        map.add("accountName","");
        HttpEntity<MultiValueMap<String,Object>> entity=new HttpEntity<>(map,headers);
        try {
            ResponseEntity<UsersResult> result=httpUtils.getRestTemplateInstance(url)
                    .exchange(url,HttpMethod.GET,entity,UsersResult.class);
            logger.info("ParaOS 环境 {} 获取用户列表成功！",cloud.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 获取用户列表失败：{}",cloud.getName(),e.getMessage());
            return null;
        }
    }

    /**
     * Creates a user by POSTing userName and the encoded password as JSON. Returns the created
     * record mapped onto UserIns, or null on a missing address or any exception.
     */
    public UserIns createUser(ParaCloud cloud,String token,String name,String password) {
        logger.info("ParaOS 环境 {} 创建用户 {} 中...",cloud.getName(),name);
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return null;
        }
        String url=httpUtils.schemaWrapper(String.format(CUSER_FORMAT, address));
        HttpHeaders headers=new HttpHeaders();
        headers.add("PARA_ATOKEN",token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<String,Object> map=new HashMap<>();
        map.put("userName",name);
        try{
            // If encoding throws, the stack trace is printed and the map lacks a password key, yet
            // the request is still sent with userName alone.
            map.put("password", EncodeUtils.encodeWebPassword(password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpEntity<Map<String,Object>> request=new HttpEntity<>(map,headers);
        try {
            ResponseEntity<UserIns> response=httpUtils.getRestTemplateInstance(url).postForEntity(url,request,UserIns.class);
            logger.info("ParaOS 环境 {} 创建用户 {} 成功！",cloud.getName(), name);
            return response.getBody();
        } catch (Exception e) {
            logger.info("ParaOS 环境 {} 创建用户 {} 失败：{}",cloud.getName(), name, e.getMessage());
            return null;
        }
    }

    /**
     * Status reply (success, msg, code) read by deleteUser, repwdUser, assignApp and unassignApp.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class NomalResult{
        private boolean success;
        private String msg;
        private Integer code;
    }

    /**
     * Issues a DELETE with the user name in the query and returns nothing to the caller; the reply
     * is read into NomalResult and dropped. Success is logged whenever the exchange does not
     * throw, whatever the reply's success flag holds.
     */
    public void deleteUser(ParaCloud cloud,String token,String userName) {
        logger.info("ParaOS 环境 {} 删除用户 {} 中...",cloud.getName(),userName);
        String address=this.getAvaliableIp(cloud);
        if(address==null){
            logger.error("ParaCloud {} IP 不可达",cloud.getName());
            return;
        }
        String url=httpUtils.schemaWrapper(String.format(DUSER_FORMAT, address,userName));
        HttpHeaders headers=new HttpHeaders();
        headers.add("PARA_ATOKEN",token);
        HttpEntity<String> entity=new HttpEntity<>("parameters",headers);
        try {
            httpUtils.getRestTemplateInstance(url)
                .exchange(url,HttpMethod.DELETE,entity,NomalResult.class);
            logger.info("ParaOS 环境 {} 删除用户 {} 成功！",cloud.getName(), userName);
        } catch (Exception e) {
            logger.error("ParaOS 环境 {} 删除用户 {} 失败：{}",cloud.getName(), userName, e.getMessage());
        }
    }

    /**
     * Changes a password by POSTing userName, oldPassword and newPassword, with both passwords
     * encoded by EncodeUtils.encodeWebPassword. Returns the status reply; null means the address
     * was missing or the request threw.
     */
    public NomalResult repwdUser(ParaCloud cloud,String token,String username,String oldPassword,String newPassword) {
            logger.info("ParaOS 环境 {} 修改用户 {} 密码中...",cloud.getName(), username);
            String address=this.getAvaliableIp(cloud);
            if(address==null){
                logger.error("ParaCloud {} IP 不可达",cloud.getName());
                return null;
            }
            String url=httpUtils.schemaWrapper(String.format(PUSER_FORMAT, address));
            HttpHeaders headers=new HttpHeaders();
            headers.add("PARA_ATOKEN",token);
            headers.setContentType(MediaType.APPLICATION_JSON);
            Map<String,Object> map=new HashMap<>();
            map.put("userName",username);
            try{
                // Both puts share one try: if encoding oldPassword throws, newPassword is never
                // added either, and the request still goes out carrying only userName.
                map.put("oldPassword",EncodeUtils.encodeWebPassword(oldPassword));
                map.put("newPassword",EncodeUtils.encodeWebPassword(newPassword));
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpEntity<Map<String,Object>> request=new HttpEntity<>(map,headers);
            try {
                ResponseEntity<NomalResult> response=httpUtils.getRestTemplateInstance(url).postForEntity(url,request,NomalResult.class);
                logger.info("ParaOS 环境 {} 修改用户 {} 密码成功！",cloud.getName(),username);
                return response.getBody();
            } catch (Exception e) {
                logger.error("ParaOS 环境 {} 修改用户 {} 密码失败：{}",cloud.getName(),username,e.getMessage());
                return null;
            }
        }

    /**
     * JSON shape pairing an app description with an apply request; every value, ids included, is a
     * String.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class AssignPayload{
        private AssignApp app;
        private AssignRequest request;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class AssignApp{
        private String appCode;
        private String appId;
        private String appName;
        private String isPublic;
        private String tags;
        private String type;
        private String version;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class AssignRequest{
        private String applyName;
        private String type;
    }

    /**
     * Binds appId to userName by POSTing to ASSIGN_APP_FORMAT. Both values travel in the query,
     * and the body is only the "parameters" string. Returns the status reply, or null on a missing
     * address or any exception.
     */
    public NomalResult assignApp(ParaCloud cloud,String token, Long appId, String userName) {
            logger.info("ParaOS 环境 {} 授权用户 {} 应用 {} 中...",cloud.getName(), userName, appId);
            String address=this.getAvaliableIp(cloud);
            if(address==null){
                logger.error("ParaCloud {} IP 不可达",cloud.getName());
                return null;
            }
            String url=httpUtils.schemaWrapper(String.format(ASSIGN_APP_FORMAT, address, appId, userName));
            HttpHeaders headers=new HttpHeaders();
            headers.add("PARA_ATOKEN",token);
            HttpEntity<String> entity=new HttpEntity<>("parameters",headers);
            try {
                ResponseEntity<NomalResult> response=httpUtils.getRestTemplateInstance(url)
                    .postForEntity(url,entity,NomalResult.class);
                logger.info("ParaOS 环境 {} 授权用户 {} 应用 {} 成功！",cloud.getName(), userName, appId);
                return response.getBody();
            } catch (Exception e) {
                logger.error("ParaOS 环境 {} 授权用户 {} 应用 {} 失败：{}",cloud.getName(), userName, appId, e.getMessage());
                return null;
            }
        }

    public void jobList(ParaCloud cloud,String token) {
    }

    /**
     * Undoes assignApp with the same URL sent as DELETE. It goes through exchange because
     * RestTemplate's delete method returns no body, while here the NomalResult reply is returned.
     * Null on a missing address or any exception.
     */
    public NomalResult unassignApp(ParaCloud cloud,String token, Long appId, String userName) {
            logger.info("ParaOS 环境 {} 授权用户 {} 应用 {} 解除中...",cloud.getName(), userName, appId);
            String address=this.getAvaliableIp(cloud);
            if(address==null){
                logger.error("ParaCloud {} IP 不可达",cloud.getName());
                return null;
            }
            String url=httpUtils.schemaWrapper(String.format(UNASSIGN_APP_FORMAT, address, appId, userName));
            HttpHeaders headers=new HttpHeaders();
            headers.add("PARA_ATOKEN",token);
            HttpEntity<String> entity=new HttpEntity<String>("parameters",headers);
            try{
                ResponseEntity<NomalResult> response=httpUtils.getRestTemplateInstance(url)
                    .exchange(url,HttpMethod.DELETE, entity, NomalResult.class);
                logger.info("ParaOS 环境 {} 授权用户 {} 应用 {} 解除成功！",cloud.getName(), userName, appId);
                return response.getBody();
            } catch (Exception e) {
                logger.error("ParaOS 环境 {} 授权用户 {} 应用 {} 解除失败：{}",cloud.getName(), userName, appId, e.getMessage());
                return null;
            }
        }

    /**
     * Gathers the app catalogues of all given clouds in parallel and flattens them into one list.
     * One CaeAppRunnable per cloud goes to a pool of at most 10 threads, so 25 clouds share 10
     * threads while 3 clouds get 3. The latch is sized to the cloud count, so the caller blocks
     * until every task has counted down. Clouds whose login or fetch fails add nothing.
     */
    public List<com.norvalio.main.api.model.paracloud.CaeApp> mergeCaeApps(List<ParaCloud> paraClouds) {
        ConcurrentHashMap<String,List<com.norvalio.main.api.model.paracloud.CaeApp>> result=new ConcurrentHashMap<>();
        try{
            // With an empty cloud list a latch of 0 is allowed, but newFixedThreadPool(0) throws
            // IllegalArgumentException, which the catch below turns into an empty result.
            CountDownLatch latch=new CountDownLatch(paraClouds.size());
            ExecutorService executorService=Executors.newFixedThreadPool(paraClouds.size()>10?10:paraClouds.size());
            for(int i=0;i<paraClouds.size();i++){
                // Each task gets its own cloud and that cloud's stored credentials, and shares the
                // latch and the result map with the other tasks.
                CaeAppRunnable runnable=new CaeAppRunnable(latch,result,paraClouds.get(i),paraClouds.get(i).getUsername(),paraClouds.get(i).getPassword());
                executorService.submit(runnable);
            }
            // await has no timeout, so a task stuck in its request holds this call until that
            // request ends; an interrupt lands in the catch and yields an empty list.
            latch.await();
            // Shutdown comes after await, when every task has counted down, so it only lets the
            // pool threads end.
            executorService.shutdown();
            // reduce uses a fresh ArrayList as identity and an accumulator that appends into it.
            // On this sequential stream that single list collects every cloud's apps in the map's
            // iteration order, not in submission order.
            List<com.norvalio.main.api.model.paracloud.CaeApp> finalDesktops = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalDesktops;
        } catch (Exception e) {
            // Any exception yields an empty list rather than partial results.
            return new ArrayList<>();
        }
    }

    /**
     * Task for one cloud in mergeCaeApps. It logs in, fetches the catalogue and converts each app
     * into the local model tagged with the cloud's region, zone and id, then stores the list under
     * the cloud's address in the shared map.
     */
    public static class CaeAppRunnable implements Runnable{

        private CountDownLatch latch;
        private ConcurrentHashMap<String,List<com.norvalio.main.api.model.paracloud.CaeApp>> result;
        private ParaCloud server;
        private ParaOSHelper paraOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private String username;
        private String password;

        /**
         * The runnable is created with new, so Spring does not inject it; the constructor pulls
         * the helper and both managers from the context through SpringContextHelper on the
         * submitting thread.
         */
        public CaeAppRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<com.norvalio.main.api.model.paracloud.CaeApp>> result
            , ParaCloud server,String username,String password) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.paraOSHelper=SpringContextHelper.getBean(ParaOSHelper.class);
            this.regionManager= SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager=SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.username=username;
            this.password=password;
        }

        /**
         * An exception still leaves run after the finally block. Because mergeCaeApps uses submit,
         * the exception is captured in the discarded Future and is neither logged nor rethrown.
         */
        @Override
        public void run() {
            try {
                // Only a non-null login reply lets the task go on; the bean's contents are not
                // read.
                NewLoginBean bean=paraOSHelper.newLoginParaOS(server,username, password);
                if(bean!=null){
                    AppsResult appsResult=paraOSHelper.getAppsList(server, "");
                    if(appsResult!=null){
                        // If the zone lookup or the region lookup throws, the task ends, the latch
                        // is still counted down, and this cloud contributes nothing.
                        AvaliableZone zone=avaliableZoneManager.getById(server.getZoneId());
                        Region region =regionManager.getById(zone.getRegionId());
                        List<com.norvalio.main.api.model.paracloud.CaeApp> apps=new ArrayList<>();
                        // A null data list throws here, with the same outcome of no entry for this
                        // cloud.
                        for(CaeApp app:appsResult.data){
                            com.norvalio.main.api.model.paracloud.CaeApp caeApp=
                                    new com.norvalio.main.api.model.paracloud.CaeApp();
                            // The local id is left blank, and the ParaOS id is kept as remoteId
                            // alongside paraCloudId set below.
                            caeApp.setId("");
                            caeApp.setRemoteId(app.getId());
                            caeApp.setCode(app.getCode());
                            caeApp.setName(app.getName());
                            caeApp.setType(app.getType());
                            caeApp.setTags(app.getTags());
                            caeApp.setRenderType(app.getRenderType());
                            caeApp.setHideInStore(app.isHideInStore());
                            caeApp.setVersion(app.getVersion());
                            caeApp.setAppUrl(app.getAppUrl());
                            caeApp.setWebUrl(app.getWebUrl());
                            caeApp.setIconPath(app.getIconPath());
                            caeApp.setDescription(app.getDescription());
                            caeApp.setUseDescription(app.getUseDescription());
                            caeApp.setSeq(app.getSeq());
                            caeApp.setCreateTime(app.getCreateTime());
                            caeApp.setUpdateTime(app.getUpdateTime());
                            caeApp.setFrom1(app.getFrom());
                            caeApp.setReleased(app.isReleased());
                            caeApp.setAllPlatform(app.isAllPlatform());
                            caeApp.setIsPublic(app.isPublic());
                            // Every converted app gets the fixed category "仿真应用" (simulation
                            // application), and publish mirrors the catalogue's public flag just
                            // as isPublic does.
                            caeApp.setCategory("仿真应用");
                            caeApp.setPublish(app.isPublic());
                            // Region and zone are taken from the cloud record itself.
                            caeApp.setRegionId(server.getRegionId());
                            caeApp.setZoneId(server.getZoneId());
                            caeApp.setParaCloudId(server.getId());
                            apps.add(caeApp);
                        }
                        // Entries are keyed by address, so two clouds with the same address
                        // overwrite each other and the task that finishes last wins.
                        result.put(server.getAddress(),apps);
                    }
                }
            } finally {
                // always release the waiting merge, even when this cloud fails
                latch.countDown();
            }
        }
    }

    /**
     * Runs only on the ZooKeeper master; on other nodes it logs and returns. It logs in to the
     * first stored cloud with loginParaOS and hands the resulting atoken to jobList. Other clouds
     * are not visited, and a failed login simply ends the scan.
     */
    public void jobScan() {
        if(!ZooKeeperHelper.isMaster()){
            logger.info("slave node need not run paracloud job list");
            return;
        }
        ParaCloudManager paraCloudManager=SpringContextHelper.getBean(ParaCloudManager.class);
        List<ParaCloud> paraClouds=paraCloudManager.findAll();
        // An empty cloud table means nothing runs.
        if(paraClouds.size()>0) {
            ParaCloud paraCloud = paraClouds.get(0);
            LoginBean bean = loginParaOS(paraCloud, paraCloud.getUsername(), paraCloud.getPassword());
            if (bean != null) {
                jobList(paraCloud,bean.getAtoken());
            }
        }
    }
}
