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
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.HashMap;
import java.util.LinkedHashMap;
import net.sf.json.JSONObject;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.RdApp;
import java.util.ArrayList;
import java.util.Map;
import com.norvalio.main.center.product.vm.actions.RequestVmAction;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import com.norvalio.main.module.console.VirtualMachineManager;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.web.client.RestTemplate;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.RegionManager;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Component
public class WiseOSHelper {
    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    /**
     * In every format below, the first %s is the server address. Each %d needs an integer or long
     * argument, or String.format throws.
     */
    private String LOGIN_FORMAT = "%s/as/user/login";


    /**
     * The only placeholder is the address. The trailing userName= is left empty, so no name filter
     * is applied, and size=10000 asks for a single page of at most 10000 users.
     */
    private String USERS_FORMAT = "%s/api/v1/users/?no=1&size=10000&deleteFlag=false&userName=";
    private String CUSER_FORMAT = "%s/api/v1/cloud/users/";
    private String DUSER_FORMAT = "%s/api/v1/cloud/users/%s";

    /**
     * The username goes into the path without escaping, so it must be a single path segment. A '/'
     * in it would change which endpoint is called.
     */
    private String PUSER_FORMAT = "%s/api/v1/cloud/users/%s/passwd";
    private String EN_USER_FORMAT = "%s/api/v1/cloud/users/%s/enableUser";
    private String DIS_USER_FORMAT = "%s/api/v1/cloud/users/%s/disableUser";

    /**
     * Asks for a single page of up to 1000 VMs, newest id first, counting Own, Assigned and
     * LimitAssigned ownership. No further page is ever requested, so only those first 1000 come
     * back.
     */
    private String VMS_FORMAT = "%s/api/v1/vms/?no=1&size=1000&total=0&count=0&order=desc&orderBy=id&key=id&firstSize=10&orderCol=0&selectId=&action=&ownType=Own,Assigned,LimitAssigned";
    private String APPS_FORMAT = "%s/api/v1/rdapps/all";
    private String USER_APPS_FORMAT = "%s/api/v1/rdapps/getAppByUserName/%s";
    private String APP_ICON_FORMAT = "%s/api/v1/rdapps/%d?withIcon=true";
    /**
     * The last placeholder is the literal useCache query value, written as "True" or "False" with
     * a capital first letter.
     */
    private String VM_MENU_FORMAT = "%s/api/v1/vms/%d/programs/?useCache=%s";
    private String VM_APP_ICON = "%s/api/v1/vms/%d/programs/%s/icon";
    /**
     * Asks only for page no=1 with size=100, so hosts past the first hundred are not fetched by
     * this call.
     */
    private String APP_SERVER_FORMAT = "%s/api/v1/rdapps/allCollectionHosts?no=1&size=100&keyWord=&noAuthCheck=true";
    /**
     * Each format takes the server address as its first argument. Host, VM and desktop formats
     * also take an id.
     */
    private String ASSIGN_APP_FORMAT= "%s/api/v1/rdapps/assignRemoteAppUser";
    private String UNASSIGN_APP_FORMAT = "%s/api/v1/rdapps/unAssignUserRemoteApp";
    private String ASSIGN_VM_FORMAT = "%s/api/v1/vms/%s";
    private String GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdApp";
    private String SERVER_GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdServer";
    private String PHYSICSSERVER_GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdPool";
    private String VDI_VIEW_FORMAT = "%s/api/v1/requests/service/vdiconnect";

    /**
     * The %s placeholder takes the address returned by getAvaliableIp. The result is then passed
     * through schemaWrapper.
     */
    private String ENV_FORMAT = "%s/api/v1/environments/info";

    /**
     * The %d placeholder takes the environment id, a Long.
     */
    private String ENV_CLU_FORMAT = "%s/api/v1/environments/%d/clusters/info";
    private String ENV_HOST_FORMAT = "%s/api/v1/clusters/%d/hosts/";

    /**
     * clusterId fills %d. A null Long is formatted as the text "null" rather than throwing, so the
     * request is still sent.
     */
    private String ENV_VM_FORMAT = "%s/api/v1/vms/?includeTemplate=false&noPage=true&withServiceStatus=true&clusterId=%d";
    private String ENV_HOST_VM_FORMAT = "%s/api/v1/hosts/%d/vms";
    private String ENV_HOST_INFO_FORMAT = "%s/api/v1/hosts/%d/info";
    private String VM_DETAIL_FORMAT = "%s/api/v1/vms/%d";
    private String VM_POWER_FORMAT = "%s/api/v1/requests/service/vmpower";
    private String VM_SC_FORMAT = "%s/api/v1/servicecenters/";
    /**
     * The %d slot takes the service center id as a Long. Center 7 gives
     * ".../servicecenters/7/vmtemplates/". A center whose id is null produces "null" in the path
     * instead of failing.
     */
    private String VM_TEMP_FORMAT = "%s/api/v1/servicecenters/%d/vmtemplates/";
    private String VM_REQ_FORMAT = "%s/api/v1/requests/service/vmrequest";
    private String VM_OFFLINE_REQ_FORMAT = "%s/api/v1/requests/service/vmoffline";
    private String VM_EXTENSION_REQ_FORMAT = "%s/api/v1/requests/service/vmextension";

    /**
     * %d needs an integral argument. A Long fits, and a null Long prints "null" instead of failing
     * the format.
     */
    private String VM_SUBNET_FORMAT = "%s/api/v1/subnets/forvmtemplate?templateId=%d";

    /**
     * Fixed query: page 1, ten items, newest startTime first, with empty status and decision
     * filters. Only the ten most recent tasks are ever fetched.
     */
    private String VM_APPROVE_TASK_FORMAT = "%s/api/v1/tasks/?no=1&size=10&order=desc&orderBy=startTime&status=&decision=";
    private String VM_APPROVE_FORMAT = "%s/api/v1/tasks/%d/complete";
    /**
     * %d needs an integral remote id (Integer, Long, BigInteger). Any other type makes
     * String.format throw IllegalFormatConversionException before the try block, so the exception
     * reaches the caller. A null id is formatted as the text "null" in the path.
     */
    private String RELEASE_SESSION_FORMAT = "%s/api/v1/rdapps/%d/logoffSession";

    /**
     * Every query parameter is fixed, and only the address varies. selectId and action are sent
     * empty.
     */
    private String VM_DEPLOYING_FORMAT = "%s/api/v1/vms/?no=1&size=1000&total=0&count=0&order=desc&orderBy=id&key=id&firstSize=10&orderCol=0&selectId=&action=&ownType=Own,Assigned,LimitAssigned";

    /**
     * Same paging as the task query but ordered by createtime, so at most the ten newest requests
     * come back.
     */
    private String VM_REQUEST_FORMAT = "%s/api/v1/requests/?no=1&size=10&order=desc&orderBy=createtime&status=&decision=";

    /**
     * The tag list decides which setting groups come back in the tree. Adding a group means
     * editing this string.
     */
    private String CONFIG_REQUEST_FORMAT = "%s/api/v1/systemsettings/tree?tag=user,wisedisk,platform,default,wiseclient,systemsetting,PysicalSite,notification";
    private String FLAT_CONFIG_REQUEST_FORMAT = "%s/api/v1/systemsettings/";
    private String ADD_APPSERVER_FORMAT = "%s/api/v1/rdapps/addCollectionHost";
    private String DEL_APPSERVER_FORMAT = "%s/api/v1/rdapps/removeCollectionHost/%d";
    private String PUBLISH_APP_FORMAT = "%s/api/v1/rdapps/publishRemoteAppByUtil";
    private String DEL_RDAPP_FORMAT = "%s/api/v1/rdapps/deleteApp";

	/**
	 * The token goes into this query string as atoken and is also sent in the PARA_ATOKEN header,
	 * so both carry the same value.
	 */
	private String RESOURCE_STATE_FORMAT = "%s/api/v1/common/resource-status?userName=%s&startTime=%s&endTime=%s&atoken=%s";
    private String RDAPP_STATE_FORMAT = "%s/api/v1/rdapps/all/status?noAuthCheck=true";
    private String MESSAGE_FORMAT = "%s/api/v1/news/";

    /**
     * %d needs an integral id, and getServerDirs passes a Long. Id 7 gives
     * .../api/v1/rdservers/7/dir, and a null id prints null into the path.
     */
    private String WISE_SERVER_DIR = "%s/api/v1/rdservers/%d/dir";
    private String WISE_SERVER_PING = "%s/api/v1/common/ping";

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
    private String PS_POWERON_FORMAT = "%s/api/v1/rdesktops/%d/poweron";
    private String PS_POWEROFF_FORMAT = "%s/api/v1/rdesktops/%d/poweroff";

    /**
     * appServerId is filled through %d. A null Long is formatted as the text "null" in the path
     * instead of throwing.
     */
    private String PSCALL_CONFIG_FORMAT = "%s/api/v1/rdservers/%d/pscall/config";
    private String SYNC_USER_FORMAT = "%s/api/v1/users/syncAdUsers";

    /**
     * The getters filter by subServiceName in the query. The setters PUT to the bare config path
     * and name the service in the body instead.
     */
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
     * Holds one login per server, user and password key, stamped with the time it was stored.
     */
    private ConcurrentHashMap<String, CacheToken> tokenCache = new ConcurrentHashMap<>();
    /**
     * A fresh 16-byte salt is drawn for each instance. Digests therefore differ after every
     * restart, so cache keys built from them only match within one running instance.
     */
    private final byte[] credentialSalt = new SecureRandom().generateSeed(16);

    /**
     * Built with new instead of being injected, so Spring does not manage this HttpUtils instance.
     */
    private HttpUtils httpUtils = new HttpUtils();
    private LongHttpUtils longHttpUtils = new LongHttpUtils();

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
        if (result == null || result.getData() == null) {
            return null;
        }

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
                List<String> filterOldUsers = Arrays.stream(oldUsers).filter(u -> !Arrays.asList(users.split(",")).contains(u)) .collect(Collectors.toList());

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
            logger.error("WiseOS 环境 {} 获取路径失败：{}", server.getName(), e.getMessage());
            return null;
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

	/**
	 * Fetches connection logs for VMs, apps and desktops over a time window. Returns null when no
	 * address is available or the call throws. It can also return null when the response has no
	 * body.
	 */
	public ResourceStateResult getResourceStatus(AccessMode accessMode, WiseServer server, String username, DateTime startTime, DateTime endTime, String token) {
		logger.info("WiseOS 环境 {} 获取资源使用状态中...", server.getName());

		// With no address, no request is made, and the result is indistinguishable from a failed
		// call.
		String address = this.getAvaliableIp(accessMode, server);
		if (address == null) {
			logger.error("WiseServer {} IP 不可达", server.getName());
			return null;
		}
		// A null username, startTime or endTime becomes an empty query value. The token has no
		// such default. Times use the pattern yyyy-MM-dd HH:mm:ss, which gives a 19-character,
		// second-precision value with no zone offset. It is rendered in each DateTime's own zone,
		// so both bounds should share a zone.
		String url = this.httpUtils.schemaWrapper(String.format(RESOURCE_STATE_FORMAT, address, 
				username == null ? "" : username, 
						startTime == null ? "" : startTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")),
								endTime == null ? "" : endTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")),
										token));

		HttpHeaders headers = new HttpHeaders();
		headers.add("PARA_ATOKEN", token);
		// The entity is what carries the token header on the GET. Its string body is not read by
		// the code here.
		HttpEntity<String> request = new HttpEntity<String>("parameters", headers);

		// Any exception thrown while building the template or performing the exchange is caught.
		// Only its message is logged, and the method falls through to return null.
		try {
			ResponseEntity<ResourceStateResult> response = this.httpUtils.getRestTemplateInstance(url)
					.exchange(url, HttpMethod.GET, request, ResourceStateResult.class);
			logger.info("WiseOS 环境 {} 获取资源使用状态成功！", server.getName());
			return response.getBody();
		}
		catch (Exception e) {
			logger.error("WiseOS 环境 {} 获取资源使用状态失败：{}", server.getName(), e.getMessage());
		}

		return null;
	}
	
	/**
	 * Registers payload's host with WiseOS and returns the parsed envelope. Returns null when no
	 * address is available or the post throws. payload must be non-null, because its IP is read
	 * for logging before anything else.
	 */
	public AddAppServerToWiseOSResult addAppServerToWiseOS(AccessMode accessMode, WiseServer server, String token, AddAppServerPayload payload) {
		logger.info("WiseOS 环境 {} 添加应用服务器 {} 中...", server.getName(), payload.getCollectionHostIp());
		
		String address = this.getAvaliableIp(accessMode, server);
		if (address == null) {
			logger.error("WiseServer {} IP 不可达", server.getName());
			return null;
		}
		
		String url = this.httpUtils.schemaWrapper(String.format(ADD_APPSERVER_FORMAT, address));
		HttpHeaders headers = new HttpHeaders();
		headers.add("PARA_ATOKEN", token);
		// The JSON content type makes the map below go out as a JSON object with one key per
		// entry.
		headers.setContentType(MediaType.APPLICATION_JSON);
		// Only these six keys are sent. The payload's status, isPrivate and id never reach WiseOS
		// from this method.
		Map<String, String> map = new HashMap<String, String>();
		map.put("collectionHostIp", payload.getCollectionHostIp());
		map.put("collectionHostName", payload.getCollectionHostName());
		map.put("collectionHostOs", payload.getCollectionHostOs());
		// The password is always sent empty and the user name always as "@". Whatever the payload
		// holds for these two fields is ignored.
		map.put("collectionHostPassword", "");
		map.put("collectionHostType", payload.getCollectionHostType());
		map.put("collectionHostUserName", "@");
		
		HttpEntity<Map<String,String>> request = new HttpEntity<Map<String,String>>(map, headers);
		
		try {
			ResponseEntity<AddAppServerToWiseOSResult> response = this.httpUtils.getRestTemplateInstance(url)
					.postForEntity(url, request, AddAppServerToWiseOSResult.class);
			logger.info("WiseOS 环境 {} 添加应用服务器 {} 成功!", server.getName(), payload.getCollectionHostIp());
			return response.getBody();
		}
		catch (Exception e) {
			logger.error("WiseOS 环境 {} 添加应用服务器 {} 失败：{}", new Object[] { server.getName(), payload.getCollectionHostIp(), e.getMessage()});
		}

		return null;
	}
	
	/**
	 * Removes appServer from WiseOS. Returns null when no address is available or the request
	 * throws. appServer and server must be non-null, since both names are read for logging first.
	 */
	public NomalResult deleteAppServerToWiseOS(AccessMode accessMode, WiseServer server, String token, com.norvalio.main.api.model.console.AppServer appServer) {
		logger.info("WiseOS 环境 {} 删除应用服务器 {} 中...", server.getName(), appServer.getName());
		
		String address = this.getAvaliableIp(accessMode, server);
		if (address == null) {
			logger.error("WiseServer {} IP 不可达", server.getName());
			return null;
		}
		
		String url = this.httpUtils.schemaWrapper(String.format(DEL_APPSERVER_FORMAT, address, appServer.getRemoteId()));
		
		HttpHeaders headers = new HttpHeaders();
		headers.add("PARA_ATOKEN", token);
		// As in the status call, the entity exists to carry the token header.
		HttpEntity<String> request = new HttpEntity<String>("parameters", headers);
		
		// Failures are logged with the message only and turned into null. Callers must treat null
		// and a body with success false as separate outcomes.
		try {
			ResponseEntity<NomalResult> response = this.httpUtils.getRestTemplateInstance(url)
					.exchange(url, HttpMethod.DELETE, request, NomalResult.class);
			logger.info("WiseOS 环境 {} 删除应用服务器 {} 成功!", server.getName(), appServer.getName());
			return response.getBody();
		}
		catch (Exception e) {
			logger.error("WiseOS 环境 {} 删除应用服务器 {} 失败：{}", new Object[] { server.getName(), appServer.getName(), e.getMessage()});
		}

		return null;
	}

