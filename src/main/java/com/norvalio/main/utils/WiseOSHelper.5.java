package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
public class WiseOSHelper {

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    /**
     * The username goes into the path without escaping, so it must be a single path segment. A '/'
     * in it would change which endpoint is called.
     */
    private String PUSER_FORMAT = "%s/api/v1/cloud/users/%s/passwd";
    /**
     * Asks only for page no=1 with size=100, so hosts past the first hundred are not fetched by
     * this call.
     */
    private String APP_SERVER_FORMAT = "%s/api/v1/rdapps/allCollectionHosts?no=1&size=100&keyWord=&noAuthCheck=true";
    /**
     * %d needs an integral remote id (Integer, Long, BigInteger). Any other type makes
     * String.format throw IllegalFormatConversionException before the try block, so the exception
     * reaches the caller. A null id is formatted as the text "null" in the path.
     */
    private String RELEASE_SESSION_FORMAT = "%s/api/v1/rdapps/%d/logoffSession";
    private String PUBLISH_APP_FORMAT = "%s/api/v1/rdapps/publishRemoteAppByUtil";
    private String DEL_RDAPP_FORMAT = "%s/api/v1/rdapps/deleteApp";
    private String RDAPP_STATE_FORMAT = "%s/api/v1/rdapps/all/status?noAuthCheck=true";

    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Unknown fields are skipped, so extra fields in a server response do not make decoding fail.
     * If success is missing from the JSON, it stays false.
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

        public NomalResult() {
        }

