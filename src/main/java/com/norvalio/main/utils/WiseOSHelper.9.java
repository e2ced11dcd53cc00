package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.module.console.VirtualMachineManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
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

@Component
public class WiseOSHelper {

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    /**
     * The %s placeholder takes the address returned by getAvaliableIp. The result is then passed
     * through schemaWrapper.
     */
    private String ENV_FORMAT = "%s/api/v1/environments/info";

    /**
     * The %d placeholder takes the environment id, a Long.
     */
    private String ENV_CLU_FORMAT = "%s/api/v1/environments/%d/clusters/info";

    private String VM_REQ_FORMAT = "%s/api/v1/requests/service/vmrequest";

    private String VM_OFFLINE_REQ_FORMAT = "%s/api/v1/requests/service/vmoffline";

    private String VM_EXTENSION_REQ_FORMAT = "%s/api/v1/requests/service/vmextension";

    /**
     * A plain instance owned by this component, not a Spring bean.
     */
    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Unknown response fields are ignored, so extra fields from the server do not break
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VmRequest {
        @Getter
        @Setter
        private Long requestId;

        @Getter
        @Setter
        private boolean sync;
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
        VirtualMachine vm = virtualMachineManager.getById(vmId);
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
        VirtualMachine vm = virtualMachineManager.getById(vmId);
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
}
