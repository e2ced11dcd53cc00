package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Spring bean that reads service centers, VM templates and cluster hosts from a WiseOS server over
 * its REST API. Every request sends the caller's token in the PARA_ATOKEN header. Network and
 * parsing failures are logged and returned as null or skipped, never rethrown.
 */
@Component
public class WiseOSHelper {

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    private String ENV_HOST_FORMAT = "%s/api/v1/clusters/%d/hosts/";

    private String VM_SC_FORMAT = "%s/api/v1/servicecenters/";
    /**
     * The %d slot takes the service center id as a Long. Center 7 gives
     * ".../servicecenters/7/vmtemplates/". A center whose id is null produces "null" in the path
     * instead of failing.
     */
    private String VM_TEMP_FORMAT = "%s/api/v1/servicecenters/%d/vmtemplates/";

    private HttpUtils httpUtils = new HttpUtils();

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
     * page stays null when the response carries no page object. data follows the same empty-list
     * default as the other result types.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvVmListResult{
        private boolean success;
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

        public EnvVmListResult(boolean success, List<EnvVm> data, PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

}
