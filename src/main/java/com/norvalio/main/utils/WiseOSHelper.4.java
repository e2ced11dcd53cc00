package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONObject;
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

/**
 * Spring component that calls a WiseOS server's user and directory endpoints. Each public call
 * first resolves an address with getAvaliableIp and returns null without sending anything when
 * none is found. Any exception during the request is logged and also turns into null, so callers
 * get the same null in both cases.
 */
@Component
public class WiseOSHelper {
    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);
    private String CUSER_FORMAT = "%s/api/v1/cloud/users/";
    private String DUSER_FORMAT = "%s/api/v1/cloud/users/%s";
    private String EN_USER_FORMAT = "%s/api/v1/cloud/users/%s/enableUser";
    private String DIS_USER_FORMAT = "%s/api/v1/cloud/users/%s/disableUser";

    /**
     * %d needs an integral id, and getServerDirs passes a Long. Id 7 gives
     * .../api/v1/rdservers/7/dir, and a null id prints null into the path.
     */
    private String WISE_SERVER_DIR = "%s/api/v1/rdservers/%d/dir";

    private HttpUtils httpUtils = new HttpUtils();
    private LongHttpUtils longHttpUtils = new LongHttpUtils();

    /**
     * Page of users plus paging info. ignoreUnknown lets responses carry fields not declared here
     * without failing deserialization, and the same holds for every result class below.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UsersResult {
        private boolean success;
        private List<UserIns> data;
        private PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<UserIns> getData() {
            return data;
        }

        public PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<UserIns> data) {
            this.data = data;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public UsersResult() {
        }

        public UsersResult(boolean success, List<UserIns> data, PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

    /**
     * UserIns serves both as a user record and as the body returned by createUser, so it also
     * carries success and msg.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserIns {
        private Long addDatetime;
        private String addomain;
        private boolean deleteFlag;
        private String departmentId;
        private String departmentName;
        private String email;
        private String groupId;
        private String groupName;
        private String id;
        private String mobilePhone;
        private String phone;
        private String remark;
        private String imagePath;
        private Long roleId;
        private String roleName;
        private List<Object> roles;
        private boolean serverDeleted;
        private String sex;
        private Object team;
        private Long updateDateTime;
        private String userCard;
        private String userName;
        private String userNameCn;
        private boolean success;
        private String msg;

        /**
         * Returns the team's name when team is set and falls back to groupName otherwise. Team
         * wins even when both are present, and the result is null only when both are null.
         */
        public String getUserGroupName(){
            if(this.groupName == null && this.team == null)
                return null;
            if(this.team != null){
                // Jackson fills an Object-typed field from a JSON object as a LinkedHashMap, which
                // is a HashMap, so this cast holds only while "team" arrives as a JSON object.
                // That object also needs a "name" entry, since toString is called on it directly.
                HashMap<String, Object> teamProps = (HashMap<String, Object>)this.team;
                return teamProps.get("name").toString();
            }else return this.groupName;
        }

        public Long getAddDatetime() {
            return addDatetime;
        }

        public String getAddomain() {
            return addomain;
        }

        public boolean isDeleteFlag() {
            return deleteFlag;
        }

        public String getDepartmentId() {
            return departmentId;
        }

        public String getDepartmentName() {
            return departmentName;
        }

        public String getEmail() {
            return email;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getId() {
            return id;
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

        public String getImagePath() {
            return imagePath;
        }

        public Long getRoleId() {
            return roleId;
        }

        public String getRoleName() {
            return roleName;
        }

        public List<Object> getRoles() {
            return roles;
        }

        public boolean isServerDeleted() {
            return serverDeleted;
        }

        public String getSex() {
            return sex;
        }

        public Object getTeam() {
            return team;
        }

        public Long getUpdateDateTime() {
            return updateDateTime;
        }

        public String getUserCard() {
            return userCard;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserNameCn() {
            return userNameCn;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public void setAddDatetime(Long addDatetime) {
            this.addDatetime = addDatetime;
        }

        public void setAddomain(String addomain) {
            this.addomain = addomain;
        }

        public void setDeleteFlag(boolean deleteFlag) {
            this.deleteFlag = deleteFlag;
        }

        public void setDepartmentId(String departmentId) {
            this.departmentId = departmentId;
        }

        public void setDepartmentName(String departmentName) {
            this.departmentName = departmentName;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setId(String id) {
            this.id = id;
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

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setRoleId(Long roleId) {
            this.roleId = roleId;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }

        public void setRoles(List<Object> roles) {
            this.roles = roles;
        }

        public void setServerDeleted(boolean serverDeleted) {
            this.serverDeleted = serverDeleted;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public void setTeam(Object team) {
            this.team = team;
        }

        public void setUpdateDateTime(Long updateDateTime) {
            this.updateDateTime = updateDateTime;
        }

        public void setUserCard(String userCard) {
            this.userCard = userCard;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setUserNameCn(String userNameCn) {
            this.userNameCn = userNameCn;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public UserIns() {
        }

        public UserIns(Long addDatetime, String addomain, boolean deleteFlag, String departmentId, String departmentName, String email, String groupId, String groupName, String id, String mobilePhone, String phone, String remark, String imagePath, Long roleId, String roleName, List<Object> roles, boolean serverDeleted, String sex, Object team, Long updateDateTime, String userCard, String userName, String userNameCn, boolean success, String msg) {
            this.addDatetime = addDatetime;
            this.addomain = addomain;
            this.deleteFlag = deleteFlag;
            this.departmentId = departmentId;
            this.departmentName = departmentName;
            this.email = email;
            this.groupId = groupId;
            this.groupName = groupName;
            this.id = id;
            this.mobilePhone = mobilePhone;
            this.phone = phone;
            this.remark = remark;
            this.imagePath = imagePath;
            this.roleId = roleId;
            this.roleName = roleName;
            this.roles = roles;
            this.serverDeleted = serverDeleted;
            this.sex = sex;
            this.team = team;
            this.updateDateTime = updateDateTime;
            this.userCard = userCard;
            this.userName = userName;
            this.userNameCn = userNameCn;
            this.success = success;
            this.msg = msg;
        }
    }

    /**
     * Paging block of UsersResult. Integer fields stay null when the response omits them, while
     * the two boolean flags default to false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PageBean {
        private Integer no;
        private Integer total;
        private boolean pageEmpty;
        private Integer size;
        private Integer lastItem;
        private Integer count;
        private String orderBy;
        private Integer firstItem;
        private boolean empty;
        private String order;

        public Integer getNo() {
            return no;
        }

        public Integer getTotal() {
            return total;
        }

        public boolean isPageEmpty() {
            return pageEmpty;
        }

        public Integer getSize() {
            return size;
        }

        public Integer getLastItem() {
            return lastItem;
        }

        public Integer getCount() {
            return count;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public Integer getFirstItem() {
            return firstItem;
        }

        public boolean isEmpty() {
            return empty;
        }

        public String getOrder() {
            return order;
        }

        public void setNo(Integer no) {
            this.no = no;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public void setPageEmpty(boolean pageEmpty) {
            this.pageEmpty = pageEmpty;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setLastItem(Integer lastItem) {
            this.lastItem = lastItem;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }

        public void setFirstItem(Integer firstItem) {
            this.firstItem = firstItem;
        }

        public void setEmpty(boolean empty) {
            this.empty = empty;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public PageBean() {
        }

        public PageBean(Integer no, Integer total, boolean pageEmpty, Integer size, Integer lastItem, Integer count, String orderBy, Integer firstItem, boolean empty, String order) {
            this.no = no;
            this.total = total;
            this.pageEmpty = pageEmpty;
            this.size = size;
            this.lastItem = lastItem;
            this.count = count;
            this.orderBy = orderBy;
            this.firstItem = firstItem;
            this.empty = empty;
            this.order = order;
        }
    }

    /**
     * Creates a user without uid/gid, sending form fields through httpUtils. It returns the parsed
     * body, which may itself report success false.
     */
    public UserIns createUser(AccessMode accessMode, WiseServer server, String token, String name, String password,
                              String organization, String email, String nameCn, String phone) {
        logger.info("WiseOS 环境 {} 创建新用户 {} 中...", server.getName(), name);

        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(CUSER_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        // Every call sends the token in the PARA_ATOKEN header. The content type is
        // form-urlencoded even where the body is not a form.
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("name", name);
        map.add("nameCn", nameCn);
        map.add("password", password);
        map.add("organization", organization);
        map.add("phone", phone);
        // The form key is mail, not email; the other keys match the parameter names.
        map.add("mail", email);
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<UserIns> response = httpUtils.getRestTemplateInstance(url)
                    .postForEntity(url, request, UserIns.class);
            // This is logged as soon as the HTTP call returns; the body's success flag is not
            // checked, so a reply with success false still logs as created.
            logger.info("WiseOS 环境 {} 创建新用户 {} 成功！", server.getName(), name);
            return response.getBody();
        }catch(Exception e){
            logger.error("WiseOS 环境 {} 创建新用户 {} 失败：{}", server.getName(), name, e.getMessage());
            return null;
        }
    }

    /**
     * Same as the overload above, plus propertiesJson carrying uid and gid, a masked log of the
     * request, and a different HTTP helper.
     */
    public UserIns createUser(AccessMode accessMode, WiseServer server, String token, String name, String password,
                              String organization, String email, String nameCn, String phone, Integer uid, Integer gid) {
        logger.info("WiseOS 环境 {} 创建新用户 {} 中...", server.getName(), name);

        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(CUSER_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("name", name);
        map.add("nameCn", nameCn);
        map.add("password", password);
        map.add("organization", organization);
        map.add("phone", phone);
        map.add("mail", email);
        // The uid/gid JSON is built by hand, with gid first to match the key order. gid 1000 and
        // uid 1001 give {"gidNumber": 1000,"uidNumber": 1001}, and a null Integer is printed as
        // the literal null.
        map.add("propertiesJson",String.format("{\"gidNumber\": %d,\"uidNumber\": %d}", gid, uid));
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
        // This JSON exists only for the log line below. The entity that is sent was already built
        // from map.
        JSONObject jsonObject = JSONObject.fromObject(map);
        // the logged copy must not reveal the password
        jsonObject.put("password", "******");
        logger.info("新增用户调用wiseos:{}",jsonObject.toString());
        try {
            // Unlike every other call in this class, this request goes through longHttpUtils,
            // while the URL above is still wrapped by httpUtils.
            ResponseEntity<UserIns> response = longHttpUtils.getRestTemplateInstance(url)
                    .postForEntity(url, request, UserIns.class);
            logger.info("WiseOS 环境 {} 创建新用户 {} 成功！", server.getName(), name);
            return response.getBody();
        }catch(Exception e){
            logger.error("WiseOS 环境 {} 创建新用户 {} 失败：{}", server.getName(), name, e.getMessage());
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServerDirsResult {
        /**
         * This is Boolean rather than boolean, so a response without "success" leaves it null
         * instead of false, and unboxing it in a condition would then throw.
         */
        private Boolean success;
        private ServerDir data;

        public ServerDirsResult() {
        }

        public ServerDirsResult(Boolean success, ServerDir data) {
            this.success = success;
            this.data = data;
        }

        public Boolean getSuccess() {
            return success;
        }

        public ServerDir getData() {
            return data;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public void setData(ServerDir data) {
            this.data = data;
        }
    }

    /**
     * One directory and its entries one level deep; each child holds only a name and a type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServerDir {
        private String name;
        private String fullName;
        private String type;
        private List<ServerDirChild> children;

        public String getName() {
            return name;
        }

        public String getFullName() {
            return fullName;
        }

        public String getType() {
            return type;
        }

        public List<ServerDirChild> getChildren() {
            return children;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setChildren(List<ServerDirChild> children) {
            this.children = children;
        }

        public ServerDir() {
        }

        public ServerDir(String name, String fullName, String type, List<ServerDirChild> children) {
            this.name = name;
            this.fullName = fullName;
            this.type = type;
            this.children = children;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServerDirChild {
        private String name;
        private String type;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ServerDirChild() {
        }

        public ServerDirChild(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Lists a directory on the server with the given id; path, filter and showHidden go in the
     * form body. It returns the parsed body, or null when no address is found or any exception
     * occurs.
     */
    public ServerDirsResult getServerDirs(AccessMode accessMode, WiseServer server, String token, Long id, String name, String path, String filter, Boolean showHidden) {
        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(WISE_SERVER_DIR, address,id));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("path", path);
        map.add("filter", filter);
        map.add("showHidden", showHidden);
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<ServerDirsResult> response = httpUtils.getRestTemplateInstance(url)
                    .postForEntity(url, request, ServerDirsResult.class);
            logger.info("WiseOS 环境 {} 获取路径成功！", server.getName(), name);
            return response.getBody();
        }catch(Exception e){
            logger.error("WiseOS 环境 {} 获取路径失败：{}", server.getName(), name, e.getMessage());
            return null;
        }
    }

    /**
     * Plain success/msg reply returned by delete, enable and disable.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NomalResult{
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

        public NomalResult() {
        }

        public NomalResult(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }
    }

    /**
     * Removes a user by username with an HTTP DELETE, and permanent=true is sent in the request
     * body.
     */
    public NomalResult deleteUser(AccessMode accessMode, WiseServer server, String token, String username) {
        logger.info("WiseOS 环境 {} 删除用户 {} 中...", server.getName(), username);

        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(DUSER_FORMAT, address, username));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // The value type is Object so the Boolean can be added as is.
        map.add("permanent", true);
        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<NomalResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.DELETE, entity, NomalResult.class);
            logger.info("WiseOS 环境 {} 删除用户 {} 成功！", server.getName(), username);
            return result.getBody();
        }catch(Exception e){
            logger.error("WiseOS 环境 {} 删除用户 {} 失败： {}", server.getName(), username, e.getMessage());
            return null;
        }
    }

    /**
     * Enables a user with a POST to .../enableUser.
     */
    public NomalResult activeUser(AccessMode accessMode, WiseServer server, String token, String username) {
        logger.info("WiseOS 环境 {} 启用用户 {} 中...", server.getName(), username);

        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(EN_USER_FORMAT, address, username));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // The body is the fixed string "parameters", and the username travels only in the URL
        // path; disableUser does the same.
        HttpEntity<String> request = new HttpEntity<>("parameters", headers);

        try {
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url)
                    .postForEntity(url, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 启用用户 {} 成功！", server.getName(), username);
            return response.getBody();
        }catch(Exception e){
            logger.error("WiseOS 环境 {} 启用用户 {} 失败：{}", server.getName(), username, e.getMessage());
            return null;
        }
    }

    /**
     * Disables a user with a POST to .../disableUser; apart from the path and log text it matches
     * activeUser.
     */
    public NomalResult disableUser(AccessMode accessMode, WiseServer server, String token, String username) {
        logger.info("WiseOS 环境 {} 禁用用户 {} 中...", server.getName(), username);

        String address = this.getAvaliableIp(accessMode, server);

        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(DIS_USER_FORMAT, address, username));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        HttpEntity<String> request = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url)
                    .postForEntity(url, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 禁用用户 {} 成功！", server.getName(), username);
            return response.getBody();
        }catch(Exception e){
            logger.error("WiseOS 环境 {} 禁用用户 {} 失败：{}", server.getName(), username, e.getMessage());
            return null;
        }
    }

}
