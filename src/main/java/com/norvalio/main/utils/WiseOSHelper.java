package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.api.model.console.WiseServer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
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
     * In every format below, the first %s is the server address. Each %d needs an integer or long
     * argument, or String.format throws.
     */
    private String LOGIN_FORMAT = "%s/as/user/login";
    /**
     * Ends with an empty userName= so the caller can append a name. It asks for up to 10000 users
     * in one page.
     */
    private String USERS_FORMAT = "%s/api/v1/users/?no=1&size=10000&deleteFlag=false&userName=";
    private String CUSER_FORMAT = "%s/api/v1/cloud/users/";
    private String DUSER_FORMAT = "%s/api/v1/cloud/users/%s";
    private String PUSER_FORMAT = "%s/api/v1/cloud/users/%s/passwd";
    private String EN_USER_FORMAT = "%s/api/v1/cloud/users/%s/enableUser";
    private String DIS_USER_FORMAT = "%s/api/v1/cloud/users/%s/disableUser";
    private String VMS_FORMAT = "%s/api/v1/vms/?no=1&size=1000&total=0&count=0&order=desc&orderBy=id&key=id&firstSize=10&orderCol=0&selectId=&action=&ownType=Own,Assigned,LimitAssigned";
    private String APPS_FORMAT = "%s/api/v1/rdapps/all";
    private String USER_APPS_FORMAT = "%s/api/v1/rdapps/getAppByUserName/%s";
    private String APP_ICON_FORMAT = "%s/api/v1/rdapps/%d?withIcon=true";
    private String VM_MENU_FORMAT = "%s/api/v1/vms/%d/programs/?useCache=%s";
    private String VM_APP_ICON = "%s/api/v1/vms/%d/programs/%s/icon";
    private String APP_SERVER_FORMAT = "%s/api/v1/rdapps/allCollectionHosts?no=1&size=100&keyWord=&noAuthCheck=true";
    private String ASSIGN_APP_FORMAT = "%s/api/v1/rdapps/assignRemoteAppUser";
    private String UNASSIGN_APP_FORMAT = "%s/api/v1/rdapps/unAssignUserRemoteApp";
    private String ASSIGN_VM_FORMAT = "%s/api/v1/vms/%s";
    private String GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdApp";
    private String SERVER_GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdServer";
    private String PHYSICSSERVER_GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdPool";
    private String VDI_VIEW_FORMAT = "%s/api/v1/requests/service/vdiconnect";
    private String ENV_FORMAT = "%s/api/v1/environments/info";
    private String ENV_CLU_FORMAT = "%s/api/v1/environments/%d/clusters/info";
    private String ENV_HOST_FORMAT = "%s/api/v1/clusters/%d/hosts/";
    private String ENV_VM_FORMAT = "%s/api/v1/vms/?includeTemplate=false&noPage=true&withServiceStatus=true&clusterId=%d";
    private String ENV_HOST_VM_FORMAT = "%s/api/v1/hosts/%d/vms";
    private String ENV_HOST_INFO_FORMAT = "%s/api/v1/hosts/%d/info";
    private String VM_DETAIL_FORMAT = "%s/api/v1/vms/%d";
    private String VM_POWER_FORMAT = "%s/api/v1/requests/service/vmpower";
    private String VM_SC_FORMAT = "%s/api/v1/servicecenters/";
    private String VM_TEMP_FORMAT = "%s/api/v1/servicecenters/%d/vmtemplates/";
    private String VM_REQ_FORMAT = "%s/api/v1/requests/service/vmrequest";
    private String VM_OFFLINE_REQ_FORMAT = "%s/api/v1/requests/service/vmoffline";
    private String VM_EXTENSION_REQ_FORMAT = "%s/api/v1/requests/service/vmextension";
    private String VM_SUBNET_FORMAT = "%s/api/v1/subnets/forvmtemplate?templateId=%d";
    private String VM_APPROVE_TASK_FORMAT = "%s/api/v1/tasks/?no=1&size=10&order=desc&orderBy=startTime&status=&decision=";
    private String VM_APPROVE_FORMAT = "%s/api/v1/tasks/%d/complete";
    private String RELEASE_SESSION_FORMAT = "%s/api/v1/rdapps/%d/logoffSession";
    private String VM_DEPLOYING_FORMAT = "%s/api/v1/vms/?no=1&size=1000&total=0&count=0&order=desc&orderBy=id&key=id&firstSize=10&orderCol=0&selectId=&action=&ownType=Own,Assigned,LimitAssigned";
    private String VM_REQUEST_FORMAT = "%s/api/v1/requests/?no=1&size=10&order=desc&orderBy=createtime&status=&decision=";
    private String CONFIG_REQUEST_FORMAT = "%s/api/v1/systemsettings/tree?tag=user,wisedisk,platform,default,wiseclient,systemsetting,PysicalSite,notification";
    private String FLAT_CONFIG_REQUEST_FORMAT = "%s/api/v1/systemsettings/";
    private String ADD_APPSERVER_FORMAT = "%s/api/v1/rdapps/addCollectionHost";
    private String DEL_APPSERVER_FORMAT = "%s/api/v1/rdapps/removeCollectionHost/%d";
    private String PUBLISH_APP_FORMAT = "%s/api/v1/rdapps/publishRemoteAppByUtil";
    private String DEL_RDAPP_FORMAT = "%s/api/v1/rdapps/deleteApp";
    /**
     * The atoken travels as a query parameter here, not in the PARA_ATOKEN header.
     */
    private String RESOURCE_STATE_FORMAT = "%s/api/v1/common/resource-status?userName=%s&startTime=%s&endTime=%s&atoken=%s";
    private String RDAPP_STATE_FORMAT = "%s/api/v1/rdapps/all/status?noAuthCheck=true";
    private String MESSAGE_FORMAT = "%s/api/v1/news/";
    private String WISE_SERVER_DIR = "%s/api/v1/rdservers/%d/dir";
    private String WISE_SERVER_PING = "%s/api/v1/common/ping";
    private String PHYSICS_SERVER_POOL = "%s/api/v1/rdpools/all?withIcon=true&size=10000&noAuthCheck=true&keyWord=";
    private String CREATE_PHYSICS_SERVER_POOL = "%s/api/v1/rdpools/";
    private String UPDATE_PHYSICS_SERVER_POOL = "%s/api/v1/rdpools/%d";
    private String DELETE_PHYSICS_SERVER_POOL = "%s/api/v1/rdpools/%d";
    private String POOL_PHYSICS_SERVERS = "%s/api/v1/rdesktops/all?no=1&size=10000&keyWord=&poolId=%d";
    private String CREATE_POOL_PHYSICS_SERVERS = "%s/api/v1/rdesktops/";
    private String UPDATE_POOL_PHYSICS_SERVERS = "%s/api/v1/rdesktops/%d";
    private String DELETE_POOL_PHYSICS_SERVERS = "%s/api/v1/rdesktops/%d";
    private String POOL_PHYSICS_SERVERS_USERS = "%s/api/v1/rdpools/%d/users/detail?no=1&size=100";
    private String POOL_MANTAIN_USERS = "%s/api/v1/rdpools/%d/users/";
    private String PS_POWERON_FORMAT = "%s/api/v1/rdesktops/%d/poweron";
    private String PS_POWEROFF_FORMAT = "%s/api/v1/rdesktops/%d/poweroff";
    private String PSCALL_CONFIG_FORMAT = "%s/api/v1/rdservers/%d/pscall/config";
    private String SYNC_USER_FORMAT = "%s/api/v1/users/syncAdUsers";
    private String GET_VM_CPU_CONFIG = "%s/api/v1/vms/%d/config?subServiceName=SessionRecycleService";
    private String GET_RDSERVER_CPU_CONFIG = "%s/api/v1/rdservers/%d/config?subServiceName=SessionRecycleService";
    private String GET_RDESKTOP_CPU_CONFIG = "%s/api/v1/rdesktops/%d/config?subServiceName=SessionRecycleService";
    private String SET_VM_CPU_CONFIG = "%s/api/v1/vms/%d/config";
    private String SET_RDSERVER_CPU_CONFIG = "%s/api/v1/rdservers/%d/config";
    private String SET_RDESKTOP_CPU_CONFIG = "%s/api/v1/rdesktops/%d/config";

    private String CREATE_NAT = "%s/api/v1/nat/";
    private String DELETE_NAT = "%s/api/v1/nat/%d";
    /**
     * A single page of at most 1000 entries is requested, so any NAT rules past that are not
     * returned.
     */
    private String GET_NATS = "%s/api/v1/nat/?no=1&size=1000&order=asc&orderBy=&keyWord=";
    private String GET_USER_INFO_FORMAT = "%s/api/v1/users/query/";

    /**
     * cacheTime holds System.currentTimeMillis() at the moment of caching, and getCacheToken
     * compares against it.
     */
    public static class CacheToken {
        private Long cacheTime;
        private LoginBean loginBean;
        public Long getCacheTime() {
            return cacheTime;
        }
        public LoginBean getLoginBean() {
            return loginBean;
        }
        public void setCacheTime(Long cacheTime) {
            this.cacheTime = cacheTime;
        }
        public void setLoginBean(LoginBean loginBean) {
            this.loginBean = loginBean;
        }
        public CacheToken(Long cacheTime, LoginBean loginBean) {
            this.cacheTime = cacheTime;
            this.loginBean = loginBean;
        }
        public CacheToken(){}
    }
    /**
     * Holds one login per server, user and password key, stamped with the time it was stored.
     */
    private ConcurrentHashMap<String, CacheToken> tokenCache = new ConcurrentHashMap<>();
    /**
     * A fresh 16-byte salt is drawn for each instance. Digests therefore differ after every
     * restart, so cache keys built from them only match within one running instance.
     */
    private final byte[] credentialSalt = new SecureRandom().generateSeed(16);

    /**
     * Turns a password into a salted SHA-256 digest in Base64. The login cache is keyed by this
     * digest, so the plain password is never held as a map key.
     */
    private String credentialDigest(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(credentialSalt);
            // A null password is hashed as the text "null", so it gets the same key as the literal
            // password "null".
            byte[] digest = md.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpUtils httpUtils = new HttpUtils();
    private LongHttpUtils longHttpUtils = new LongHttpUtils();

    /**
     * Picks the address matching the access mode. Any unlisted mode falls back to the public
     * address. A null mode throws from the switch. Callers treat a null address as unreachable.
     */
    public String getAvaliableIp(AccessMode accessMode, WiseServer server) {
        switch (accessMode) {
        case PUBLIC: return server.getAddress();
        case PRIVATE: return server.getIntranet();
        case MANAGE: return server.getManagement();
        default: return server.getAddress();
        }
    }

    // cached logins expire after 15 minutes
    private synchronized CacheToken getCacheToken(String unifyId) {
        CacheToken cacheToken = tokenCache.getOrDefault(unifyId, null);
        // Age is measured in epoch milliseconds: 15 * 60 * 1000 = 900000. Stale entries are
        // removed only when looked up here, so keys that are never asked for again stay in the
        // map.
        if (cacheToken != null && System.currentTimeMillis() - cacheToken.cacheTime >= 15 * 60 * 1000) {
            tokenCache.remove(unifyId);
            cacheToken = null;
        }
        return cacheToken;
    }
    /**
     * Returns the cached login when one exists. Otherwise it posts a form login to the chosen
     * address. It returns null when the address is missing, the server rejects the login, or the
     * request throws.
     */
    public LoginBean loginWiseOS(AccessMode accessMode, WiseServer server, String username, String password) {
        logger.info("WiseOS 环境 {} 用户 {} 登录中...", server.getName(), username);
        // The key joins server id, username and password digest. A login with a different password
        // never reuses another password's cached session, and each server gets its own entry.
        String unifyId = server.getId() + "_" + username + "_" + credentialDigest(password);
        CacheToken cacheToken = getCacheToken(unifyId);
        if (cacheToken != null) return cacheToken.loginBean;

        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(LOGIN_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("userName", username);
        map.add("password", password);
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<LoginBean> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, LoginBean.class);
            logger.info("WiseOS 环境 {} 用户 {} 登录成功！", server.getName(), username);
            LoginBean result = response.getBody();
            // A null body throws here, and the catch below turns it into a null return, the same
            // as a rejected login.
            if (result.id == null){
                logger.error("WiseOS 环境 {} 用户 {} 登录失败：{}", server.getName(), username, "");
                return null;
            }
            // A login is cached only after the server returns a body with a non-null id. Failed or
            // rejected logins are tried again on every call. Two first logins with the same key
            // can both reach the server, and the later put replaces the earlier entry.
            tokenCache.put(unifyId, new CacheToken(System.currentTimeMillis(), result));
            return result;
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 用户 {} 登录失败：{}", server.getName(), username, e.getMessage());
            return null;
        }
    }
