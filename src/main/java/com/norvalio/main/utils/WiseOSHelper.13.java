package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;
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

/**
 * Spring component that calls the WiseOS REST API of one WiseServer per call. Every public method
 * returns null when getAvaliableIp gives no address or when the request throws, so callers must
 * null-check the result before reading success or data.
 */
@Component
public class WiseOSHelper {

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    /**
     * Asks for a single page of up to 1000 VMs, newest id first, counting Own, Assigned and
     * LimitAssigned ownership. No further page is ever requested, so only those first 1000 come
     * back.
     */
    private String VMS_FORMAT = "%s/api/v1/vms/?no=1&size=1000&total=0&count=0&order=desc&orderBy=id&key=id&firstSize=10&orderCol=0&selectId=&action=&ownType=Own,Assigned,LimitAssigned";
    private String APPS_FORMAT = "%s/api/v1/rdapps/all";
    private String USER_APPS_FORMAT = "%s/api/v1/rdapps/getAppByUserName/%s";
    /**
     * The last placeholder is the literal useCache query value, written as "True" or "False" with
     * a capital first letter.
     */
    private String VM_MENU_FORMAT = "%s/api/v1/vms/%d/programs/?useCache=%s";
    private String GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdApp";
    private String SERVER_GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdServer";
    private String PHYSICSSERVER_GUACAMOLE_VIEW_FORMAT = "%s/api/v1/guacamole/connectRdPool";
    private String VDI_VIEW_FORMAT = "%s/api/v1/requests/service/vdiconnect";

    private HttpUtils httpUtils = new HttpUtils();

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
}
