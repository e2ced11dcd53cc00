package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.WiseServer;
import java.util.List;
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
 * Client for the WiseOS REST API. Every public call resolves an address with getAvaliableIp,
 * builds the URL, sends the token in the PARA_ATOKEN header and returns the deserialized body. It
 * returns null both when no address is found and when the request throws, so callers cannot tell
 * these cases apart. A non-null result still needs isSuccess() checked, because a completed HTTP
 * call says nothing about the success field.
 */
@Component
public class WiseOSHelper {

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);


    /**
     * The only placeholder is the address. The trailing userName= is left empty, so no name filter
     * is applied, and size=10000 asks for a single page of at most 10000 users.
     */
    private String USERS_FORMAT = "%s/api/v1/users/?no=1&size=10000&deleteFlag=false&userName=";

    /**
     * The empty keyWord applies no keyword filter. size=10000 fetches all pools in one page, and
     * noAuthCheck=true is sent with every pool listing.
     */
    private String PHYSICS_SERVER_POOL = "%s/api/v1/rdpools/all?withIcon=true&size=10000&noAuthCheck=true&keyWord=";

    private String CREATE_PHYSICS_SERVER_POOL = "%s/api/v1/rdpools/";

    /**
     * The pool id is filled through %d, so it must be an integral number such as a Long. Passing a
     * String makes String.format throw IllegalFormatConversionException.
     */
    private String UPDATE_PHYSICS_SERVER_POOL = "%s/api/v1/rdpools/%d";

    /**
     * This is the same path as the update URL. Only the HTTP method tells a delete from an update.
     */
    private String DELETE_PHYSICS_SERVER_POOL = "%s/api/v1/rdpools/%d";

    /**
     * appServerId is filled through %d. A null Long is formatted as the text "null" in the path
     * instead of throwing.
     */
    private String PSCALL_CONFIG_FORMAT = "%s/api/v1/rdservers/%d/pscall/config";

    private HttpUtils httpUtils = new HttpUtils();

    /**
     * This class is only to handle http get
     * {@link com.norvalio.main.utils.WiseOSHelper#getUserList(AccessMode, WiseServer, String)}
     * Ignore all unknown property and field
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UsersResult {
        /**
         * A missing "success" key leaves this false, so an unexpected response shape reads as a
         * failure.
         */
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
     * Simple success / message result
     * Ignore all unknown property and field
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NomalResult {
        /**
         * A missing "success" key leaves this false. msg stays null when the server sends none.
         */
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
     * get users in specified wise server
     *
     * @param accessMode
     * @param server     wise server
     * @param token      wise token
     * @return if success return instances detail, null if failed
     */
    public UsersResult getUserList(AccessMode accessMode, WiseServer server, String token) {
        // The order is fixed: resolve the address, then build the URL, then send the request. A
        // null address returns before any request is made.
        logger.info("WiseOS 环境 {} 获取用户列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        logger.info("getting user list from wise server {}", address);
        String url = httpUtils.schemaWrapper(String.format(USERS_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        // The token travels only in this header. Every method in this class sends it the same way.
        headers.add("PARA_ATOKEN", token);

        // The entity exists so that exchange can carry the header. The literal body is not read by
        // this code.
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        try {
            // Any exception from building the template or from the exchange is caught below and
            // turned into null, with the message logged at info level.
            ResponseEntity<UsersResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, UsersResult.class);
            logger.info("WiseOS 环境 {} 获取用户列表成功！", server.getName());
            // The body can be null even on success, for example when the response is empty.
            return result.getBody();
        } catch (Exception e) {
            logger.info("WiseOS 环境 {} 获取用户列表失败： {}", server.getName(), e.getMessage());
            return null;
        }
    }


    /**
     * This class is only to handle http get
     * {@link com.norvalio.main.utils.WiseOSHelper#getPscallConfig(AccessMode, WiseServer, String, Long)}
     * Ignore all unknown property and field
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PsCallConfigResult {
        private boolean success;
        private PsCallConfig data;

        public boolean isSuccess() {
            return success;
        }

        public PsCallConfig getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(PsCallConfig data) {
            this.data = data;
        }

        public PsCallConfigResult() {
        }

        public PsCallConfigResult(boolean success, PsCallConfig data) {
            this.success = success;
            this.data = data;
        }

    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PsCallConfig {
        /**
         * WiseOS sends PascalCase keys. Without this mapping Jackson would look for "coreConfig",
         * ignoreUnknown would drop the real key, and the field would silently stay null. The
         * setter carries the same name so that both stay bound to "CoreConfig".
         */
        @JsonProperty("CoreConfig")
        private CoreConfig coreConfig;

        public CoreConfig getCoreConfig() {
            return coreConfig;
        }

        @JsonProperty("CoreConfig")
        public void setCoreConfig(CoreConfig coreConfig) {
            this.coreConfig = coreConfig;
        }

        public PsCallConfig() {
        }

        public PsCallConfig(CoreConfig coreConfig) {
            this.coreConfig = coreConfig;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CoreConfig {
        /**
         * All four values are boxed. A key missing from the response leaves the field null, and
         * unboxing it into an int throws NullPointerException.
         */
        @JsonProperty("MaxUsers")
        private Integer maxUsers;
        @JsonProperty("SystemReserve")
        private Integer systemReserve;
        @JsonProperty("AssignStep")
        private Integer assignStep;
        @JsonProperty("AllocationMode")
        private Integer allocationMode;

        public Integer getMaxUsers() {
            return maxUsers;
        }

        public Integer getSystemReserve() {
            return systemReserve;
        }

        public Integer getAssignStep() {
            return assignStep;
        }

        public Integer getAllocationMode() {
            return allocationMode;
        }

        @JsonProperty("MaxUsers")
        public void setMaxUsers(Integer maxUsers) {
            this.maxUsers = maxUsers;
        }

        @JsonProperty("SystemReserve")
        public void setSystemReserve(Integer systemReserve) {
            this.systemReserve = systemReserve;
        }

        @JsonProperty("AssignStep")
        public void setAssignStep(Integer assignStep) {
            this.assignStep = assignStep;
        }

        @JsonProperty("AllocationMode")
        public void setAllocationMode(Integer allocationMode) {
            this.allocationMode = allocationMode;
        }

        public CoreConfig() {
        }

        public CoreConfig(Integer maxUsers, Integer systemReserve, Integer assignStep, Integer allocationMode) {
            this.maxUsers = maxUsers;
            this.systemReserve = systemReserve;
            this.assignStep = assignStep;
            this.allocationMode = allocationMode;
        }
    }

    /**
     * Fetches the PSCALL config of one app server. The flow and the null-on-failure contract match
     * getUserList.
     */
    public PsCallConfigResult getPscallConfig(AccessMode accessMode, WiseServer server, String token, Long appServerId) {
        logger.info("WiseOS 环境 {} 获取AppServer PACALL配置中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        logger.info("getting pacall config from wise server {}", address);
        // Formatting happens before the try. An exception from String.format or schemaWrapper
        // reaches the caller instead of becoming null.
        String url = httpUtils.schemaWrapper(String.format(PSCALL_CONFIG_FORMAT, address, appServerId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);

        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        try {
            ResponseEntity<PsCallConfigResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, PsCallConfigResult.class);
            logger.info("WiseOS 环境 {} 获取PSCALL配置成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.info("WiseOS 环境 {} 获取PSCALL配置失败： {}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * page and data stay null when absent, so an empty listing may show up as null data rather
     * than an empty list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopPoolsResult {
        private boolean success;
        private PoolPageBean page;
        private List<DesktopPool> data;

        public boolean isSuccess() {
            return success;
        }

        public PoolPageBean getPage() {
            return page;
        }

        public List<DesktopPool> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setPage(PoolPageBean page) {
            this.page = page;
        }

        public void setData(List<DesktopPool> data) {
            this.data = data;
        }

        public DesktopPoolsResult() {
        }

        public DesktopPoolsResult(boolean success, PoolPageBean page, List<DesktopPool> data) {
            this.success = success;
            this.page = page;
            this.data = data;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PoolPageBean {
        /**
         * The numeric fields are boxed and stay null when absent. The boolean flags default to
         * false.
         */
        private Integer count;
        private boolean empty;
        private Integer firstItem;
        private Integer lastItem;
        private Integer no;
        private String orderBy;
        private String order;
        private Integer total;
        private Integer size;
        private boolean pageEmpty;
        private boolean online;

        public Integer getCount() {
            return count;
        }

        public boolean isEmpty() {
            return empty;
        }

        public Integer getFirstItem() {
            return firstItem;
        }

        public Integer getLastItem() {
            return lastItem;
        }

        public Integer getNo() {
            return no;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public String getOrder() {
            return order;
        }

        public Integer getTotal() {
            return total;
        }

        public Integer getSize() {
            return size;
        }

        public boolean isPageEmpty() {
            return pageEmpty;
        }

        public boolean isOnline() {
            return online;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setEmpty(boolean empty) {
            this.empty = empty;
        }

        public void setFirstItem(Integer firstItem) {
            this.firstItem = firstItem;
        }

        public void setLastItem(Integer lastItem) {
            this.lastItem = lastItem;
        }

        public void setNo(Integer no) {
            this.no = no;
        }

        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setPageEmpty(boolean pageEmpty) {
            this.pageEmpty = pageEmpty;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public PoolPageBean() {
        }

        public PoolPageBean(Integer count, boolean empty, Integer firstItem, Integer lastItem, Integer no, String orderBy, String order, Integer total, Integer size, boolean pageEmpty, boolean online) {
            this.count = count;
            this.empty = empty;
            this.firstItem = firstItem;
            this.lastItem = lastItem;
            this.no = no;
            this.orderBy = orderBy;
            this.order = order;
            this.total = total;
            this.size = size;
            this.pageEmpty = pageEmpty;
            this.online = online;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopPool {
        /**
         * Mirrors one pool as WiseOS returns it. The id here is the remote id that the update and
         * delete URLs expect.
         */
        private Integer connCount;
        private Integer desktopCount;
        private Long id;
        private Integer maxConnPerUser;
        private Long templateId;
        private String name;
        private String note;
        private List<DesktopPoolServer> desktops;
        private boolean active;
        private String regionId;
        private String zoneId;
        private String wiseServerId;

        public Integer getConnCount() {
            return connCount;
        }

        public Integer getDesktopCount() {
            return desktopCount;
        }

        public Long getId() {
            return id;
        }

        public Integer getMaxConnPerUser() {
            return maxConnPerUser;
        }

        public Long getTemplateId() {
            return templateId;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public List<DesktopPoolServer> getDesktops() {
            return desktops;
        }

        public boolean isActive() {
            return active;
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

        public void setConnCount(Integer connCount) {
            this.connCount = connCount;
        }

        public void setDesktopCount(Integer desktopCount) {
            this.desktopCount = desktopCount;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setMaxConnPerUser(Integer maxConnPerUser) {
            this.maxConnPerUser = maxConnPerUser;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setDesktops(List<DesktopPoolServer> desktops) {
            this.desktops = desktops;
        }

        public void setActive(boolean active) {
            this.active = active;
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

        public DesktopPool() {
        }

        public DesktopPool(Integer connCount, Integer desktopCount, Long id, Integer maxConnPerUser, Long templateId, String name, String note, List<DesktopPoolServer> desktops, boolean active, String regionId, String zoneId, String wiseServerId) {
            this.connCount = connCount;
            this.desktopCount = desktopCount;
            this.id = id;
            this.maxConnPerUser = maxConnPerUser;
            this.templateId = templateId;
            this.name = name;
            this.note = note;
            this.desktops = desktops;
            this.active = active;
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
        }
    }

    /**
     * This type is also the response type of updateDesktopPool, since both endpoints return one
     * pool under "data".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CreateDesktopPoolsResult {
        private boolean success;
        private DesktopPool data;

        public boolean isSuccess() {
            return success;
        }

        public DesktopPool getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(DesktopPool data) {
            this.data = data;
        }

        public CreateDesktopPoolsResult() {
        }

        public CreateDesktopPoolsResult(boolean success, DesktopPool data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * get pool list in specified wise server
     *
     * @param accessMode
     * @param server     wise server
     * @param token      wise token
     * @return if success return instances detail, null if failed
     */
    public DesktopPoolsResult getDesktopPools(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取桌面池列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(PHYSICS_SERVER_POOL, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);

        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        try {
            ResponseEntity<DesktopPoolsResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, DesktopPoolsResult.class);
            logger.info("WiseOS 环境 {} 获取桌面池列表中！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取桌面池列表失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * create physics server pool in designated wise server
     *
     * @param accessMode
     * @param server      wise server
     * @param token       wise token
     * @param name        name
     * @param maxConnPerUser
     * @param note
     * @param templateId
     * @return
     */
    public CreateDesktopPoolsResult createDesktopPool(AccessMode accessMode, WiseServer server, String token,
                                                      String name, int maxConnPerUser, String note, int templateId) {
        logger.info("WiseOS 环境 {} 创建新桌面池 {} 中...", server.getName(), name);
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // POST goes to the collection path. WiseOS assigns the new id, which comes back in
        // getData().getId().
        String url = httpUtils.schemaWrapper(String.format(CREATE_PHYSICS_SERVER_POOL, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        // The pool is sent as form fields, not JSON, so the body below must stay a MultiValueMap.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // LinkedMultiValueMap keeps insertion order, so the form fields are written in the order
        // they are added.
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("name", name);
        map.add("maxConnPerUser", maxConnPerUser);
        map.add("note", note);
        map.add("templateId", templateId);

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);

        try {
            ResponseEntity<CreateDesktopPoolsResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, CreateDesktopPoolsResult.class);
            logger.info("WiseOS 环境 {} 创建新桌面池 {} 成功！", server.getName(), name);
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 创建新桌面池 {} 失败：{}", server.getName(), name, e.getMessage());
            return null;
        }
    }

    /**
     *  update physics server pool in designated wise server
     *
     * @param accessMode
     * @param server wise server
     * @param token wise token
     * @param pool physics server pool
     * @param maxConnPerUser
     * @param note
     * @return
     */
    public CreateDesktopPoolsResult updateDesktopPool(AccessMode accessMode, WiseServer server, String token,
                                                      PhysicsServerPool pool, int maxConnPerUser, String note) {
        // pool.getName() is read for logging, so a null pool throws NullPointerException before
        // any request is made.
        logger.info("WiseOS 环境 {} 修改桌面池 {} 中...", server.getName(), pool.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // The remote id is turned into a Long so that %d accepts it. This runs outside the try, so
        // a NumberFormatException or NullPointerException from a bad id reaches the caller.
        String url = httpUtils.schemaWrapper(String.format(UPDATE_PHYSICS_SERVER_POOL, address, Long.valueOf(pool.getRemoteId())));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // Only maxConnPerUser and note are sent. The name and template of the pool are left as
        // WiseOS has them.
        map.add("maxConnPerUser", maxConnPerUser);
        map.add("note", note);

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);

        try {
            // A PUT with a body needs exchange here. The response is read as the same single-pool
            // shape as create.
            ResponseEntity<CreateDesktopPoolsResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.PUT, request, CreateDesktopPoolsResult.class);
            logger.info("WiseOS 环境 {} 修改桌面池 {} 成功！", server.getName(), pool.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 修改桌面池 {} 失败：{}", server.getName(), pool.getName(), e.getMessage());
            return null;
        }

    }

    /**
     * delete physics server pool in designated wise server
     *
     * @param accessMode
     * @param server wise server
     * @param token wise token
     * @param poolId remote id of physics pool which need to delete
     * @return
     */
    public NomalResult deleteDesktopPool(AccessMode accessMode, WiseServer server, String token, Long poolId) {
        logger.info("WiseOS 环境 {} 删除桌面池中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // poolId must be the remote WiseOS id, not a local one. A null poolId formats as "null" in
        // the path.
        String url = httpUtils.schemaWrapper(String.format(DELETE_PHYSICS_SERVER_POOL, address, poolId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);

        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        try {
            // DELETE goes through exchange so that the PARA_ATOKEN header is sent. The reply
            // carries only success and msg.
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.DELETE, entity, NomalResult.class);
            logger.info("WiseOS 环境 {} 删除桌面池 成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 删除桌面池 失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

}
