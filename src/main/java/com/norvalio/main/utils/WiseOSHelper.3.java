package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.WiseServer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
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
 * Wraps the WiseOS REST API for desktop pools. Every call resolves a reachable address first,
 * sends the session token in the PARA_ATOKEN header, and returns null instead of throwing when the
 * address or the call fails.
 */
@Component
public class WiseOSHelper {
    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    private String WISE_SERVER_PING = "%s/api/v1/common/ping";

    // 获取桌面池种的桌面的接口，
    // 参数：1.no 分页的页码
    //      2.size 分页大小
    //      3. poolId 桌面池的 ID
    private String POOL_PHYSICS_SERVERS = "%s/api/v1/rdesktops/all?no=1&size=10000&keyWord=&poolId=%d";

    // 创建桌面
    private String CREATE_POOL_PHYSICS_SERVERS = "%s/api/v1/rdesktops/";
    /**
     * Update and delete share this URL and differ only by the HTTP method, PUT or DELETE.
     */
    private String UPDATE_POOL_PHYSICS_SERVERS = "%s/api/v1/rdesktops/%d";
    private String DELETE_POOL_PHYSICS_SERVERS = "%s/api/v1/rdesktops/%d";

    // 桌面池中的用户信息，来自组
    private String POOL_PHYSICS_SERVERS_USERS = "%s/api/v1/rdpools/%d/users/detail?no=1&size=100";
    // 维护桌面池的用户关联关系，即维护关系
    private String POOL_MANTAIN_USERS = "%s/api/v1/rdpools/%d/users/";

    /**
     * Created directly rather than injected, so it is shared by every call on this bean.
     */
    private HttpUtils httpUtils = new HttpUtils();

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 桌面池中的桌面新建、更新和删除
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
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

