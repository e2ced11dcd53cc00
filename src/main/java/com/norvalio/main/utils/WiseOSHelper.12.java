package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.common.AccessMode;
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

/**
 * Calls the WiseOS REST API to read host VM lists and host info, assign or
 * unassign apps and VMs, and power physical servers and VMs.
 */
@Component
public class WiseOSHelper {

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);
    /**
     * Each format takes the server address as its first argument. Host, VM and desktop formats
     * also take an id.
     */
    private String ASSIGN_APP_FORMAT= "%s/api/v1/rdapps/assignRemoteAppUser";
    private String UNASSIGN_APP_FORMAT= "%s/api/v1/rdapps/unAssignUserRemoteApp";
    private String ASSIGN_VM_FORMAT= "%s/api/v1/vms/%s";
    private String ENV_HOST_VM_FORMAT= "%s/api/v1/hosts/%d/vms";
    private String ENV_HOST_INFO_FORMAT= "%s/api/v1/hosts/%d/info";
    private String VM_POWER_FORMAT= "%s/api/v1/requests/service/vmpower";
    private String PS_POWERON_FORMAT= "%s/api/v1/rdesktops/%d/poweron";
    private String PS_POWEROFF_FORMAT= "%s/api/v1/rdesktops/%d/poweroff";

    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Unknown response fields are ignored, so extra fields from the server do not break
     * deserialization.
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
}
