package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;

import java.util.ArrayList;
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
 * Every public call turns failure into a null return, whether no address was usable or the request
 * threw, so callers must null-check before reading success or data. A non-null result can still
 * carry success false, and the returned body itself may be null when the server sends no content.
 */
@Component
public class WiseOSHelper {
    /**
     * Unknown response fields are ignored, so extra server fields do not fail deserialization.
     * Because success is a primitive, a response that omits it reads as false.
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

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    /**
     * clusterId fills %d. A null Long is formatted as the text "null" rather than throwing, so the
     * request is still sent.
     */
    private String ENV_VM_FORMAT = "%s/api/v1/vms/?includeTemplate=false&noPage=true&withServiceStatus=true&clusterId=%d";

    private String VM_DETAIL_FORMAT = "%s/api/v1/vms/%d";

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

    private HttpUtils httpUtils = new HttpUtils();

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
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
        // This serviceName must match the subServiceName in the GET_*_CPU_CONFIG query, or a later
        // read will not return the config written here.
        map.add("serviceName", "SessionRecycleService");
        map.add("enabled", enabled);
        MultiValueMap<String, Object> submap = new LinkedMultiValueMap<String, Object>();
        submap.add("interval", 60);
        submap.add("recycleSeconds", recycleSeconds);
        submap.add("lowCpuThreshold", lowCpuThreshold);
        submap.add("recordLog", true);
        submap.add("powerOffMode", true);
        map.add("properties", submap);

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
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

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
        map.add("serviceName", "SessionRecycleService");
        map.add("enabled", enabled);
        MultiValueMap<String, Object> submap = new LinkedMultiValueMap<String, Object>();
        submap.add("interval", 60);
        submap.add("recycleSeconds", recycleSeconds);
        submap.add("lowCpuThreshold", lowCpuThreshold);
        submap.add("recordLog", true);
        submap.add("powerOffMode", true);
        map.add("properties", submap);

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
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

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
        map.add("serviceName", "SessionRecycleService");
        map.add("enabled", enabled);

        MultiValueMap<String, Object> submap = new LinkedMultiValueMap<String, Object>();
        submap.add("interval", 60);
        submap.add("recycleSeconds", recycleSeconds);
        submap.add("lowCpuThreshold", lowCpuThreshold);
        submap.add("recordLog", true);
        submap.add("powerOffMode", true);
        map.add("properties", submap);

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(map, headers);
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
}