    // 创建桌面，并返回操作结果
    public CreateDesktopPoolServersResult createPoolDesktop(AccessMode accessMode, WiseServer server, String token,
                                                            String hostName, String ipAddress, String adminUser, String adminPwd,
                                                            int maxConn, String note, Long poolId) {
        logger.info("WiseOS 环境 {} 添加新桌面 {} 中...", server.getName(), hostName);
        String address = getAvaliableIp(accessMode, server);
        // A null address means no address of the server could be used. The method stops here
        // without sending any request, and callers must handle the null result.
        if (address==null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(CREATE_POOL_PHYSICS_SERVERS, address));

        HttpHeaders headers = new HttpHeaders();
        // Every WiseOS call carries the session token in this header; the helper does not check or
        // refresh it.
        headers.add("PARA_ATOKEN", token);
        // Desktop fields are sent as a form, not as JSON.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("hostName", hostName);
        map.add("ipAddress", ipAddress);
        map.add("adminUser", adminUser);
        map.add("adminPwd", adminPwd);
        map.add("maxConn", maxConn);
        map.add("note", note);
        map.add("poolId", poolId);
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<CreateDesktopPoolServersResult> response =
                    httpUtils.getRestTemplateInstance(url).postForEntity(url, request, CreateDesktopPoolServersResult.class);
            // This log means only that no exception was thrown. Whether WiseOS accepted the
            // desktop is in the body's success and msg.
            logger.info("WiseOS 环境 {} 创建新桌面 {} 成功！", server.getName(), hostName);
            // The body can be null if the reply had no content, so callers must check it as well
            // as isSuccess().
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 创建新桌面 {} 失败：{}", server.getName(), hostName, e.getMessage());
        }
        return null;
    }

    // 更新桌面，并返回操作结果
    public CreateDesktopPoolServersResult updatePoolDesktop(AccessMode accessMode, WiseServer server, String token, Long desktopId,
                                                                  String hostName, String ipAddress, String adminUser, String adminPwd,
                                                                  int maxConn, String note, Long poolId) {
        logger.info("WiseOS 环境 {} 更新桌面 {} 中...", server.getName(), hostName);
        String address = getAvaliableIp(accessMode, server);
        if (address==null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(UPDATE_POOL_PHYSICS_SERVERS, address, desktopId));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("hostName", hostName);
        map.add("ipAddress", ipAddress);
        map.add("adminUser", adminUser);
        map.add("adminPwd", adminPwd);
        map.add("maxConn", maxConn);
        map.add("note", note);
        map.add("poolId", poolId);
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<CreateDesktopPoolServersResult> response =
                    httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.PUT, request, CreateDesktopPoolServersResult.class);
            logger.info("WiseOS 环境 {} 更新桌面 {} 成功！", server.getName(), hostName);
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 更新桌面 {} 失败：{}", server.getName(), hostName, e.getMessage());
        }
        return null;
    }

    // 删除桌面，并返回操作结果
    public NomalResult deletePoolDesktop(AccessMode accessMode, WiseServer server, String token, Long desktopId) {
        logger.info("WiseOS 环境 {} 删除桌面中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address==null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(DELETE_POOL_PHYSICS_SERVERS, address, desktopId));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        // The request carries only the token header; the "parameters" string body is fixed text.
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<NomalResult> response =
                    httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.DELETE, entity, NomalResult.class);
            logger.info("WiseOS 环境 {} 删除桌面 成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 删除桌面 失败：{}", server.getName(), e.getMessage());
        }

        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 桌面池中的桌面信息
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopPoolServersResult {
        private boolean success;
        private PoolPageBean page;
        private List<DesktopPoolServer> data;

        public boolean isSuccess() {
            return success;
        }

        public PoolPageBean getPage() {
            return page;
        }

        public List<DesktopPoolServer> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setPage(PoolPageBean page) {
            this.page = page;
        }

        public void setData(List<DesktopPoolServer> data) {
            this.data = data;
        }

        public DesktopPoolServersResult() {
        }

        public DesktopPoolServersResult(boolean success, PoolPageBean page, List<DesktopPoolServer> data) {
            this.success = success;
            this.page = page;
            this.data = data;
        }
    }

    /**
     * One desktop as WiseOS reports it. connUsers and vhdBootItems are typed Object so any JSON
     * shape is accepted for them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopPoolServer {
        /**
         * The password comes back in clear text in list replies, so these objects should not be
         * logged whole.
         */
        private String adminPwd; // 管理帐号密码
        private String adminUser; // 管理帐号
        private Object connUsers; // 连接用户
        private String desktopSameNode; // 是否跟随存储池设备
        private String hostName; // 桌面名称
        private Long id; // 桌面ID
        private String ipAddress; // 桌面IP
        private Integer maxConn; // 最大链接数
        private Long poolId; // 池ID
        private String note; // 备注
        private String pstate; // 电源状态
        private String status; // 工作状态
        private boolean online; // 是否在线
        private Object vhdBootItems;
        private String cloudId;
        private String regionId;
        private String zoneId;
        private String wiseServerId;

        public String getAdminPwd() {
            return adminPwd;
        }

        public String getAdminUser() {
            return adminUser;
        }

        public Object getConnUsers() {
            return connUsers;
        }

        public String getDesktopSameNode() {
            return desktopSameNode;
        }

        public String getHostName() {
            return hostName;
        }

        public Long getId() {
            return id;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public Integer getMaxConn() {
            return maxConn;
        }

        public Long getPoolId() {
            return poolId;
        }

        public String getNote() {
            return note;
        }

        public String getPstate() {
            return pstate;
        }

        public String getStatus() {
            return status;
        }

        public boolean isOnline() {
            return online;
        }

        public Object getVhdBootItems() {
            return vhdBootItems;
        }

        public String getCloudId() {
            return cloudId;
        }

        public String getRegionId() {
            return regionId;
        }

        public String getZoneId() {
            return zoneId;
        }

        public String getWiseServerId() {
            return wiseServerId;
        }

        public void setAdminPwd(String adminPwd) {
            this.adminPwd = adminPwd;
        }

        public void setAdminUser(String adminUser) {
            this.adminUser = adminUser;
        }

        public void setConnUsers(Object connUsers) {
            this.connUsers = connUsers;
        }

        public void setDesktopSameNode(String desktopSameNode) {
            this.desktopSameNode = desktopSameNode;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public void setMaxConn(Integer maxConn) {
            this.maxConn = maxConn;
        }

        public void setPoolId(Long poolId) {
            this.poolId = poolId;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setPstate(String pstate) {
            this.pstate = pstate;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public void setVhdBootItems(Object vhdBootItems) {
            this.vhdBootItems = vhdBootItems;
        }

        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
        }

        public void setRegionId(String regionId) {
            this.regionId = regionId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setWiseServerId(String wiseServerId) {
            this.wiseServerId = wiseServerId;
        }

        public DesktopPoolServer() {
        }

        public DesktopPoolServer(String adminPwd, String adminUser, Object connUsers, String desktopSameNode,
                                 String hostName, Long id, String ipAddress, Integer maxConn, Long poolId, String note,
                                 String pstate, String status, boolean online, Object vhdBootItems, String cloudId,
                                 String regionId, String zoneId, String wiseServerId) {
            this.adminPwd = adminPwd;
            this.adminUser = adminUser;
            this.connUsers = connUsers;
            this.desktopSameNode = desktopSameNode;
            this.hostName = hostName;
            this.id = id;
            this.ipAddress = ipAddress;
            this.maxConn = maxConn;
            this.poolId = poolId;
            this.note = note;
            this.pstate = pstate;
            this.status = status;
            this.online = online;
            this.vhdBootItems = vhdBootItems;
            this.cloudId = cloudId;
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
        }
    }

    /**
     * Reply to a create or update call, holding the desktop as stored by WiseOS in data.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CreateDesktopPoolServersResult {
        private boolean success;
        private String msg;
        private DesktopPoolServer data;

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public DesktopPoolServer getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setData(DesktopPoolServer data) {
            this.data = data;
        }

        public CreateDesktopPoolServersResult() {
        }

        public CreateDesktopPoolServersResult(boolean success, String msg, DesktopPoolServer data) {
            this.success = success;
            this.msg = msg;
            this.data = data;
        }
    }

    /**
     * Returns all desktops of the given remote pool, or null when no address is reachable or the
     * call fails.
     */
    public DesktopPoolServersResult getDesktopPoolServers(AccessMode accessMode, WiseServer server, String token, Long poolId) {
        logger.debug("WiseOS 环境 {} 获取桌面池设备列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address==null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(POOL_PHYSICS_SERVERS, address, poolId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        try {
            ResponseEntity<DesktopPoolServersResult> result =
                    httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, DesktopPoolServersResult.class);
            logger.debug("WiseOS 环境 {} 获取桌面池设备列表中！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取桌面池设备列表失败：{}", server.getName(), e.getMessage());
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 桌面池中的用户信息
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopPoolUsersResult {
        private boolean success;
        private List<DesktopPoolUser> data;

        public boolean isSuccess() {
            return success;
        }

        public List<DesktopPoolUser> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<DesktopPoolUser> data) {
            this.data = data;
        }

        public DesktopPoolUsersResult() {
        }

        public DesktopPoolUsersResult(boolean success, List<DesktopPoolUser> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * userInTeam and userNotTeam are comma-separated user lists; mantainPoolUser reads userInTeam
     * of the first entry only.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopPoolUser {
        private Long teamId;
        private String teamName;
        private String userInTeam;
        private String userNotTeam;

        public Long getTeamId() {
            return teamId;
        }

        public String getTeamName() {
            return teamName;
        }

        public String getUserInTeam() {
            return userInTeam;
        }

        public String getUserNotTeam() {
            return userNotTeam;
        }

        public void setTeamId(Long teamId) {
            this.teamId = teamId;
        }

        public void setTeamName(String teamName) {
            this.teamName = teamName;
        }

        public void setUserInTeam(String userInTeam) {
            this.userInTeam = userInTeam;
        }

        public void setUserNotTeam(String userNotTeam) {
            this.userNotTeam = userNotTeam;
        }

        public DesktopPoolUser() {
        }

        public DesktopPoolUser(Long teamId, String teamName, String userInTeam, String userNotTeam) {
            this.teamId = teamId;
            this.teamName = teamName;
            this.userInTeam = userInTeam;
            this.userNotTeam = userNotTeam;
        }
    }

    /**
     * Returns the user assignment of a remote pool, or null on an unreachable address or a failed
     * call.
     */
    public DesktopPoolUsersResult getDesktopPoolUsers(AccessMode accessMode, WiseServer server, String token, Long poolId) {
        logger.info("WiseOS 环境 {} 获取桌面池用户列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address==null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(POOL_PHYSICS_SERVERS_USERS, address, poolId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        try {
            ResponseEntity<DesktopPoolUsersResult> result =
                    httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, DesktopPoolUsersResult.class);
            logger.info("WiseOS 环境 {} 获取桌面池用户列表中！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取桌面池用户列表失败：{}", server.getName(), e.getMessage());
        }
        return null;
    }

    // 维护桌面池和用户的关联关系
    public NomalResult mantainPoolUser(AccessMode accessMode, WiseServer server, String token, PhysicsServerPool pool, String users, boolean addUser) {
        logger.info("WiseOS 环境 {} 维护桌面池用户 {} 中...", server.getName(), pool.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address==null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        // 目前 OS 平台是批量增加和删除用户的，因此需要知道 WiseOS 中现存用户
        DesktopPoolUsersResult result = getDesktopPoolUsers(accessMode, server, token, pool.getRemoteId());

        // The pool's remoteId, not a local id, names the pool on the WiseOS side, both here and in
        // the user lookup above.
        String url = httpUtils.schemaWrapper(String.format(POOL_MANTAIN_USERS, address, pool.getRemoteId()));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

        if (addUser) {
            String addUsers = users;

            // 如果有用户，则需要将用户信息全部提交，包括已经维护的用户，否则维护的用户将会清空，没有办法只更新一部分用户。
            if (result.getData().size()>0 && !result.getData().get(0).getUserInTeam().isEmpty()) {
                // The platform replaces the whole user list, so existing users go first and the
                // new ones are appended. For example, existing "a,b" plus users "c" gives addUsers
                // "a,b,c".
                addUsers = result.getData().get(0).getUserInTeam() + "," + users;
            }
            map.add("addUsers", addUsers);
            // The add path always sends an empty deleteUsers so the request never removes anyone.
            map.add("deleteUsers", "");
        }  else {
            if (result.getData().size()>0) {
                String[] oldUsers = result.getData().get(0).getUserInTeam().split(",");
                // Old users that appear in the removal list are left out, and the rest are resent
                // as addUsers so they stay assigned while deleteUsers drops the others.
                List<String> filterOldUsers = Arrays.stream(oldUsers).filter(u -> users.indexOf(u) < 0) .collect(Collectors.toList());

                String addUsers = StringUtil.join(filterOldUsers);
                // addUsers is sent only when some old user remains; removing every user sends
                // deleteUsers alone.
                if (! addUsers.isEmpty())
                    map.add("addUsers", addUsers);

                map.add("deleteUsers", users);
            }
        }

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<NomalResult> response =
                    httpUtils.getRestTemplateInstance(url).postForEntity(url, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 维护桌面池用户 {} 成功！", server.getName(), pool.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 维护桌面池用户 {} 失败：{}", server.getName(), pool.getName(), e.getMessage());
        }
        return null;
    }

    /**
     * Returns the round-trip time of the ping call in milliseconds, or -1 when no address is
     * reachable or the call throws. Callers must treat any negative value as down.
     */
    public long pingWiseServer(AccessMode accessMode, WiseServer server) {
        String address = getAvaliableIp(accessMode, server);
        if (address==null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return -1;
        }
        String url = httpUtils.schemaWrapper(String.format(WISE_SERVER_PING, address));
        try {
            // Only the round-trip time matters; the response body is read but never used.
            long startTime = System.currentTimeMillis();    //获取开始时间
            String response =
                    httpUtils.getRestTemplateInstance(url).getForObject(url, String.class);
            long endTime = System.currentTimeMillis();    //获取结束时间
            // Wall-clock time is used, so a clock change during the call can skew the result or
            // make it negative.
            return endTime - startTime;
        } catch (Exception e) {
            logger.info("WiseOS 环境 {} ping 失败： {}", server.getName(), e.getMessage());
        }

        return -1;
    }
}
