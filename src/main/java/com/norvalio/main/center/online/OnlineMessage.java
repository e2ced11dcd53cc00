/*
 * Defines the JSON message model used in exchanges with the server: string constants for message
 * types, actions and statuses, plus static nested classes that Jackson binds to and from JSON.
 * OnlinePayload is the outer envelope, pairing a type string with a message held as plain text, so
 * any structured body travels inside it as a string. The body classes form trees: ConfigMsg and
 * DeployMsg hold users that hold VMs, and EnvironmentMsg gathers clusters with hosts and VMs,
 * application servers, templates, desktop pools and user bindings. Every nested class ignores
 * unknown JSON keys, keeps a no-argument constructor for Jackson, and has only constructors,
 * getters and setters.
 */
package com.norvalio.main.center.online;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;

/**
 * 与服务端的通信中共有的消息对象
 *
 */
public class OnlineMessage {
    /**
     * Values meant for the action fields of ConfigUser, ConfigVm, DeployUser and DeployVm. Those
     * fields are plain Strings, so nothing here limits them to these constants. Compare with
     * equals rather than ==, because a string read from JSON need not be the same instance as the
     * constant.
     */
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_DELETE = "delete";

    public static final String ACTION_MAINTAIN = "maintain";

    /**
     * Status strings for the status fields of DeployUser and DeployVm. Those fields have no
     * default, so a status missing from the JSON reads back as null, not as STATUS_NONE. A caller
     * that treats null and STATUS_NONE alike must check for both.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAIL = "fail";
    public static final String STATUS_DEPLOYING = "deploying";
    public static final String STATUS_NONE = "none";

    /**
     * 所有的消息类型，分为客户端向服务端发送和服务侧向客户端发送
     * ping pong 双向的心跳消息
     */
    public static final String TYPE_PING = "ping";
    /**
     * Both heartbeat types bind to classes that carry only a uuid, PingMsg and PongMsg.
     */
    public static final String TYPE_PONG = "pong";

    /**
     * 服务侧向客户端主动发送的消息
     */
    public static final String TYPE_CONFIG = "config";      // config指令消息，定义和绑定用户和虚机
    public static final String TYPE_DEPLOY = "deploy";      // deploy指令消息，通知客户端部署
    public static final String TYPE_ENVIR = "envir";        // 环境信息消息

    /**
     * 客户端主动向服务侧发送的消息
     */
    public static final String TYPE_FETCH = "fetch";        // 获取环境信息的请求消息

    /**
     * 心跳消息
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PingMsg {
        /**
         * This is the only field. Because unknown keys are ignored, any other keys in a heartbeat
         * object are dropped without error. A body that lacks "uuid" leaves this null instead of
         * failing.
         */
        private String uuid;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        /**
         * Used when building an outgoing heartbeat. No check is made, so a null uuid is stored and
         * serialized as JSON null.
         */
        public PingMsg(String uuid) {
            this.uuid = uuid;
        }