    /**
     * Sends an approve or reject decision for one task as a URL-encoded form. Returns null when no
     * address is found or when the POST throws. Otherwise it returns the parsed body, which can
     * still report success as false. Only the first bussdata entry and its first disk are sent, so
     * both lists must be non-empty.
     */
    public NomalResult approvalTask(AccessMode accessMode, WiseServer server, String token, Long approvalId,
            RequestPayload request, Boolean decision, String message) {
        logger.info("WiseOS 环境 {} 审批任务中...", server.getName());
        // A null address stops the call before any request is built, and the method returns null.
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // %d takes the task id. An id of 42 gives "<address>/api/v1/tasks/42/complete" before
        // schemaWrapper is applied.
        String url = httpUtils.schemaWrapper(String.format(VM_APPROVE_FORMAT, address, approvalId));
        HttpHeaders headers = new HttpHeaders();
        // The token passed by the caller goes in the PARA_ATOKEN header, as in the other two
        // calls.
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Keys use bracketed index paths such as request.bussdata[0].storage so the server can
        // bind them as a nested request object. RestTemplate writes a form-encoded body only from
        // a MultiValueMap, not from a plain Map.
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // These reads run before the try block. An empty bussdata or disks list, or a null entry,
        // therefore throws to the caller instead of producing null.
        map.add("request.bussdata[0].systemDataCenter", request.getBussdata().get(0).getSystemDataCenter());
        map.add("request.bussdata[0].dataCenterName", request.getBussdata().get(0).getDataCenterName());
        map.add("request.bussdata[0].storage", request.getBussdata().get(0).getStorage());
        map.add("request.bussdata[0].modelCpuCore", request.getBussdata().get(0).getModelCpuCore());
        map.add("request.bussdata[0].modelRamSize", request.getBussdata().get(0).getModelRamSize());
        map.add("request.bussdata[0].disks[0].disksize", request.getBussdata().get(0).getDisks().get(0).getDisksize());
        map.add("request.bussdata[0].comment", request.getBussdata().get(0).getComment());
        // A midnight time is appended to the date-only value, so "YYYY-MM-DD" is sent as
        // "YYYY-MM-DD 00:00". A value that already carries a time would end up with two.
        map.add("request.bussdata[0].startTime", request.getBussdata().get(0).getStartTime() + " 00:00");
        map.add("request.bussdata[0].endTime", request.getBussdata().get(0).getEndTime() + " 00:00");
        map.add("request.approvaltime", request.getApprovaltime());
        map.add("decision", decision);
        map.add("message", message);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);
        try {
            // Any exception from the call is logged by its message only and turned into null, so
            // callers cannot tell an unreachable server from a rejected request.
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url,
                    requestEntity, NomalResult.class);
            logger.info("WiseOS 环境 {} 审批任务成功！", server.getName());
            // getBody is null when the response has no body, which looks the same to callers as a
            // failure.
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 审批任务失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the current user's approval tasks. Returns null when no address is found or the
     * request throws, so callers must check for null before reading success or data.
     */
    public ApprovalTasksResult getApprovalTasks(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取我的任务中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_APPROVE_TASK_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<ApprovalTasksResult> result = httpUtils.getRestTemplateInstance(url).exchange(url,
                    HttpMethod.GET, entity, ApprovalTasksResult.class);
            logger.info("WiseOS 环境 {} 获取我的任务成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取我的任务失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the current user's VM requests. It has the same null-on-failure behaviour as
     * getApprovalTasks.
     */
    public VmRequestDetailsResult getVmRequests(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取我的请求中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_REQUEST_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<VmRequestDetailsResult> result = httpUtils.getRestTemplateInstance(url).exchange(url,
                    HttpMethod.GET, entity, VmRequestDetailsResult.class);
            logger.info("WiseOS 环境 {} 获取我的请求成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取我的请求失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the configuration tree for the tags listed in CONFIG_REQUEST_FORMAT. It returns null
     * in two cases that callers cannot tell apart: getAvaliableIp gives no address, or the
     * exchange throws. The other fetch methods follow the same contract.
     */
    public WiseServerConfigResult getWiseServerConfigs(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取系统配置中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        // Checked before any URL is built, so an unresolved address never reaches httpUtils.
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(CONFIG_REQUEST_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        // The token travels only in the PARA_ATOKEN header. None of the URLs carry it.
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            // The template is requested with the URL after schemaWrapper has run, so any choice it
            // makes sees the final URL.
            ResponseEntity<WiseServerConfigResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, WiseServerConfigResult.class);
            logger.info("WiseOS 环境 {} 获取系统配置成功！", server.getName());
            // getBody() can itself be null on a bodyless reply, and the success flag inside the
            // body is not checked before returning.
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取系统配置失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }


    /**
     * Same flow as getWiseServerConfigs, but against the flat settings endpoint with a flat item
     * list. It logs the same messages, so the log does not show which of the two endpoints was
     * called.
     */
    public WiseServerSystemConfigResult getWiseServerFlatConfigs(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取系统配置中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(FLAT_CONFIG_REQUEST_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<WiseServerSystemConfigResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, WiseServerSystemConfigResult.class);
            logger.info("WiseOS 环境 {} 获取系统配置成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取系统配置失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Fetches users/query/ with the token as the only input, and reads the reply as a single
     * UserInfoResult.
     */
    public UserInfoResult getUserInfo(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取用户信息中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(GET_USER_INFO_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<UserInfoResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, UserInfoResult.class);
            logger.info("WiseOS 环境 {} 获取用户信息成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取用户信息失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Builds ".../api/v1/subnets/forvmtemplate?templateId=N" from the template id. A null
     * templateId is formatted by %d as the text "null", so the request still goes out as
     * templateId=null.
     */
    public VmSubNetResult getTemplateSubnet(AccessMode accessMode, WiseServer server, String token, Long templateId) {
        logger.info("WiseOS 环境 {} 获取虚拟机子网中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_SUBNET_FORMAT, address, templateId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<VmSubNetResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, VmSubNetResult.class);
            logger.info("WiseOS 环境 {} 获取虚拟机子网成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取虚拟机子网失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }


    /**
     * Asks for one page of the VM list with no=1 and size=1000, ordered by id descending, for Own,
     * Assigned and LimitAssigned ownership. Only that first page is requested. The reply's page
     * field is kept on the result but is not read here.
     */
    public EnvVmListResult getDeployingVms(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取部署虚拟机列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_DEPLOYING_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<EnvVmListResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, EnvVmListResult.class);
            logger.info("WiseOS 环境 {} 获取部署虚拟机列表成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取部署虚拟机列表失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no address is available or when the POST throws. With RestTemplate's
     * default handling, a 4xx or 5xx status also throws. Otherwise it returns the response body as
     * deserialized, which may itself be null.
     */
    public VmRequestResult submitVmRequest(AccessMode accessMode, WiseServer server, String token, String params) {
        logger.info("WiseOS 环境 {} 提交虚拟机申请中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        // A null address means no request is sent at all.
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_REQ_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // The caller's string goes unchanged as the single form field "params". No JSON is built
        // here.
        map.add("params", params);

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<VmRequestResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, VmRequestResult.class);
            logger.info("WiseOS 环境 {} 提交虚拟机申请成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 提交虚拟机申失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    public VmOfflineRequestResult submitVmOfflineRequest(AccessMode accessMode, WiseServer server, String token, String vmId) {
        logger.info("WiseOS 环境 {} 提交虚拟机下线中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // The bean is fetched from the Spring context on each call rather than injected, since
        // this helper creates its own HttpUtils and holds no injected fields.
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        String url = httpUtils.schemaWrapper(String.format(VM_OFFLINE_REQ_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // The local VM id is resolved here. The remote side receives the VM's remote id and name,
        // not vmId.
        com.norvalio.main.api.model.console.VirtualMachine vm = virtualMachineManager.getById(vmId);
        JSONObject params = new JSONObject();
        params.put("deviceid", vm.getRemoteId());
        params.put("devicename", vm.getName());
        params.put("prjid", 0);
        params.put("businessDes", "管理员直接释放");
        params.put("reportfile", "");
        // Both timestamps are taken from the current time at minute precision, so seconds are
        // dropped.
        params.put("expectedDeliveryTime", DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"));
        params.put("createtime", DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"));
        params.put("approvaltime", "");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // The JSON object is sent as text inside one form field, next to a separate scatalogType
        // field.
        map.add("params", params.toString());
        map.add("scatalogType", "vm");

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<VmOfflineRequestResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, VmOfflineRequestResult.class);
            logger.info("WiseOS 环境 {} 提交虚拟机下线成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 提交虚拟机下线失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    public VmExtensionRequestResult submitVmExtensionRequest(AccessMode accessMode, WiseServer server, String token, String vmId, Date extension) {
        logger.info("WiseOS 环境 {} 提交虚拟机延期中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        String url = httpUtils.schemaWrapper(String.format(VM_EXTENSION_REQ_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        com.norvalio.main.api.model.console.VirtualMachine vm = virtualMachineManager.getById(vmId);
        JSONObject params = new JSONObject();
        // The requested extension time is formatted at minute precision, so any seconds in the
        // Date are lost.
        params.put("extension", DateUtil.formatDate(extension, "yyyy-MM-dd HH:mm"));
        params.put("devicename", vm.getName());
        params.put("deviceid", vm.getRemoteId());
        params.put("prjid", 1);
        params.put("endtime", "");
        params.put("reportfile", "");
        params.put("createtime", DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"));
        params.put("approvaltime", "");
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // Unlike the offline request, this form carries only the params field.
        map.add("params", params.toString());

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<VmExtensionRequestResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, VmExtensionRequestResult.class);
            logger.info("WiseOS 环境 {} 提交虚拟机延期成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 提交虚拟机延期失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Makes two stages of GET calls: first the environment list, then one cluster call per
     * environment. Returns null when no address is available, when the first call throws, or when
     * it reports failure. Callers must check for null.
     */
    public ClusterListResult getEnvList(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取集群列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(ENV_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        EnvListResult envListResult = null;
        try {
            ResponseEntity<EnvListResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, EnvListResult.class);
            envListResult = result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取集群列表失败：{}", server.getName(), e.getMessage());
            return null;
        }

        // Reached only when the environment list call succeeded. A failed or unsuccessful cluster
        // call for one environment is logged and skipped, so the result still reports success with
        // the clusters gathered so far. An empty environment list gives success with an empty
        // list.
        if (envListResult.success) {
            // Collect the clusters of every environment, tagging each with its environment's type and description
            List<EnvCluster> total = new ArrayList<>();
            for (Environment environment : envListResult.getData()) {
                // The url is reassigned for each environment. The same address and token are
                // reused for every cluster call.
                url = httpUtils.schemaWrapper(String.format(ENV_CLU_FORMAT, address, environment.getId()));
                HttpHeaders subHeaders = new HttpHeaders();
                subHeaders.add("PARA_ATOKEN", token);
                HttpEntity<String> subEntity = new HttpEntity<>("parameters", subHeaders);
                ClusterListResult clusterListResult = null;
                try {
                    ResponseEntity<ClusterListResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, subEntity, ClusterListResult.class);
                    clusterListResult = result.getBody();
                } catch (Exception e) {
                    logger.error("WiseOS 环境 {} 获取集群列表失败：{}", server.getName(), e.getMessage());
                }
                if (clusterListResult != null && clusterListResult.success) {
                    List<EnvCluster> subTotal = clusterListResult.getData();
                    for (EnvCluster clu : subTotal) {
                        // Overwrites any type and description the cluster response carried with
                        // the values from its environment.
                        clu.setType(environment.getType());
                        clu.setDescription(environment.getDescription());
                    }
                    total.addAll(subTotal);
                }
            }
            ClusterListResult clusterListResult = new ClusterListResult();
            clusterListResult.setSuccess(true);
            clusterListResult.setData(total);
            logger.info("WiseOS 环境 {} 获取集群列表成功！", server.getName());
            return clusterListResult;
        } else {
            return null;
        }
    }

    /**
     * Collects the VM templates of every service center on one server into a single result. It
     * returns null only when no reachable address is found or the service center list request
     * throws. Every other path returns success=true, even when the list call reported failure or
     * every per-center call failed; in those cases data is simply empty, so callers cannot tell
     * "no templates" from "all lookups failed".
     */
    public VmTemplateResult getVmTemplate(AccessMode accessMode, WiseServer server, String token){
        logger.info("WiseOS 环境 {} 获取虚拟机模板中...", server.getName());

        // The address depends on accessMode and the server record. Without one, no request is made
        // and the method returns null before any logging of a fetch attempt.
        String address = this.getAvaliableIp(accessMode, server);
        if (address == null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        VmTemplateResult vmResult = new VmTemplateResult();
        // Accumulates templates from all centers. It is handed to the result only after every
        // center has been tried, so a failure partway through still returns what was gathered
        // before and after it.
        List<VmTemplate> data = new ArrayList<>();
        String url = httpUtils.schemaWrapper(String.format(VM_SC_FORMAT, address));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        ServiceCenterResult serviceCenterResult = null;
        try {
            RestTemplate restTemplate = httpUtils.getRestTemplateInstance(url);
            ResponseEntity<ServiceCenterResult> result = restTemplate.exchange(url, HttpMethod.GET, entity, ServiceCenterResult.class);
            serviceCenterResult = result.getBody();
        }catch (Exception e){
            // A failure of the service center list aborts the whole call with null. Failures of
            // the per-center template calls below never do.
            logger.error("WiseOS 环境 {} 获取虚拟机模板失败：{}", server.getName(), e.getMessage());
            return null;
        }

        // A null body or success=false from the center list is not treated as an error. The loop
        // is skipped and an empty but successful result is returned.
        if (serviceCenterResult != null && serviceCenterResult.isSuccess()){
            for (ServiceCenter center : serviceCenterResult.getData()){
                String vmurl = httpUtils.schemaWrapper(String.format(VM_TEMP_FORMAT, address, center.getId()));

                HttpHeaders vmheaders = new HttpHeaders();
                vmheaders.add("PARA_ATOKEN", token);
                HttpEntity<String> vmentity = new HttpEntity<>("parameters", vmheaders);

                // Each center is fetched on its own. An exception here is logged and drops only
                // that center's templates, and the loop goes on with the next center. A response
                // with no body also ends up here, because isSuccess() is then called on null.
                try{
                    RestTemplate restTemplate = httpUtils.getRestTemplateInstance(url);
                    ResponseEntity<VmTemplateResult> vmresult = restTemplate.exchange(vmurl, HttpMethod.GET, vmentity, VmTemplateResult.class);
                    VmTemplateResult vmresultBody = vmresult.getBody();
                    if (vmresultBody.isSuccess()){
                        // Templates are appended in center order, then in response order. The same
                        // template seen under two centers is kept twice, with different scId
                        // values.
                        for (VmTemplate temp : vmresultBody.getData()){
                            // Each template is stamped with the center and server it came from,
                            // overwriting whatever the response carried in these fields. Templates
                            // merged from several centers and servers stay distinguishable only
                            // because of this.
                            temp.setScId(center.getId());
                            temp.setScName(center.getName());
                            temp.setScDescri(center.getDescription());
                            temp.setWiseServerId(server.getId());
                            temp.setRegionId(server.getRegionId());
                            temp.setZoneId(server.getZoneId());

                            data.add(temp);
                        }
                    }
                }catch (Exception e){
                    logger.error("WiseOS 环境 {} 获取虚拟机模板失败：{}", server.getName(), e.getMessage());
                }
            }
        }

        // Success is set unconditionally here. It reflects only that the center list was fetched
        // without an exception, not that any template call succeeded.
        vmResult.setData(data);
        vmResult.setSuccess(true);

        logger.info("WiseOS 环境 {} 获取虚拟机模板成功！", server.getName());
        return vmResult;
    }

    /**
     * Returns the response body as delivered, including one with success=false or a null body, so
     * callers must check it themselves. It returns null only when no address is reachable or the
     * request throws. The success log below is written whenever the exchange returns without an
     * exception, whatever the body says.
     */
    public EnvHostListResult getEnvHosts(AccessMode accessMode, WiseServer server, String token, Long clusterId){
        logger.info("WiseOS 环境 {} 获取集群主机中...", server.getName());

        String address = this.getAvaliableIp(accessMode, server);
        if (address == null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url = httpUtils.schemaWrapper(String.format(ENV_HOST_FORMAT, address, clusterId));

        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        try {
            RestTemplate restTemplate = httpUtils.getRestTemplateInstance(url);
            ResponseEntity<EnvHostListResult> result = restTemplate.exchange(url, HttpMethod.GET, entity, EnvHostListResult.class);

            logger.info("WiseOS 环境 {} 获取集群主机成功！", server.getName());
            return result.getBody();
        }catch (Exception e){
            logger.error("WiseOS 环境 {} 获取集群主机失败：{}", server.getName(), e.getMessage());
        }

        return null;
    }

    /**
     * Lists every VM of one cluster in a single unpaged request, excluding templates and including
     * service status. Returns null when no address is usable or the call fails.
     */
    public EnvVmListResult getEnvVms(AccessMode accessMode, WiseServer server, String token, Long clusterId) {
        logger.debug("WiseOS 环境 {} 获取集群虚拟机中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        // A null address is treated as unreachable. Nothing is sent, and the caller gets the same
        // null as for a failed request.
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(ENV_VM_FORMAT, address, clusterId));
        HttpHeaders headers = new HttpHeaders();
        // The token travels only in the PARA_ATOKEN header.
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<EnvVmListResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, EnvVmListResult.class);
            logger.debug("WiseOS 环境 {} 获取集群虚拟机成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取集群虚拟机失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Fetches one VM by id. Returns null when no address is usable or the call fails. Unlike
     * getEnvVms, this logs at info level.
     */
    public VmDetailResult getVmDetail(AccessMode accessMode, WiseServer server, String token, Long vmId) {
        logger.info("WiseOS 环境 {} 获取虚拟机状态中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_DETAIL_FORMAT, address, vmId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<VmDetailResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, VmDetailResult.class);
            logger.info("WiseOS 环境 {} 获取虚拟机状态成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取虚拟机状态失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Reads the SessionRecycleService config of one VM. Returns null on an unusable address or a
     * failed call.
     */
    public CpuConfigResult getVmCpuConfig(AccessMode accessMode, WiseServer server, String token, Long vmId) {
        logger.info("WiseOS 环境 {} 获取虚拟机CPU阈值中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(GET_VM_CPU_CONFIG, address, vmId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<CpuConfigResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, CpuConfigResult.class);
            logger.info("WiseOS 环境 {} 获取虚拟机CPU阈值成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取虚拟机CPU阈值失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Replaces the SessionRecycleService config of one VM with a PUT. Returns the server's result,
     * or null on an unusable address or a failed call.
     */
    public NomalResult setVmCpuConfig(AccessMode accessMode, WiseServer server, String token, Long vmId, boolean enabled, int recycleSeconds, int lowCpuThreshold) {
        logger.info("WiseOS 环境 {} 设置虚拟机CPU阈值中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(SET_VM_CPU_CONFIG, address, vmId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        // The body is sent as JSON. Only the PUT requests set this content type.
        headers.setContentType(MediaType.APPLICATION_JSON);

        // Only enabled, recycleSeconds and lowCpuThreshold come from the caller. Interval is
        // always 60, and recordLog and powerOffMode are always true, so whatever a prior
        // getVmCpuConfig read back for those three is overwritten. The rdserver and rdesktop
        // setters build the same body and must be kept in step with this one.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // This serviceName must match the subServiceName in the GET_*_CPU_CONFIG query, or a later
        // read will not return the config written here.
        map.put("serviceName", "SessionRecycleService");
        map.put("enabled", enabled);
        Map<String, Object> submap = new LinkedHashMap<String, Object>();
        submap.put("interval", 60);
        submap.put("recycleSeconds", recycleSeconds);
        submap.put("lowCpuThreshold", lowCpuThreshold);
        submap.put("recordLog", true);
        submap.put("powerOffMode", true);
        map.put("properties", submap);

        HttpEntity<Map<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<NomalResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.PUT, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 设置虚拟机CPU阈值成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 设置虚拟机CPU阈值失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Same as getVmCpuConfig, but for an rdserver id.
     */
    public CpuConfigResult getAppServerCpuConfig(AccessMode accessMode, WiseServer server, String token, Long appServerId) {
        logger.info("WiseOS 环境 {} 获取应用服务器CPU阈值中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(GET_RDSERVER_CPU_CONFIG, address, appServerId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<CpuConfigResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, CpuConfigResult.class);
            logger.info("WiseOS 环境 {} 获取应用服务器CPU阈值成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取应用服务器CPU阈值失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Same as setVmCpuConfig, including the fixed interval, recordLog and powerOffMode values, but
     * for an rdserver id.
     */
    public NomalResult setAppServerCpuConfig(AccessMode accessMode, WiseServer server, String token, Long appServerId, boolean enabled, int recycleSeconds, int lowCpuThreshold) {
        logger.info("WiseOS 环境 {} 设置应用服务器CPU阈值中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(SET_RDSERVER_CPU_CONFIG, address, appServerId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_JSON);

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("serviceName", "SessionRecycleService");
        map.put("enabled", enabled);
        Map<String, Object> submap = new LinkedHashMap<String, Object>();
        submap.put("interval", 60);
        submap.put("recycleSeconds", recycleSeconds);
        submap.put("lowCpuThreshold", lowCpuThreshold);
        submap.put("recordLog", true);
        submap.put("powerOffMode", true);
        map.put("properties", submap);

        HttpEntity<Map<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<NomalResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.PUT, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 设置应用服务器CPU阈值成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 设置应用服务器CPU阈值失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Same as getVmCpuConfig, but for an rdesktop id.
     */
    public CpuConfigResult getRDesktopCpuConfig(AccessMode accessMode, WiseServer server, String token, Long desktopId) {
        logger.info("WiseOS 环境 {} 获取物理服务器CPU阈值中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(GET_RDESKTOP_CPU_CONFIG, address, desktopId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<CpuConfigResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, CpuConfigResult.class);
            logger.info("WiseOS 环境 {} 获取物理服务器CPU阈值成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取物理服务器CPU阈值失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Same as setVmCpuConfig, including the fixed interval, recordLog and powerOffMode values, but
     * for an rdesktop id.
     */
    public NomalResult setRDesktopCpuConfig(AccessMode accessMode, WiseServer server, String token, Long desktopId, boolean enabled, int recycleSeconds, int lowCpuThreshold) {
        logger.info("WiseOS 环境 {} 设置物理服务器CPU阈值中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(SET_RDESKTOP_CPU_CONFIG, address, desktopId));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_JSON);

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("serviceName", "SessionRecycleService");
        map.put("enabled", enabled);

        Map<String, Object> submap = new LinkedHashMap<String, Object>();
        submap.put("interval", 60);
        submap.put("recycleSeconds", recycleSeconds);
        submap.put("lowCpuThreshold", lowCpuThreshold);
        submap.put("recordLog", true);
        submap.put("powerOffMode", true);
        map.put("properties", submap);

        HttpEntity<Map<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<NomalResult> result = httpUtils.getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.PUT, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 设置物理服务器CPU阈值成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 设置物理服务器CPU阈值失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Reads the VM list of one host. Null means either no usable address or a failed request.
     * Callers must check for null before reading success.
     */
    public EnvHostVmListResult getEnvHostVms(AccessMode accessMode, WiseServer server, String token, Long hostId){
        logger.info("WiseOS 环境 {} 获取主机中虚拟机列表中...", server.getName());
        String address=getAvaliableIp(accessMode, server);
        // No request is made without an address, and the caller gets the same null as for a failed
        // call.
        if(address==null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url =httpUtils.schemaWrapper( String.format(ENV_HOST_VM_FORMAT, address, hostId));

        HttpHeaders headers =new HttpHeaders();

        // Every call authenticates with the token in the PARA_ATOKEN header rather than in the URL
        // or body.
        headers.add("PARA_ATOKEN", token);

        HttpEntity<String> entity =new HttpEntity<String>("parameters",headers);

        try{
            ResponseEntity<EnvHostVmListResult> result=httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, EnvHostVmListResult.class);
            logger.info("WiseOS 环境 {} 获取主机中虚拟机列表成功！", server.getName());
            // Any exception, including an error status, ends in the catch, so a returned body came
            // from a successful exchange.
            return result.getBody();

        }catch(Exception e){
            logger.error("WiseOS 环境 {} 获取主机中虚拟机列表失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Reads hardware details of one host. It follows the same null rules as getEnvHostVms.
     */
    public HostInfoResult getHostInfo(AccessMode accessMode, WiseServer server, String token, Long hostId){
        logger.info("WiseOS 环境 {} 获取主机详情中...", server.getName());
        String address=getAvaliableIp(accessMode, server);
        if(address==null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }

        String url =httpUtils.schemaWrapper( String.format(ENV_HOST_INFO_FORMAT, address, hostId));

        HttpHeaders headers =new HttpHeaders();

        headers.add("PARA_ATOKEN", token);

        HttpEntity<String> entity =new HttpEntity<String>("parameters",headers);

        try{
            ResponseEntity<HostInfoResult> result=httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, HostInfoResult.class);
            logger.info("WiseOS 环境 {} 获取主机详情成功！", server.getName());
            return result.getBody();

        }catch(Exception e){
            logger.error("WiseOS 环境 {} 获取主机详情失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Grants apps to users or teams in a JSON POST. The three arguments are passed through as
     * single strings. Returns null on no address or on any request failure.
     */
    public NomalResult assignUserApp(AccessMode accessMode, WiseServer server, String token, String userNames, String appIds, String teamIds){
        logger.info("WiseOS 环境 {} 为用户 {} 应用 {} 授权中...", server.getName(), userNames, appIds);
        String address=getAvaliableIp(accessMode, server);
        if(address==null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url =httpUtils.schemaWrapper( String.format(ASSIGN_APP_FORMAT, address));
        HttpHeaders headers =new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        // All three keys are always put, so a null argument is still sent as a key.
        Map<String,String> map=new HashMap<>();
        map.put("userNames",userNames);
        map.put("appIds",appIds);
        map.put("teamIds",teamIds);

        HttpEntity<Map<String,String>> request =new HttpEntity<Map<String,String>>(map, headers);

        try{
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 为用户 {} 应用 {} 授权成功！", server.getName(), userNames, appIds);
            return response.getBody();

        }catch(Exception e){
            logger.error("WiseOS 环境 {} 为用户 {} 应用 {} 授权失败：{}", server.getName(), userNames, appIds, e.getMessage());
            return null;
        }
    }

    /**
     * Assigns one VM to one user with a form-encoded PUT. Returns null on no address or on any
     * request failure.
     */
    public NomalResult assignUserVm(AccessMode accessMode, WiseServer server, String token, String userName, String vmId){
        logger.info("WiseOS 环境 {} 为用户 {} 应用 {} 授权中...", server.getName(), userName, vmId);
        String address=getAvaliableIp(accessMode, server);
        if(address==null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // vmId becomes the last path segment exactly as given.
        String url =httpUtils.schemaWrapper( String.format(ASSIGN_VM_FORMAT, address, vmId));
        HttpHeaders headers =new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        // This call sends form fields, unlike the JSON body used for app assignment.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String,Object> map=new LinkedMultiValueMap<>();
        map.add("userName",userName);

        HttpEntity<MultiValueMap<String,Object>> request = new HttpEntity<MultiValueMap<String,Object>>(map, headers);

        try{
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.PUT, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 为用户 {} 虚拟机 {} 授权成功！", server.getName(), userName, vmId);
            return response.getBody();

        }catch(Exception e){
            logger.error("WiseOS 环境 {} 为用户 {} 虚拟机 {} 授权失败：{}", server.getName(), userName, vmId, e.getMessage());
            return null;
        }
    }

    /**
     * Powers a physical server. Model 1 posts to the poweron path and model 2 to the poweroff
     * path. Returns null when no address is available or the request throws.
     */
    public NomalResult physicsServerPower(AccessMode accessMode, WiseServer server, String token, Long physicsServerId, Integer model){
        logger.info("WiseOS 环境 {} 操作物理云工作站{} 电源 {} 中...", server.getName(), physicsServerId, model);
        String address=getAvaliableIp(accessMode, server);
        if(address==null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // The url is built only for model 1 or 2.
        String url = null;
        if(model==1){
            url = httpUtils.schemaWrapper(String.format(PS_POWERON_FORMAT, address, physicsServerId));
        }
        if(model==2){
            url = httpUtils.schemaWrapper(String.format(PS_POWEROFF_FORMAT, address, physicsServerId));
        }

        HttpHeaders headers =new HttpHeaders();

        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        HttpEntity<String> entity =new HttpEntity<String>("parameters",headers);

        try{
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, entity, NomalResult.class);
            logger.info("WiseOS 环境 {} 操作物理云工作站{} 电源成功！", server.getName(), physicsServerId);
            return response.getBody();

        }catch(Exception e){
            logger.error("WiseOS 环境 {} 操作物理云工作站{} 电源失败：{}", server.getName(), physicsServerId, e.getMessage());
            return null;
        }
    }

    /**
     * Powers a VM through one shared request endpoint. Model 2 sends poweroff and 3 sends reboot.
     * Every other value, including 1, sends poweron. Returns null when no address is available or
     * the request throws.
     */
    public PowerResult devicePower(AccessMode accessMode, WiseServer server, String token, Long vmId, Integer model, boolean cloud){
        logger.info("WiseOS 环境 {} 操作云工作站{} 电源 {} 中...", server.getName(), vmId, model);
        String address=getAvaliableIp(accessMode, server);
        if(address==null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_POWER_FORMAT, address));

        HttpHeaders headers =new HttpHeaders();

        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Starts as poweron so that an unmatched model still yields a valid action.
        String action = "poweron";
        if(model==1){
            action = "poweron";
        }
        if(model==2){
            action = "poweroff";
        }
        if(model==3){
            action = "reboot";
        }

        // A new mapper on each call turns params into the JSON text that goes in the form field.
        ObjectMapper objectMapper = new ObjectMapper();

        Map<String,Object> params = new HashMap<>();
        params.put("deviceid",vmId);
        params.put("action", action);
        params.put("cloud", cloud);

        // The server reads a single form field "params" whose value is a JSON string. For vmId 42,
        // model 2 and cloud true it is {"deviceid":42,"action":"poweroff","cloud":true}, with key
        // order set by the HashMap.
        MultiValueMap<String,Object> map=new LinkedMultiValueMap<>();
        try {
            map.add("params",objectMapper.writeValueAsString(params));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        HttpEntity<MultiValueMap<String,Object>> request = new HttpEntity<MultiValueMap<String,Object>>(map, headers);

        try{
            ResponseEntity<PowerResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, PowerResult.class);
            logger.info("WiseOS 环境 {} 操作云工作站{} 电源 {} 成功！", server.getName(), vmId, action);
            return response.getBody();

        }catch(Exception e){
            logger.error("WiseOS 环境 {} 操作云工作站{} 电源 {} 失败：{}", server.getName(), vmId, action, e.getMessage());
            return null;
        }
    }

    /**
     * Removes app grants. It takes the same body shape and null rules as assignUserApp, but posts
     * to the unassign path.
     */
    public NomalResult unassignUserApp(AccessMode accessMode, WiseServer server, String token, String userNames, String appIds, String teamIds){
        logger.info("WiseOS 环境 {} 为用户 {} 应用 {} 移出授权中...", server.getName(), userNames, appIds);
        String address=getAvaliableIp(accessMode, server);
        if(address==null){
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url =httpUtils.schemaWrapper( String.format(UNASSIGN_APP_FORMAT, address));
        HttpHeaders headers =new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<String,String> map=new HashMap<>();
        map.put("userNames",userNames);
        map.put("appIds",appIds);
        map.put("teamIds",teamIds);

        HttpEntity<Map<String,String>> request =new HttpEntity<Map<String,String>>(map, headers);

        try{
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, NomalResult.class);
            logger.info("WiseOS 环境 {} 为用户 {} 应用 {} 移出授权成功！", server.getName(), userNames, appIds);
            return response.getBody();

        }catch(Exception e){
            logger.error("WiseOS 环境 {} 为用户 {} 应用 {} 移出授权失败：{}", server.getName(), userNames, appIds, e.getMessage());
            return null;
        }
    }

    /*-----------------------------------公开方法-----------------------------------*/
    public GuacamoleResult getPhysicsServerGuacamoleView(AccessMode accessMode, WiseServer server, String token, String guacToken, String password, Long poolId, Map<String, Object> params) {
        // The second placeholder logs poolId, not a server id.
        logger.info("WiseOS 环境 {} 获取服务器 {} WebView中...", server.getName(), poolId);
        // A null address means no address is usable for this access mode, so nothing is sent.
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(PHYSICSSERVER_GUACAMOLE_VIEW_FORMAT, address));
        ObjectMapper mapper = new ObjectMapper();
        HttpHeaders headers = new HttpHeaders();
        // Every WiseOS call carries the caller's access token in PARA_ATOKEN. Without it the
        // request goes out unauthenticated.
        headers.add("PARA_ATOKEN", token);
        // The explicit content type keeps the body form-encoded. Without it Spring may pick
        // multipart because the form values are not all strings.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("poolId", poolId);
        map.add("userPassword", password);
        map.add("guacToken", guacToken);
        // With null params the paramsJson field is left out entirely rather than sent empty.
        if(params != null) {
            try {
                map.add("paramsJson", mapper.writeValueAsString(params));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            // Any failure, including an HTTP error status, ends in the catch and returns null. A
            // 2xx reply with no body also returns null.
            ResponseEntity<GuacamoleResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, GuacamoleResult.class);
            logger.info("WiseOS 环境 {} 获取服务器 {} WebView成功！", server.getName(), poolId);
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取服务器 {} WebView失败：{}", server.getName(), poolId, e.getMessage());
            return null;
        }
    }

    /**
     * Same flow as the pool view, but only rdServerId is sent: no password, guacToken or extra
     * params.
     */
    public GuacamoleResult getServerGuacamoleView(AccessMode accessMode, WiseServer server, String token, Long rdServerId) {
        logger.info("WiseOS 环境 {} 获取服务器 {} WebView中...", server.getName(), rdServerId);
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(SERVER_GUACAMOLE_VIEW_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("rdServerId", rdServerId);
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<GuacamoleResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, GuacamoleResult.class);
            logger.info("WiseOS 环境 {} 获取服务器 {} WebView成功！", server.getName(), rdServerId);
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取服务器 {} WebView失败：{}", server.getName(), rdServerId, e.getMessage());
            return null;
        }
    }

    public GuacamoleResult getGuacamoleView(AccessMode accessMode, WiseServer server, String token, String guacToken, String password, Long appId, Map<String, Object> params) {
        logger.info("WiseOS 环境 {} 获取WebView中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(GUACAMOLE_VIEW_FORMAT, address));
        ObjectMapper mapper = new ObjectMapper();
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("appId", appId);
        map.add("userPassword", password);
        // Always asks WiseOS not to open the app directly; the value is fixed here, not taken from
        // the caller.
        map.add("directOpen", false);
        map.add("guacToken", guacToken);
        if(params != null) {
            try {
                map.add("paramsJson", mapper.writeValueAsString(params));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<GuacamoleResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, GuacamoleResult.class);
            logger.info("WiseOS 环境 {} 获取WebView成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取WebView失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    public GuacamoleResult getDesktopGuacamoleView(AccessMode accessMode, WiseServer server, String token, Long serverId, User user) {
        logger.info("WiseOS 环境 {} 获取桌面WebView中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // Unlike the other views, this posts to the VDI connect service, and all settings travel
        // as one JSON string in the "params" form field.
        String url = httpUtils.schemaWrapper(String.format(VDI_VIEW_FORMAT, address));
        ObjectMapper mapper = new ObjectMapper();
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        Map<String, Object> params = new HashMap<>();
        // serverId is sent as the desktop's deviceid. The WiseServer argument only decides where
        // the request is sent.
        params.put("deviceid", serverId);
        // Fixed to an RDP session opened through the web view, not a local RDP client, with saving
        // turned off.
        params.put("protocol", "rdp");
        params.put("useRdpClient", false);
        params.put("vdiType", "vm");
        params.put("username", user.getUsername());
        // The user's platform password goes inside the JSON body, so this body should not be
        // logged.
        params.put("password", user.getPlatpwd());
        params.put("save", false);
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        try {
            map.add("params", mapper.writeValueAsString(params));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
        try {
            ResponseEntity<GuacamoleResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url, request, GuacamoleResult.class);
            logger.info("WiseOS 环境 {} 获取桌面WebView成功！", server.getName());
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取桌面WebView失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }
    
    public VmsResult getVmsList(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取虚拟机列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VMS_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        // The entity exists to carry the token header on a GET. The string body is not part of the
        // query.
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<VmsResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, VmsResult.class);
            logger.info("WiseOS 环境 {} 获取虚拟机列表成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取虚拟机列表失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    public VmMenuResult getVmsMenu(AccessMode accessMode, WiseServer server, String token, Long desktopId, boolean refresh) {
        logger.info("WiseOS 环境 {} 获取虚拟机目录列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // useCache is the inverse of refresh: refresh=true sends useCache=False, which makes
        // WiseOS rebuild the menu instead of serving a cached one.
        String url = httpUtils.schemaWrapper(String.format(VM_MENU_FORMAT, address, desktopId, refresh? "False": "True"));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<VmMenuResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, VmMenuResult.class);
            logger.info("WiseOS 环境 {} 获取虚拟机目录列表成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取虚拟机目录列表失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    public VmAppIconResult getVmAppIcon(AccessMode accessMode, WiseServer server, String token, Long desktopId, String app) {
        logger.info("WiseOS 环境 {} 获取应用图标中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_MENU_FORMAT, address, desktopId, app));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<VmAppIconResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, VmAppIconResult.class);
            logger.info("WiseOS 环境 {} 获取应用图标成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取应用图标失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Argument order is server, username, token, while getAppsList takes server, token. Two
     * adjacent Strings here are easy to swap by mistake.
     */
    public AppsResult getAppsListByUsername(AccessMode accessMode, WiseServer server, String username, String token) {
        logger.info("WiseOS 环境 {} 获取用户应用列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // The username is placed into the path exactly as given. A slash in it would add an extra
        // path segment.
        String url = httpUtils.schemaWrapper(String.format(USER_APPS_FORMAT, address, username));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<AppsResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, AppsResult.class);
            logger.info("WiseOS 环境 {} 获取用户应用列表成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取用户应用列表失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }
    
    /**
     * Lists all published apps through rdapps/all, not filtered by user.
     */
    public AppsResult getAppsList(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取应用列表中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if(address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(APPS_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        try {
            ResponseEntity<AppsResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET, entity, AppsResult.class);
            logger.info("WiseOS 环境 {} 获取应用列表成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取应用列表失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no reachable address is found or the request throws. Otherwise it returns
     * the response body as sent.
     */
    public AppIconResult getAppIcon(AccessMode accessMode, WiseServer server, String token, Long appId) {
        logger.info("WiseOS 环境 {} 获取应用图标中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(APP_ICON_FORMAT, address, appId));
        HttpHeaders headers = new HttpHeaders();
        // The server reads the login token from this header rather than from a cookie or the query
        // string.
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<AppIconResult> result = httpUtils
                    .getRestTemplateInstance(url)
                    .exchange(url, HttpMethod.GET, entity, AppIconResult.class);
            logger.info("WiseOS 环境 {} 获取应用图标成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取应用图标失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Logs the user in to every server in parallel and returns a map of server id to login.
     * Returns null for an empty server list or on any exception, and an empty map when no server
     * accepted the credentials.
     */
    public ConcurrentHashMap<String, LoginBean> verifyWiseOSLogin(AccessMode accessMode, List<WiseServer> wiseServers, String username, String password) {
        if (wiseServers.size() == 0) {
            return null;
        }
        logger.info("验证 WiseOS 环境 用户 {} 登录中...", username);
        try {
            ConcurrentHashMap<String, LoginBean> result = new ConcurrentHashMap<>();
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // The pool is capped at 10 threads, so with 25 servers only 10 logins run at once and
            // the other 15 wait in the queue. An empty list never reaches here because of the
            // early return above.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                LoginRunnable runnable = new LoginRunnable(latch, result, wiseServers.get(i), username, password, accessMode);
                executorService.submit(runnable);
            }
            // Returns only after every submitted runnable has reached latch.countDown(). Each
            // runnable therefore has to count down on every path, including when its login or
            // fetch fails.
            latch.await();
            executorService.shutdown();
            return result;
        } catch (Exception e) {
            logger.error("验证 WiseOS 环境 用户 {} 登录失败：{}", username, e.getMessage());
            return null;
        }
    }

    /**
     * Logs the user in to each server and merges all of their desktops into one list. Servers
     * where login or listing fails add nothing. Any exception yields an empty list.
     */
    public List<com.norvalio.main.api.model.console.VirtualMachine> mergeDesktops(AccessMode accessMode, List<WiseServer> wiseServers, String username, String password) {
        ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.VirtualMachine>> result = new ConcurrentHashMap<>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // An empty server list makes newFixedThreadPool(0) throw IllegalArgumentException,
            // which the catch below turns into an empty list. Pool size is capped at 10 threads.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                DesktopRunnable runnable = new DesktopRunnable(latch, result, wiseServers.get(i), username, password, accessMode);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
            // Flattens the per-server lists into the identity list. The stream is sequential, so
            // mutating the identity is fine. The result follows the map's iteration order, not the
            // order of wiseServers.
            List<com.norvalio.main.api.model.console.VirtualMachine> finalDesktops = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalDesktops;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Collects the application servers and their remote apps from every server into one list. Any
     * exception, including an empty server list, yields an empty list.
     */
    public List<com.norvalio.main.api.model.console.AppServer> mergeRdServers(AccessMode accessMode, List<WiseServer> wiseServers) {
        ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.AppServer>> result = new ConcurrentHashMap<>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                AppServerRunnable runnable = new AppServerRunnable(latch, result, wiseServers.get(i), accessMode);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
            List<com.norvalio.main.api.model.console.AppServer> finalAppServers = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalAppServers;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Collects VM templates from every server, tagging each with its server's region, zone and
     * private flag. privatePeriod maps server id to the period used for private servers.
     */
    public List<VmTemplate> mergeVmTemplate(AccessMode accessMode, List<WiseServer> wiseServers, String username, String password, Map<String, Date> privatePeriod) {
        ConcurrentHashMap<String, List<VmTemplate>> result = new ConcurrentHashMap<>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                VmTemplateRunnable runnable = new VmTemplateRunnable(latch, result, wiseServers.get(i), username, password, privatePeriod, accessMode);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
            List<VmTemplate> finalApps = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalApps;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Same fan-out and merge as the other merge methods. An empty list or any exception yields an
     * empty list.
     */
    public List<RdApp> mergeRdApps(AccessMode accessMode, List<WiseServer> wiseServers, String username, String password) {
        ConcurrentHashMap<String, List<RdApp>> result = new ConcurrentHashMap<>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); i++) {
                AppRunnable runnable = new AppRunnable(latch, result, wiseServers.get(i), username, password, accessMode);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();
            List<RdApp> finalApps = result.values().stream().reduce(new ArrayList<>(), (a, b) -> {
                a.addAll(b);
                return a;
            });
            return finalApps;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Gathers VM templates from all servers in parallel into a single list.
     */
    public VmTemplateResult mergeTemplates(AccessMode accessMode, List<WiseServer> wiseServers) {
        ConcurrentHashMap<String, List<VmTemplate>> result = new ConcurrentHashMap<>();
        VmTemplateResult vmTemplateResult = new VmTemplateResult(true, new ArrayList<>());
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // Pool size is the server count capped at 10, so 25 servers run on 10 threads and 3
            // servers run on 3. An empty list asks for a pool of 0 threads. newFixedThreadPool
            // rejects that with IllegalArgumentException, and the catch below then returns the
            // empty result.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i=0;i<wiseServers.size();i++) {
                TemplateRunnable runnable = new TemplateRunnable(latch, result, wiseServers.get(i), accessMode);
                executorService.submit(runnable);
            }
            // Each TemplateRunnable counts the latch down once, so this returns only after every
            // server has been tried. Shutdown then finds no pending tasks.
            latch.await();
            executorService.shutdown();

            // Servers that failed login or listing left no entry, so they add nothing and success
            // stays true. The order across servers follows the map's iteration order, not the
            // order of the input list.
            for (List<VmTemplate> vms : result.values()) {
                vmTemplateResult.getData().addAll(vms);
            }
            return vmTemplateResult;
        } catch (Exception e) {
            return vmTemplateResult;
        }
    }

    /**
     * Queries every server in parallel for the given user's resource state over the time range and
     * returns one StateObject per server id. Servers that fail are simply missing from the map.
     */
    public Map<String, StateObject> mergeResourceLogs(AccessMode accessMode, List<WiseServer> wiseServers, String username, DateTime startTime, DateTime endTime) {
        // Returns before the pool is built, because a pool of 0 threads would throw
        // IllegalArgumentException.
        if (wiseServers.size() == 0) {
            return new HashMap<String, StateObject>();
        }

        ConcurrentHashMap<String, StateObject> result = new ConcurrentHashMap<String, StateObject>();
        try {
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            // Same cap as mergeTemplates: at most 10 servers are queried at once, and the rest
            // wait in the pool's queue.
            ExecutorService executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i=0;i<wiseServers.size();i++) {
                ResourceRunnable runnable = new ResourceRunnable(latch, result, wiseServers.get(i), accessMode, username, startTime, endTime);
                executorService.submit(runnable);
            }
            latch.await();
            executorService.shutdown();

            // The ConcurrentHashMap filled by the workers is returned as is. After the await, no
            // worker writes to it again.
            return result;
        } catch (Exception e) {
            // On failure any partial results are dropped and an empty map is returned.
            e.printStackTrace();
            return new HashMap<String, StateObject>();
        }
    }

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
	 * Response envelope for the resource-status call. Check success before reading data, since
	 * data can be null when the call reports failure or the field is absent.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ResourceStateResult {
		private StateObject data;
		private boolean success;
		private String msg;
		
		public StateObject getData() {
			return data;
		}
		
		public boolean isSuccess() {
			return success;
		}
		
		public String getMsg() {
			return msg;
		}
		
		public void setData(StateObject data) {
			this.data = data;
		}
		
		public void setSuccess(boolean success) {
			this.success = success;
		}
		
		public void setMsg(String msg) {
			this.msg = msg;
		}
		
		public ResourceStateResult() {
		}
		
		public ResourceStateResult(StateObject data, boolean success, String msg) {
			this.data = data;
			this.success = success;
			this.msg = msg;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class StateObject {
		/**
		 * These lists have no default, so any one of them is null when the response omits it.
		 * Callers must null-check each before iterating.
		 */
		private List<VmStateLog> vmConnections;
		private List<AppStateLog> appConnections;
		private List<DesktopStateLog> desktopConnections;
		
		public List<VmStateLog> getVmConnections() {
			return vmConnections;
		}
		
		public List<AppStateLog> getAppConnections() {
			return appConnections;
		}
		
		public List<DesktopStateLog> getDesktopConnections() {
			return desktopConnections;
		}
		
		public void setVmConnections(List<VmStateLog> vmConnections) {
			this.vmConnections = vmConnections;
		}
		
		public void setAppConnections(List<AppStateLog> appConnections) {
			this.appConnections = appConnections;
		}
		
		public void setDesktopConnections(List<DesktopStateLog> desktopConnections) {
			this.desktopConnections = desktopConnections;
		}
		
		public StateObject() {
		}
		
		public StateObject(List<VmStateLog> vmConnections, List<AppStateLog> appConnections, List<DesktopStateLog> desktopConnections) {
			this.vmConnections = vmConnections;
			this.appConnections = appConnections;
			this.desktopConnections = desktopConnections;
		}

		
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class VmStateLog {
		private long logId;
		private String user;
		private String clientHostName;
		private long vmId;
		/**
		 * Start and end times are kept as the raw strings from the response and are not parsed
		 * here.
		 */
		private String startTime;
		private String endTime;
		private String vmIp;
		private String vmName;
		
		public long getLogId() {
			return logId;
		}
		
		public String getUser() {
			return user;
		}
		
		public String getClientHostName() {
			return clientHostName;
		}
		
		public long getVmId() {
			return vmId;
		}
		
		public String getStartTime() {
			return startTime;
		}
		
		public String getEndTime() {
			return endTime;
		}
		
		public String getVmIp() {
			return vmIp;
		}
		
		public String getVmName() {
			return vmName;
		}
		
		public void setLogId(long logId) {
			this.logId = logId;
		}
		
		public void setUser(String user) {
			this.user = user;
		}
		
		public void setClientHostName(String clientHostName) {
			this.clientHostName = clientHostName;
		}
		
		public void setVmId(long vmId) {
			this.vmId = vmId;
		}
		
		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}
		
		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}
		
		public void setVmIp(String vmIp) {
			this.vmIp = vmIp;
		}
		
		public void setVmName(String vmName) {
			this.vmName = vmName;
		}
		
		public VmStateLog() {
		}
		
		public VmStateLog(long logId, String user, String clientHostName, long vmId, String startTime, String endTime, String vmIp, String vmName) {
			this.logId = logId;
			this.user = user;
			this.clientHostName = clientHostName;
			this.vmId = vmId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.vmIp = vmIp;
			this.vmName = vmName;
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class DesktopStateLog {
		private long logId;
		private String user;
		private String clientHostName;
		private long desktopId;
		private long poolId;
		private String startTime;
		private String endTime;
		private String desktopName;

		public long getLogId() {
			return logId;
		}

		public String getUser() {
			return user;
		}

		public String getClientHostName() {
			return clientHostName;
		}

		public long getDesktopId() {
			return desktopId;
		}

		public long getPoolId() {
			return poolId;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public String getDesktopName() {
			return desktopName;
		}

		public void setLogId(long logId) {
			this.logId = logId;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public void setClientHostName(String clientHostName) {
			this.clientHostName = clientHostName;
		}

		public void setDesktopId(long desktopId) {
			this.desktopId = desktopId;
		}

		public void setPoolId(long poolId) {
			this.poolId = poolId;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public void setDesktopName(String desktopName) {
			this.desktopName = desktopName;
		}

		public DesktopStateLog() {
		}

		public DesktopStateLog(long logId, String user, String clientHostName, long desktopId, long poolId, String startTime,
				String endTime, String desktopName) {
			this.logId = logId;
			this.user = user;
			this.clientHostName = clientHostName;
			this.desktopId = desktopId;
			this.poolId = poolId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.desktopName = desktopName;
		}

	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AppStateLog {
		private long logId;
		private String user;
		private String clientHostName;
		private long appId;
		private String startTime;
		private String endTime;
		private String appDisplayName;
		private String appAlias;

		public long getLogId() {
			return logId;
		}

		public String getUser() {
			return user;
		}

		public String getClientHostName() {
			return clientHostName;
		}

		public long getAppId() {
			return appId;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public String getAppDisplayName() {
			return appDisplayName;
		}

		public String getAppAlias() {
			return appAlias;
		}

		public void setLogId(long logId) {
			this.logId = logId;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public void setClientHostName(String clientHostName) {
			this.clientHostName = clientHostName;
		}

		public void setAppId(long appId) {
			this.appId = appId;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public void setAppDisplayName(String appDisplayName) {
			this.appDisplayName = appDisplayName;
		}

		public void setAppAlias(String appAlias) {
			this.appAlias = appAlias;
		}

		public AppStateLog() {
		}

		public AppStateLog(long logId, String user, String clientHostName, long appId, String startTime, String endTime,
				String appDisplayName, String appAlias) {
			this.logId = logId;
			this.user = user;
			this.clientHostName = clientHostName;
			this.appId = appId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.appDisplayName = appDisplayName;
			this.appAlias = appAlias;
		}

	}
	
	/**
	 * Describes a collection host for WiseOS. Boolean and Long wrappers let isPrivate and id stay
	 * null when a response leaves them out.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AddAppServerPayload {
		private String collectionHostIp;
		private String collectionHostName;
		private String collectionHostOs;
		private String collectionHostPassword;
		private String collectionHostType;
		private String collectionHostUserName;
		
		private String status;
		private Boolean isPrivate;
		private Long id;
		
		public String getCollectionHostIp() {
			return collectionHostIp;
		}
		
		public String getCollectionHostName() {
			return collectionHostName;
		}
		
		public String getCollectionHostOs() {
			return collectionHostOs;
		}
		
		public String getCollectionHostPassword() {
			return collectionHostPassword;
		}
		
		public String getCollectionHostType() {
			return collectionHostType;
		}
		
		public String getCollectionHostUserName() {
			return collectionHostUserName;
		}
		
		public void setCollectionHostIp(String collectionHostIp) {
			this.collectionHostIp = collectionHostIp;
		}
		
		public void setCollectionHostName(String collectionHostName) {
			this.collectionHostName = collectionHostName;
		}
		
		public void setCollectionHostOs(String collectionHostOs) {
			this.collectionHostOs = collectionHostOs;
		}
		
		public void setCollectionHostPassword(String collectionHostPassword) {
			this.collectionHostPassword = collectionHostPassword;
		}
		
		public void setCollectionHostType(String collectionHostType) {
			this.collectionHostType = collectionHostType;
		}
		
		public void setCollectionHostUserName(String collectionHostUserName) {
			this.collectionHostUserName = collectionHostUserName;
		}
		
		public String getStatus() {
			return status;
		}
		
		public Boolean getIsPrivate() {
			return isPrivate;
		}
		
		public Long getId() {
			return id;
		}
		
		public void setStatus(String status) {
			this.status = status;
		}
		
		public void setIsPrivate(Boolean isPrivate) {
			this.isPrivate = isPrivate;
		}
		
		public void setId(Long id) {
			this.id = id;
		}
		
		public AddAppServerPayload() {
		}
		
		public AddAppServerPayload(String collectionHostIp, String collectionHostName, String collectionHostOs, String collectionHostPassword,
				String collectionHostType, String collectionHostUserName, String status, Boolean isPrivate, Long id) {
			
			this.collectionHostIp = collectionHostIp;
			this.collectionHostName = collectionHostName;
			this.collectionHostOs = collectionHostOs;
			this.collectionHostPassword = collectionHostPassword;
			this.collectionHostType = collectionHostType;
			this.collectionHostUserName = collectionHostUserName;
			this.status = status;
			this.isPrivate = isPrivate;
			this.id = id;
		}
	};
	
	/**
	 * Response envelope for adding an app server. data echoes the host record as WiseOS returns
	 * it.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AddAppServerToWiseOSResult {
		private AddAppServerPayload data;
		private boolean success;
		private String msg;
		
		public AddAppServerPayload getData() {
			return data;
		}
		
		public boolean isSuccess() {
			return success;
		}
		
		public String getMsg() {
			return msg;
		}
		
		public void setData(AddAppServerPayload data) {
			this.data = data;
		}
		
		public void setSuccess(boolean success) {
			this.success = success;
		}
		
		public void setMsg(String msg) {
			this.msg = msg;
		}
		
		public AddAppServerToWiseOSResult() {
		}
		
		public AddAppServerToWiseOSResult(AddAppServerPayload data, boolean success, String msg) {
			this.data = data;
			this.success = success;
			this.msg = msg;
		}
	}
	
	/**
	 * decision is a primitive, so it reads false whenever the JSON leaves it out.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ApprovalPayload {
		private RequestPayload request;
		private boolean decision;
		private String message;
		
		public RequestPayload getRequest() {
			return request;
		}
		
		public boolean isDecision() {
			return decision;
		}
		
		public String getMessage() {
			return message;
		}
		
		public void setRequest(RequestPayload request) {
			this.request = request;
		}
		
		public void setDecision(boolean decision) {
			this.decision = decision;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
		
		public ApprovalPayload() {
		}
		
		public ApprovalPayload(RequestPayload request, boolean decision, String message) {
			this.request = request;
			this.decision = decision;
			this.message = message;
		}
	}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RequestPayload {
        private List<BussData> bussdata;

        private String approvaltime;

        public List<BussData> getBussdata() {
            return bussdata;
        }

        public String getApprovaltime() {
            return approvaltime;
        }

        public void setBussdata(List<BussData> bussdata) {
            this.bussdata = bussdata;
        }

        public void setApprovaltime(String approvaltime) {
            this.approvaltime = approvaltime;
        }

        /**
         * Starts with an empty list. approvalTask fails on such a payload because it always reads
         * entry 0.
         */
        public RequestPayload() {
            this.bussdata = new ArrayList<>();
        }

        public RequestPayload(List<BussData> bussdata, String approvaltime) {
            this.bussdata = bussdata;
            this.approvaltime = approvaltime;
        }
    }
	
	/**
	 * Numeric fields are Integer so that values missing from the JSON stay null instead of
	 * becoming zero. Unboxing them without a check throws NullPointerException.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class BussData {
		private Integer systemDataCenter;
		private String dataCenterName;
		private String storage;
		private Integer modelCpuCore;
		private Integer modelRamSize;
		private String comment;
		private String startTime;
		private String endTime;
		/**
		 * disks has no default and is null when absent, unlike bussdata above.
		 */
		private List<RequestVmAction.DiskSize> disks;
		
		public Integer getSystemDataCenter() {
			return systemDataCenter;
		}
		
		public String getDataCenterName() {
			return dataCenterName;
		}
		
		public String getStorage() {
			return storage;
		}
		
		public Integer getModelCpuCore() {
			return modelCpuCore;
		}
		
		public Integer getModelRamSize() {
			return modelRamSize;
		}
		
		public String getComment() {
			return comment;
		}
		
		public String getStartTime() {
			return startTime;
		}
		
		public String getEndTime() {
			return endTime;
		}
		
		public List<RequestVmAction.DiskSize> getDisks() {
			return disks;
		}
		
		public void setSystemDataCenter(Integer systemDataCenter) {
			this.systemDataCenter = systemDataCenter;
		}
		
		public void setDataCenterName(String dataCenterName) {
			this.dataCenterName = dataCenterName;
		}
		
		public void setStorage(String storage) {
			this.storage = storage;
		}
		
		public void setModelCpuCore(Integer modelCpuCore) {
			this.modelCpuCore = modelCpuCore;
		}
		
		public void setModelRamSize(Integer modelRamSize) {
			this.modelRamSize = modelRamSize;
		}
		
		public void setComment(String comment) {
			this.comment = comment;
		}
		
		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}
		
		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}
		
		public void setDisks(List<RequestVmAction.DiskSize> disks) {
			this.disks = disks;
		}
		
		public BussData() {
		}
		
		public BussData(Integer systemDataCenter, String dataCenterName, String storage, Integer modelCpuCore, Integer modelRamSize, String comment,
				String startTime, String endTime, List<RequestVmAction.DiskSize> disks) {
			this.systemDataCenter = systemDataCenter;
			this.dataCenterName = dataCenterName;
			this.storage = storage;
			this.modelCpuCore = modelCpuCore;
			this.modelRamSize = modelRamSize;
			this.comment = comment;
			this.startTime = startTime;
			this.endTime = endTime;
			this.disks = disks;
		}
	}

    /**
     * One row of the task list returned by getApprovalTasks.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApprovalTask {
        private String approval;
        private String createtime;
        private String description;
        private Long id;
        private String offering;
        private Long requestId;
        private String startTime;
        private String status;
        private String taskId;
        private String taskName;
        private String ticketno;
        private String userCandidates;
        private String username;

        public String getApproval() {
            return approval;
        }

        public String getCreatetime() {
            return createtime;
        }

        public String getDescription() {
            return description;
        }

        public Long getId() {
            return id;
        }

        public String getOffering() {
            return offering;
        }

        public Long getRequestId() {
            return requestId;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getStatus() {
            return status;
        }

        public String getTaskId() {
            return taskId;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getTicketno() {
            return ticketno;
        }

        public String getUserCandidates() {
            return userCandidates;
        }

        public String getUsername() {
            return username;
        }

        public void setApproval(String approval) {
            this.approval = approval;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setOffering(String offering) {
            this.offering = offering;
        }

        public void setRequestId(Long requestId) {
            this.requestId = requestId;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public void setTicketno(String ticketno) {
            this.ticketno = ticketno;
        }

        public void setUserCandidates(String userCandidates) {
            this.userCandidates = userCandidates;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public ApprovalTask() {
        }

        public ApprovalTask(String approval, String createtime, String description, Long id, String offering,
                Long requestId, String startTime, String status, String taskId, String taskName, String ticketno,
                String userCandidates, String username) {
            this.approval = approval;
            this.createtime = createtime;
            this.description = description;
            this.id = id;
            this.offering = offering;
            this.requestId = requestId;
            this.startTime = startTime;
            this.status = status;
            this.taskId = taskId;
            this.taskName = taskName;
            this.ticketno = ticketno;
            this.userCandidates = userCandidates;
            this.username = username;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApprovalTasksResult {
        private boolean success;
        private List<ApprovalTask> data;

        public boolean isSuccess() {
            return success;
        }

        public List<ApprovalTask> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<ApprovalTask> data) {
            this.data = data;
        }

        /**
         * Starts data empty, so a response without a data field gives an empty list. An explicit
         * JSON null still sets it to null through the setter.
         */
        public ApprovalTasksResult() {
            data = new ArrayList<>();
        }

        public ApprovalTasksResult(boolean success, List<ApprovalTask> data) {
            this.success = success;
            this.data = data;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmRequestDetail {
        private String approval;
        private String createtime;
        private String description;
        private String endTime;
        private Long id;
        private String logfile;
        private String message;
        private String offering;
        private String requestApprovalId;
        private String status;
        private String taskName;
        private String template;
        private String ticketno;
        private String userAssignee;
        private String userCandidates;
        private String username;

        public String getApproval() {
            return approval;
        }

        public String getCreatetime() {
            return createtime;
        }

        public String getDescription() {
            return description;
        }

        public String getEndTime() {
            return endTime;
        }

        public Long getId() {
            return id;
        }

        public String getLogfile() {
            return logfile;
        }

        public String getMessage() {
            return message;
        }

        public String getOffering() {
            return offering;
        }

        public String getRequestApprovalId() {
            return requestApprovalId;
        }

        public String getStatus() {
            return status;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getTemplate() {
            return template;
        }

        public String getTicketno() {
            return ticketno;
        }

        public String getUserAssignee() {
            return userAssignee;
        }

        public String getUserCandidates() {
            return userCandidates;
        }

        public String getUsername() {
            return username;
        }

        public void setApproval(String approval) {
            this.approval = approval;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setLogfile(String logfile) {
            this.logfile = logfile;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setOffering(String offering) {
            this.offering = offering;
        }

        public void setRequestApprovalId(String requestApprovalId) {
            this.requestApprovalId = requestApprovalId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public void setTemplate(String template) {
            this.template = template;
        }

        public void setTicketno(String ticketno) {
            this.ticketno = ticketno;
        }

        public void setUserAssignee(String userAssignee) {
            this.userAssignee = userAssignee;
        }

        public void setUserCandidates(String userCandidates) {
            this.userCandidates = userCandidates;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public VmRequestDetail() {
        }

        public VmRequestDetail(String approval, String createtime, String description, String endTime, Long id,
                String logfile, String message, String offering, String requestApprovalId, String status,
                String taskName, String template, String ticketno, String userAssignee, String userCandidates,
                String username) {
            this.approval = approval;
            this.createtime = createtime;
            this.description = description;
            this.endTime = endTime;
            this.id = id;
            this.logfile = logfile;
            this.message = message;
            this.offering = offering;
            this.requestApprovalId = requestApprovalId;
            this.status = status;
            this.taskName = taskName;
            this.template = template;
            this.ticketno = ticketno;
            this.userAssignee = userAssignee;
            this.userCandidates = userCandidates;
            this.username = username;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmRequestDetailsResult {
        private boolean success;
        private List<VmRequestDetail> data;

        public boolean isSuccess() {
            return success;
        }

        public List<VmRequestDetail> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<VmRequestDetail> data) {
            this.data = data;
        }

        /**
         * Starts data empty for the same reason as ApprovalTasksResult.
         */
        public VmRequestDetailsResult() {
            data = new ArrayList<>();
        }

        public VmRequestDetailsResult(boolean success, List<VmRequestDetail> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * One node of a configuration tree. children holds nested items and leaf marks a node without
     * them. children is not initialised, so it stays null unless set or present in the JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiseServerConfigItem {
        private String category;
        private String description;
        private Boolean editable;
        private Boolean leaf;
        private String name;
        private String parentid;
        private String tag;
        /**
         * Declared as Object because the JSON value can be of any type. Jackson fills it with a
         * String, Number, Boolean, List or Map to match the JSON.
         */
        private Object value;
        private List<WiseServerConfigItem> children;

        public String getCategory() {
            return category;
        }

        public String getDescription() {
            return description;
        }

        public Boolean getEditable() {
            return editable;
        }

        public Boolean getLeaf() {
            return leaf;
        }

        public String getName() {
            return name;
        }

        public String getParentid() {
            return parentid;
        }

        public String getTag() {
            return tag;
        }

        public Object getValue() {
            return value;
        }

        public List<WiseServerConfigItem> getChildren() {
            return children;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEditable(Boolean editable) {
            this.editable = editable;
        }

        public void setLeaf(Boolean leaf) {
            this.leaf = leaf;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setParentid(String parentid) {
            this.parentid = parentid;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setChildren(List<WiseServerConfigItem> children) {
            this.children = children;
        }

        public WiseServerConfigItem() {
        }

        public WiseServerConfigItem(String category, String description, Boolean editable, Boolean leaf, String name,
                String parentid, String tag, Object value, List<WiseServerConfigItem> children) {
            this.category = category;
            this.description = description;
            this.editable = editable;
            this.leaf = leaf;
            this.name = name;
            this.parentid = parentid;
            this.tag = tag;
            this.value = value;
            this.children = children;
        }

    }

    /**
     * Flat configuration entry with no children. value and metaData are Object so any JSON shape
     * can be held without a fixed type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiseServerSystemConfigItem {
        private String name;

        private String description;

        private String tag;

        private String category;

        private Object value;

        private Object metaData;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getTag() {
            return tag;
        }

        public String getCategory() {
            return category;
        }

        public Object getValue() {
            return value;
        }

        public Object getMetaData() {
            return metaData;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setMetaData(Object metaData) {
            this.metaData = metaData;
        }

        public WiseServerSystemConfigItem() {
        }

        public WiseServerSystemConfigItem(String name, String description, String tag, String category, Object value,
                Object metaData) {
            this.name = name;
            this.description = description;
            this.tag = tag;
            this.category = category;
            this.value = value;
            this.metaData = metaData;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiseServerSystemConfigResult {
        private boolean success;

        private List<WiseServerSystemConfigItem> data;

        public boolean isSuccess() {
            return success;
        }

        public List<WiseServerSystemConfigItem> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<WiseServerSystemConfigItem> data) {
            this.data = data;
        }

        /**
         * Starts data empty, so a response without a data field gives an empty list rather than
         * null.
         */
        public WiseServerSystemConfigResult() {
            data = new ArrayList<>();
        }

        public WiseServerSystemConfigResult(boolean success, List<WiseServerSystemConfigItem> data) {
            this.success = success;
            this.data = data;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvVmListResult{
        private boolean success;
        /**
         * This starts as an empty list, so a response without a data field yields an empty list.
         * An explicit JSON null replaces it with null.
         */
        private List<EnvVm> data = new ArrayList<>();
        private PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<EnvVm> getData() {
            return data;
        }

        public PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<EnvVm> data) {
            this.data = data;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public EnvVmListResult() {
        }

        /**
         * Only a null check on the caller's side guards data here, since this constructor stores
         * the list as given.
         */
        public EnvVmListResult(boolean success, List<EnvVm> data, PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }


    /**
     * User reply with the user fields at the top level next to success, not nested under data. The
     * primitive flags serverDeleted, active and admin read false when absent. sex is an Integer
     * and stays null. roles and team also stay null when absent, so check them before use.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserInfoResult {
        private boolean success;

        private String id;
        private String userName;
        private String userNameCn;
        private Integer sex;
        private String phone;
        private String mobilePhone;
        private String departmentId;
        private String addDatetime;
        private String updateDateTime;
        private String remark;
        private String userCard;
        private String groupId;
        private String roleId;
        private String imagePath;
        private boolean serverDeleted;
        private boolean active;
        private List<UserRoleItem> roles;
        private UserTeamItem team;
        private String email;
        private boolean admin;
        private String licenseCode;

        public boolean isSuccess() {
            return success;
        }

        public String getId() {
            return id;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserNameCn() {
            return userNameCn;
        }

        public Integer getSex() {
            return sex;
        }

        public String getPhone() {
            return phone;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getDepartmentId() {
            return departmentId;
        }

        public String getAddDatetime() {
            return addDatetime;
        }

        public String getUpdateDateTime() {
            return updateDateTime;
        }

        public String getRemark() {
            return remark;
        }

        public String getUserCard() {
            return userCard;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getImagePath() {
            return imagePath;
        }

        public boolean isServerDeleted() {
            return serverDeleted;
        }

        public boolean isActive() {
            return active;
        }

        public List<UserRoleItem> getRoles() {
            return roles;
        }

        public UserTeamItem getTeam() {
            return team;
        }

        public String getEmail() {
            return email;
        }

        public boolean isAdmin() {
            return admin;
        }

        public String getLicenseCode() {
            return licenseCode;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setUserNameCn(String userNameCn) {
            this.userNameCn = userNameCn;
        }

        public void setSex(Integer sex) {
            this.sex = sex;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
        }

        public void setDepartmentId(String departmentId) {
            this.departmentId = departmentId;
        }

        public void setAddDatetime(String addDatetime) {
            this.addDatetime = addDatetime;
        }

        public void setUpdateDateTime(String updateDateTime) {
            this.updateDateTime = updateDateTime;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setUserCard(String userCard) {
            this.userCard = userCard;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setServerDeleted(boolean serverDeleted) {
            this.serverDeleted = serverDeleted;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setRoles(List<UserRoleItem> roles) {
            this.roles = roles;
        }

        public void setTeam(UserTeamItem team) {
            this.team = team;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setAdmin(boolean admin) {
            this.admin = admin;
        }

        public void setLicenseCode(String licenseCode) {
            this.licenseCode = licenseCode;
        }

        public UserInfoResult() {
        }

        public UserInfoResult(boolean success, String id, String userName, String userNameCn, Integer sex, String phone, String mobilePhone, String departmentId, String addDatetime, String updateDateTime, String remark, String userCard, String groupId, String roleId, String imagePath, boolean serverDeleted, boolean active, List<UserRoleItem> roles, UserTeamItem team, String email, boolean admin, String licenseCode) {
            this.success = success;
            this.id = id;
            this.userName = userName;
            this.userNameCn = userNameCn;
            this.sex = sex;
            this.phone = phone;
            this.mobilePhone = mobilePhone;
            this.departmentId = departmentId;
            this.addDatetime = addDatetime;
            this.updateDateTime = updateDateTime;
            this.remark = remark;
            this.userCard = userCard;
            this.groupId = groupId;
            this.roleId = roleId;
            this.imagePath = imagePath;
            this.serverDeleted = serverDeleted;
            this.active = active;
            this.roles = roles;
            this.team = team;
            this.email = email;
            this.admin = admin;
            this.licenseCode = licenseCode;
        }
    }

    /**
     * One entry of UserInfoResult.roles. All fields are nullable strings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserRoleItem {
        private String owner;
        private String note;
        private String name;

        public String getOwner() {
            return owner;
        }

        public String getNote() {
            return note;
        }

        public String getName() {
            return name;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setName(String name) {
            this.name = name;
        }

        public UserRoleItem() {
        }

        public UserRoleItem(String owner, String note, String name) {
            this.owner = owner;
            this.note = note;
            this.name = name;
        }
    }

    /**
     * Team of a user. parentid keeps that spelling because Jackson binds JSON keys by these
     * property names.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserTeamItem {
        private String createTime;
        private String prefix;
        private String name;
        private boolean active;
        private String id;
        private String parentid;

        public String getCreateTime() {
            return createTime;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }

        public String getId() {
            return id;
        }

        public String getParentid() {
            return parentid;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setParentid(String parentid) {
            this.parentid = parentid;
        }

        public UserTeamItem() {
        }

        public UserTeamItem(String createTime, String prefix, String name, boolean active, String id, String parentid) {
            this.createTime = createTime;
            this.prefix = prefix;
            this.name = name;
            this.active = active;
            this.id = id;
            this.parentid = parentid;
        }
    }

    /**
     * Reply of the configuration tree endpoint, with the same list default and null rule as
     * WiseServerSystemConfigResult.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiseServerConfigResult {
        private boolean success;
        private List<WiseServerConfigItem> data = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public List<WiseServerConfigItem> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<WiseServerConfigItem> data) {
            this.data = data;
        }

        public WiseServerConfigResult() {
        }

        public WiseServerConfigResult(boolean success, List<WiseServerConfigItem> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * One address range inside a SubNet. Every field is a String or a boxed Long, so an absent
     * value is null, not zero. exclusions is kept as a single string.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IpRange {
        private String exclusions;
        private String gateway;
        private Long id;
        private String ipEnd;
        private String ipStart;
        private String mask;

        public String getExclusions() {
            return exclusions;
        }

        public String getGateway() {
            return gateway;
        }

        public Long getId() {
            return id;
        }

        public String getIpEnd() {
            return ipEnd;
        }

        public String getIpStart() {
            return ipStart;
        }

        public String getMask() {
            return mask;
        }

        public void setExclusions(String exclusions) {
            this.exclusions = exclusions;
        }

        public void setGateway(String gateway) {
            this.gateway = gateway;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIpEnd(String ipEnd) {
            this.ipEnd = ipEnd;
        }

        public void setIpStart(String ipStart) {
            this.ipStart = ipStart;
        }

        public void setMask(String mask) {
            this.mask = mask;
        }

        public IpRange() {
        }

        public IpRange(String exclusions, String gateway, Long id, String ipEnd, String ipStart, String mask) {
            this.exclusions = exclusions;
            this.gateway = gateway;
            this.id = id;
            this.ipEnd = ipEnd;
            this.ipStart = ipStart;
            this.mask = mask;
        }
    }

    /**
     * ipRanges defaults to an empty list, so a subnet without ranges iterates as empty unless the
     * reply sends null. id and vlanId are Long and can be null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubNet {
        private String dnsList;
        private String gateway;
        private Long id;
        private String ipAddress;
        private List<IpRange> ipRanges = new ArrayList<>();
        private String mask;
        private String name;
        private String note;
        private Long vlanId;

        public String getDnsList() {
            return dnsList;
        }

        public String getGateway() {
            return gateway;
        }

        public Long getId() {
            return id;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public List<IpRange> getIpRanges() {
            return ipRanges;
        }

        public String getMask() {
            return mask;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public Long getVlanId() {
            return vlanId;
        }

        public void setDnsList(String dnsList) {
            this.dnsList = dnsList;
        }

        public void setGateway(String gateway) {
            this.gateway = gateway;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public void setIpRanges(List<IpRange> ipRanges) {
            this.ipRanges = ipRanges;
        }

        public void setMask(String mask) {
            this.mask = mask;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setVlanId(Long vlanId) {
            this.vlanId = vlanId;
        }

        public SubNet() {
        }

        public SubNet(String dnsList, String gateway, Long id, String ipAddress, List<IpRange> ipRanges, String mask, String name, String note, Long vlanId) {
            this.dnsList = dnsList;
            this.gateway = gateway;
            this.id = id;
            this.ipAddress = ipAddress;
            this.ipRanges = ipRanges;
            this.mask = mask;
            this.name = name;
            this.note = note;
            this.vlanId = vlanId;
        }
    }

    /**
     * Reply of the subnet lookup for a VM template. data defaults to an empty list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmSubNetResult {
        private boolean success;
        private List<SubNet> data = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public List<SubNet> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<SubNet> data) {
            this.data = data;
        }

        public VmSubNetResult() {
        }

        public VmSubNetResult(boolean success, List<SubNet> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * requestId is a Long, so a reply without it leaves null. sync reads false when absent. No
     * method in this class sends or reads this type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmRequest {
        private Long requestId;
        private boolean sync;

        public Long getRequestId() {
            return requestId;
        }

        public boolean isSync() {
            return sync;
        }

        public void setRequestId(Long requestId) {
            this.requestId = requestId;
        }

        public void setSync(boolean sync) {
            this.sync = sync;
        }

        public VmRequest() {
        }

        public VmRequest(Long requestId, boolean sync) {
            this.requestId = requestId;
            this.sync = sync;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VmRequestPayload {
        @Getter
        @Setter
        private VmRequest data;
        @Getter
        @Setter
        private String msg;
        @Getter
        @Setter
        private boolean success;
        @Getter
        @Setter
        private boolean sync;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VmRequestResult {
        @Getter
        @Setter
        private boolean success;
        /**
         * Starts as an empty list, so a response without a data field yields an empty list. An
         * explicit null in the response still sets it to null.
         */
        @Getter
        @Setter
        private List<VmRequestPayload> data = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VmOfflineRequestResult {
        @Getter
        @Setter
        private boolean success;
        @Getter
        @Setter
        private String msg;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VmExtensionRequestResult {
        @Getter
        @Setter
        private boolean success;
        @Getter
        @Setter
        private boolean sync;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Environment {

        @Getter
        @Setter
        private Integer clusters;

        @Getter
        @Setter
        private Integer datastores;

        @Getter
        @Setter
        private String description;

        @Getter
        @Setter
        private Integer hosts;

        @Getter
        @Setter
        private Long id;

        @Getter
        @Setter
        private String name;

        @Getter
        @Setter
        private String type;

        @Getter
        @Setter
        private Integer vms;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EnvListResult {
        @Getter
        @Setter
        private boolean success;
        /**
         * Starts empty for the same reason: a missing data field leaves an empty list, so the loop
         * over environments simply does nothing.
         */
        @Getter
        @Setter
        private List<Environment> data = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EnvCluster {
        @Getter
        @Setter
        private Integer datastores;
        @Getter
        @Setter
        private Integer hosts;
        @Getter
        @Setter
        private Long id;
        @Getter
        @Setter
        private String location;
        @Getter
        @Setter
        private String name;
        @Getter
        @Setter
        private String note;
        @Getter
        @Setter
        private Integer respools;
        @Getter
        @Setter
        private Integer vms;
        /**
         * Not read from the cluster response in getEnvList. The environment's type is written over
         * it.
         */
        @Getter
        @Setter
        private String type;
        /**
         * Filled from the environment's description in getEnvList, replacing any value from the
         * response.
         */
        @Getter
        @Setter
        private String description;
        /**
         * Typed as Object, so any JSON shape in this field is accepted without mapping.
         */
        @Getter
        @Setter
        private Object environment;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ClusterListResult {
        @Getter
        @Setter
        private boolean success;
        /**
         * getEnvList builds its own instance of this class to return the merged clusters from all
         * environments.
         */
        @Getter
        @Setter
        private List<EnvCluster> data = new ArrayList<>();
    }

    /**
     * Template as returned by the vmtemplates endpoint. ignoreUnknown lets the server add fields
     * without breaking deserialization. getVmTemplate overwrites scId, scName, scDescri,
     * wiseServerId, regionId and zoneId after loading, so their JSON values are never kept.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmTemplate{

        private Long id;
        private Integer cpu;
        private String disksize;
        private Integer memory;
        private boolean hasGpu;
        private Long fileserverid;
        private String envtype;
        private String filepath;
        private String name;
        private String note;
        private String ostype;
        private String scriptdir;
        private String software;
        private String type;
        private Long scId;
        private String scName;
        private String scDescri;
        private String regionId;
        private String zoneId;
        private String wiseServerId;
        /**
         * Jackson derives the property name from isPrivate()/setPrivate, so this field maps to the
         * JSON key "private", not "isPrivate". In the same way, hasGpu maps through
         * isHasGpu/setHasGpu to "hasGpu". Renaming these accessors changes the wire names.
         */
        private boolean isPrivate;
        private Date period;

        public Long getId() {
            return id;
        }

        public Integer getCpu() {
            return cpu;
        }

        public String getDisksize() {
            return disksize;
        }

        public Integer getMemory() {
            return memory;
        }

        public boolean isHasGpu() {
            return hasGpu;
        }

        public Long getFileserverid() {
            return fileserverid;
        }

        public String getEnvtype() {
            return envtype;
        }

        public String getFilepath() {
            return filepath;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public String getOstype() {
            return ostype;
        }

        public String getScriptdir() {
            return scriptdir;
        }

        public String getSoftware() {
            return software;
        }

        public String getType() {
            return type;
        }

        public Long getScId() {
            return scId;
        }

        public String getScName() {
            return scName;
        }

        public String getScDescri() {
            return scDescri;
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

        public boolean isPrivate() {
            return isPrivate;
        }

        public Date getPeriod() {
            return period;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setCpu(Integer cpu) {
            this.cpu = cpu;
        }

        public void setDisksize(String disksize) {
            this.disksize = disksize;
        }

        public void setMemory(Integer memory) {
            this.memory = memory;
        }

        public void setHasGpu(boolean hasGpu) {
            this.hasGpu = hasGpu;
        }

        public void setFileserverid(Long fileserverid) {
            this.fileserverid = fileserverid;
        }

        public void setEnvtype(String envtype) {
            this.envtype = envtype;
        }

        public void setFilepath(String filepath) {
            this.filepath = filepath;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setOstype(String ostype) {
            this.ostype = ostype;
        }

        public void setScriptdir(String scriptdir) {
            this.scriptdir = scriptdir;
        }

        public void setSoftware(String software) {
            this.software = software;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setScId(Long scId) {
            this.scId = scId;
        }

        public void setScName(String scName) {
            this.scName = scName;
        }

        public void setScDescri(String scDescri) {
            this.scDescri = scDescri;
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

        public void setPrivate(boolean aPrivate) {
            isPrivate = aPrivate;
        }

        public void setPeriod(Date period) {
            this.period = period;
        }

        public VmTemplate() {
        }

        public VmTemplate(Long id, Integer cpu, String disksize, Integer memory, boolean hasGpu, Long fileserverid, String envtype, String filepath, String name, String note, String ostype, String scriptdir, String software, String type, Long scId, String scName, String scDescri, String regionId, String zoneId, String wiseServerId, boolean isPrivate, Date period) {
            this.id = id;
            this.cpu = cpu;
            this.disksize = disksize;
            this.memory = memory;
            this.hasGpu = hasGpu;
            this.fileserverid = fileserverid;
            this.envtype = envtype;
            this.filepath = filepath;
            this.name = name;
            this.note = note;
            this.ostype = ostype;
            this.scriptdir = scriptdir;
            this.software = software;
            this.type = type;
            this.scId = scId;
            this.scName = scName;
            this.scDescri = scDescri;
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
            this.isPrivate = isPrivate;
            this.period = period;
        }
    }

    /**
     * Only id, name and description are read. The id builds the template URL, and all three are
     * copied onto each template loaded under this center.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServiceCenter{
        private Long id;
        private String name;
        private String description;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public ServiceCenter() {
        }

        public ServiceCenter(Long id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * data starts as an empty list, so a response without a "data" key iterates zero times. An
     * explicit "data": null in the JSON still replaces it with null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServiceCenterResult{
        private boolean success;
        private List<ServiceCenter> data = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public List<ServiceCenter> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<ServiceCenter> data) {
            this.data = data;
        }

        public ServiceCenterResult() {
        }

        public ServiceCenterResult(boolean success, List<ServiceCenter> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Used both to parse each per-center response and as the merged return value of getVmTemplate.
     * Only the merged one has its success flag forced to true.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmTemplateResult{
        private boolean success;
        private List<VmTemplate> data = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public List<VmTemplate> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<VmTemplate> data) {
            this.data = data;
        }

        public VmTemplateResult() {
        }

        public VmTemplateResult(boolean success, List<VmTemplate> data) {
            this.success = success;
            this.data = data;
        }
    }


    /**
     * Host entry of a cluster. All fields are nullable and stay null when the server omits them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvHost{
        private String address;
        private Long id;
        private String name;
        private String note;
        private String status;

        public String getAddress() {
            return address;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public String getStatus() {
            return status;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public EnvHost() {
        }

        public EnvHost(String address, Long id, String name, String note, String status) {
            this.address = address;
            this.id = id;
            this.name = name;
            this.note = note;
            this.status = status;
        }
    }

    /**
     * Wrapper for the cluster hosts response. data defaults to an empty list when the key is
     * absent, and success defaults to false when the flag is missing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvHostListResult{
        private boolean success;
        private List<EnvHost> data = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public List<EnvHost> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<EnvHost> data) {
            this.data = data;
        }

        public EnvHostListResult() {
        }

        public EnvHostListResult(boolean success, List<EnvHost> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * VM record as returned by the list endpoint that fills EnvVmListResult. Primitive fields
     * missing from the JSON keep their Java defaults: gpupvPercent 0, active and success false.
     * Boxed fields stay null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvVm{
        private String cloudId;
        private String aliasName;
        private String assignusers;
        private String cluster;
        private Long clusterid;
        private String comment;
        private Long createTime;
        /**
         * Declared as Object, so Jackson fills it with whatever structure the JSON holds: a map, a
         * list, a string or a number. Readers must check the runtime type before using it.
         */
        private Object credentials;
        private String dstate;
        private String endTime;
        private String environment;
        private String envtype;
        private String hostip;
        private String hostname;
        private Long id;
        private String ipaddress;
        private String mgmtIpAddress;
        private String name;
        private String offline;
        private String owntype;
        private Long prjid;
        private String prjname;
        private String pstate;
        private Integer serviceStatus;
        private String servicedatacenter;
        private Long servicedatacenterid;
        private String system;
        private String type;
        private String uuid;
        private String vcdatacenter;
        private int gpupvPercent = 0;

        private String username;

        private String regionId;
        private String zoneId;
        private String wiseServerId;

        private boolean active;
        private boolean success;
        private Long parentId;

        public String getCloudId() {
            return cloudId;
        }

        public String getAliasName() {
            return aliasName;
        }

        public String getAssignusers() {
            return assignusers;
        }

        public String getCluster() {
            return cluster;
        }

        public Long getClusterid() {
            return clusterid;
        }

        public String getComment() {
            return comment;
        }

        public Long getCreateTime() {
            return createTime;
        }

        public Object getCredentials() {
            return credentials;
        }

        public String getDstate() {
            return dstate;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getEnvironment() {
            return environment;
        }

        public String getEnvtype() {
            return envtype;
        }

        public String getHostip() {
            return hostip;
        }

        public String getHostname() {
            return hostname;
        }

        public Long getId() {
            return id;
        }

        public String getIpaddress() {
            return ipaddress;
        }

        public String getMgmtIpAddress() {
            return mgmtIpAddress;
        }

        public String getName() {
            return name;
        }

        public String getOffline() {
            return offline;
        }

        public String getOwntype() {
            return owntype;
        }

        public Long getPrjid() {
            return prjid;
        }

        public String getPrjname() {
            return prjname;
        }

        public String getPstate() {
            return pstate;
        }

        public Integer getServiceStatus() {
            return serviceStatus;
        }

        public String getServicedatacenter() {
            return servicedatacenter;
        }

        public Long getServicedatacenterid() {
            return servicedatacenterid;
        }

        public String getSystem() {
            return system;
        }

        public String getType() {
            return type;
        }

        public String getUuid() {
            return uuid;
        }

        public String getVcdatacenter() {
            return vcdatacenter;
        }

        public int getGpupvPercent() {
            return gpupvPercent;
        }

        public String getUsername() {
            return username;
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

        public boolean isActive() {
            return active;
        }

        public boolean isSuccess() {
            return success;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
        }

        public void setAliasName(String aliasName) {
            this.aliasName = aliasName;
        }

        public void setAssignusers(String assignusers) {
            this.assignusers = assignusers;
        }

        public void setCluster(String cluster) {
            this.cluster = cluster;
        }

        public void setClusterid(Long clusterid) {
            this.clusterid = clusterid;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setCreateTime(Long createTime) {
            this.createTime = createTime;
        }

        public void setCredentials(Object credentials) {
            this.credentials = credentials;
        }

        public void setDstate(String dstate) {
            this.dstate = dstate;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setEnvironment(String environment) {
            this.environment = environment;
        }

        public void setEnvtype(String envtype) {
            this.envtype = envtype;
        }

        public void setHostip(String hostip) {
            this.hostip = hostip;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIpaddress(String ipaddress) {
            this.ipaddress = ipaddress;
        }

        public void setMgmtIpAddress(String mgmtIpAddress) {
            this.mgmtIpAddress = mgmtIpAddress;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOffline(String offline) {
            this.offline = offline;
        }

        public void setOwntype(String owntype) {
            this.owntype = owntype;
        }

        public void setPrjid(Long prjid) {
            this.prjid = prjid;
        }

        public void setPrjname(String prjname) {
            this.prjname = prjname;
        }

        public void setPstate(String pstate) {
            this.pstate = pstate;
        }

        public void setServiceStatus(Integer serviceStatus) {
            this.serviceStatus = serviceStatus;
        }

        public void setServicedatacenter(String servicedatacenter) {
            this.servicedatacenter = servicedatacenter;
        }

        public void setServicedatacenterid(Long servicedatacenterid) {
            this.servicedatacenterid = servicedatacenterid;
        }

        public void setSystem(String system) {
            this.system = system;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setVcdatacenter(String vcdatacenter) {
            this.vcdatacenter = vcdatacenter;
        }

        public void setGpupvPercent(int gpupvPercent) {
            this.gpupvPercent = gpupvPercent;
        }

        public void setUsername(String username) {
            this.username = username;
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

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public EnvVm() {
        }

        public EnvVm(String cloudId, String aliasName, String assignusers, String cluster, Long clusterid, String comment, Long createTime, Object credentials, String dstate, String endTime, String environment, String envtype, String hostip, String hostname, Long id, String ipaddress, String mgmtIpAddress, String name, String offline, String owntype, Long prjid, String prjname, String pstate, Integer serviceStatus, String servicedatacenter, Long servicedatacenterid, String system, String type, String uuid, String vcdatacenter, int gpupvPercent, String username, String regionId, String zoneId, String wiseServerId, boolean active, boolean success, Long parentId) {
            this.cloudId = cloudId;
            this.aliasName = aliasName;
            this.assignusers = assignusers;
            this.cluster = cluster;
            this.clusterid = clusterid;
            this.comment = comment;
            this.createTime = createTime;
            this.credentials = credentials;
            this.dstate = dstate;
            this.endTime = endTime;
            this.environment = environment;
            this.envtype = envtype;
            this.hostip = hostip;
            this.hostname = hostname;
            this.id = id;
            this.ipaddress = ipaddress;
            this.mgmtIpAddress = mgmtIpAddress;
            this.name = name;
            this.offline = offline;
            this.owntype = owntype;
            this.prjid = prjid;
            this.prjname = prjname;
            this.pstate = pstate;
            this.serviceStatus = serviceStatus;
            this.servicedatacenter = servicedatacenter;
            this.servicedatacenterid = servicedatacenterid;
            this.system = system;
            this.type = type;
            this.uuid = uuid;
            this.vcdatacenter = vcdatacenter;
            this.gpupvPercent = gpupvPercent;
            this.username = username;
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
            this.active = active;
            this.success = success;
            this.parentId = parentId;
        }
    }

    /**
     * Unknown fields are ignored. The no-arg constructor below is what deserialization uses,
     * because this constructor needs all seven values.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvHostVm {
        public EnvHostVm(String address, String endTime, Long id, String name, String note, String status, String system) {
            this.address = address;
            this.endTime = endTime;
            this.id = id;
            this.name = name;
            this.note = note;
            this.status = status;
            this.system = system;
        }
        
        private String address;
        private String endTime;
        private Long id;
        private String name;
        private String note;
        private String status;
        private String system;

        public String getAddress() {
            return address;
        }

        public String getEndTime() {
            return endTime;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public String getStatus() {
            return status;
        }

        public String getSystem() {
            return system;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setSystem(String system) {
            this.system = system;
        }

        public EnvHostVm() {
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmDetailResult {
        private boolean success;
        private EnvVm data;

        public boolean isSuccess() {
            return success;
        }

        public EnvVm getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(EnvVm data) {
            this.data = data;
        }

        public VmDetailResult() {
        }

        public VmDetailResult(boolean success, EnvVm data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Response wrapper for the config GETs. Its data holds the single service config returned.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CpuConfigResult {
        private boolean success;
        private CpuConfig data;

        public boolean isSuccess() {
            return success;
        }

        public CpuConfig getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(CpuConfig data) {
            this.data = data;
        }

        public CpuConfigResult() {
        }

        public CpuConfigResult(boolean success, CpuConfig data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * One service config as returned by the config GETs. serviceName is expected to be
     * SessionRecycleService, and enabled defaults to false when absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CpuConfig {
        private String serviceName;
        private boolean enabled;
        private CpuConfigProp properties;

        public String getServiceName() {
            return serviceName;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public CpuConfigProp getProperties() {
            return properties;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setProperties(CpuConfigProp properties) {
            this.properties = properties;
        }

        public CpuConfig() {
        }

        public CpuConfig(String serviceName, boolean enabled, CpuConfigProp properties) {
            this.serviceName = serviceName;
            this.enabled = enabled;
            this.properties = properties;
        }
    }

    /**
     * The fields are primitives, so a property the server leaves out reads as 0 or false, never
     * null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CpuConfigProp {
        private int interval;
        private int recycleSeconds;
        private int lowCpuThreshold;
        private boolean recordLog;
        private boolean powerOffMode;

        public int getInterval() {
            return interval;
        }

        public int getRecycleSeconds() {
            return recycleSeconds;
        }

        public int getLowCpuThreshold() {
            return lowCpuThreshold;
        }

        public boolean isRecordLog() {
            return recordLog;
        }

        public boolean isPowerOffMode() {
            return powerOffMode;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public void setRecycleSeconds(int recycleSeconds) {
            this.recycleSeconds = recycleSeconds;
        }

        public void setLowCpuThreshold(int lowCpuThreshold) {
            this.lowCpuThreshold = lowCpuThreshold;
        }

        public void setRecordLog(boolean recordLog) {
            this.recordLog = recordLog;
        }

        public void setPowerOffMode(boolean powerOffMode) {
            this.powerOffMode = powerOffMode;
        }

        public CpuConfigProp() {
        }

        public CpuConfigProp(int interval, int recycleSeconds, int lowCpuThreshold, boolean recordLog, boolean powerOffMode) {
            this.interval = interval;
            this.recycleSeconds = recycleSeconds;
            this.lowCpuThreshold = lowCpuThreshold;
            this.recordLog = recordLog;
            this.powerOffMode = powerOffMode;
        }
    }

    /**
     * The list of VMs on one host returned by the hosts/{id}/vms call.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvHostVmListResult{
        private boolean success;
        /**
         * Keeps an empty list when the response has no data field. An explicit JSON null replaces
         * it with null.
         */
        private List<EnvHostVm> data = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public List<EnvHostVm> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<EnvHostVm> data) {
            this.data = data;
        }

        public EnvHostVmListResult() {
        }

        public EnvHostVmListResult(boolean success, List<EnvHostVm> data) {
            this.success = success;
            this.data = data;
        }
    }


    /**
     * Hardware details of a host. Boxed numbers stay null when the server omits them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvHostInfo{
        private String bios;
        private Integer cpucore;
        private String cpughz;
        private String cpumodel;
        /**
         * Holds whatever structure Jackson builds from the gpus field, since its shape is not
         * fixed here.
         */
        private Object gpus;
        private String model;
        private String power;
        private Integer ram;
        private String vendor;

        public String getBios() {
            return bios;
        }

        public Integer getCpucore() {
            return cpucore;
        }

        public String getCpughz() {
            return cpughz;
        }

        public String getCpumodel() {
            return cpumodel;
        }

        public Object getGpus() {
            return gpus;
        }

        public String getModel() {
            return model;
        }

        public String getPower() {
            return power;
        }

        public Integer getRam() {
            return ram;
        }

        public String getVendor() {
            return vendor;
        }

        public void setBios(String bios) {
            this.bios = bios;
        }

        public void setCpucore(Integer cpucore) {
            this.cpucore = cpucore;
        }

        public void setCpughz(String cpughz) {
            this.cpughz = cpughz;
        }

        public void setCpumodel(String cpumodel) {
            this.cpumodel = cpumodel;
        }

        public void setGpus(Object gpus) {
            this.gpus = gpus;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setPower(String power) {
            this.power = power;
        }

        public void setRam(Integer ram) {
            this.ram = ram;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public EnvHostInfo() {
        }


        public EnvHostInfo(String bios, Integer cpucore, String cpughz, String cpumodel, Object gpus, String model, String power, Integer ram, String vendor) {
            this.bios = bios;
            this.cpucore = cpucore;
            this.cpughz = cpughz;
            this.cpumodel = cpumodel;
            this.gpus = gpus;
            this.model = model;
            this.power = power;
            this.ram = ram;
            this.vendor = vendor;
        }
    }

    /**
     * Wrapper for the hosts/{id}/info response. data is null when the response has none.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HostInfoResult{
        private boolean success;
        private EnvHostInfo data;

        public boolean isSuccess() {
            return success;
        }

        public EnvHostInfo getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(EnvHostInfo data) {
            this.data = data;
        }

        public HostInfoResult() {
        }

        public HostInfoResult(boolean success, EnvHostInfo data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Response of the VM power call. success and msg sit beside the VM state in data.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PowerResult{
        private boolean success;
        private String msg;
        private VmPowerData data;

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public VmPowerData getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setData(VmPowerData data) {
            this.data = data;
        }

        public PowerResult() {
        }

        public PowerResult(boolean success, String msg, VmPowerData data) {
            this.success = success;
            this.msg = msg;
            this.data = data;
        }
    }

    /**
     * VM and host state reported after a power request. The ids are kept as strings as the server
     * sends them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmPowerData{
        private boolean gpudda;
        private boolean gpupv;
        private String vmName;
        private String vmid;
        private String power;
        private String operation;
        private String pstate;
        private String hostname;
        private String hostid;
        private String hostip;

        public boolean isGpudda() {
            return gpudda;
        }

        public boolean isGpupv() {
            return gpupv;
        }

        public String getVmName() {
            return vmName;
        }

        public String getVmid() {
            return vmid;
        }

        public String getPower() {
            return power;
        }

        public String getOperation() {
            return operation;
        }

        public String getPstate() {
            return pstate;
        }

        public String getHostname() {
            return hostname;
        }

        public String getHostid() {
            return hostid;
        }

        public String getHostip() {
            return hostip;
        }

        public void setGpudda(boolean gpudda) {
            this.gpudda = gpudda;
        }

        public void setGpupv(boolean gpupv) {
            this.gpupv = gpupv;
        }

        public void setVmName(String vmName) {
            this.vmName = vmName;
        }

        public void setVmid(String vmid) {
            this.vmid = vmid;
        }

        public void setPower(String power) {
            this.power = power;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public void setPstate(String pstate) {
            this.pstate = pstate;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public void setHostid(String hostid) {
            this.hostid = hostid;
        }

        public void setHostip(String hostip) {
            this.hostip = hostip;
        }

        public VmPowerData() {
        }

        public VmPowerData(boolean gpudda, boolean gpupv, String vmName, String vmid, String power, String operation, String pstate, String hostname, String hostid, String hostip) {
            this.gpudda = gpudda;
            this.gpupv = gpupv;
            this.vmName = vmName;
            this.vmid = vmid;
            this.power = power;
            this.operation = operation;
            this.pstate = pstate;
            this.hostname = hostname;
            this.hostid = hostid;
            this.hostip = hostip;
        }
    }

    /**
     * Wrapper for the WiseOS JSON envelope. ignoreUnknown lets extra fields in the response be
     * dropped instead of failing deserialization. Jackson needs the no-arg constructor and
     * setters. The other result classes below follow the same pattern.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppsResult {
        private boolean success;
        private List<Application> data;
        private PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<Application> getData() {
            return data;
        }

        public PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<Application> data) {
            this.data = data;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public AppsResult() {
        }

        public AppsResult(boolean success, List<Application> data, PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmsResult {
        private boolean success;
        private List<VirtualMachine> data;
        private PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<VirtualMachine> getData() {
            return data;
        }

        public PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<VirtualMachine> data) {
            this.data = data;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public VmsResult() {
        }

        public VmsResult(boolean success, List<VirtualMachine> data, PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmAppIconResult {
        private boolean success;
        private VmAppIcon data;

        public boolean isSuccess() {
            return success;
        }

        public VmAppIcon getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(VmAppIcon data) {
            this.data = data;
        }

        public VmAppIconResult() {
        }

        public VmAppIconResult(boolean success, VmAppIcon data) {
            this.success = success;
            this.data = data;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmMenuResult {
        private boolean success;
        private List<MenuItem> data;

        public boolean isSuccess() {
            return success;
        }

        public List<MenuItem> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<MenuItem> data) {
            this.data = data;
        }

        public VmMenuResult() {
        }

        public VmMenuResult(boolean success, List<MenuItem> data) {
            this.success = success;
            this.data = data;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GuacamoleResult {
        private boolean success;
        private GuacamoleAddress data;

        public boolean isSuccess() {
            return success;
        }

        public GuacamoleAddress getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(GuacamoleAddress data) {
            this.data = data;
        }

        public GuacamoleResult() {
        }

        public GuacamoleResult(boolean success, GuacamoleAddress data) {
            this.success = success;
            this.data = data;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppIconResult {
        private boolean success;
        private AppIcon data;

        public boolean isSuccess() {
            return success;
        }

        public AppIcon getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(AppIcon data) {
            this.data = data;
        }

        public AppIconResult() {
        }

        public AppIconResult(boolean success, AppIcon data) {
            this.success = success;
            this.data = data;
        }
    }

    public static class LoginRunnable implements Runnable {

        private CountDownLatch latch;
        private ConcurrentHashMap<String, LoginBean> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private String username;
        private String password;
        private AccessMode accessMode;

        public LoginRunnable(CountDownLatch latch, ConcurrentHashMap<String, LoginBean> result,
                             WiseServer server, String username, String password, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            // This static class is created with new rather than by Spring, so the helper bean is
            // fetched from the context here.
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.username = username;
            this.password = password;
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            LoginBean bean = this.wiseOSHelper.loginWiseOS(accessMode, server, username, password);
            if (bean != null && bean.getUserName() != null && !bean.getUserName().isEmpty()) {
                // Keyed by server id. A server is recorded only when its login returns a non-empty
                // user name, so a missing entry means the login failed or was rejected.
                result.put(server.getId(), bean);
            }
            latch.countDown();
        }
    }

    public static class DesktopRunnable implements Runnable {

        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.VirtualMachine>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private String username;
        private String password;
        private AccessMode accessMode;

        public DesktopRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.VirtualMachine>> result,
                               WiseServer server, String username, String password, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            // The runnable is created with new and gets no injection, so the beans it needs are
            // fetched from the context.
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.username = username;
            this.password = password;
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            try {
            LoginBean bean = this.wiseOSHelper.loginWiseOS(accessMode, server, username, password);
            if (bean != null) {
                // The token from this login is used only for this server's request.
                VmsResult vmsResult = this.wiseOSHelper.getVmsList(accessMode, server, bean.getAtoken());
                if (vmsResult != null) {
                    AvaliableZone zone = this.avaliableZoneManager.getById(server.getZoneId());
                    Region region = this.regionManager.getById(zone.getRegionId());
                    List<com.norvalio.main.api.model.console.VirtualMachine> desktops = new ArrayList<>();
                    for (com.norvalio.main.utils.WiseOSHelper.VirtualMachine machine : vmsResult.data) {
                        com.norvalio.main.api.model.console.VirtualMachine desktop = new com.norvalio.main.api.model.console.VirtualMachine();
                        // The local id is the remote numeric id as a string. remoteId keeps the
                        // original number.
                        desktop.setId(String.valueOf(machine.getId()));
                        desktop.setRemoteId(machine.getId());
                        desktop.setName(machine.getName());
                        desktop.setEnvtype(machine.getEnvtype());
                        desktop.setIpaddress(machine.getIpaddress());
                        desktop.setPstate(machine.getPstate());
                        desktop.setSystem(machine.getSystem());
                        desktop.setUsername(machine.getUsername());
                        // Desktops from this source have no host, so the host id is left empty.
                        desktop.setHostId("");
                        desktop.setZoneId(zone.getId());
                        desktop.setRegionId(region.getId());
                        desktop.setWiseServerId(server.getId());
                        desktops.add(desktop);
                    }
                    // Results are keyed by server address, so two servers sharing an address leave
                    // only the list from whichever finished last.
                    result.put(server.getAddress(), desktops);
                }
            }
            } finally {
                latch.countDown();
            }
        }
    }

    public static class AppServerRunnable implements Runnable {

        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.AppServer>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private AccessMode accessMode;

        public AppServerRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<com.norvalio.main.api.model.console.AppServer>> result,
                                 WiseServer server, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            // Logs in with the server's own stored credentials, not a caller's, because this
            // method is given none.
            WiseOSHelper.LoginBean bean = this.wiseOSHelper.loginWiseOS(accessMode, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                WiseOSHelper.AppServerResult appServerResult = this.wiseOSHelper.getAppServers(accessMode, server, bean.getAtoken());
                if (appServerResult != null) {
                    AvaliableZone zone = this.avaliableZoneManager.getById(server.getZoneId());
                    Region region = this.regionManager.getById(zone.getRegionId());
                    List<com.norvalio.main.api.model.console.AppServer> appServers = new ArrayList<>();
                    if (appServerResult.isSuccess()) {
                        for (WiseOSHelper.AppServer s : appServerResult.getData()) {
                            com.norvalio.main.api.model.console.AppServer target = new com.norvalio.main.api.model.console.AppServer();
                            target.setRemoteId(s.getId());
                            target.setAddress(s.getCollectionHostIp());
                            target.setName(s.getCollectionHostName());
                            target.setOs(s.getCollectionHostOs());
                            target.setPassword(s.getCollectionHostPassword());
                            target.setType(s.getCollectionHostType());
                            target.setStatus(s.getStatus());
                            target.setRegionId(region.getId());
                            target.setWiseServerId(server.getId());
                            target.setZoneId(zone.getId());
                            target.setUsername(s.getCollectionHostUserName());

                            List<RdApp> rdApps = new ArrayList<>();
                            for (WiseOSHelper.RemoteApp app : s.getRemoteApps()) {
                                RdApp rdApp = new RdApp();
                                rdApp.setRemoteId(app.getId());
                                rdApp.setName(app.getDisplayName());
                                rdApp.setNote(app.getNote());
                                rdApp.setIconBase64(app.getIconBase64());
                                rdApp.setAppType(app.getAppType());
                                rdApp.setConnectionMode(app.getConnectionMode());
                                rdApp.setCmd(app.getCmd());
                                rdApp.setWorkingDir(app.getWorkingDir());
                                rdApp.setFilePath(app.getFilePath());
                                // Every app listed by the server is marked as published. It is not
                                // yet tied to a local app server, so that id stays empty.
                                rdApp.setPublish(true);
                                rdApp.setRegionId(region.getId());
                                rdApp.setWiseServerId(server.getId());
                                rdApp.setZoneId(zone.getId());
                                rdApp.setAppServerId("");
                                rdApps.add(rdApp);
                            }
                            target.setRemoteApps(rdApps);
                            appServers.add(target);
                        }
                    }
                    // Keyed by server address, so a duplicate address overwrites the earlier list.
                    // A response with success false still stores an empty list for this server.
                    result.put(server.getAddress(), appServers);
                }
            }
            latch.countDown();
        }

    }

    public static class VmTemplateRunnable implements Runnable {

        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<VmTemplate>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private String username;
        private String password;
        private Map<String, Date> privatePeriod;
        private AccessMode accessMode;

        public VmTemplateRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<VmTemplate>> result,
                                  WiseServer server, String username, String password, Map<String, Date> privatePeriod, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.username = username;
            this.password = password;
            this.privatePeriod = privatePeriod;
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            WiseOSHelper.LoginBean bean = this.wiseOSHelper.loginWiseOS(accessMode, server, username, password);
            if (bean != null) {
                WiseOSHelper.VmTemplateResult vmTemplateResult = this.wiseOSHelper.getVmTemplate(accessMode, server, bean.getAtoken());
                if (vmTemplateResult != null) {
                    AvaliableZone zone = this.avaliableZoneManager.getById(server.getZoneId());
                    Region region = this.regionManager.getById(zone.getRegionId());
                    List<VmTemplate> vmTemplates = new ArrayList<>();
                    for (com.norvalio.main.utils.WiseOSHelper.VmTemplate vmTemplate : vmTemplateResult.data) {
                        // The fetched template objects are changed in place and returned directly
                        // rather than copied into new objects.
                        vmTemplate.setRegionId(server.getRegionId());
                        vmTemplate.setZoneId(server.getZoneId());
                        vmTemplate.setWiseServerId(server.getId());
                        vmTemplate.setPrivate(server.getIsPrivate());
                        // The period is looked up by server id and is set only for private
                        // servers. Public servers keep whatever period the response carried.
                        if (server.getIsPrivate()) {
                            vmTemplate.setPeriod(privatePeriod.get(server.getId()));
                        }
                        vmTemplates.add(vmTemplate);
                    }
                    // Keyed by server address, so a duplicate address keeps only the last server's
                    // templates.
                    result.put(server.getAddress(), vmTemplates);
                }
            }
            latch.countDown();
        }

    }

    /**
     * Turns one server's applications into RdApps and adds them to the shared result map. One
     * instance is created per server.
     */
    public static class AppRunnable implements Runnable {
        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<RdApp>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private String username;
        private String password;
        private AccessMode accessMode;

        /**
         * These runnables are created outside Spring, so their collaborators are fetched from the
         * context here, on the submitting thread. Username and password come from the caller
         * rather than from the server's stored credentials.
         */
        public AppRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<RdApp>> result, WiseServer server, String username, String password, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.username = username;
            this.password = password;
            this.accessMode = accessMode;
        }

        /**
         * Logs in, lists the server's apps, fetches their icons, and stores the mapped RdApps
         * under the server address.
         */
        @Override
        public void run() {
            try {
            LoginBean bean = wiseOSHelper.loginWiseOS(accessMode, server, username, password);
            if (bean != null) {
                AppsResult appsResult = wiseOSHelper.getAppsList(accessMode, server, bean.getAtoken());
                if (appsResult != null) {
                    // Fetch all app icons in parallel, keyed by app id
                    ConcurrentHashMap<Long, String> iconHash = new ConcurrentHashMap<Long, String>();
                    try {
                        // One count per app. An empty app list gives a count of 0, and the await
                        // returns at once.
                        CountDownLatch iconLatch = new CountDownLatch(appsResult.data.size());
                        for (int j=0;j<appsResult.data.size();j++) {
                            Long id = appsResult.data.get(j).getId();
                            // One unpooled thread per app, so a server with 40 apps starts 40
                            // threads for its icons. id is declared inside the loop so that each
                            // lambda captures its own app's value.
                            new Thread(() -> {
                                try {
                                    AppIconResult appIconResult = wiseOSHelper.getAppIcon(accessMode, server, bean.getAtoken(), id);
                                    // ConcurrentHashMap rejects null values, so an app without an
                                    // icon is left out of the map instead.
                                    if (appIconResult.data.iconBase64 != null) {
                                        iconHash.put(id, appIconResult.data.iconBase64);
                                    }
                                } finally {
                                    // In finally so that a failing icon request still releases the
                                    // await below.
                                    iconLatch.countDown();
                                }
                            }).start();
                        }

                        // On interruption the wait ends early, and apps whose icon has not arrived
                        // fall back to the empty string below.
                        iconLatch.await();
                    } catch (InterruptedException e) {

                    }

                    // Zone and region are looked up once per server and shared by all of its apps.
                    AvaliableZone zone = avaliableZoneManager.getById(server.getZoneId());
                    Region region = regionManager.getById(zone.getRegionId());
                    List<RdApp> rdApps = new ArrayList<RdApp>();
                    for (Application app : appsResult.data) {
                        RdApp rdApp = new RdApp();
                        // The server's numeric id is kept twice: as the string id and as remoteId.
                        rdApp.setId(String.valueOf(app.getId()));
                        rdApp.setRemoteId(app.getId());
                        rdApp.setName(app.getDisplayName());
                        rdApp.setNote(app.getNote());
                        // An app with no stored icon gets an empty string rather than null.
                        String iconBase64 = "";
                        if (iconHash.containsKey(app.getId())) {
                            iconBase64 = iconHash.get(app.getId());
                        }
                        rdApp.setIconBase64(iconBase64);
                        // Every app listed by the server is marked published and has no app server
                        // assigned.
                        rdApp.setPublish(true);
                        rdApp.setRegionId(region.getId());
                        rdApp.setWiseServerId(server.getId());
                        rdApp.setZoneId(zone.getId());
                        rdApp.setAppServerId("");
                        rdApps.add(rdApp);
                    }

                    // Keyed by address, so if two servers share an address, only the apps of the
                    // one that finishes later are kept. A server whose login or listing failed
                    // gets no key at all.
                    result.put(server.getAddress(), rdApps);
                }
            }
            
            } finally {
                // Also reached after a failed login or a null app list, so the caller's wait is
                // released once per server either way.
                latch.countDown();
            }
        }
    }

    /**
     * Fetches one server's VM templates into the shared map.
     */
    public static class TemplateRunnable implements Runnable {
        private CountDownLatch latch;
        private ConcurrentHashMap<String, List<VmTemplate>> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private RegionManager regionManager;
        private AvaliableZoneManager avaliableZoneManager;
        private AccessMode accessMode;

        public TemplateRunnable(CountDownLatch latch, ConcurrentHashMap<String, List<VmTemplate>> result, WiseServer server, AccessMode accessMode) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.regionManager = SpringContextHelper.getBean(RegionManager.class);
            this.avaliableZoneManager = SpringContextHelper.getBean(AvaliableZoneManager.class);
            this.accessMode = accessMode;
        }

        @Override
        public void run() {
            // Logs in with the server's own stored credentials.
            LoginBean bean = wiseOSHelper.loginWiseOS(accessMode, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                VmTemplateResult appsResult = wiseOSHelper.getVmTemplate(accessMode, server, bean.getAtoken());
                if (appsResult != null) {
                    // Keyed by address, so servers that share an address keep only one template
                    // list.
                    result.put(server.getAddress(), appsResult.getData());
                }
            }

            // Counted down after failures too, so mergeTemplates is not left waiting on a server
            // that could not be reached.
            latch.countDown();
        }
    }

    /**
     * Fetches one server's resource state for a user and time range.
     */
    public static class ResourceRunnable implements Runnable {
        private CountDownLatch latch;
        private ConcurrentHashMap<String, StateObject> result;
        private WiseServer server;
        private WiseOSHelper wiseOSHelper;
        private AccessMode accessMode;
        private String username;
        private DateTime startTime;
        private DateTime endTime;

        public ResourceRunnable(CountDownLatch latch, ConcurrentHashMap<String, StateObject> result, WiseServer server, AccessMode accessMode, String username, DateTime startTime, DateTime endTime) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            this.accessMode = accessMode;
            this.username = username;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public void run() {
            // Login uses the server's stored credentials. username only selects whose resource
            // state is requested.
            LoginBean bean = wiseOSHelper.loginWiseOS(accessMode, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                ResourceStateResult resourceStateResult = wiseOSHelper.getResourceStatus(accessMode, server, username, startTime, endTime, bean.getAtoken());
                // A response with success false is treated the same as no response: nothing is
                // stored.
                if (resourceStateResult != null && resourceStateResult.isSuccess()) {
                    // Keyed by server id, unlike the app and template maps, which are keyed by
                    // address.
                    result.put(server.getId(), resourceStateResult.getData());
                }
            }

            latch.countDown();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppIcon {
        private String note;
        private String collectionHosts;
        private CollectionHost collectionHost;
        private String displayName;
        private String filePath;
        private String collectionName;
        private String connectionMode;
        private String createTime;
        private Integer appType;
        private String alias;
        private Long id;
        private String iconPath;
        private Object authorities;
        private Object collectionAuthorities;
        /**
         * The only field of the icon response that is read when RdApps are built.
         */
        private String iconBase64;

        public String getNote() {
            return note;
        }

        public String getCollectionHosts() {
            return collectionHosts;
        }

        public CollectionHost getCollectionHost() {
            return collectionHost;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFilePath() {
            return filePath;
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

        public Integer getAppType() {
            return appType;
        }

        public String getAlias() {
            return alias;
        }

        public Long getId() {
            return id;
        }

        public String getIconPath() {
            return iconPath;
        }

        public Object getAuthorities() {
            return authorities;
        }

        public Object getCollectionAuthorities() {
            return collectionAuthorities;
        }

        public String getIconBase64() {
            return iconBase64;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setCollectionHosts(String collectionHosts) {
            this.collectionHosts = collectionHosts;
        }

        public void setCollectionHost(CollectionHost collectionHost) {
            this.collectionHost = collectionHost;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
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

        public void setAppType(Integer appType) {
            this.appType = appType;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setAuthorities(Object authorities) {
            this.authorities = authorities;
        }

        public void setCollectionAuthorities(Object collectionAuthorities) {
            this.collectionAuthorities = collectionAuthorities;
        }

        public void setIconBase64(String iconBase64) {
            this.iconBase64 = iconBase64;
        }

        public AppIcon() {
        }

        public AppIcon(String note, String collectionHosts, CollectionHost collectionHost, String displayName, String filePath, String collectionName, String connectionMode, String createTime, Integer appType, String alias, Long id, String iconPath, Object authorities, Object collectionAuthorities, String iconBase64) {
            this.note = note;
            this.collectionHosts = collectionHosts;
            this.collectionHost = collectionHost;
            this.displayName = displayName;
            this.filePath = filePath;
            this.collectionName = collectionName;
            this.connectionMode = connectionMode;
            this.createTime = createTime;
            this.appType = appType;
            this.alias = alias;
            this.id = id;
            this.iconPath = iconPath;
            this.authorities = authorities;
            this.collectionAuthorities = collectionAuthorities;
            this.iconBase64 = iconBase64;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CollectionHost {
        private String collectionHostName;
        private String collectionHostPassword;
        private String collectionHostType;
        private String collectionHostOs;
        private String collectionHostUserName;
        private Long id;
        private String collectionHostIp;
        private String status;

        public String getCollectionHostName() {
            return collectionHostName;
        }

        public String getCollectionHostPassword() {
            return collectionHostPassword;
        }

        public String getCollectionHostType() {
            return collectionHostType;
        }

        public String getCollectionHostOs() {
            return collectionHostOs;
        }

        public String getCollectionHostUserName() {
            return collectionHostUserName;
        }

        public Long getId() {
            return id;
        }

        public String getCollectionHostIp() {
            return collectionHostIp;
        }

        public String getStatus() {
            return status;
        }

        public void setCollectionHostName(String collectionHostName) {
            this.collectionHostName = collectionHostName;
        }

        public void setCollectionHostPassword(String collectionHostPassword) {
            this.collectionHostPassword = collectionHostPassword;
        }

        public void setCollectionHostType(String collectionHostType) {
            this.collectionHostType = collectionHostType;
        }

        public void setCollectionHostOs(String collectionHostOs) {
            this.collectionHostOs = collectionHostOs;
        }

        public void setCollectionHostUserName(String collectionHostUserName) {
            this.collectionHostUserName = collectionHostUserName;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setCollectionHostIp(String collectionHostIp) {
            this.collectionHostIp = collectionHostIp;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public CollectionHost() {
        }

        public CollectionHost(String collectionHostName, String collectionHostPassword, String collectionHostType, String collectionHostOs, String collectionHostUserName, Long id, String collectionHostIp, String status) {
            this.collectionHostName = collectionHostName;
            this.collectionHostPassword = collectionHostPassword;
            this.collectionHostType = collectionHostType;
            this.collectionHostOs = collectionHostOs;
            this.collectionHostUserName = collectionHostUserName;
            this.id = id;
            this.collectionHostIp = collectionHostIp;
            this.status = status;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Application {
        private String cloudId;
        private String note;
        private String collectionHosts;
        private String displayName;
        private String filePath;
        private String collectionName;
        private String connectionMode;
        private String createTime;
        private Integer appType;
        private String alias;
        /**
         * Used both as the key for the icon lookup and as the RdApp id.
         */
        private Long id;
        private String iconPath;
        private String rdServer;
        private Long rdServerId;
        private Object authorities;
        private Object collectionAuthorities;
        private String iconBase64;
        private boolean installed;
        private String workingDir;
        private String suffix;
        private Object environmentVariable;
        private String cmd;
        private String regionId;
        private String zoneId;
        private String wiseServerId;
        private boolean active;
        private boolean success;

        public String getCloudId() {
            return cloudId;
        }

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

        public String getCollectionName() {
            return collectionName;
        }

        public String getConnectionMode() {
            return connectionMode;
        }

        public String getCreateTime() {
            return createTime;
        }

        public Integer getAppType() {
            return appType;
        }

        public String getAlias() {
            return alias;
        }

        public Long getId() {
            return id;
        }

        public String getIconPath() {
            return iconPath;
        }

        public String getRdServer() {
            return rdServer;
        }

        public Long getRdServerId() {
            return rdServerId;
        }

        public Object getAuthorities() {
            return authorities;
        }

        public Object getCollectionAuthorities() {
            return collectionAuthorities;
        }

        public String getIconBase64() {
            return iconBase64;
        }

        public boolean isInstalled() {
            return installed;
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

        public String getCmd() {
            return cmd;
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

        public boolean isActive() {
            return active;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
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

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public void setConnectionMode(String connectionMode) {
            this.connectionMode = connectionMode;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setAppType(Integer appType) {
            this.appType = appType;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setRdServer(String rdServer) {
            this.rdServer = rdServer;
        }

        public void setRdServerId(Long rdServerId) {
            this.rdServerId = rdServerId;
        }

        public void setAuthorities(Object authorities) {
            this.authorities = authorities;
        }

        public void setCollectionAuthorities(Object collectionAuthorities) {
            this.collectionAuthorities = collectionAuthorities;
        }

        public void setIconBase64(String iconBase64) {
            this.iconBase64 = iconBase64;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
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

        public void setCmd(String cmd) {
            this.cmd = cmd;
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

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public Application() {
        }

        public Application(String cloudId, String note, String collectionHosts, String displayName, String filePath, String collectionName, String connectionMode, String createTime, Integer appType, String alias, Long id, String iconPath, String rdServer, Long rdServerId, Object authorities, Object collectionAuthorities, String iconBase64, boolean installed, String workingDir, String suffix, Object environmentVariable, String cmd, String regionId, String zoneId, String wiseServerId, boolean active, boolean success) {
            this.cloudId = cloudId;
            this.note = note;
            this.collectionHosts = collectionHosts;
            this.displayName = displayName;
            this.filePath = filePath;
            this.collectionName = collectionName;
            this.connectionMode = connectionMode;
            this.createTime = createTime;
            this.appType = appType;
            this.alias = alias;
            this.id = id;
            this.iconPath = iconPath;
            this.rdServer = rdServer;
            this.rdServerId = rdServerId;
            this.authorities = authorities;
            this.collectionAuthorities = collectionAuthorities;
            this.iconBase64 = iconBase64;
            this.installed = installed;
            this.workingDir = workingDir;
            this.suffix = suffix;
            this.environmentVariable = environmentVariable;
            this.cmd = cmd;
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
            this.active = active;
            this.success = success;
        }
    }


    // Reply types named by callers. Where a reply has the same shape as an existing type, they extend it.

    /**
     * Reply of POST /as/user/login. A null id means the login failed.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoginBean {
        private String id;
        private String atoken;
        private String userName;
    }

    /**
     * Entry of getAppServers: the CollectionHost fields plus the host's apps and power state.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppServer extends CollectionHost {
        private List<RemoteApp> remoteApps = new ArrayList<>();
        private boolean online;
    }

    /**
     * Remote app of an app server, same fields as Application.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RemoteApp extends Application {
    }

    /**
     * Entry of the VM list, same fields as EnvVm.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VirtualMachine extends EnvVm {
    }

    // The next three are handed to the UI as received, so they keep every JSON field.
    public static class MenuItem extends LinkedHashMap<String, Object> {
    }

    public static class VmAppIcon extends LinkedHashMap<String, Object> {
    }

    public static class GuacamoleAddress extends LinkedHashMap<String, Object> {
        public String getToken() {
            Object token = get("token");
            return token == null ? null : token.toString();
        }
    }
}