/**
 * Unknown response fields are ignored, so extra fields from the server do not fail
 * deserialization. success is a primitive and reads as false when the field is absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
    public static class CreateNatResult{
        private boolean success;
        private NatItem data;

        public boolean isSuccess() {
            return success;
        }

        public NatItem getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(NatItem data) {
            this.data = data;
        }

        public CreateNatResult(){}
        public CreateNatResult(boolean success, NatItem data){
            this.success = success;
            this.data = data;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NatItem {
        /**
         * Primitive id, so a response without an id yields 0 rather than null.
         */
        private long id;
        private String innerIp;
        private String outterIp;
        private String note;

        public long getId() {
            return id;
        }

        public String getInnerIp() {
            return innerIp;
        }

        public String getOutterIp() {
            return outterIp;
        }

        public String getNote() {
            return note;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setInnerIp(String innerIp) {
            this.innerIp = innerIp;
        }

        public void setOutterIp(String outterIp) {
            this.outterIp = outterIp;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public NatItem() {
        }

        public NatItem(long id, String innerIp, String outterIp, String note) {
            this.id = id;
            this.innerIp = innerIp;
            this.outterIp = outterIp;
            this.note = note;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GetNatResult{
        private boolean success;
        private List<NatItem> data;
        private PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<NatItem> getData() {
            return data;
        }

        public PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<NatItem> data) {
            this.data = data;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public GetNatResult(){}
        public GetNatResult(boolean success, List<NatItem> data, PageBean page){
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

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

        public NomalResult(){}
        public NomalResult(boolean success, String msg){
            this.success = success;
            this.msg = msg;
        }
    }

    /**
     * Returns the parsed body as is, without checking its success flag. It returns null when the
     * address is missing or the request throws, so callers must handle both cases.
     */
    public CreateNatResult createNat(AccessMode accessMode, WiseServer server, String token, CloudNat cloudNat) {
        logger.info("WiseOS 环境 {} 配置NAT中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(CREATE_NAT, address));
        HttpHeaders headers = new HttpHeaders();
        // Every call after login carries the session token in the PARA_ATOKEN header.
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("innerIp", cloudNat.getInnerAddress());
        map.add("outterIp", cloudNat.getNatAddress());
        map.add("note", cloudNat.getResourceName());
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<CreateNatResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, CreateNatResult.class);
            logger.info("WiseOS 环境 {} 配置NAT成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 配置NAT失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    public NomalResult deleteNat(AccessMode accessMode, WiseServer server, String token, Long cloudNatId){
        logger.info("WiseOS 环境 {} 删除NAT中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        // %d with a null id writes the text "null" into the path.
        String url = httpUtils.schemaWrapper(String.format(DELETE_NAT, address, cloudNatId));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);

        // The placeholder string body exists only so the entity can carry the token header.
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.DELETE, entity, NomalResult.class);
            logger.info("WiseOS 环境 {} 删除NAT 成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 删除NAT 失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    public GetNatResult getNats(AccessMode accessMode, WiseServer server, String token){
        logger.info("WiseOS 环境 {} 获取NAT列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(GET_NATS, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<GetNatResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, GetNatResult.class);
            logger.info("WiseOS 环境 {} 获取NAT列表成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            // This failure is logged at info level, unlike the other calls, and it returns null.
            logger.info("WiseOS 环境 {} 获取NAT列表失败： {}", server.getName(), e.getMessage());
            return null;
        }
    }

    public void syncUsers(AccessMode accessMode, WiseServer server, String token){
        logger.info("通过 WiseOS 环境 {} AD用户中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return;
        }

        String url = httpUtils.schemaWrapper(String.format(SYNC_USER_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<String> request = new HttpEntity<>("parameters", headers);
        try {
            // The response body is discarded. Failures are only logged, so callers cannot tell
            // whether the sync ran.
            httpUtils.getRestTemplateInstance(url).postForEntity(url, request, Object.class);
            logger.info("WiseOS 环境 {} AD用户， 登录成功！", server.getName());
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} AD用户， 登录失败：{}", server.getName(), e.getMessage());
        }
    }

}