        public NomalResult(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }
    }

    /**
     * Unknown fields are skipped. If success is missing it stays false, and if data is missing it
     * stays null rather than becoming an empty list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppServerResult {
        private boolean success;

        private List<AppServer> data;

        public boolean isSuccess() {
            return success;
        }

        public List<AppServer> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<AppServer> data) {
            this.data = data;
        }

        public AppServerResult() {
        }

        public AppServerResult(boolean success, List<AppServer> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Sends both passwords as a form body. Returns null if no address is available or the request
     * fails.
     */
    public NomalResult repwdUser(AccessMode accessMode, WiseServer server, String token, String username, String oldPassword, String newPassword) {
        logger.info("WiseOS 环境 {} 修改用户 {} 密码中...", server.getName(), username);
        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(PUSER_FORMAT, address, username));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("oldPassword", oldPassword);
        map.add("newPassword", newPassword);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<NomalResult> response = httpUtils
                    .getRestTemplateInstance(url)
                    .postForEntity(url, request, NomalResult.class);
            // This is logged whenever postForEntity returns without throwing, and the same holds
            // in every method below. The body's success flag is never checked here, so callers
            // must check it themselves.
            logger.info("WiseOS 环境 {} 修改用户 {} 密码成功！", server.getName(), username);
            return response.getBody();
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            logger.error("WiseOS 环境 {} 修改用户 {} 密码失败：{}", server.getName(), username, e.getMessage());
            return null;
        }
    }

    /**
     * Targets the app by its remote id. The user is used only in log lines.
     */
    public NomalResult releaseApp(AccessMode accessMode, WiseServer server, String token, User user, RdApp app) {
        logger.info("WiseOS 环境 {} 注销用户 {} 应用 {} 授权中...", server.getName(), user.getUsername(), app.getName());
        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(RELEASE_SESSION_FORMAT, address, app.getRemoteId()));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // The endpoint takes no parameters, so an empty form body is sent with the form content
        // type.
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<NomalResult> response = httpUtils
                    .getRestTemplateInstance(url)
                    .postForEntity(url, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 注销用户 {} 应用 {} 授权成功！", server.getName(), user.getUsername(), app.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 注销用户 {} 应用 {} 授权失败：{}", server.getName(), user.getUsername(), app.getName(), e.getMessage());

            return null;
        }
    }
    /**
     *
     * 获取应用服务器列表
     */
    public AppServerResult getAppServers(AccessMode accessMode, WiseServer server, String token) {
        // Fetches the first page of collection hosts; see APP_SERVER_FORMAT for the page limit.
        logger.info("WiseOS 环境 {} 获取应用服务器列表中...", server.getName());
        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(APP_SERVER_FORMAT, address));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);

        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        try {
            ResponseEntity<AppServerResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, AppServerResult.class);
            logger.info("WiseOS 环境 {} 获取应用服务器列表成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取应用服务器列表失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PublishAppPayload {
        private String alias;
        private String cmd;
        private Long collectionHostId;
        private String environmentVariable;
        private String filePath;
        private String fullName;
        private String note;
        private String workingDir;
        private Boolean sandboxApp;
        private Boolean vtHookApp;
        private String iconBase64;

        public String getAlias() {
            return alias;
        }

        public String getCmd() {
            return cmd;
        }

        public Long getCollectionHostId() {
            return collectionHostId;
        }

        public String getEnvironmentVariable() {
            return environmentVariable;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFullName() {
            return fullName;
        }

        public String getNote() {
            return note;
        }

        public String getWorkingDir() {
            return workingDir;
        }

        public Boolean getSandboxApp() {
            return sandboxApp;
        }

        public Boolean getVtHookApp() {
            return vtHookApp;
        }

        public String getIconBase64() {
            return iconBase64;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public void setCollectionHostId(Long collectionHostId) {
            this.collectionHostId = collectionHostId;
        }

        public void setEnvironmentVariable(String environmentVariable) {
            this.environmentVariable = environmentVariable;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setWorkingDir(String workingDir) {
            this.workingDir = workingDir;
        }

        public void setSandboxApp(Boolean sandboxApp) {
            this.sandboxApp = sandboxApp;
        }

        public void setVtHookApp(Boolean vtHookApp) {
            this.vtHookApp = vtHookApp;
        }

        public void setIconBase64(String iconBase64) {
            this.iconBase64 = iconBase64;
        }

        public PublishAppPayload() {
        }

        public PublishAppPayload(String alias, String cmd, Long collectionHostId,
                                 String environmentVariable, String filePath, String fullName, String note,
                                 String workingDir, Boolean sandboxApp, Boolean vtHookApp,
                                 String iconBase64) {
            this.alias = alias;
            this.cmd = cmd;
            this.collectionHostId = collectionHostId;
            this.environmentVariable = environmentVariable;
            this.filePath = filePath;
            this.fullName = fullName;
            this.note = note;
            this.workingDir = workingDir;
            this.sandboxApp = sandboxApp;
            this.vtHookApp = vtHookApp;
            this.iconBase64 = iconBase64;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PublishRdAppResult {
        private List<RemoteApp> data;
        private boolean success;
        private String msg;

        public List<RemoteApp> getData() {
            return data;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public void setData(List<RemoteApp> data) {
            this.data = data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public PublishRdAppResult() {
        }

        public PublishRdAppResult(List<RemoteApp> data, boolean success,
                                  String msg) {
            this.data = data;
            this.success = success;
            this.msg = msg;
        }
    }


    /**
     * 发布应用
     */
    public PublishRdAppResult publishRdApp(AccessMode accessMode, WiseServer server, String token, PublishAppPayload payload) {
        // Publishes one app. Fields are copied into a map rather than sending the payload object,
        // so null handling and the icon format can be adjusted per field.
        logger.info("WiseOS 环境 {} 发布应用 {} 中...", server.getName(), payload.getAlias());
        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(PUBLISH_APP_FORMAT, address));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_JSON);


        Map<String, Object> map = new HashMap<>();
        map.put("alias", payload.getAlias());
        // cmd, environmentVariable, note and workingDir turn null into "". alias,
        // collectionHostId, filePath, fullName and vtHookApp are passed as they are, null
        // included.
        map.put("cmd", payload.getCmd() == null ? "" : payload.getCmd());
        map.put("collectionHostId", payload.getCollectionHostId());
        map.put("environmentVariable", payload.getEnvironmentVariable() == null ? "" : payload.getEnvironmentVariable());
        map.put("filePath", payload.getFilePath());
        map.put("fullName", payload.getFullName());
        map.put("note", payload.getNote() == null ? "" : payload.getNote());
        map.put("workingDir", payload.getWorkingDir() == null ? "" : payload.getWorkingDir());
        // Always false, whatever the payload's sandboxApp holds.
        map.put("sandboxApp", false);
        map.put("vtHookApp", payload.getVtHookApp());
        // A null icon throws NullPointerException here, outside the try, and reaches the caller. A
        // data URI is expected: for "data:image/png;base64,AAAA" the text "AAAA" is sent. With no
        // comma, an empty string, or "prefix," (trailing empty pieces are dropped by split), the
        // array has length 1 and the iconBase64 key is left out. With further commas, only the
        // text between the first and second comma is sent.
        String splits[] = payload.getIconBase64().split(",");
        if (splits.length > 1) {
            map.put("iconBase64", splits[1]);
        }

        // The body takes the form {"data": [app]}: a list holding only this one app.
        List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
        apps.add(map);
        Map<String, Object> container = new HashMap<>();
        container.put("data", apps);

        HttpEntity<Map<String, Object>> request = new HttpEntity<>(container, headers);

        try {
            ResponseEntity<PublishRdAppResult> response = httpUtils
                    .getRestTemplateInstance(url)
                    .postForEntity(url, request, PublishRdAppResult.class);
            logger.info("WiseOS 环境 {} 发布应用 {} 成功！", server.getName(), payload.getAlias());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 发布应用 {} 失败：{}", server.getName(), payload.getAlias(), e.getMessage());
            return null;
        }
    }

    /**
     * 删除已发布的应用
     */
    public NomalResult deletePublishRdApp(AccessMode accessMode, WiseServer server, String token, RdApp app) {
        // Removes the published app by sending its remote id as deleteAppId in the JSON body of an
        // HTTP DELETE.
        logger.info("WiseOS 环境 {} 移出发布应用 {} 中...", server.getName(), app.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(DEL_RDAPP_FORMAT, address));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_JSON);

        Map<String, Object> map = new HashMap<>();
        map.put("deleteAppId", app.getRemoteId());

        HttpEntity<Map<String, Object>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<NomalResult> response = httpUtils
                    .getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.DELETE, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 移出发布应用 {} 成功！", server.getName(), app.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 移出发布应用 {} 失败：{}", server.getName(), app.getName(), e.getMessage());
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RdAppState {
        private String note;
        private String collectionHosts;
        private String displayName;
        private String filePath;
        private String workingDir;
        private String suffix;
        /**
         * Typed as Object so that any JSON shape decodes. Jackson yields a Map, List, String or
         * number depending on what the server sends.
         */
        private Object environmentVariable;
        private String collectionName;
        private String connectionMode;
        private String createTime;
        /**
         * appType, and id below, are primitives, so a missing JSON value decodes as 0 rather than
         * null.
         */
        private int appType;
        private String alias;
        private String cmd;
        private long id;
        private String iconPath;
        /**
         * Stays null when the server omits the field, so check for null before iterating.
         */
        private List<RunningUser> runningUsers;

        public String getNote() {
            return note;
        }

        public String getCollectionHosts() {
            return collectionHosts;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getWorkingDir() {
            return workingDir;
        }

        public String getSuffix() {
            return suffix;
        }

        public Object getEnvironmentVariable() {
            return environmentVariable;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public String getConnectionMode() {
            return connectionMode;
        }

        public String getCreateTime() {
            return createTime;
        }

        public int getAppType() {
            return appType;
        }

        public String getAlias() {
            return alias;
        }

        public String getCmd() {
            return cmd;
        }

        public long getId() {
            return id;
        }

        public String getIconPath() {
            return iconPath;
        }

        public List<RunningUser> getRunningUsers() {
            return runningUsers;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setCollectionHosts(String collectionHosts) {
            this.collectionHosts = collectionHosts;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setWorkingDir(String workingDir) {
            this.workingDir = workingDir;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public void setEnvironmentVariable(Object environmentVariable) {
            this.environmentVariable = environmentVariable;
        }

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public void setConnectionMode(String connectionMode) {
            this.connectionMode = connectionMode;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setAppType(int appType) {
            this.appType = appType;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setRunningUsers(List<RunningUser> runningUsers) {
            this.runningUsers = runningUsers;
        }

        public RdAppState() {
        }

        public RdAppState(String note, String collectionHosts,
                          String displayName, String filePath, String workingDir, String suffix,
                          Object environmentVariable, String collectionName,
                          String connectionMode, String createTime, int appType, String alias,
                          String cmd, long id, String iconPath, List<RunningUser> runningUsers) {
            this.note = note;
            this.collectionHosts = collectionHosts;
            this.displayName = displayName;
            this.filePath = filePath;
            this.workingDir = workingDir;
            this.suffix = suffix;
            this.environmentVariable = environmentVariable;
            this.collectionName = collectionName;
            this.connectionMode = connectionMode;
            this.createTime = createTime;
            this.appType = appType;
            this.alias = alias;
            this.cmd = cmd;
            this.id = id;
            this.iconPath = iconPath;
            this.runningUsers = runningUsers;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RunningUser {
        private String userName;
        private String ip;
        private String hostName;
        /**
         * Primitive long, so a missing value decodes as 0.
         */
        private long startTime;

        public String getUserName() {
            return userName;
        }

        public String getIp() {
            return ip;
        }

        public String getHostName() {
            return hostName;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public RunningUser() {
        }

        public RunningUser(String userName, String ip, String hostName,
                    long startTime) {
            this.userName = userName;
            this.ip = ip;
            this.hostName = hostName;
            this.startTime = startTime;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RdAppStateResult {
        private List<RdAppState> data;
        private boolean success;
        private String msg;

        public List<RdAppState>  getData() {
            return data;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public void setData(List<RdAppState> data) {
            this.data = data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public RdAppStateResult() {
        }

        public RdAppStateResult(List<RdAppState> data, boolean success, String msg) {
            this.data = data;
            this.success = success;
            this.msg = msg;
        }
    }

    /**
     * 获取应用使用状态情况
     */
    public RdAppStateResult getRdappStatus(AccessMode accessMode, WiseServer server, String token) {
        // Fetches the state of all apps, including the users running each one. Returns null if no
        // address is available or the request fails.
        logger.info("WiseOS 环境 {} 获取应用使用状态中...", server.getName());
        String address = this.getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(RDAPP_STATE_FORMAT , address));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);

        HttpEntity<String> request = new HttpEntity<>("parameters", headers);

        try {
            ResponseEntity<RdAppStateResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, request, RdAppStateResult.class);
            logger.info("WiseOS 环境 {} 获取应用使用状态成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取应用使用状态失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }
}
