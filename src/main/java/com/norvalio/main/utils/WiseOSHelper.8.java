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
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Spring bean that calls the WiseOS REST API of a WiseServer and maps the JSON replies onto the
 * nested result classes. Every fetch method has the same shape: resolve an address for the access
 * mode, format the URL, send a GET with the token header, and return the body or null.
 */
@Component
public class WiseOSHelper {

    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    /**
     * %d needs an integral argument. A Long fits, and a null Long prints "null" instead of failing
     * the format.
     */
    private String VM_SUBNET_FORMAT = "%s/api/v1/subnets/forvmtemplate?templateId=%d";

    /**
     * Every query parameter is fixed, and only the address varies. selectId and action are sent
     * empty.
     */
    private String VM_DEPLOYING_FORMAT = "%s/api/v1/vms/?no=1&size=1000&total=0&count=0&order=desc&orderBy=id&key=id&firstSize=10&orderCol=0&selectId=&action=&ownType=Own,Assigned,LimitAssigned";

    /**
     * The tag list decides which setting groups come back in the tree. Adding a group means
     * editing this string.
     */
    private String CONFIG_REQUEST_FORMAT = "%s/api/v1/systemsettings/tree?tag=user,wisedisk,platform,default,wiseclient,systemsetting,PysicalSite,notification";

    private String FLAT_CONFIG_REQUEST_FORMAT = "%s/api/v1/systemsettings/";

    private String GET_USER_INFO_FORMAT = "%s/api/v1/users/query/";

    /**
     * Built with new instead of being injected, so Spring does not manage this HttpUtils instance.
     */
    private HttpUtils httpUtils = new HttpUtils();


    /**
     * Reply of the flat settings endpoint. Unknown JSON fields are ignored. data starts as an
     * empty list, but an explicit JSON null for data replaces it with null through the setter.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiseServerSystemConfigResult {

        private boolean success;
        private List<WiseServerSystemConfigItem> data = new ArrayList<>();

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

        public WiseServerSystemConfigResult() {
        }

        public WiseServerSystemConfigResult(boolean success, List<WiseServerSystemConfigItem> data) {
            this.success = success;
            this.data = data;
        }
    }


    /**
     * Reply of the VM list query. data defaults to an empty list, and page stays null when the
     * reply has none.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvVmListResult {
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
}