        /**
         * Jackson creates the object through this constructor and then fills it through setUuid,
         * because no other creator is annotated. Removing it makes reading a heartbeat from JSON
         * fail. The same holds for the no-argument constructor of every class below.
         */
        public PingMsg() {
        }
    }

    /**
     * 心跳回复消息
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PongMsg {
        /**
         * Same single-field shape as PingMsg, so the JSON {"uuid":"x"} binds equally to either
         * class. Nothing in the body itself tells a ping from a pong.
         */
        private String uuid;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }


        /**
         * Stores the uuid it is given, with no check. To answer a heartbeat, pass the uuid read
         * from the PingMsg it replies to.
         */
        public PongMsg(String uuid) {
            this.uuid = uuid;
        }

        public PongMsg() {
        }
    }

    /**
     * Body holding an organization and a list of users, each with its own VMs. The users list is
     * stored and returned as the same reference, with no copy, so a change to a list passed in or
     * got back shows up in this message and in its JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfigMsg {
        private String uuid;
        private String organization;
        /**
         * Null when the JSON omits "users" and empty when it sends []. Code that loops over the
         * users must handle both cases.
         */
        private List<ConfigUser> users;

        public String getUuid() {
            return uuid;
        }

        public String getOrganization() {
            return organization;
        }

        public List<ConfigUser> getUsers() {
            return users;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setUsers(List<ConfigUser> users) {
            this.users = users;
        }

        /**
         * Assigns the three arguments as given, without checks or copies. A null users argument
         * stays null.
         */
        public ConfigMsg(String uuid, String organization, List<ConfigUser> users) {
            this.uuid = uuid;
            this.organization = organization;
            this.users = users;
        }

        public ConfigMsg() {
        }
    }

    /**
     * One user entry in a ConfigMsg. Its identifier key is "userid", all lowercase, taken from
     * getUserid and setUserid, while DeployUser uses "userId". JSON written from one class
     * therefore leaves that field null when read into the other, because the key is skipped as
     * unknown.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfigUser {
        /**
         * A String here, while ConfigVm.id is a Long. An id must be converted before it is
         * compared across the two levels.
         */
        private String id;
        /**
         * Free text. Only the ACTION_* constants suggest values, and nothing here checks them.
         */
        private String action;
        private String userid;
        private String username;
        private String password;
        private String email;
        private String phone;

        public String getId() {
            return id;
        }

        public String getAction() {
            return action;
        }

        public String getUserid() {
            return userid;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        /**
         * Returns the stored list itself, or null when "vms" was absent.
         */
        public List<ConfigVm> getVms() {
            return vms;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setVms(List<ConfigVm> vms) {
            this.vms = vms;
        }

        /**
         * Declared after its accessors. Jackson binds by the getVms and setVms names, so where the
         * field sits in the source does not change which JSON key fills it.
         */
        private List<ConfigVm> vms;


        /**
         * Seven String parameters come before the list, so two swapped arguments, for example
         * username and userid, still compile and fail silently. Named setters are the safer way to
         * build this object.
         */
        public ConfigUser(String id, String action, String userid, String username, String password, String email, String phone, List<ConfigVm> vms) {
            this.id = id;
            this.action = action;
            this.userid = userid;
            this.username = username;
            this.password = password;
            this.email = email;
            this.phone = phone;
            this.vms = vms;
        }

        public ConfigUser() {
        }
    }

    /**
     * One VM under a ConfigUser. The four sizes are primitive ints, so a key missing from the JSON
     * leaves 0, and that cannot be told apart from an explicit 0. By default Jackson also turns a
     * JSON null into 0 for these. The boxed id stays null when missing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfigVm {
        private Long id;
        private String action;
        /**
         * A String under the key "vmId". UserVm uses the same key name for a Long, so the two
         * cannot share data without converting it.
         */
        private String vmId;
        private String vmname;
        /**
         * No unit, range or sign is enforced on cpucore, memory, disk or gpupv. Any int, negative
         * ones included, is stored and written back unchanged.
         */
        private int cpucore;
        private int memory;
        private int disk;
        private int gpupv;

        public Long getId() {
            return id;
        }

        public String getAction() {
            return action;
        }

        public String getVmId() {
            return vmId;
        }

        public String getVmname() {
            return vmname;
        }

        public int getCpucore() {
            return cpucore;
        }

        public int getMemory() {
            return memory;
        }

        public int getDisk() {
            return disk;
        }

        public int getGpupv() {
            return gpupv;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setVmId(String vmId) {
            this.vmId = vmId;
        }

        public void setVmname(String vmname) {
            this.vmname = vmname;
        }

        public void setCpucore(int cpucore) {
            this.cpucore = cpucore;
        }

        public void setMemory(int memory) {
            this.memory = memory;
        }

        public void setDisk(int disk) {
            this.disk = disk;
        }

        public void setGpupv(int gpupv) {
            this.gpupv = gpupv;
        }

        /**
         * The last four parameters are all ints, in the order cpucore, memory, disk, gpupv.
         * Swapping any two compiles without warning.
         */
        public ConfigVm(Long id, String action, String vmId, String vmname, int cpucore, int memory, int disk, int gpupv) {
            this.id = id;
            this.action = action;
            this.vmId = vmId;
            this.vmname = vmname;
            this.cpucore = cpucore;
            this.memory = memory;
            this.disk = disk;
            this.gpupv = gpupv;
        }

        public ConfigVm() {
        }
    }

    /**
     * Has the same top-level shape as ConfigMsg, but its users are DeployUser entries. If
     * ConfigMsg JSON is read as a DeployMsg, uuid, organization, and each user's id, action,
     * username and vms bind, while userid, password, email and phone are dropped as unknown.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeployMsg {
        private String uuid;
        private String organization;
        /**
         * Null when absent. The list given to the constructor or setter is kept as the same
         * reference.
         */
        private List<DeployUser> users;

        public String getUuid() {
            return uuid;
        }

        public String getOrganization() {
            return organization;
        }

        public List<DeployUser> getUsers() {
            return users;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setUsers(List<DeployUser> users) {
            this.users = users;
        }

        /**
         * Assigns the arguments unchanged and makes no defensive copy of users.
         */
        public DeployMsg(String uuid, String organization, List<DeployUser> users) {
            this.uuid = uuid;
            this.organization = organization;
            this.users = users;
        }

        public DeployMsg() {
        }
    }

    /**
     * Progress entry for one user. percent is a primitive int that reads 0 when absent, while
     * status and msg are Strings that read null when absent. Within a ConfigVm read as a DeployVm,
     * id, action, vmId and vmname bind and the size fields are dropped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeployUser {
        private String id;
        private String action;
        /**
         * The key is "userId" in camel case, unlike ConfigUser's "userid". JSON keys are matched
         * case-sensitively by default, so the two do not fill each other.
         */
        private String userId;
        private String username;
        /**
         * Stored exactly as given, with no clamp or range check. A value such as 150 or -1 is kept
         * and serialized as is.
         */
        private int percent;
        private String status;
        private String msg;
        /**
         * Holds this user's VM-level progress, and is null when "vms" is absent.
         */
        private List<DeployVm> vms;

        public String getId() {
            return id;
        }

        public String getAction() {
            return action;
        }

        public String getUserId() {
            return userId;
        }

        public String getUsername() {
            return username;
        }

        public int getPercent() {
            return percent;
        }

        public String getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }

        public List<DeployVm> getVms() {
            return vms;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setVms(List<DeployVm> vms) {
            this.vms = vms;
        }

        /**
         * Three String parameters come before percent and two more follow it, so swapped Strings
         * still compile. Check the order id, action, userId, username, percent, status, msg, vms.
         */
        public DeployUser(String id, String action, String userId, String username, int percent, String status, String msg, List<DeployVm> vms) {
            this.id = id;
            this.action = action;
            this.userId = userId;
            this.username = username;
            this.percent = percent;
            this.status = status;
            this.msg = msg;
            this.vms = vms;
        }

        public DeployUser() {
        }
    }

    /**
     * VM-level counterpart of DeployUser, with no nested list. The id is a boxed Long that reads
     * null when absent, while percent falls back to 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeployVm {
        private Long id;
        private String action;
        private String vmId;
        private String vmname;
        /**
         * No range check, as in DeployUser.percent. A missing key and an explicit 0 look the same
         * here.
         */
        private int percent;
        /**
         * A plain String. Compare it with the STATUS_* constants using equals, and treat null as a
         * separate case.
         */
        private String status;
        private String msg;

        public Long getId() {
            return id;
        }

        public String getAction() {
            return action;
        }

        public String getVmId() {
            return vmId;
        }

        public String getVmname() {
            return vmname;
        }

        public int getPercent() {
            return percent;
        }

        public String getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }


        public void setId(Long id) {
            this.id = id;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setVmId(String vmId) {
            this.vmId = vmId;
        }

        public void setVmname(String vmname) {
            this.vmname = vmname;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        /**
         * Has four Strings, an int, then two more Strings. Only the int position is checked by the
         * compiler.
         */
        public DeployVm(Long id, String action, String vmId, String vmname, int percent, String status, String msg) {
            this.id = id;
            this.action = action;
            this.vmId = vmId;
            this.vmname = vmname;
            this.percent = percent;
            this.status = status;
            this.msg = msg;
        }

        public DeployVm() {
        }
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OnlineServer {
        @Column
        private String intranet;
        @Column
        private String username;
        @Column
        private String password;

        public String getIntranet() {
            return intranet;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public void setIntranet(String intranet) {
            this.intranet = intranet;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * Stores the three strings unchanged. Nulls are allowed and serialize as JSON null.
         */
        public OnlineServer(String intranet, String username, String password) {
            this.intranet = intranet;
            this.username = username;
            this.password = password;
        }

        public OnlineServer() {
        }
    }

    /**
     * Aggregate body: one OnlineServer under "wiseServer" plus eight lists. Each list is null when
     * its key is absent, so every consumer has to null-check each getter separately.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvironmentMsg {
        private String uuid;
        /**
         * A nested object, so a JSON string under this key fails to bind rather than being
         * skipped. VmTemplate has a separate String field, wiseServerId.
         */
        private OnlineServer wiseServer;
        private List<EnvCluster> clusters;
        private List<AppServer> appServers;
        private List<VmTemplate> vmTemplates;
        private List<DesktopPool> desktopPools;
        /**
         * The key is "userIns", derived from getUserIns. Each element is a UserIns, bound with its
         * own case-sensitive keys such as "userName".
         */
        private List<UserIns> userIns;
        /**
         * userVms, userApps and userDesktops are lists of (username, id) pairs. Nothing rejects
         * duplicate pairs or ties a username to a UserIns entry.
         */
        private List<UserVm> userVms;
        private List<UserApp> userApps;
        private List<UserDesktop> userDesktops;

        public String getUuid() {
            return uuid;
        }

        public OnlineServer getWiseServer() {
            return wiseServer;
        }

        public List<EnvCluster> getClusters() {
            return clusters;
        }

        public List<AppServer> getAppServers() {
            return appServers;
        }

        public List<VmTemplate> getVmTemplates() {
            return vmTemplates;
        }

        public List<DesktopPool> getDesktopPools() {
            return desktopPools;
        }

        public List<UserIns> getUserIns() {
            return userIns;
        }

        public List<UserVm> getUserVms() {
            return userVms;
        }

        public List<UserApp> getUserApps() {
            return userApps;
        }

        public List<UserDesktop> getUserDesktops() {
            return userDesktops;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setWiseServer(OnlineServer wiseServer) {
            this.wiseServer = wiseServer;
        }

        public void setClusters(List<EnvCluster> clusters) {
            this.clusters = clusters;
        }

        public void setAppServers(List<AppServer> appServers) {
            this.appServers = appServers;
        }

        public void setVmTemplates(List<VmTemplate> vmTemplates) {
            this.vmTemplates = vmTemplates;
        }

        public void setDesktopPools(List<DesktopPool> desktopPools) {
            this.desktopPools = desktopPools;
        }

        public void setUserIns(List<UserIns> userIns) {
            this.userIns = userIns;
        }

        public void setUserVms(List<UserVm> userVms) {
            this.userVms = userVms;
        }

        public void setUserApps(List<UserApp> userApps) {
            this.userApps = userApps;
        }

        public void setUserDesktops(List<UserDesktop> userDesktops) {
            this.userDesktops = userDesktops;
        }

        /**
         * The eight list parameters have different element types, so swapping two of them does not
         * compile. uuid is the only String, and it comes first.
         */
        public EnvironmentMsg(String uuid, OnlineServer wiseServer, List<EnvCluster> clusters, List<AppServer> appServers, List<VmTemplate> vmTemplates, List<DesktopPool> desktopPools, List<UserIns> userIns, List<UserVm> userVms, List<UserApp> userApps, List<UserDesktop> userDesktops) {
            this.uuid = uuid;
            this.wiseServer = wiseServer;
            this.clusters = clusters;
            this.appServers = appServers;
            this.vmTemplates = vmTemplates;
            this.desktopPools = desktopPools;
            this.userIns = userIns;
            this.userVms = userVms;
            this.userApps = userApps;
            this.userDesktops = userDesktops;
        }

        public EnvironmentMsg() {
        }
    }

    /**
     * Pairs a username with a Long VM id. The id has the same type as EnvVm.id but not
     * ConfigVm.vmId, which is a String. None of these classes overrides equals or hashCode, so two
     * pairs with equal values are different keys in a HashSet or HashMap.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserVm {
        private String username;
        /**
         * Boxed, so it is null when "vmId" is missing. Unboxing it into a long throws
         * NullPointerException in that case.
         */
        private Long vmId;

        public String getUsername() {
            return username;
        }

        public Long getVmId() {
            return vmId;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setVmId(Long vmId) {
            this.vmId = vmId;
        }

        public UserVm() {
        }

        /**
         * Parameters are in the order username, then id, the same as in UserApp and UserDesktop.
         */
        public UserVm(String username, Long vmId) {
            this.username = username;
            this.vmId = vmId;
        }
    }

    /**
     * Same two-field shape as UserVm and UserDesktop; only the id key differs ("appId"). JSON
     * written for one of the other two binds only username here and leaves appId null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserApp {
        private String username;
        /**
         * Boxed Long, null when absent. RemoteApp.id is also a Long, so the two compare directly
         * with equals.
         */
        private Long appId;

        public String getUsername() {
            return username;
        }

        public Long getAppId() {
            return appId;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setAppId(Long appId) {
            this.appId = appId;
        }

        public UserApp() {
        }

        public UserApp(String username, Long appId) {
            this.username = username;
            this.appId = appId;
        }
    }

    /**
     * Same pair shape as UserVm, with the key "desktopId". Like the other pair classes, it uses
     * identity equality, because equals and hashCode are not overridden.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserDesktop {
        private String username;
        /**
         * A Long, the same type as DesktopPool.id and DesktopPoolServer.id.
         */
        private Long desktopId;

        public String getUsername() {
            return username;
        }

        public Long getDesktopId() {
            return desktopId;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setDesktopId(Long desktopId) {
            this.desktopId = desktopId;
        }

        public UserDesktop() {
        }

        public UserDesktop(String username, Long desktopId) {
            this.username = username;
            this.desktopId = desktopId;
        }
    }

    /**
     * A desktop pool with its servers. The counts are boxed Integers and read null when absent,
     * while active is a primitive boolean that reads false when absent, so false does not show
     * whether the sender actually sent false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopPool {
        /**
         * connCount, desktopCount and maxConnPerUser are not checked against one another or
         * against the size of desktops. The numbers are stored exactly as received.
         */
        private Integer connCount;
        private Integer desktopCount;
        private Long id;
        private Integer maxConnPerUser;
        /**
         * A Long under "templateId", the same type as VmTemplate.id.
         */
        private Long templateId;
        private String name;
        private String note;
        /**
         * Each DesktopPoolServer carries its own poolId. Nothing enforces that it equals this
         * pool's id.
         */
        private List<DesktopPoolServer> desktops;
        /**
         * Bound to the key "active" through isActive and setActive. A JSON key "isActive" would be
         * ignored as unknown.
         */
        private boolean active;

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

        public DesktopPool() {
        }

        /**
         * The first five parameters are Integer, Integer, Long, Integer and Long. connCount,
         * desktopCount and maxConnPerUser can be swapped without a compile error.
         */
        public DesktopPool(Integer connCount, Integer desktopCount, Long id, Integer maxConnPerUser, Long templateId, String name, String note, List<DesktopPoolServer> desktops, boolean active) {
            this.connCount = connCount;
            this.desktopCount = desktopCount;
            this.id = id;
            this.maxConnPerUser = maxConnPerUser;
            this.templateId = templateId;
            this.name = name;
            this.note = note;
            this.desktops = desktops;
            this.active = active;
        }
    }

    /**
     * One server inside a DesktopPool. connUsers and vhdBootItems are typed Object, so Jackson
     * fills them as it does untyped values: LinkedHashMap for a JSON object, ArrayList for an
     * array, or a String, Number, Boolean or null. Check with instanceof before casting.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopPoolServer {
        /**
         * Serialized as-is along with the other fields whenever this object is written to JSON.
         */
        private String adminPwd;
        private String adminUser;
        private Object connUsers;
        private String desktopSameNode;
        private String hostName;
        private Long id;
        private String ipAddress;
        private Integer maxConn;
        private Long poolId;
        private String note;
        /**
         * pstate and status are two separate free-text strings. No mapping between them is kept
         * here.
         */
        private String pstate;
        private String status;
        /**
         * A primitive boolean bound to "online" through isOnline. It reads false when the key is
         * absent.
         */
        private boolean online;
        private Object vhdBootItems;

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

        public DesktopPoolServer() {
        }

        /**
         * Takes fourteen parameters, many of them adjacent Strings or Objects, so a wrong order
         * mostly compiles. The setters are easier to keep correct.
         */
        public DesktopPoolServer(String adminPwd, String adminUser, Object connUsers, String desktopSameNode, String hostName, Long id, String ipAddress, Integer maxConn, Long poolId, String note, String pstate, String status, boolean online, Object vhdBootItems) {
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
        }
    }

    /**
     * A user record with mixed key casing. The getters give "addDatetime" but "updateDateTime", so
     * a sender writing "addDateTime" has that key ignored as unknown, and addDatetime stays null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserIns {
        /**
         * Both timestamps are raw Long numbers, with no conversion to a date type. They are null
         * when absent.
         */
        private Long addDatetime;
        private String addomain;
        /**
         * deleteFlag, serverDeleted and success are primitive booleans, so each reads false when
         * missing.
         */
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
        /**
         * Untyped elements: each role arrives as a LinkedHashMap, a String, a Number or whatever
         * JSON value was sent, and callers must inspect the type before using it.
         */
        private List<Object> roles;
        private boolean serverDeleted;
        private String sex;
        /**
         * Typed Object, so it may be a map, a list, a scalar or null, depending on the JSON.
         */
        private Object team;
        private Long updateDateTime;
        private String userCard;
        /**
         * The key is "userName" in camel case, while ConfigUser, DeployUser, UserVm, UserApp,
         * UserDesktop and EnvVm use "username". With case-sensitive matching, a "username" key
         * sent here is ignored.
         */
        private String userName;
        private String userNameCn;
        /**
         * success and msg are stored like any other field. msg is null when absent, and success is
         * false when absent.
         */
        private boolean success;
        private String msg;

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

        /**
         * Twenty-five positional parameters, most of them Strings or booleans. A shifted argument
         * compiles silently, so check the order against the field list when changing it.
         */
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
     * A VM template description. Sizes are boxed Integers that stay null when missing, in contrast
     * to ConfigVm's primitive ints, which fall back to 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmTemplate {
        private Long id;
        private Integer cpu;
        private Integer disksize;
        private Integer memory;
        /**
         * The getter isHasGpu and the setter setHasGpu name the property "hasGpu", so that is the
         * JSON key.
         */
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
        /**
         * scId, scName and scDescri are stored as received, with no check that the three agree.
         */
        private Long scId;
        private String scName;
        private String scDescri;
        private String regionId;
        private String zoneId;
        /**
         * A String id, unlike EnvironmentMsg.wiseServer, which is a whole OnlineServer object.
         */
        private String wiseServerId;
        /**
         * The accessors are isPrivate() and setPrivate(), so Jackson names the property "private",
         * not "isPrivate". A JSON key "isPrivate" is ignored as unknown and leaves this false. The
         * private field is not auto-detected on its own.
         */
        private boolean isPrivate;
        /**
         * A java.util.Date. By default Jackson writes it as a number of epoch milliseconds and
         * reads back either a number or an ISO-8601 string. The getter returns the same mutable
         * Date object.
         */
        private Date period;

        public Long getId() {
            return id;
        }

        public Integer getCpu() {
            return cpu;
        }

        public Integer getDisksize() {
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

        public void setDisksize(Integer disksize) {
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

        /**
         * Sets the field read by isPrivate(). The setter's name is what makes "private" the
         * writable JSON key.
         */
        public void setPrivate(boolean aPrivate) {
            isPrivate = aPrivate;
        }

        public void setPeriod(Date period) {
            this.period = period;
        }

        public VmTemplate() {
        }

        /**
         * Twenty-two positional parameters. hasGpu and isPrivate are the only booleans, and many
         * adjacent Strings can be swapped without a compile error.
         */
        public VmTemplate(Long id, Integer cpu, Integer disksize, Integer memory, boolean hasGpu, Long fileserverid, String envtype, String filepath, String name, String note, String ostype, String scriptdir, String software, String type, Long scId, String scName, String scDescri, String regionId, String zoneId, String wiseServerId, boolean isPrivate, Date period) {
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
     * An application server with its remote apps. lastRemoteApps is an untyped Object while
     * remoteApps is a typed list, so the two can hold differently shaped data. pscallConfig is
     * bound under the key "pscallConfig".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppServer {
        /**
         * The six collectionHost strings are stored exactly as received, the password included,
         * and are written back out the same way.
         */
        private String collectionHostIp;
        private String collectionHostName;
        private String collectionHostOs;
        private String collectionHostPassword;
        private String collectionHostType;
        private String collectionHostUserName;
        private Long id;
        private Object lastRemoteApps;
        private List<RemoteApp> remoteApps;
        private String status;
        /**
         * A primitive boolean under "online". It reads false when missing.
         */
        private boolean online;
        /**
         * A nested object whose keys are capitalized, as CoreConfig declares. Null when absent.
         */
        private CoreConfig pscallConfig;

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

        public Long getId() {
            return id;
        }

        public Object getLastRemoteApps() {
            return lastRemoteApps;
        }

        public List<RemoteApp> getRemoteApps() {
            return remoteApps;
        }

        public String getStatus() {
            return status;
        }

        public boolean isOnline() {
            return online;
        }

        public CoreConfig getPscallConfig() {
            return pscallConfig;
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

        public void setId(Long id) {
            this.id = id;
        }

        public void setLastRemoteApps(Object lastRemoteApps) {
            this.lastRemoteApps = lastRemoteApps;
        }

        public void setRemoteApps(List<RemoteApp> remoteApps) {
            this.remoteApps = remoteApps;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public void setPscallConfig(CoreConfig pscallConfig) {
            this.pscallConfig = pscallConfig;
        }

        public AppServer() {
        }

        /**
         * Twelve positional parameters. The six leading Strings are easy to shuffle without the
         * compiler noticing.
         */
        public AppServer(String collectionHostIp, String collectionHostName, String collectionHostOs, String collectionHostPassword, String collectionHostType, String collectionHostUserName, Long id, Object lastRemoteApps, List<RemoteApp> remoteApps, String status, boolean online, CoreConfig pscallConfig) {
            this.collectionHostIp = collectionHostIp;
            this.collectionHostName = collectionHostName;
            this.collectionHostOs = collectionHostOs;
            this.collectionHostPassword = collectionHostPassword;
            this.collectionHostType = collectionHostType;
            this.collectionHostUserName = collectionHostUserName;
            this.id = id;
            this.lastRemoteApps = lastRemoteApps;
            this.remoteApps = remoteApps;
            this.status = status;
            this.online = online;
            this.pscallConfig = pscallConfig;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CoreConfig {
        /**
         * Each key appears on both the field and its setter. A rename must change both so they
         * keep naming one property.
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

        /**
         * Four Integers in a row. Any swap compiles, so keep the order maxUsers, systemReserve,
         * assignStep, allocationMode.
         */
        public CoreConfig(Integer maxUsers, Integer systemReserve, Integer assignStep, Integer allocationMode) {
            this.maxUsers = maxUsers;
            this.systemReserve = systemReserve;
            this.assignStep = assignStep;
            this.allocationMode = allocationMode;
        }
    }

    /**
     * One remote application entry. createTime is a String here but a Long in EnvVm, so times from
     * the two sources cannot be compared without parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RemoteApp {
        private String alias;
        private Integer appType;
        private String cmd;
        private String collectionHosts;
        private String collectionName;
        /**
         * collectionUserGroups and userGroups hold untyped elements, usually maps or scalars from
         * the JSON, so a cast needs a type check first.
         */
        private List<Object> collectionUserGroups;
        private String connectionMode;
        private String createTime;
        private String displayName;
        /**
         * Typed Object, so Jackson fills it with whatever JSON shape arrives.
         */
        private Object environmentVariable;
        private String filePath;
        /**
         * Kept as an opaque String and passed through unchanged.
         */
        private String iconBase64;
        private String iconPath;
        private Long id;
        private String note;
        private String suffix;
        private List<Object> userGroups;
        private String workingDir;
        private String status;

        public String getAlias() {
            return alias;
        }

        public Integer getAppType() {
            return appType;
        }

        public String getCmd() {
            return cmd;
        }

        public String getCollectionHosts() {
            return collectionHosts;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public List<Object> getCollectionUserGroups() {
            return collectionUserGroups;
        }

        public String getConnectionMode() {
            return connectionMode;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Object getEnvironmentVariable() {
            return environmentVariable;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getIconBase64() {
            return iconBase64;
        }

        public String getIconPath() {
            return iconPath;
        }

        public Long getId() {
            return id;
        }

        public String getNote() {
            return note;
        }

        public String getSuffix() {
            return suffix;
        }

        public List<Object> getUserGroups() {
            return userGroups;
        }

        public String getWorkingDir() {
            return workingDir;
        }

        public String getStatus() {
            return status;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setAppType(Integer appType) {
            this.appType = appType;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public void setCollectionHosts(String collectionHosts) {
            this.collectionHosts = collectionHosts;
        }

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public void setCollectionUserGroups(List<Object> collectionUserGroups) {
            this.collectionUserGroups = collectionUserGroups;
        }

        public void setConnectionMode(String connectionMode) {
            this.connectionMode = connectionMode;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setEnvironmentVariable(Object environmentVariable) {
            this.environmentVariable = environmentVariable;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setIconBase64(String iconBase64) {
            this.iconBase64 = iconBase64;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public void setUserGroups(List<Object> userGroups) {
            this.userGroups = userGroups;
        }

        public void setWorkingDir(String workingDir) {
            this.workingDir = workingDir;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public RemoteApp() {
        }

        /**
         * Nineteen positional parameters, most of them Strings. The order follows the field
         * declarations.
         */
        public RemoteApp(String alias, Integer appType, String cmd, String collectionHosts, String collectionName, List<Object> collectionUserGroups, String connectionMode, String createTime, String displayName, Object environmentVariable, String filePath, String iconBase64, String iconPath, Long id, String note, String suffix, List<Object> userGroups, String workingDir, String status) {
            this.alias = alias;
            this.appType = appType;
            this.cmd = cmd;
            this.collectionHosts = collectionHosts;
            this.collectionName = collectionName;
            this.collectionUserGroups = collectionUserGroups;
            this.connectionMode = connectionMode;
            this.createTime = createTime;
            this.displayName = displayName;
            this.environmentVariable = environmentVariable;
            this.filePath = filePath;
            this.iconBase64 = iconBase64;
            this.iconPath = iconPath;
            this.id = id;
            this.note = note;
            this.suffix = suffix;
            this.userGroups = userGroups;
            this.workingDir = workingDir;
            this.status = status;
        }
    }

    /**
     * A cluster summary. hosts, vms, datastores and respools are Integer counts, while envHosts
     * holds the host objects. The key "vms" is a number here but an array in EnvHost, and a JSON
     * array sent under "vms" to this class throws an error, since ignoreUnknown only skips unknown
     * names, not type mismatches.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvCluster {
        private Integer datastores;
        private Integer hosts;
        private Long id;
        private String location;
        private String name;
        private String note;
        private Integer respools;
        private Integer vms;
        private String type;
        private String description;
        /**
         * Typed Object here, while EnvVm.environment is a String under the same key name.
         */
        private Object environment;
        /**
         * Null when absent. Each element nests its own hostInfo and vms.
         */
        private List<EnvHost> envHosts;

        public Integer getDatastores() {
            return datastores;
        }

        public Integer getHosts() {
            return hosts;
        }

        public Long getId() {
            return id;
        }

        public String getLocation() {
            return location;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        public Integer getRespools() {
            return respools;
        }

        public Integer getVms() {
            return vms;
        }

        public String getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        public Object getEnvironment() {
            return environment;
        }

        public List<EnvHost> getEnvHosts() {
            return envHosts;
        }

        public void setDatastores(Integer datastores) {
            this.datastores = datastores;
        }

        public void setHosts(Integer hosts) {
            this.hosts = hosts;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setRespools(Integer respools) {
            this.respools = respools;
        }

        public void setVms(Integer vms) {
            this.vms = vms;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEnvironment(Object environment) {
            this.environment = environment;
        }

        public void setEnvHosts(List<EnvHost> envHosts) {
            this.envHosts = envHosts;
        }

        public EnvCluster() {
        }

        /**
         * Positional order matches the field list. Integers and Strings are interleaved, so an
         * adjacent swap of two Integers or two Strings compiles.
         */
        public EnvCluster(Integer datastores, Integer hosts, Long id, String location, String name, String note, Integer respools, Integer vms, String type, String description, Object environment, List<EnvHost> envHosts) {
            this.datastores = datastores;
            this.hosts = hosts;
            this.id = id;
            this.location = location;
            this.name = name;
            this.note = note;
            this.respools = respools;
            this.vms = vms;
            this.type = type;
            this.description = description;
            this.environment = environment;
            this.envHosts = envHosts;
        }
    }

    /**
     * A host inside a cluster. cluster is a String, while the containing EnvCluster is identified
     * by a Long id. parentId is a Long that stays null when absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvHost {
        private String address;
        private String cluster;
        private Long id;
        private String name;
        private String note;
        private Long parentId;
        private String password;
        private String status;
        private String type;
        private String userName;
        /**
         * A single nested object, null when "hostInfo" is absent, so callers must check it before
         * reading cpucore or ram.
         */
        private EnvHostInfo hostInfo;
        /**
         * Holds EnvVm objects, unlike EnvCluster.vms, which is a count.
         */
        private List<EnvVm> vms;

        public String getAddress() {
            return address;
        }

        public String getCluster() {
            return cluster;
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

        public Long getParentId() {
            return parentId;
        }

        public String getPassword() {
            return password;
        }

        public String getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }

        public String getUserName() {
            return userName;
        }

        public EnvHostInfo getHostInfo() {
            return hostInfo;
        }

        public List<EnvVm> getVms() {
            return vms;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setCluster(String cluster) {
            this.cluster = cluster;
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

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setHostInfo(EnvHostInfo hostInfo) {
            this.hostInfo = hostInfo;
        }

        public void setVms(List<EnvVm> vms) {
            this.vms = vms;
        }

        public EnvHost() {
        }

        public EnvHost(String address, String cluster, Long id, String name, String note, Long parentId, String password, String status, String type, String userName, EnvHostInfo hostInfo, List<EnvVm> vms) {
            this.address = address;
            this.cluster = cluster;
            this.id = id;
            this.name = name;
            this.note = note;
            this.parentId = parentId;
            this.password = password;
            this.status = status;
            this.type = type;
            this.userName = userName;
            this.hostInfo = hostInfo;
            this.vms = vms;
        }
    }

    /**
     * Hardware details. cpucore and ram are boxed Integers that read null when missing, whereas
     * ConfigVm.cpucore is a primitive that reads 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvHostInfo {
        private String bios;
        private Integer cpucore;
        /**
         * A String, not a number, so it must be parsed before any arithmetic.
         */
        private String cpughz;
        private String cpumodel;
        /**
         * Untyped. It may be a list, a map or a scalar, depending on the JSON.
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
     * A VM record whose keys follow the accessors exactly: camel case for cloudId, aliasName,
     * mgmtIpAddress and createTime, but all lowercase for ipaddress, hostip, hostname, clusterid
     * and prjid. A sender using another casing has those keys ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvVm {
        private String cloudId;
        private String aliasName;
        /**
         * A single String, not a list. Any split into separate users happens outside this class.
         */
        private String assignusers;
        private String cluster;
        private Long clusterid;
        private String comment;
        /**
         * createTime is a Long, while endTime is a String, so comparing the two needs a
         * conversion.
         */
        private Long createTime;
        /**
         * Untyped Object, filled with whatever JSON shape arrives under "credentials".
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
        /**
         * A String, not a boolean, so test it with equals against the expected text instead of
         * treating it as a flag.
         */
        private String offline;
        private String owntype;
        private Long prjid;
        private String prjname;
        private String pstate;
        /**
         * A boxed Integer, null when absent. Unboxing it into an int would throw.
         */
        private Integer serviceStatus;
        private String servicedatacenter;
        private Long servicedatacenterid;
        private String system;
        private String type;
        private String uuid;
        private String vcdatacenter;
        private String username;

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

        public String getUsername() {
            return username;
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

        public void setUsername(String username) {
            this.username = username;
        }

        public EnvVm() {
        }

        /**
         * Thirty-one positional parameters. Long and Integer slots are broken up by Strings, so
         * most swaps between String fields compile unnoticed.
         */
        public EnvVm(String cloudId, String aliasName, String assignusers, String cluster, Long clusterid, String comment, Long createTime, Object credentials, String dstate, String endTime, String environment, String envtype, String hostip, String hostname, Long id, String ipaddress, String mgmtIpAddress, String name, String offline, String owntype, Long prjid, String prjname, String pstate, Integer serviceStatus, String servicedatacenter, Long servicedatacenterid, String system, String type, String uuid, String vcdatacenter, String username) {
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
            this.username = username;
        }
    }


    /**
     * The envelope for every exchange: a type string and a message string. The TYPE_* constants
     * are the type strings declared in the outer class, and a message of any kind sits in message
     * as text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OnlinePayload {
        /**
         * Compare it with the TYPE_* constants using equals. It is null when the key is missing.
         */
        private String type;
        /**
         * Holds the body as text. If a sender puts a JSON object here instead of a string, Jackson
         * fails by default, because it does not turn an object into a String field.
         */
        private String message;

        public String getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Stores both values unchanged. Neither is checked against the TYPE_* constants or for
         * null.
         */
        public OnlinePayload(String type, String message) {
            this.type = type;
            this.message = message;
        }

        public OnlinePayload() {
        }
    }

}
