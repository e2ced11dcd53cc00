/*
 * Serves the REST endpoints of the desktop client. A login checks the database, falls back to
 * WiseOS when the database gives no result, issues a JWT and returns connection details. Listing
 * and lookup endpoints build apps, virtual machines, desktop pools, templates, settings and
 * messages from the local managers in the shapes the client expects. A catch-all proxy forwards
 * other /api/v1 and /resources requests to a chosen WiseOS server. Most endpoints first read the
 * user from the request's JWT and answer an empty or failed result when there is none. The proxy
 * stores pending power actions in two static maps keyed by user id, and the VM and user pool
 * listings read those maps to refresh machine state from WiseOS until it settles or 20 minutes
 * pass.
 */
package com.norvalio.main.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.SettingType;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserLoginBean;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.account.UserSetting;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseCluster;
import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.monitor.MonitorService;
import com.norvalio.main.center.user.UserService;
import com.norvalio.main.common.Constant;
import com.norvalio.main.graphql.input.PageBean;
import com.norvalio.main.graphql.input.PageInput;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.UserSettingManager;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.CloudNatManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseClusterManager;
import com.norvalio.main.module.console.WiseHostManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.online.OnlineVmManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.IpUtil;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.ProxyHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/")
@RestController
public class MergeRestApi {
    public final static Logger logger = LoggerFactory.getLogger(MergeRestApi.class);

    /**
     * Maps a key to the commitment statement returned at login. getStatement matches the keys as
     * substrings of the request URL, so a new key also becomes a URL match pattern. It is a plain
     * HashMap filled once in the static block and only read after that.
     */
    public static Map<String, String> website2statement = new HashMap<>();

    static {
        // Statement chosen for every login when the system is configured as a private cloud,
        // whatever the request URL.
        website2statement.put("paracaxcloud", "我谨此承诺并保证，我在使用Example Networks Co., Ltd.所提供的服务时，（1）不会以任何违反适用的法律法规或侵犯他人合法权益的方式或目的而使用该等服务；（2）除由Example Networks Co., Ltd.根据合同约定而包含在其所提供的服务中的软件或应用程序外，我在使用服务过程中所安装、运行和使用的软件或应用程序均已取得与之用途相符的合法许可或授权，而不会侵犯他人的合法权益。如因我违反上述保证而导致Example Networks被第三方索赔，我将根据合同约定向Example Networks提供抗辩，并承担任何不利终审判决或经批准的庭外和解产生的费用。");
        website2statement.put("norvalio", "我谨此承诺并保证，我在使用Sample Cloud Co., Ltd.（“Sample Cloud”）所提供的服务时，（1）不会以任何违反适用的法律法规或侵犯他人合法权益的方式或目的而使用该等服务；（2）除由Sample Cloud根据合同约定而包含在其所提供的服务中的软件或应用程序外，我在使用服务过程中所安装、运行和使用的软件或应用程序均已取得与之用途相符的合法许可或授权，而不会侵犯他人的合法权益。如因我违反上述保证而导致Sample Cloud被第三方索赔，我将根据合同约定向Sample Cloud提供抗辩，并承担任何不利终审判决或经批准的庭外和解产生的费用。");
        // Fallback statement, used when no other key occurs in the request URL.
        website2statement.put("default", "我谨此承诺并保证，我在使用Sample Cloud Co., Ltd.（“Sample Cloud”）所提供的服务时，（1）不会以任何违反适用的法律法规或侵犯他人合法权益的方式或目的而使用该等服务；（2）除由Sample Cloud根据合同约定而包含在其所提供的服务中的软件或应用程序外，我在使用服务过程中所安装、运行和使用的软件或应用程序均已取得与之用途相符的合法许可或授权，而不会侵犯他人的合法权益。如因我违反上述保证而导致Sample Cloud被第三方索赔，我将根据合同约定向Sample Cloud提供抗辩，并承担任何不利终审判决或经批准的庭外和解产生的费用。");
    }

    /**
     * Login form of the client. As a plain object argument without a body annotation, Spring MVC
     * binds it from request parameters, so field names must match the parameter names sent. client
     * is compared to "gateway" to choose which gateway address is returned.
     */
    public static class UserLogin {
        private String client;
        private String userName;
        private String password;

        public String getClient() {
            return client;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public void setClient(String client) {
            this.client = client;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public UserLogin(String client, String userName, String password) {
            this.client = client;
            this.userName = userName;
            this.password = password;
        }

        public UserLogin() {
        }
    }

    /**
     * Failed login reply: a numeric code and a message. Login uses 11034 for an expired password
     * and 11039 for too many concurrent logins, and otherwise passes on the code and message of
     * the login result.
     */
    public static class LoginError {
        private Integer code;
        private String msg;

        public Integer getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public LoginError(Integer code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public LoginError() {
        }
    }

    /**
     * Successful login reply. Jackson derives the JSON keys from the getters, so cluster_id and
     * isInternet appear with exactly those names and isRet becomes "ret". Renaming a getter
     * changes what the client receives.
     */
    public static class LoginSuccess {
        private String id;
        private boolean ret;
        private String atoken;
        private Integer roleId;
        private String imagePath;
        private String sex;
        private String departmentId;
        private String groupId;
        private String remark;
        private Long addDatetime;
        private String userName;
        private String userNameCn;
        private String userCard;
        private String cluster_id;
        private String mobilePhone;
        private String phone;
        private boolean serverDeleted;
        private Long updateDateTime;
        private boolean cloud;
        private String cloudName;
        /**
         * Boxed Boolean, unlike cloud and serverDeleted, so the JSON key can be null when it is
         * not set.
         */
        private Boolean isInternet;
        private String publicAddress;
        private String privateAddress;
        private String statement;
        private List<String> innerAddresses;
        /**
         * Gateway address, chosen after construction by setGateway according to the client type in
         * the login form.
         */
        private UserLoginBean.GateWayAddress gateway;
        /**
         * Socket servers the client may connect to: public servers first, then the group's private
         * servers when the group has propCloud set.
         */
        private List<UserLoginBean.SocketServer> wiseServerConfigs;

        private List<UserSetting> userSettings;

        public String getId() {
            return id;
        }

        public boolean isRet() {
            return ret;
        }

        public String getAtoken() {
            return atoken;
        }

        public Integer getRoleId() {
            return roleId;
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getSex() {
            return sex;
        }

        public String getDepartmentId() {
            return departmentId;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getRemark() {
            return remark;
        }

        public Long getAddDatetime() {
            return addDatetime;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserNameCn() {
            return userNameCn;
        }

        public String getUserCard() {
            return userCard;
        }

        public String getCluster_id() {
            return cluster_id;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getPhone() {
            return phone;
        }

        public boolean isServerDeleted() {
            return serverDeleted;
        }

        public Long getUpdateDateTime() {
            return updateDateTime;
        }

        public boolean isCloud() {
            return cloud;
        }

        public String getCloudName() {
            return cloudName;
        }

        public Boolean getIsInternet() {
            return isInternet;
        }

        public String getPublicAddress() {
            return publicAddress;
        }

        public String getPrivateAddress() {
            return privateAddress;
        }

        public String getStatement() {
            return statement;
        }

        public List<String> getInnerAddresses() {
            return innerAddresses;
        }

        public UserLoginBean.GateWayAddress getGateway() {
            return gateway;
        }

        public List<UserLoginBean.SocketServer> getWiseServerConfigs() {
            return wiseServerConfigs;
        }

        public List<UserSetting> getUserSettings() {
            return userSettings;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setRet(boolean ret) {
            this.ret = ret;
        }

        public void setAtoken(String atoken) {
            this.atoken = atoken;
        }

        public void setRoleId(Integer roleId) {
            this.roleId = roleId;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public void setDepartmentId(String departmentId) {
            this.departmentId = departmentId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setAddDatetime(Long addDatetime) {
            this.addDatetime = addDatetime;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setUserNameCn(String userNameCn) {
            this.userNameCn = userNameCn;
        }

        public void setUserCard(String userCard) {
            this.userCard = userCard;
        }

        public void setCluster_id(String cluster_id) {
            this.cluster_id = cluster_id;
        }

        public void setMobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setServerDeleted(boolean serverDeleted) {
            this.serverDeleted = serverDeleted;
        }

        public void setUpdateDateTime(Long updateDateTime) {
            this.updateDateTime = updateDateTime;
        }

        public void setCloud(boolean cloud) {
            this.cloud = cloud;
        }

        public void setCloudName(String cloudName) {
            this.cloudName = cloudName;
        }

        public void setIsInternet(Boolean isInternet) {
            this.isInternet = isInternet;
        }

        public void setPublicAddress(String publicAddress) {
            this.publicAddress = publicAddress;
        }

        public void setPrivateAddress(String privateAddress) {
            this.privateAddress = privateAddress;
        }

        public void setStatement(String statement) {
            this.statement = statement;
        }

        public void setInnerAddresses(List<String> innerAddresses) {
            this.innerAddresses = innerAddresses;
        }

        public void setGateway(UserLoginBean.GateWayAddress gateway) {
            this.gateway = gateway;
        }

        public void setWiseServerConfigs(List<UserLoginBean.SocketServer> wiseServerConfigs) {
            this.wiseServerConfigs = wiseServerConfigs;
        }

        public void setUserSettings(List<UserSetting> userSettings) {
            this.userSettings = userSettings;
        }

        public LoginSuccess() {
        }

        /**
         * All-fields constructor. Login passes its arguments by position, so the parameter order
         * must match the call in login exactly. The gateway argument is null there and is filled
         * in later.
         */
        public LoginSuccess(String id, boolean ret, String atoken, Integer roleId, String imagePath, String sex, String departmentId, String groupId, String remark, Long addDatetime, String userName, String userNameCn, String userCard, String cluster_id, String mobilePhone, String phone, boolean serverDeleted, Long updateDateTime, boolean cloud, String cloudName, Boolean isInternet, String publicAddress, String privateAddress, String statement, List<String> innerAddresses, UserLoginBean.GateWayAddress gateWayAddress, List<UserLoginBean.SocketServer> wiseServerConfigs, List<UserSetting> settings) {
            this.id = id;
            this.ret = ret;
            this.atoken = atoken;
            this.roleId = roleId;
            this.imagePath = imagePath;
            this.sex = sex;
            this.departmentId = departmentId;
            this.groupId = groupId;
            this.remark = remark;
            this.addDatetime = addDatetime;
            this.userName = userName;
            this.userNameCn = userNameCn;
            this.userCard = userCard;
            this.cluster_id = cluster_id;
            this.mobilePhone = mobilePhone;
            this.phone = phone;
            this.serverDeleted = serverDeleted;
            this.updateDateTime = updateDateTime;
            this.cloud = cloud;
            this.cloudName = cloudName;
            this.isInternet = isInternet;
            this.publicAddress = publicAddress;
            this.privateAddress = privateAddress;
            this.statement = statement;
            this.innerAddresses = innerAddresses;
            this.gateway = gateWayAddress;
            this.wiseServerConfigs = wiseServerConfigs;
            this.userSettings = settings;
        }
    }

    /**
     * Managers and services are injected by field; each manager is queried with filter strings of
     * the form field#OP#value, with clauses joined by "_&_".
     */
    @Autowired
    private GroupManager groupManager;
    @Autowired
    private UserNorvaLioManager userNorvaLioManager;
    @Autowired
    private AppServerManager appServerManager;

    @Autowired
    private UserService userService;
    @Autowired
    @Lazy
    private UserManager userManager;
    @Autowired
    private UserAppManager userAppManager;
    @Autowired
    private PhysicsServerPoolManager physicsServerPoolManager;
    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private UserVmManager userVmManager;
    @Autowired
    private VirtualMachineManager virtualMachineManager;
    @Autowired
    private WiseHostManager wiseHostManager;
    @Autowired
    private WiseClusterManager wiseClusterManager;
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;
    @Autowired
    private MessageManager messageManager;
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private UserSettingManager userSettingManager;
    @Autowired
    private CloudNatManager cloudNatManager;
    @Autowired
    private MonitorService monitorService;
    @Autowired
    private OnlineUserManager onlineUserManager;
    @Autowired
    private OnlineVmManager onlineVmManager;
    @Autowired
    private OnlineServerManager onlineServerManager;
    @Autowired
    private UserRoleManager userRoleManager;
    @Autowired
    private RoleManager roleManager;

    /**
     * Client login endpoint. Authenticates, applies the password-age and concurrency rules,
     * records the login, then builds a LoginSuccess with token, addresses, socket servers, user
     * settings and statement. Audit logging is declared through the AuditLog annotation.
     */
    @RequestMapping(value = "/as/user/login", method = RequestMethod.POST)
    @AuditLog(description = "用户登录", type = "login")
    @ResponseBody
    public Object login(UserLogin login, HttpServletRequest request) {
        logger.info("run /as/user/login ....");
        String username = login.getUserName();
        String password = login.getPassword();
        // Splits the submitted name into user name and domain part; both are passed on to the
        // login attempts.
        UserRestApi.UserAndDomain userAndDomain = UserRestApi.getUserAndDomain(username);
        logger.info("1111");
        // The database is tried first. The WiseOS attempt runs only when the database gives no
        // result at all (null), not when it reports a failure.
        UserService.LoginResult loginResult = userService.tryLoginInDataBase(userAndDomain.getUsername(), userAndDomain.getAddomain(), password);
        if (loginResult == null) {
            loginResult = userService.tryLoginInWiseOS(userAndDomain.getUsername(), userAndDomain.getAddomain(), password);
        }

        // The failure branch receives a non-null result whose success flag is false and returns
        // its own code and message.
        if (loginResult != null && loginResult.isSuccess()) {
            User user = loginResult.getUser();
            logger.info("22222");
            // A password-age setting of -1 turns off expiry checks; any other value is a number of
            // days.
            if (systemConfig.getPasswordOverdue() != -1) {
                // Accounts without a recorded password change use their creation time as the start
                // of the password age and are saved, so the next login finds the value stored.
                if (user.getPasswordUpdateTime() == null) {
                    user.setPasswordUpdateTime(user.getCreateTime().getTime());
                    user = userManager.saveOrUpdate(user);
                }

                // The day count is cast to long before multiplying, which keeps the millisecond
                // product from overflowing int. For 90 days: 90 * 1000 * 3600 * 24 = 7,776,000,000
                // ms, about 3.1 times Integer.MAX_VALUE. A password changed more than that long
                // ago is refused with code 11034, and the refusal is also recorded as a failed
                // login.
                if (user.getPasswordUpdateTime() + ((long) systemConfig.getPasswordOverdue()) * 1000L * 3600L * 24L < System.currentTimeMillis()) {
                    monitorService.commitLoginInfo(new MonitorService.LoginInfo(user.getId(), "本地客户端", IpUtil.getIpAddr(request), MonitorService.Action.START, false, "用户密码过期，请修改密码！"));
                    return new LoginError(11034, "用户密码过期，请修改密码！");
                }
            }
            // Checked after the password-age check, so an expired password is reported before a
            // concurrency refusal. The refusal is recorded and answered with code 11039.
            if (!userService.isConcurrencyOk(user)) {
                monitorService.commitLoginInfo(new MonitorService.LoginInfo(user.getId(), "本地客户端", IpUtil.getIpAddr(request), MonitorService.Action.START, false, "已超过组织并发登录数，无法登录！"));
                return new LoginError(11039, "已超过组织并发登录数，无法登录！");
            }
            logger.info("33333");
            userService.checkUserAccountSyncState(user);
            // The token is created from the user before the login time, client type and address
            // are written. Those fields are then persisted, and the saved copy replaces the local
            // reference.
            String token = JWTHelper.createToken(user);
            logger.info("4444");
            user.setClientType("本地客户端");
            user.setLoginTime(new Date());
            user.setIpaddress(IpUtil.getIpAddr(request));
            user = userManager.saveOrUpdate(user);
            // Loads the user's group; its privateLine and propCloud flags control the addresses
            // and socket servers below.
            Group group = groupManager.getById(user.getGroupId());

            // A group with no privateLine value gets false and is saved, so later reads, including
            // the socket-server mapping, see a Boolean rather than null.
            if (group.getPrivateLine() == null) {
                group.setPrivateLine(false);
                group = groupManager.saveOrUpdate(group);
            }
            logger.info("{} 从 {} 以client方式登录系统", user.getUsername(), request.getRemoteAddr());
            // publicAddress and privateAddress both start as the configured website. Only
            // privateAddress can change, and only for propCloud groups.
            boolean internetMode = true;
            String publicAddress = systemConfig.getWebsite();
            String privateAddress = systemConfig.getWebsite();

            logger.info("5555");
            // For propCloud groups, a NAT entry that matches both the group and the user's
            // preferred WiseServer replaces privateAddress. When several match, the first is used.
            if (group.getPropCloud()) {
                WiseServer server = getDefaultWiseServer(user);
                List<CloudNat> cloudNats = cloudNatManager.getByFilter("groupId#EQUAL#" + group.getId() + "_&_resourceId#EQUAL#" + server.getId());
                if (cloudNats.size() > 0) {
                    privateAddress = cloudNats.get(0).getNatAddress();
                }
            }

            // Client info and a successful START login event are committed before the response is
            // built, so they are recorded even if a later step fails.
            monitorService.commitClientInfo(new MonitorService.ClientInfo(user.getId(), "本地客户端", IpUtil.getIpAddr(request), Long.valueOf(System.currentTimeMillis())));
            monitorService.commitLoginInfo(new MonitorService.LoginInfo(user.getId(), "本地客户端", IpUtil.getIpAddr(request), MonitorService.Action.START, true, "登录成功！"));
            List<String> innerAddresses = new ArrayList<>();
            // For online users, follows user → online users → online VMs → online servers →
            // available WiseServers and returns those servers' intranet addresses. For other users
            // innerAddresses stays empty.
            if (CloudUtils.isOnlineUser(user)) {
                List<OnlineUser> onlineUsers = onlineUserManager.getByFilter("userId#EQUAL#" + user.getId());
                List<OnlineVm> onlineVms = onlineVmManager.getByFilter("onlineUserId#IN#" + StringUtil.join(onlineUsers.stream().map(ou -> ou.getId()).collect(Collectors.toList())));
                List<OnlineServer> onlineServers = onlineServerManager.getByFilter("id#IN#" + onlineVms.stream().map(ov -> ov.getOnlineServerId()).collect(Collectors.toList()));
                List<WiseServer> wiseServers = wiseServerManager.getByFilter("id#IN#" + onlineServers.stream().map(ov -> ov.getWiseServerId()).collect(Collectors.toList()) + "_&_avaliable#EQUAL#true");
                innerAddresses = wiseServers.stream().map(ws -> ws.getIntranet()).collect(Collectors.toList());
            }
            logger.info("666");
            // Indexes the group's NAT entries by resource id. If two entries share a resource id,
            // the later one in the list wins.
            Map<String, String> cloudNatAddress = new HashMap<>();
            List<CloudNat> cloudNats = cloudNatManager.getByFilter("groupId#EQUAL#" + group.getId());
            for (CloudNat cloudNat : cloudNats) {
                cloudNatAddress.put(cloudNat.getResourceId(), cloudNat.getNatAddress());
            }
            List<UserLoginBean.SocketServer> socketServers = new ArrayList<>();
            // Every user receives all available public servers; private servers are added below
            // only for propCloud groups.
            List<WiseServer> publicWiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
            // Copied to a variable that is never reassigned so the lambdas below can capture it,
            // since group itself is reassigned above.
            Group finalGroup = group;
            socketServers.addAll(publicWiseServers.stream().map(ws -> {
                UserLoginBean.SocketServer socketServer = new UserLoginBean.SocketServer();
                socketServer.setId(ws.getId());
                socketServer.setAddress(ws.getAddress());
                socketServer.setDirect(ws.getDirect());
                socketServer.setPrivateLine(finalGroup.getPrivateLine());
                socketServer.setIntranet(cloudNatAddress.containsKey(ws.getId()) ? cloudNatAddress.get(ws.getId()) : ws.getIntranet());
                return socketServer;
            }).collect(Collectors.toList()));

            // Private servers linked to the user's group through UserNorvaLio entries (targetId =
            // group id) and still available; these entries set propCloud from the server's
            // isPrivate flag instead of setting direct.
            if (group.getPropCloud()) {
                List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + user.getGroupId());
                List<WiseServer> privateWiseServers = wiseServerManager.getByFilter("id#IN#" + StringUtil.join(userWiseClouds.stream().map(uw -> uw.getWiseServerId()).collect(Collectors.toList())) + "_&_avaliable#EQUAL#true");
                socketServers.addAll(privateWiseServers.stream().map(ws -> {
                    UserLoginBean.SocketServer socketServer = new UserLoginBean.SocketServer();
                    socketServer.setId(ws.getId());
                    socketServer.setPropCloud(ws.getIsPrivate());
                    socketServer.setPrivateLine(finalGroup.getPrivateLine());
                    socketServer.setAddress(ws.getAddress());
                    socketServer.setIntranet(cloudNatAddress.containsKey(ws.getId()) ? cloudNatAddress.get(ws.getId()) : ws.getIntranet());
                    return socketServer;
                }).collect(Collectors.toList()));
            }

            boolean downloadApproval = false;
            // The user's settings are returned as they are stored, for the client to apply.
            List<UserSetting> userSettings = userSettingManager.getByFilter("userId#EQUAL#" + user.getId());

            // Fixed values fill the fields that are not read from the user: role id, cluster id,
            // ret, cloud and the two timestamps, which are set to the current time.
            LoginSuccess loginSuccess = new LoginSuccess(user.getId(), true, token, 10001, null, null, null,
                    null, null, System.currentTimeMillis(), user.getUsername(), user.getAlias(),
                    null, "1491", null, null, false,
                    System.currentTimeMillis(), true, systemConfig.getCloudName(), internetMode,
                    publicAddress, privateAddress, this.getStatement(request), innerAddresses, null, socketServers, userSettings
            );
            // A client value of "gateway" in any letter case selects the gateway of the user's
            // group from the NAT manager; any other value, including a missing one, selects the
            // gateway from system settings.
            boolean product = login.getClient() != null && login.getClient().compareToIgnoreCase("gateway") == 0;
            loginSuccess.setGateway(product ? cloudNatManager.gateway(user.getGroupId()) : systemConfig.gateway());
            System.out.println(request.getRequestURL().toString());
            return loginSuccess;
        } else {
            return new LoginError(loginResult.getCode(), loginResult.getMessage());
        }
    }

    /**
     * Chooses the statement for the login reply. A private-cloud system always uses the
     * "paracaxcloud" text; otherwise the first key found inside the full request URL wins, with
     * "default" when none matches.
     */
    private String getStatement(HttpServletRequest request) {
        String target = "default";
        if (!systemConfig.getPrivateCloud()) {
            for (String key : website2statement.keySet()) {
                // HashMap iteration order is unspecified, so if a URL contains more than one key,
                // which statement wins is not fixed. A URL containing "norvalio" and no other key
                // selects the "norvalio" text.
                if (request.getRequestURL().toString().indexOf(key) > -1) {
                    target = key;
                    break;
                }
            }
        } else {
            target = "paracaxcloud";
        }

        // Every path sets target to a key that the static block put in the map, so the lookup
        // finds a statement for each of them.
        return website2statement.get(target);
    }

    /**
     * Reply wrapper for the single app and single VM checks: a success flag and the object found,
     * or false with null data.
     */
    public static class ActiveResult {
        private boolean success;
        private Object data;

        public boolean isSuccess() {
            return success;
        }

        public Object getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public ActiveResult() {
        }

        public ActiveResult(boolean success, Object data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Returns one published app with the caller's active flag, if the caller is assigned to it.
     * The app is found by the WiseServer id plus the app's remote id on that server, not by its
     * local id.
     */
    @RequestMapping(value = "/api/v1/rdapp/{wiseServerId}/{appId}", method = RequestMethod.GET)
    @ResponseBody
    public Object checkAppActive(@PathVariable("wiseServerId") String wiseServerId,
                                 @PathVariable("appId") Integer appId, HttpServletRequest request) {
        // Without a user in the JWT the answer is a plain failure, with no error code.
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run checkAppActive ...." + (user == null ? result.getMessage() : user.getUsername()));

        if (user == null) {
            return new ActiveResult(false, null);
        }

        RdApp app = null;
        // The first match is used if several records share the server and remote id.
        List<RdApp> rdApps = rdAppManager.getByFilter("wiseServerId#EQUAL#" + wiseServerId + "_&_remoteId#EQUAL#" + appId);
        if (rdApps.size() > 0) {
            app = rdApps.get(0);
        }

        if (app == null) {
            return new ActiveResult(false, null);
        }

        // The caller must have a UserApp link to the local app id; without one the result matches
        // that of a missing app.
        List<UserApp> userApps = userAppManager.getByFilter("appId#EQUAL#" + app.getId() + "_&_userId#EQUAL#" + user.getId());
        if (userApps.size() > 0) {
            // Host and collection fields come from the app's AppServer; its address fills both
            // collectionHosts and rdServer.
            AppServer appServer = appServerManager.getById(app.getAppServerId());
            WiseOSHelper.Application application = new WiseOSHelper.Application();
            application.setCloudId(app.getId());
            application.setNote(app.getNote());
            application.setCollectionHosts(appServer.getAddress());
            application.setDisplayName(app.getName());
            application.setFilePath(app.getFilePath());
            application.setWorkingDir(app.getWorkingDir());
            application.setSuffix(app.getSuffix());
            application.setEnvironmentVariable("");
            application.setCollectionName(appServer.getName());
            application.setConnectionMode(app.getConnectionMode());
            // Creation time is the moment of the request in yyyy-MM-dd HH:mm:ss form, not a stored
            // time.
            application.setCreateTime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            application.setAppType(app.getAppType());
            application.setAlias(app.getName());
            application.setCmd(app.getCmd());
            application.setId(app.getRemoteId());
            application.setIconPath("");
            application.setRdServer(appServer.getAddress());
            application.setRdServerId(appServer.getRemoteId());
            application.setAuthorities(new ArrayList<>());
            application.setCollectionAuthorities(new ArrayList<>());
            // Here the icon field is the literal text "byte[]" whatever the app holds; the list
            // endpoint sets it only when an icon exists.
            application.setIconBase64("byte[]");
            application.setInstalled(true);
            application.setRegionId(appServer.getRegionId());
            application.setZoneId(appServer.getZoneId());
            application.setWiseServerId(appServer.getWiseServerId());
            // The active flag comes from the first UserApp link, which is the only per-user value
            // in the reply.
            application.setActive(userApps.get(0).getActive());
            application.setSuccess(true);
            return new ActiveResult(true, application);
        } else {
            return new ActiveResult(false, null);
        }
    }

    /**
     * Returns one virtual machine, with the caller's active flag, when the caller is assigned to
     * it. It resolves the VM by WiseServer id and remote id, then the VM's host and that host's
     * cluster.
     */
    @RequestMapping(value = "/api/v1/vm/{wiseServerId}/{vmId}", method = RequestMethod.GET)
    @ResponseBody
    public Object checkVmActive(@PathVariable("wiseServerId") String wiseServerId,
                                @PathVariable("vmId") Integer vmId, HttpServletRequest request) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run checkVmActive ...." + (user == null ? result.getMessage() : user.getUsername()));

        if (user == null) {
            return new ActiveResult(false, null);
        }

        VirtualMachine app = null;
        List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("wiseServerId#EQUAL#" + wiseServerId + "_&_remoteId#EQUAL#" + vmId);
        if (virtualMachines.size() > 0) {
            app = virtualMachines.get(0);
        }

        if (app == null) {
            return new ActiveResult(false, null);
        }

        // Assignment is checked through UserVm links between the local VM id and the user id.
        List<UserVm> userVms = userVmManager.getByFilter("vmId#EQUAL#" + app.getId() + "_&_userId#EQUAL#" + user.getId());
        if (userVms.size() > 0) {
            // Host and cluster are read only after the assignment check, to fill the host name,
            // host IP, cluster and region fields.
            WiseHost wiseHost = wiseHostManager.getById(app.getHostId());
            WiseCluster wiseCluster = wiseClusterManager.getById(wiseHost.getClusterId());
            WiseOSHelper.EnvVm desktop = new WiseOSHelper.EnvVm();
            desktop.setCloudId(app.getId());
            desktop.setId(app.getRemoteId());
            desktop.setName(app.getName());
            desktop.setDstate(app.getDstate());
            desktop.setPstate(app.getPstate());
            desktop.setUsername(app.getUsername());
            desktop.setSystem(app.getSystem());
            desktop.setIpaddress(app.getIpaddress());
            desktop.setEnvtype(app.getEnvtype());
            desktop.setHostname(wiseHost.getName());
            desktop.setHostip(wiseHost.getAddress());
            desktop.setMgmtIpAddress(app.getMgmtIpAddress());
            desktop.setUuid(app.getUuid());
            // Type, data-center, project, owner and environment fields get fixed values the client
            // expects, not stored data.
            desktop.setType("vm");
            desktop.setVcdatacenter("");
            desktop.setServicedatacenterid(1L);
            desktop.setServicedatacenter("一体机");
            desktop.setPrjname("");
            desktop.setPrjid(0L);
            desktop.setOwntype("*");
            desktop.setOffline("");
            desktop.setEnvironment("wiseCenter");
            desktop.setEndTime("");
            desktop.setCreateTime(System.currentTimeMillis());
            desktop.setComment(app.getNote());
            desktop.setAliasName(app.getName());
            desktop.setAssignusers("");
            // cluster is set twice; the later call wins, so the reply carries the cluster's name.
            desktop.setCluster("Cluster");
            desktop.setClusterid(wiseCluster.getRemoteId());
            desktop.setCluster(wiseCluster.getName());
            desktop.setRegionId(wiseHost.getRegionId());
            desktop.setZoneId(wiseHost.getZoneId());
            desktop.setWiseServerId(wiseHost.getWiseServerId());
            desktop.setActive(userVms.get(0).getActive());
            desktop.setSuccess(true);
            return new ActiveResult(true, desktop);
        } else {
            return new ActiveResult(false, null);
        }
    }

    /**
     * Lists every app assigned to the caller, each with its per-user active flag. An
     * unauthenticated call gets success false and an empty list.
     */
    @RequestMapping(value = "/api/v1/rdapps/all", method = RequestMethod.GET)
    @ResponseBody
    public Object getUserAppsList(HttpServletRequest request) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run rdapps ...." + (user == null ? result.getMessage() : user.getUsername()));

        if (user == null) {
            WiseOSHelper.AppsResult appsResult = new WiseOSHelper.AppsResult();
            appsResult.setSuccess(false);
            appsResult.setData(new ArrayList<>());
            return appsResult;
        }

        // Active flags keyed by local app id; if one user has two links to the same app, the later
        // link's flag is kept.
        Map<String, Boolean> app2active = new HashMap<>();
        List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + user.getId());
        for (UserApp app : userApps) {
            app2active.put(app.getAppId(), app.getActive());
        }

        // Loads the apps named by the user's links in one IN query; ids with no matching app are
        // simply absent from the result.
        List<RdApp> rdApps = rdAppManager.getByFilter("id#IN#" + StringUtil.join(userApps.stream().map(a -> a.getAppId()).collect(Collectors.toList())));
        List<WiseOSHelper.Application> data = new ArrayList<>();
        for (RdApp app : rdApps) {
            // One AppServer lookup per app, with no caching across apps.
            AppServer appServer = appServerManager.getById(app.getAppServerId());
            WiseOSHelper.Application application = new WiseOSHelper.Application();
            application.setCloudId(app.getId());
            application.setNote(app.getNote());
            application.setCollectionHosts(appServer.getAddress());
            application.setDisplayName(app.getName());
            application.setFilePath(app.getFilePath());
            application.setWorkingDir(app.getWorkingDir());
            application.setSuffix(app.getSuffix());
            application.setEnvironmentVariable("");
            application.setCollectionName(appServer.getName());
            application.setConnectionMode(app.getConnectionMode());
            application.setCreateTime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            application.setAppType(app.getAppType());
            application.setAlias(app.getName());
            application.setCmd(app.getCmd());
            application.setId(app.getRemoteId());
            application.setIconPath("");
            application.setRdServer(appServer.getAddress());
            application.setRdServerId(appServer.getRemoteId());
            application.setAuthorities(new ArrayList<>());
            application.setCollectionAuthorities(new ArrayList<>());
            // A non-empty stored icon is reported as the marker text "byte[]" and an empty or
            // missing one as null, so the client learns only whether an icon exists.
            application.setIconBase64(app.getIconBase64() == null || app.getIconBase64().isEmpty() ? null : "byte[]");
            application.setInstalled(true);
            application.setRegionId(appServer.getRegionId());
            application.setZoneId(appServer.getZoneId());
            application.setWiseServerId(appServer.getWiseServerId());
            // Defaults to active when the app id has no entry in the flag map.
            application.setActive(app2active.getOrDefault(app.getId(), true));
            data.add(application);
        }
        WiseOSHelper.AppsResult appsResult = new WiseOSHelper.AppsResult();
        appsResult.setSuccess(true);
        appsResult.setData(data);
        return appsResult;
    }

    /**
     * Lists the desktop pools on every server the caller can reach, with each pool's physical
     * servers. It does not filter by the caller's own pool assignments.
     */
    @RequestMapping(value = "/api/v1/rdpools/all", method = RequestMethod.GET)
    @ResponseBody
    public Object getPoolsList(HttpServletRequest request) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run rdpools all ...." + (user == null ? result.getMessage() : user.getUsername()));

        // Unauthenticated callers still get success true with an empty list and a page object of
        // size 0.
        if (user == null) {
            WiseOSHelper.DesktopPoolsResult desktopPoolsResult = new WiseOSHelper.DesktopPoolsResult();
            desktopPoolsResult.setData(new ArrayList<>());
            desktopPoolsResult.setSuccess(true);
            WiseOSHelper.PoolPageBean pageBean = new WiseOSHelper.PoolPageBean();
            pageBean.setCount(1);
            pageBean.setEmpty(false);
            pageBean.setFirstItem(0);
            pageBean.setLastItem(0);
            pageBean.setNo(1);
            pageBean.setOrder("asc");
            pageBean.setOrderBy("");
            pageBean.setPageEmpty(false);
            pageBean.setSize(0);
            pageBean.setTotal(1);
            desktopPoolsResult.setPage(pageBean);
            return desktopPoolsResult;
        }

        WiseOSHelper.DesktopPoolsResult desktopPoolsResult = new WiseOSHelper.DesktopPoolsResult();
        List<WiseOSHelper.DesktopPool> data = new ArrayList<>();
        // The reachable set is the available public servers plus the available private servers
        // linked to the caller's group. addAll adds to the public list in place.
        List<WiseServer> publicWiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + user.getGroupId());
        List<WiseServer> privateWiseServers = wiseServerManager.getByFilter("id#IN#" + StringUtil.join(userWiseClouds.stream().map(u -> u.getWiseServerId()).collect(Collectors.toList())) + "_&_avaliable#EQUAL#true");
        publicWiseServers.addAll(privateWiseServers);
        // One IN query over all reachable server ids finds the pools; duplicates from the addAll
        // would only repeat ids inside the clause.
        List<PhysicsServerPool> physicsServerPools = physicsServerPoolManager.getByFilter("wiseServerId#IN#" + StringUtil.join(publicWiseServers.stream().map(w -> w.getId()).collect(Collectors.toList())));
        for (PhysicsServerPool pool : physicsServerPools) {
            WiseOSHelper.DesktopPool desktopPool = new WiseOSHelper.DesktopPool();
            desktopPool.setDesktopCount(pool.getDesktopCount());
            desktopPool.setConnCount(pool.getConnCount());
            desktopPool.setId(pool.getRemoteId());
            desktopPool.setNote(pool.getNote());
            desktopPool.setName(pool.getName());
            desktopPool.setMaxConnPerUser(pool.getMaxConnPerUser());
            desktopPool.setTemplateId(pool.getTemplateId());
            desktopPool.setWiseServerId(pool.getWiseServerId());
            desktopPool.setRegionId(pool.getRegionId());
            desktopPool.setZoneId(pool.getZoneId());

            List<WiseOSHelper.DesktopPoolServer> desktopPoolServers = new ArrayList<>();
            // Each pool's servers come from a separate query on the local pool id.
            List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("poolId#EQUAL#" + pool.getId());
            for (PhysicsServer server : physicsServers) {
                WiseOSHelper.DesktopPoolServer desktopPoolServer = new WiseOSHelper.DesktopPoolServer();
                desktopPoolServer.setAdminUser(server.getAdminUser());
                desktopPoolServer.setHostName(server.getHostName());
                desktopPoolServer.setId(server.getRemoteId());
                desktopPoolServer.setIpAddress(server.getIpAddress());
                desktopPoolServer.setMaxConn(server.getMaxConn());
                desktopPoolServer.setNote(server.getNote());
                // The server's poolId in the reply is the pool's remote id, matching the pool id
                // sent to the client, not the local key used in the query.
                desktopPoolServer.setPoolId(pool.getRemoteId());
                desktopPoolServer.setStatus(server.getStatus());
                desktopPoolServer.setOnline(server.getOnline());
                desktopPoolServer.setPstate(server.getPstate());
                desktopPoolServer.setWiseServerId(server.getWiseServerId());
                desktopPoolServer.setRegionId(server.getRegionId());
                desktopPoolServer.setZoneId(server.getZoneId());
                desktopPoolServers.add(desktopPoolServer);
            }
            desktopPool.setDesktops(desktopPoolServers);
            data.add(desktopPool);
        }
        desktopPoolsResult.setData(data);
        desktopPoolsResult.setSuccess(true);
        WiseOSHelper.PoolPageBean pageBean = new WiseOSHelper.PoolPageBean();
        pageBean.setCount(1);
        pageBean.setEmpty(false);
        pageBean.setFirstItem(0);
        pageBean.setLastItem(0);
        pageBean.setNo(1);
        pageBean.setOrder("asc");
        pageBean.setOrderBy("");
        pageBean.setPageEmpty(false);
        // Only size reflects the data; count, total, no and the item fields are fixed.
        pageBean.setSize(data.size());
        pageBean.setTotal(1);
        desktopPoolsResult.setPage(pageBean);
        return desktopPoolsResult;
    }

    /**
     * Lists the pools of the physical servers assigned to the caller. For a server with a pending
     * power action, it fetches the live state from WiseOS and stores it before replying.
     */
    @RequestMapping(value = "/api/v1/rdpools/", method = RequestMethod.GET)
    @ResponseBody
    public Object getUserPoolsList(HttpServletRequest request) {
        // WiseOS tokens per server id, kept only for this request, so each server gets at most one
        // login however many of its machines need a refresh.
        Map<String, String> wiseServerCacheToken = new HashMap<>();
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run rdpools user ...." + (user == null ? result.getMessage() : user.getUsername()));

        if (user == null) {
            WiseOSHelper.DesktopPoolsResult desktopPoolsResult = new WiseOSHelper.DesktopPoolsResult();
            desktopPoolsResult.setData(new ArrayList<>());
            desktopPoolsResult.setSuccess(true);
            WiseOSHelper.PoolPageBean pageBean = new WiseOSHelper.PoolPageBean();
            pageBean.setCount(1);
            pageBean.setEmpty(false);
            pageBean.setFirstItem(0);
            pageBean.setLastItem(0);
            pageBean.setNo(1);
            pageBean.setOrder("asc");
            pageBean.setOrderBy("");
            pageBean.setPageEmpty(false);
            pageBean.setSize(0);
            pageBean.setTotal(1);
            desktopPoolsResult.setPage(pageBean);
            return desktopPoolsResult;
        }

        WiseOSHelper.DesktopPoolsResult desktopPoolsResult = new WiseOSHelper.DesktopPoolsResult();
        List<WiseOSHelper.DesktopPool> data = new ArrayList<>();
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + user.getId());
        // Groups the user's links by getAppServerId, which holds the physical server's local id,
        // so each server id maps to its links.
        Map<String, List<UserPhysicsServer>> activeRel = userPhysicsServers.stream().collect(Collectors.groupingBy(UserPhysicsServer::getAppServerId));
        // The same ids load the assigned servers in one IN query.
        List<PhysicsServer> servers = physicsServerManager.getByFilter("id#IN#" + StringUtil.join(userPhysicsServers.stream().map(u -> u.getAppServerId()).collect(Collectors.toList())));
        // Groups the servers by local pool id; each key becomes one pool in the reply, and pools
        // with no assigned server are left out.
        Map<String, List<PhysicsServer>> poolMap = servers.stream().collect(Collectors.groupingBy(PhysicsServer::getPoolId));

        for (String key : poolMap.keySet()) {
            // getById on the local pool id gives the pool's counts, names and remote id.
            PhysicsServerPool pool = physicsServerPoolManager.getById(key);
            WiseOSHelper.DesktopPool desktopPool = new WiseOSHelper.DesktopPool();
            desktopPool.setDesktopCount(pool.getDesktopCount());
            desktopPool.setConnCount(pool.getConnCount());
            desktopPool.setId(pool.getRemoteId());
            desktopPool.setNote(pool.getNote());
            desktopPool.setName(pool.getName());
            desktopPool.setMaxConnPerUser(pool.getMaxConnPerUser());
            desktopPool.setTemplateId(pool.getTemplateId());
            desktopPool.setWiseServerId(pool.getWiseServerId());
            desktopPool.setRegionId(pool.getRegionId());
            desktopPool.setZoneId(pool.getZoneId());
            // Starts as active. Each server in the pool that has a user link then overwrites the
            // flag with its first link's value, so the last such server decides.
            desktopPool.setActive(true);

            List<WiseOSHelper.DesktopPoolServer> desktopPoolServers = new ArrayList<>();
            List<PhysicsServer> physicsServers = poolMap.get(key);
            for (PhysicsServer server : physicsServers) {
                if (activeRel.containsKey(server.getId())) {
                    desktopPool.setActive(activeRel.get(server.getId()).get(0).getActive());
                }
                // Looked up for every server, because the live-state refresh below needs it.
                WiseServer wiseServer = wiseServerManager.getById(server.getWiseServerId());
                Boolean online = server.getOnline();
                String pState = server.getPstate();
                // Only one pending action is kept per user, so at most one server per user is
                // refreshed, the one whose remote id matches.
                if (physicalPowerRequest.containsKey(user.getId())) {
                    PowerDetail powerDetail = physicalPowerRequest.get(user.getId());
                    // Compares by subtraction so both Long values are unboxed; == on two Long
                    // objects would compare references and fail for values outside the
                    // small-integer cache.
                    if (server.getRemoteId() - powerDetail.getRemoteId() == 0) {
                        // A pending action older than 20 minutes (20 * 60 * 1000 = 1,200,000 ms)
                        // is dropped without a refresh, and the stored state is reported.
                        if (System.currentTimeMillis() - powerDetail.getTime() > 20 * 60 * 1000) {
                            physicalPowerRequest.remove(user.getId());
                        } else {
                            // Logs in with the user's name and platform password. A failed login
                            // stores nothing, so the next server on the same WiseOS tries again.
                            if (!wiseServerCacheToken.containsKey(server.getWiseServerId())) {
                                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
                                if (bean != null) {
                                    wiseServerCacheToken.put(server.getWiseServerId(), bean.getAtoken());
                                }
                            }

                            if (wiseServerCacheToken.containsKey(server.getWiseServerId())) {
                                String token = wiseServerCacheToken.get(server.getWiseServerId());
                                // Fetches all servers of the pool by its remote id and keeps only
                                // the one whose remote id equals this server's.
                                WiseOSHelper.DesktopPoolServersResult poolServersResult = wiseOSHelper.getDesktopPoolServers(AccessMode.MANAGE, wiseServer, token, pool.getRemoteId());
                                if (poolServersResult != null && poolServersResult.getData() != null) {
                                    List<WiseOSHelper.DesktopPoolServer> desktopPoolServerStatus = poolServersResult.getData();
                                    PhysicsServer finalServer = server;
                                    // Another subtraction comparison of boxed Longs, for the same
                                    // reason as above.
                                    WiseOSHelper.DesktopPoolServer target = desktopPoolServerStatus.stream().filter(s -> s.getId() - finalServer.getRemoteId() == 0).findFirst().orElse(null);
                                    if (target != null) {
                                        online = target.isOnline();
                                        pState = target.getPstate();
                                        server.setOnline(online);
                                        server.setPstate(pState);
                                        // Stores the live online and power state locally, so later
                                        // listings show it even after the pending entry is gone.
                                        server = physicsServerManager.saveOrUpdate(server);
                                    }
                                }
                            }

                            // A power-on counts as settled once the server reports online, and the
                            // user's pending entry is removed.
                            if (powerDetail.getAction().compareToIgnoreCase("poweron") == 0) {
                                if (online) {
                                    physicalPowerRequest.remove(user.getId());
                                }
                            }

                            // A power-off counts as settled once the server reports offline. While
                            // neither condition holds, the entry stays and the next listing
                            // refreshes again.
                            if (powerDetail.getAction().compareToIgnoreCase("poweroff") == 0) {
                                if (!online) {
                                    physicalPowerRequest.remove(user.getId());
                                }
                            }
                        }
                    }
                }

                WiseOSHelper.DesktopPoolServer desktopPoolServer = new WiseOSHelper.DesktopPoolServer();
                desktopPoolServer.setAdminUser(server.getAdminUser());
                desktopPoolServer.setHostName(server.getHostName());
                desktopPoolServer.setId(server.getRemoteId());
                desktopPoolServer.setIpAddress(server.getIpAddress());
                desktopPoolServer.setMaxConn(server.getMaxConn());
                desktopPoolServer.setNote(server.getNote());
                desktopPoolServer.setPoolId(pool.getRemoteId());
                desktopPoolServer.setStatus(server.getStatus());
                // Uses the refreshed online and power state when a refresh happened, otherwise the
                // stored values.
                desktopPoolServer.setOnline(online);
                desktopPoolServer.setPstate(pState);
                // Also returns the local server id as cloudId, unlike the all-pools endpoint.
                desktopPoolServer.setCloudId(server.getId());
                desktopPoolServer.setWiseServerId(server.getWiseServerId());
                desktopPoolServer.setRegionId(server.getRegionId());
                desktopPoolServer.setZoneId(server.getZoneId());
                desktopPoolServers.add(desktopPoolServer);
            }
            desktopPool.setDesktops(desktopPoolServers);
            data.add(desktopPool);
        }
        desktopPoolsResult.setData(data);
        desktopPoolsResult.setSuccess(true);
        WiseOSHelper.PoolPageBean pageBean = new WiseOSHelper.PoolPageBean();
        pageBean.setCount(1);
        pageBean.setEmpty(false);
        pageBean.setFirstItem(0);
        pageBean.setLastItem(0);
        pageBean.setNo(1);
        pageBean.setOrder("asc");
        pageBean.setOrderBy("");
        pageBean.setPageEmpty(false);
        pageBean.setSize(data.size());
        pageBean.setTotal(1);
        desktopPoolsResult.setPage(pageBean);
        return desktopPoolsResult;
    }

    /**
     * Reply wrapper for the user VM list: success flag, VM entries and a WiseOS page object.
     */
    public static class VmsResult {
        private boolean success;
        private List<WiseOSHelper.EnvVm> data;
        private WiseOSHelper.PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<WiseOSHelper.EnvVm> getData() {
            return data;
        }

        public WiseOSHelper.PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<WiseOSHelper.EnvVm> data) {
            this.data = data;
        }

        public void setPage(WiseOSHelper.PageBean page) {
            this.page = page;
        }

        public VmsResult() {
        }

        public VmsResult(boolean success, List<WiseOSHelper.EnvVm> data, WiseOSHelper.PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }
    }

    /**
     * Lists the caller's virtual machines with host, cluster and per-user active data. For a VM
     * with a pending power action, it fetches the live state from WiseOS and stores it first, in
     * the same pattern as the user pools listing.
     */
    @RequestMapping(value = "/api/v1/vms/", method = RequestMethod.GET)
    @ResponseBody
    public Object getUserVmsList(HttpServletRequest request) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run getUserVmsList ...." + (user == null ? result.getMessage() : user.getUsername()));
        if (user == null) {
            VmsResult vmsResult = new VmsResult();
            vmsResult.setSuccess(true);
            vmsResult.setData(new ArrayList<>());
            // The unauthenticated reply uses the same fixed page values as the success path, with
            // a size of 0 from the empty list.
            vmsResult.setPage(new WiseOSHelper.PageBean(1, 1, false, 1000, 1, vmsResult.getData().size(), "id", 0, false, "desc"));
            return vmsResult;
        }

        // Active flags keyed by local VM id, with the later link winning for duplicates.
        Map<String, Boolean> vm2active = new HashMap<>();
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#" + user.getId());
        for (UserVm vm : userVms) {
            vm2active.put(vm.getVmId(), vm.getActive());
        }
        List<VirtualMachine> desktops = virtualMachineManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(a -> a.getVmId()).collect(Collectors.toList())));
        List<WiseOSHelper.EnvVm> data = new ArrayList<>();
        // Per-request WiseOS token cache keyed by server id, so each server needs at most one
        // successful login.
        Map<String, String> wiseServerCacheToken = new HashMap<>();
        for (VirtualMachine app : desktops) {
            WiseHost wiseHost = wiseHostManager.getById(app.getHostId());
            WiseCluster wiseCluster = wiseClusterManager.getById(wiseHost.getClusterId());
            // The WiseServer comes from the VM's own server id, while the reply's wiseServerId
            // comes from the host.
            WiseServer wiseServer = wiseServerManager.getById(app.getWiseServerId());
            String dState = app.getDstate();
            String pState = app.getPstate();
            // Only the user's single pending virtual action is checked, and only for the VM with
            // the matching remote id.
            if (virtualPowerRequest.containsKey(user.getId())) {
                PowerDetail powerDetail = virtualPowerRequest.get(user.getId());
                if (app.getRemoteId() - powerDetail.getRemoteId() == 0) {
                    // Pending actions older than 1,200,000 ms (20 minutes) are dropped and the
                    // stored states are reported.
                    if (System.currentTimeMillis() - powerDetail.getTime() > 20 * 60 * 1000) {
                        virtualPowerRequest.remove(user.getId());
                    } else {
                        if (!wiseServerCacheToken.containsKey(app.getWiseServerId())) {
                            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, user.getUsername(), user.getPlatpwd());
                            if (bean != null) {
                                wiseServerCacheToken.put(app.getWiseServerId(), bean.getAtoken());
                            }
                        }

                        if (wiseServerCacheToken.containsKey(app.getWiseServerId())) {
                            String token = wiseServerCacheToken.get(app.getWiseServerId());
                            // Live display and power states are read from the detail result and
                            // then saved on the local VM record.
                            WiseOSHelper.VmDetailResult vmDetailResult = wiseOSHelper.getVmDetail(AccessMode.MANAGE, wiseServer, token, app.getRemoteId());
                            if (vmDetailResult != null) {
                                dState = vmDetailResult.getData().getDstate();
                                pState = vmDetailResult.getData().getPstate();
                                app.setDstate(dState);
                                app.setPstate(pState);
                                app = virtualMachineManager.saveOrUpdate(app);
                            }
                        }

                        // Settled when the power state reads "on" in any letter case; otherwise
                        // the entry stays for the next listing.
                        if (powerDetail.getAction().compareToIgnoreCase("poweron") == 0) {
                            if (pState.compareToIgnoreCase("on") == 0) {
                                virtualPowerRequest.remove(user.getId());
                            }
                        }

                        // Settled when the power state reads "off" in any letter case.
                        if (powerDetail.getAction().compareToIgnoreCase("poweroff") == 0) {
                            if (pState.compareToIgnoreCase("off") == 0) {
                                virtualPowerRequest.remove(user.getId());
                            }
                        }
                    }
                }
            }

            WiseOSHelper.EnvVm desktop = new WiseOSHelper.EnvVm();
            desktop.setCloudId(app.getId());
            desktop.setId(app.getRemoteId());
            desktop.setName(app.getName());
            desktop.setDstate(dState);
            desktop.setPstate(pState);
            desktop.setUsername(app.getUsername());
            desktop.setSystem(app.getSystem());
            desktop.setIpaddress(app.getIpaddress());
            desktop.setEnvtype(app.getEnvtype());
            desktop.setHostname(wiseHost.getName());
            desktop.setHostip(wiseHost.getAddress());
            desktop.setMgmtIpAddress(app.getMgmtIpAddress());
            // A missing GPU percentage is reported as 0.
            desktop.setGpupvPercent(app.getGpuPercent() == null ? 0 : app.getGpuPercent());
            desktop.setUuid(app.getUuid());
            desktop.setType("vm");
            desktop.setVcdatacenter("");
            desktop.setServicedatacenterid(1L);
            desktop.setServicedatacenter("一体机");
            desktop.setPrjname("");
            desktop.setPrjid(0L);
            desktop.setOwntype("*");
            desktop.setOffline("");
            desktop.setEnvironment("wiseCenter");
            desktop.setEndTime("");
            desktop.setCreateTime(System.currentTimeMillis());
            desktop.setComment(app.getNote());
            desktop.setAliasName(app.getName());
            desktop.setAssignusers("");
            desktop.setCluster("Cluster");
            desktop.setClusterid(wiseCluster.getRemoteId());
            desktop.setCluster(wiseCluster.getName());
            desktop.setRegionId(wiseHost.getRegionId());
            desktop.setZoneId(wiseHost.getZoneId());
            desktop.setWiseServerId(wiseHost.getWiseServerId());
            // Defaults to active when the VM has no entry in the flag map.
            desktop.setActive(vm2active.getOrDefault(app.getId(), true));
            // parentId is the host's remote id, which the client can use to place the VM under its
            // host.
            desktop.setParentId(wiseHost.getRemoteId());
            data.add(desktop);
        }
        VmsResult vmsResult = new VmsResult();
        vmsResult.setSuccess(true);
        vmsResult.setData(data);
        // Page values are fixed apart from the list size.
        vmsResult.setPage(new WiseOSHelper.PageBean(1, 1, false, 1000, 1, vmsResult.getData().size(), "id", 0, false, "desc"));
        return vmsResult;
    }

    /**
     * Returns VM templates merged from the caller's reachable servers. The service-center id in
     * the path does not affect the result.
     */
    @RequestMapping(value = "/api/v1/servicecenters/{serviceCenterId}/vmtemplates/", method = RequestMethod.GET)
    @ResponseBody
    public Object getMergeTemplates(@PathVariable("serviceCenterId") String serviceCenterId, HttpServletRequest request) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run getMergeTemplates ...." + (user == null ? result.getMessage() : user.getUsername()));

        if (user == null) {
            WiseOSHelper.VmTemplateResult vmsResult = new WiseOSHelper.VmTemplateResult();
            vmsResult.setSuccess(true);
            vmsResult.setData(new ArrayList<>());
            return vmsResult;
        }

        // Every caller gets the available public servers.
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        Group group = groupManager.getById(user.getGroupId());
        // Any group whose name is not "公有云域" (letter case ignored) counts as enterprise and also
        // gets its linked private servers.
        boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;
        if (isEnterprise) {
            List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + user.getGroupId());
            // Unlike the pool listing, this query also requires isPrivate to be true for the
            // linked servers.
            List<WiseServer> pWiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#true_&_id#IN#" + StringUtil.join(userWiseClouds.stream().map(u -> u.getWiseServerId()).collect(Collectors.toList())) + "_&_avaliable#EQUAL#true");
            wiseServers.addAll(pWiseServers);
        }
        // Merging is left to WiseOSHelper, which receives the whole server list.
        return wiseOSHelper.mergeTemplates(AccessMode.MANAGE, wiseServers);
    }

    /**
     * Heartbeat reply: success flag, numeric code and message.
     */
    public static class HeartBeatResult {
        private boolean success;
        private int code;
        private String msg;

        public boolean isSuccess() {
            return success;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public HeartBeatResult(boolean success, int code, String msg) {
            this.success = success;
            this.code = code;
            this.msg = msg;
        }

        public HeartBeatResult() {
        }
    }

    /**
     * Keeps a client session alive. The type path segment is not used.
     */
    @RequestMapping(value = "/api/v1/common/client/{type}/heartbeat", method = RequestMethod.POST)
    @ResponseBody
    public Object heartbeat(@PathVariable("type") String type, HttpServletRequest request) {
        logger.info("run heartbeat ....");
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser(request);
        // A failed token check returns the checker's own code and message, so the client sees why
        // the token was refused.
        if (!verifResult.isSuccess()) {
            return new HeartBeatResult(false, verifResult.getCode(), verifResult.getMessage());
        }

        User user = verifResult.getUser();
        // Refreshes the client info and records a HEARTBEAT login event with an empty message.
        monitorService.commitClientInfo(new MonitorService.ClientInfo(user.getId(), "本地客户端", IpUtil.getIpAddr(request), Long.valueOf(System.currentTimeMillis())));
        monitorService.commitLoginInfo(new MonitorService.LoginInfo(user.getId(), "本地客户端", IpUtil.getIpAddr(request), MonitorService.Action.HEARTBEAT, true, ""));
        return new HeartBeatResult(true, 0, "登录成功");
    }

    /**
     * Reply wrapper for lists of named configuration items.
     */
    public static class ConfigResult {
        private boolean success;
        private List<ConfigItem> data;

        public boolean isSuccess() {
            return success;
        }

        public List<ConfigItem> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<ConfigItem> data) {
            this.data = data;
        }

        public ConfigResult(boolean success, List<ConfigItem> data) {
            this.success = success;
            this.data = data;
        }

        public ConfigResult() {
        }
    }

    /**
     * One named configuration item with description, tag, category and string value; metaData is
     * an untyped slot that the disk config sends as an empty string.
     */
    public static class ConfigItem {
        private Object metaData;
        private String name;
        private String description;
        private String tag;
        private String category;
        private String value;

        public Object getMetaData() {
            return metaData;
        }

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

        public String getValue() {
            return value;
        }

        public void setMetaData(Object metaData) {
            this.metaData = metaData;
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

        public void setValue(String value) {
            this.value = value;
        }

        public ConfigItem(Object metaData, String name, String description, String tag, String category, String value) {
            this.metaData = metaData;
            this.name = name;
            this.description = description;
            this.tag = tag;
            this.category = category;
            this.value = value;
        }

        public ConfigItem() {
        }
    }

    /**
     * Returns four disk-related settings taken from the caller's preferred WiseServer. An
     * unauthenticated caller gets success true with an empty list.
     */
    @RequestMapping(value = "/api/v1/wiseDiskConfig", method = RequestMethod.GET)
    @ResponseBody
    public Object wiseDiskConfig(HttpServletRequest request) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run wiseDiskConfig ...." + (user == null ? result.getMessage() : user.getUsername()));
        if (user == null) {
            ConfigResult result1 = new ConfigResult();
            result1.setSuccess(true);
            result1.setData(new ArrayList<>());
            return result1;
        }

        // getDefaultWiseServer with a non-null user returns CloudUtils' preferred server.
        WiseServer target = getDefaultWiseServer(user);
        List<ConfigItem> diskConfigs = new ArrayList<>();
        // The name of each item is the key the client reads, and its value is copied as stored on
        // the server record.
        ConfigItem configItem2 = new ConfigItem("", "wiseDiskServerUrl", "WiseDisk 服务端Track服务器IP地址", "systemsetting", "平台参数", target.getWiseDiskServerUrl());
        ConfigItem configItem3 = new ConfigItem("", "wiseDiskTrackServerHost", "WiseDisk 服务端Track服务器IP地址", "systemsetting", "平台参数", target.getWiseDiskTrackServerHost());
        ConfigItem configItem4 = new ConfigItem("", "wiseDiskTrackServerHostMap", "WiseDisk 服务端Track服务器公网IP地址", "systemsetting", "平台参数", target.getWiseDiskTrackServerHostMap());
        ConfigItem configItem5 = new ConfigItem("", "wiseDiskTrackServerPortMap", "WiseDisk 服务端Track服务器公网端口", "systemsetting", "平台参数", target.getWiseDiskTrackServerPortMap());
        diskConfigs.add(configItem2);
        diskConfigs.add(configItem3);
        diskConfigs.add(configItem4);
        diskConfigs.add(configItem5);
        ConfigResult result1 = new ConfigResult();
        result1.setSuccess(true);
        result1.setData(diskConfigs);
        return result1;
    }

    /**
     * Returns a WiseServer's flat configuration list, with four entries overridden by the caller's
     * own settings.
     */
    @RequestMapping(value = "/api/v1/systemsettings/", method = RequestMethod.GET)
    @ResponseBody
    public Object systemConfig(HttpServletRequest request) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run systemConfig ....");
        WiseOSHelper.WiseServerSystemConfigResult config = new WiseOSHelper.WiseServerSystemConfigResult();
        if (user == null) {
            config.setSuccess(true);
            config.setData(new ArrayList<>());
            return config;
        }

        List<UserSetting> userSettings = userSettingManager.getByFilter("userId#EQUAL#" + user.getId());
        // Settings keyed by type; if one type is stored twice, the later value is kept.
        Map<SettingType, Boolean> userSettingMap = new HashMap<>();
        for (UserSetting setting : userSettings) {
            userSettingMap.put(setting.getSetting(), setting.getOpen());
        }
        List<WiseOSHelper.WiseServerSystemConfigItem> configs = new ArrayList<>();
        WiseServer target = null;
        // A WiseServerId header chooses the server. A private server not linked to the caller's
        // group is replaced by the caller's default server, so the header alone does not give
        // access to another group's private server.
        String wiseServerId = request.getHeader("WiseServerId");
        if (wiseServerId != null) {
            target = wiseServerManager.getById(wiseServerId);
            if (target != null && Boolean.TRUE.equals(target.getIsPrivate())
                    && userNorvaLioManager.getByFilter("targetId#EQUAL#" + user.getGroupId() + "_&_wiseServerId#EQUAL#" + target.getId()).isEmpty()) {
                target = getDefaultWiseServer(user);
            }
        } else {
            target = getDefaultWiseServer(user);
        }

        // Logs in with the server's own stored credentials, not the user's. If that login fails,
        // configs stays empty and the reply is success with no items.
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, target, target.getUsername(), target.getPassword());
        if (bean != null) {
            WiseOSHelper.WiseServerSystemConfigResult configResult = wiseOSHelper.getWiseServerFlatConfigs(AccessMode.MANAGE, target, bean.getAtoken());
            if (configResult.isSuccess()) {
                configs = configResult.getData();
            }
        }

        // Each override applies only when the user has a stored setting of that type. The value
        // becomes "true" or "false" from the stored flag, and the config object from WiseOS is
        // changed in place.
        List<WiseOSHelper.WiseServerSystemConfigItem> allConfigs = configs.stream().map(wiseServerConfig -> {
            if (wiseServerConfig.getName().compareToIgnoreCase("ClientShowMyNetDisk") == 0 && userSettingMap.containsKey(SettingType.SETTING_DISKEXPLORER)) {
                wiseServerConfig.setValue(String.valueOf(userSettingMap.get(SettingType.SETTING_DISKEXPLORER)));
            }

            if (wiseServerConfig.getName().compareToIgnoreCase("ClientShowDevelopCenter") == 0 && userSettingMap.containsKey(SettingType.SETTING_WISEBOARD)) {
                wiseServerConfig.setValue(String.valueOf(userSettingMap.get(SettingType.SETTING_WISEBOARD)));
            }

            if (wiseServerConfig.getName().compareToIgnoreCase("ClientShowFileTransfer") == 0 && userSettingMap.containsKey(SettingType.SETTING_DIRECT_TRANSFER)) {
                wiseServerConfig.setValue(String.valueOf(userSettingMap.get(SettingType.SETTING_DIRECT_TRANSFER)));
            }

            if (wiseServerConfig.getName().compareToIgnoreCase("ClientUsbTransfer") == 0 && userSettingMap.containsKey(SettingType.SETTING_USB_TRANSFER)) {
                wiseServerConfig.setValue(String.valueOf(userSettingMap.get(SettingType.SETTING_USB_TRANSFER)));
            }
            return wiseServerConfig;
        }).collect(Collectors.toList());
        config.setSuccess(true);
        config.setData(allConfigs);
        return config;
    }

    /**
     * Chooses a server when a request names none. With no user: the first available public server
     * marked default, else the first available public server, else the only server in the store if
     * there is exactly one, else null. With a user, the choice is delegated to
     * CloudUtils.getPreferWiseServer.
     */
    private WiseServer getDefaultWiseServer(User user) {
        WiseServer target = null;
        if (user == null) {
            List<WiseServer> publicWiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
            // Uses getIsDefault() directly as the filter result, so the value read as each
            // server's default flag decides the pick.
            List<WiseServer> defaultWiseServers = publicWiseServers.stream().filter(s -> s.getIsDefault()).collect(Collectors.toList());
            if (defaultWiseServers.size() > 0) {
                target = defaultWiseServers.get(0);
            } else if (publicWiseServers.size() > 0) {
                target = publicWiseServers.get(0);
            } else {
                List<WiseServer> allWiseServers = wiseServerManager.findAll();
                // With two or more servers and none public and available, no server is chosen and
                // null is returned.
                if (allWiseServers.size() == 1) {
                    target = allWiseServers.get(0);
                }
            }
        } else {
            target = CloudUtils.getPreferWiseServer(user);
        }
        return target;
    }


    /**
     * Reply wrapper for the message list: success flag, items and a WiseOS page object.
     */
    public static class NewsResult {
        private boolean success;
        private List<NewItem> data;
        private WiseOSHelper.PageBean page;

        public boolean isSuccess() {
            return success;
        }

        public List<NewItem> getData() {
            return data;
        }

        public WiseOSHelper.PageBean getPage() {
            return page;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<NewItem> data) {
            this.data = data;
        }

        public void setPage(WiseOSHelper.PageBean page) {
            this.page = page;
        }

        public NewsResult(boolean success, List<NewItem> data, WiseOSHelper.PageBean page) {
            this.success = success;
            this.data = data;
            this.page = page;
        }

        public NewsResult() {
        }
    }

    /**
     * One message as the client shows it; id and eventId both carry the message id.
     */
    public static class NewItem {
        private String userName;
        private String id;
        private String eventId;
        private boolean readFlag;
        private String note;
        private String level;
        private Long createTime;

        public String getUserName() {
            return userName;
        }

        public String getId() {
            return id;
        }

        public String getEventId() {
            return eventId;
        }

        public boolean isReadFlag() {
            return readFlag;
        }

        public String getNote() {
            return note;
        }

        public String getLevel() {
            return level;
        }

        public Long getCreateTime() {
            return createTime;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public void setReadFlag(boolean readFlag) {
            this.readFlag = readFlag;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public void setCreateTime(Long createTime) {
            this.createTime = createTime;
        }

        public NewItem(String userName, String id, String eventId, boolean readFlag, String note, String level, Long createTime) {
            this.userName = userName;
            this.id = id;
            this.eventId = eventId;
            this.readFlag = readFlag;
            this.note = note;
            this.level = level;
            this.createTime = createTime;
        }

        public NewItem() {
        }
    }

    /**
     * Returns one page of the caller's messages, newest first. no and size are taken from request
     * parameters and passed straight to the paging input.
     */
    @RequestMapping(value = "/api/v1/news/", method = RequestMethod.GET)
    @ResponseBody
    public Object getUserNews(Integer no, Integer size) {
        // Reads the login user without passing the request, unlike the other endpoints.
        JWTHelper.VerifResult result1 = JWTHelper.getLoginUser();
        User user = result1.getUser();
        logger.info("run getUserNews ...." + (user == null ? result1.getMessage() : user.getUsername()));
        if (user == null) {
            NewsResult result = new NewsResult();
            result.setSuccess(true);
            result.setData(new ArrayList<>());
            // The unauthenticated reply echoes the requested page number and size with zero
            // totals.
            result.setPage(new WiseOSHelper.PageBean(no, 0, false, size, 0, 0, "createTime", 0, false, "desc"));
            return result;
        }
        // Sorts by createTime descending and filters to the caller's own messages.
        PageInput pageInput = new PageInput();
        pageInput.setPage(no);
        pageInput.setRows(size);
        pageInput.setOrder(Sort.Direction.DESC);
        pageInput.setSort("createTime");
        PageBean<Message> messages = messageManager.getByPageFilter(pageInput, new ArrayList<>(), "userId#EQUAL#" + user.getId());
        List<NewItem> newItems = new ArrayList<>();
        for (Message msg : messages.getData()) {
            NewItem newItem = new NewItem();
            newItem.setUserName(user.getUsername());
            newItem.setId(msg.getId());
            newItem.setEventId(msg.getId());
            newItem.setReadFlag(msg.getComplete());
            // Title and body are combined as title[body]; a message titled Disk with body full
            // becomes "Disk[full]".
            newItem.setNote(msg.getTitle() + "[" + msg.getMessage() + "]");
            newItem.setLevel(msg.getColor());
            newItem.setCreateTime(msg.getCreateTime().getTime());
            newItems.add(newItem);
        }
        NewsResult result = new NewsResult();
        result.setSuccess(true);
        result.setData(newItems);
        // The total is narrowed from long to int for the page object and used for two of its
        // fields.
        result.setPage(new WiseOSHelper.PageBean(no, Long.valueOf(messages.getTotal()).intValue(), false, size, 0, Long.valueOf(messages.getTotal()).intValue(), "createTime", 0, false, "desc"));
        return result;
    }

    /**
     * Liveness check that answers the plain-text body "pong" and needs no token.
     */
    @RequestMapping(value = "/api/v1/common/ping", produces = "text/plain", method = RequestMethod.GET)
    @ResponseBody
    public String ping() {
        logger.info("run ping ....");
        return "pong";
    }

    /**
     * Password-change form, bound from request parameters with the old and new password.
     */
    public static class UserPassword {
        private String oldPassword;
        private String newPassword;

        public String getOldPassword() {
            return oldPassword;
        }

        public String getNewPassword() {
            return newPassword;
        }

        public void setOldPassword(String oldPassword) {
            this.oldPassword = oldPassword;
        }

        public void setNewPassword(String newPassword) {
            this.newPassword = newPassword;
        }

        public UserPassword(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        public UserPassword() {
        }
    }

    /**
     * Reply to a password change: success flag, code 0 on success or 500 on any failure, and a
     * message.
     */
    public static class UserPasswordResult {
        private boolean success;
        private int code;
        private String msg;

        public boolean isSuccess() {
            return success;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public UserPasswordResult(boolean success, int code, String msg) {
            this.success = success;
            this.code = code;
            this.msg = msg;
        }

        public UserPasswordResult() {
        }
    }

    /**
     * Changes a password given the account name in the path. The change is only made when that
     * name resolves to exactly one account and that account is the one in the caller's token.
     */
    @RequestMapping(value = "/api/v1/users/ad/{username}/passwd", method = RequestMethod.PUT)
    @ResponseBody
    public Object udpateUserPassword(HttpServletRequest request, @PathVariable("username") String username, UserPassword userPassword) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        logger.info("run users/ad/{username}/passwd ...." + (user == null ? result.getMessage() : user.getUsername()));
        if (user == null) {
            return new UserPasswordResult(false, 500, "请求错误，未找到用户账户！");
        }

        // A name without a domain part is searched in the public domain constant.
        UserRestApi.UserAndDomain userAndDomain = UserRestApi.getUserAndDomain(username);
        List<User> users = userManager.findUsersByNameAndDomain(userAndDomain.getUsername(),
                userAndDomain.getAddomain() == null ? Constant.PUBLIC_ADDOMAIN : userAndDomain.getAddomain());
        // Both checks are needed: zero or several matches, or a match that is a different user,
        // fall to the generic 500 reply.
        if (users.size() == 1 && user.getId() != null && user.getId().equals(users.get(0).getId())) {
            UserService.ResetResult resetResult = userService.resetPassword(userPassword.getNewPassword(), userPassword.getOldPassword(), users.get(0));
            // The reset result decides success and the code, and its message is returned either
            // way.
            return new UserPasswordResult(resetResult.isSuccess(), resetResult.isSuccess() ? 0 : 500, resetResult.getMessage());
        } else {
            return new UserPasswordResult(false, 500, "Api 请求错误，未找到用户账户！");
        }
    }

    /**
     * NAT list reply: success flag, page object and NAT items.
     */
    public static class NatResult {
        private boolean success;
        private NatPageBean page;
        private List<CloudUtils.NatItem> data;

        public boolean isSuccess() {
            return success;
        }

        public NatPageBean getPage() {
            return page;
        }

        public List<CloudUtils.NatItem> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setPage(NatPageBean page) {
            this.page = page;
        }

        public void setData(List<CloudUtils.NatItem> data) {
            this.data = data;
        }

        public NatResult(boolean success, NatPageBean page, List<CloudUtils.NatItem> data) {
            this.success = success;
            this.page = page;
            this.data = data;
        }

        public NatResult() {
        }
    }

    /**
     * Page object for NAT lists. Because of ignoreUnknown, Jackson skips unknown JSON properties
     * when reading it instead of failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NatPageBean {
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

        public NatPageBean() {
        }

        public NatPageBean(Integer count, boolean empty, Integer firstItem, Integer lastItem, Integer no, String orderBy, String order, Integer total, Integer size, boolean pageEmpty, boolean online) {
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

    // Pending power actions per user id; the listing endpoints refresh the machine state until it settles.
    public final static ConcurrentHashMap<String, PowerDetail> virtualPowerRequest = new ConcurrentHashMap<>();
    /**
     * Pending physical-server power actions per user id; each new request overwrites the user's
     * earlier one, so only the latest action is tracked.
     */
    public final static ConcurrentHashMap<String, PowerDetail> physicalPowerRequest = new ConcurrentHashMap<>();

    /**
     * A pending power action: the target's remote id, the action name ("poweron", "poweroff" or
     * another vmpower action), and the time it was recorded in epoch milliseconds, which is used
     * for the 20-minute expiry.
     */
    public final static class PowerDetail {
        private Long remoteId;
        private String action;
        private Long time;

        public PowerDetail(Long remoteId, String action, Long time) {
            this.remoteId = remoteId;
            this.action = action;
            this.time = time;
        }

        public PowerDetail() {
        }

        public Long getRemoteId() {
            return remoteId;
        }

        public String getAction() {
            return action;
        }

        public Long getTime() {
            return time;
        }

        public void setRemoteId(Long remoteId) {
            this.remoteId = remoteId;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setTime(Long time) {
            this.time = time;
        }
    }

    /**
     * Returns the caller's profile, team and roles in the WiseOS user-info shape. Without a user
     * the reply carries only success false.
     */
    @RequestMapping(value = "/api/v1/users/query/", method = RequestMethod.GET)
    @ResponseBody
    public Object queryUser(HttpServletRequest request) {
        JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
        User user = result.getUser();
        WiseOSHelper.UserInfoResult info = new WiseOSHelper.UserInfoResult();
        if (user != null) {
            WiseOSHelper.UserInfoResult userInfo = new WiseOSHelper.UserInfoResult();
            Group group = groupManager.getById(user.getGroupId());
            userInfo.setSuccess(true);
            userInfo.setUserNameCn(user.getAlias());
            userInfo.setActive(!user.isLocked());
            WiseOSHelper.UserTeamItem team = new WiseOSHelper.UserTeamItem();
            // The group name becomes the team name with every "_测试" removed, so a group named
            // Sales_测试 is shown as Sales.
            team.setName(group.getName().replaceAll("_测试", ""));
            team.setCreateTime(DateUtil.formatDate(group.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            userInfo.setTeam(team);
            List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
            // Each role link loads its role separately, one lookup per link.
            List<Role> roleList = userRoles.stream().map(i -> roleManager.getById(i.getRoleId())).collect(Collectors.toList());
            List<WiseOSHelper.UserRoleItem> roles = roleList.stream().map(i -> {
                WiseOSHelper.UserRoleItem roleItem = new WiseOSHelper.UserRoleItem();
                roleItem.setName(i.getName());
                roleItem.setNote(i.getDescri());
                roleItem.setOwner("");
                return roleItem;
            }).collect(Collectors.toList());
            userInfo.setAddDatetime(DateUtil.formatDate(user.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            // Only the account named "admin" (letter case ignored) is flagged as admin; role
            // assignments do not affect this flag.
            if (user.getUsername().compareToIgnoreCase("admin") == 0) {
                userInfo.setAdmin(true);
            } else {
                userInfo.setAdmin(false);
            }
            userInfo.setUserName(user.getUsername());
            userInfo.setEmail(user.getEmail());
            userInfo.setGroupId(user.getGroupId());
            userInfo.setRemark(user.getRemark());
            userInfo.setDepartmentId(user.getOrgId());
            userInfo.setMobilePhone(user.getPhone());
            userInfo.setLicenseCode("");
            userInfo.setRoles(roles);
            // Sex is always 0 and the license code always empty, whatever is stored.
            userInfo.setSex(0);
            return userInfo;
        } else {
            info.setSuccess(false);
            return info;
        }
    }

    /**
     * Catch-all for /api/v1 paths without a more specific mapping above. Spring prefers the more
     * specific patterns, so only unmatched calls reach here. It records logout and power actions,
     * then forwards the request to the chosen WiseOS server with both the client's token and a
     * WiseOS token.
     */
    @RequestMapping("/api/v1/**/*")
    @ResponseBody
    public void proxy(HttpServletRequest request, HttpServletResponse response) {
        ProxyHelper proxyHelper = null;
        try {
            JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
            User user = result.getUser();
            logger.info("run proxy ...." + (user == null ? result.getMessage() : user.getUsername()));
            WiseServer target = null;
            // A WiseServerId header selects the server directly, without the private-server check
            // used by systemConfig; otherwise the default server is chosen.
            String wiseServerId = request.getHeader("WiseServerId");
            if (wiseServerId != null) {
                target = wiseServerManager.getById(wiseServerId);
            } else {
                target = getDefaultWiseServer(user);
            }
            String requestUri = request.getRequestURI();
            logger.info("run proxy ...." + target.getAddress() + " " + request.getRequestURI());

            // Any URI containing "logout" records a STOP login event before forwarding, so the
            // event is recorded even if the forwarded call fails.
            if (user != null && request.getRequestURI().indexOf("logout") > -1) {
                monitorService.commitLoginInfo(new MonitorService.LoginInfo(user.getId(), "本地客户端", IpUtil.getIpAddr(request), MonitorService.Action.STOP, true, "注销成功！"));
            }
            // For vmpower requests the JSON in the params parameter gives the action and device id
            // of a virtual machine power request.
            if (requestUri.indexOf("/api/v1/requests/service/vmpower") > -1) {
                String params = request.getParameter("params");
                ObjectMapper objectMapper = new ObjectMapper();
                // Jackson reads the JSON into a raw HashMap, so each value's Java type depends on
                // the JSON, which is why action is cast and deviceid is converted through Number.
                HashMap paramMap = objectMapper.readValue(params, HashMap.class);
                String action = (String) paramMap.get("action");
                // Jackson yields Integer for small numbers, so read the id as any Number
                Object deviceIdValue = paramMap.get("deviceid");
                Long deviceid = deviceIdValue == null ? null : ((Number) deviceIdValue).longValue();
                // Reboots are not tracked, because the state before and after is the same and no
                // settled state can be detected; every other action becomes the user's pending
                // virtual action.
                if (action.compareToIgnoreCase("reboot") != 0) {
                    PowerDetail powerDetail = new PowerDetail(deviceid, action, System.currentTimeMillis());
                    virtualPowerRequest.put(user.getId(), powerDetail);
                }
            }
            // Physical desktops use paths of the form /api/v1/rdesktops/{id}/poweron or /poweroff;
            // the action follows from which one the URI contains.
            if (requestUri.indexOf("api/v1/rdesktops") > -1 && (requestUri.indexOf("/poweron") > -1 || requestUri.indexOf("/poweroff") > -1)) {
                PowerDetail powerDetail = new PowerDetail();
                powerDetail.setTime(System.currentTimeMillis());
                if (requestUri.indexOf("/poweron") > -1) {
                    powerDetail.setAction("poweron");
                } else {
                    powerDetail.setAction("poweroff");
                }
                // The digits after /rdesktops/ give the remote id; "/api/v1/rdesktops/42/poweron"
                // yields 42.
                Pattern pattern = Pattern.compile("/api/v1/rdesktops/(\\d+)/.+");
                Matcher matcher = pattern.matcher(requestUri);
                if (matcher.find()) {
                    String remoteId = matcher.group(1);
                    powerDetail.setRemoteId(Long.valueOf(remoteId));
                }

                // Without a numeric id nothing is recorded, since the pool listing matches pending
                // actions by remote id.
                if (powerDetail.getRemoteId() != null) {
                    physicalPowerRequest.put(user.getId(), powerDetail);
                }
            }

            String token = null;
            // With a user, logs in to WiseOS with the user's name and platform password. Without a
            // user, or if that login fails, the WiseOS token stays null.
            if (user != null) {
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, target, user.getUsername(), user.getPlatpwd());
                if (bean != null) {
                    token = bean.getAtoken();
                }
            }

            // Each request gets its own ProxyHelper, holding the target, the client's JWT and the
            // WiseOS token.
            proxyHelper = new ProxyHelper(target, request, JWTHelper.getTokenFromReq(request), token);
            proxyHelper.doProxy(request, response);
        } catch (Exception e) {
            logger.error("proxy request failed", e);
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            if (proxyHelper != null) {
                proxyHelper.destroy();
            }
        }
    }

    /**
     * Forwards /resources paths to the WiseOS server named in the WiseServerId header or the
     * default server, the same way as the API proxy but without logout or power tracking.
     */
    @RequestMapping("/resources/**/*")
    @ResponseBody
    public void resourcesProxy(HttpServletRequest request, HttpServletResponse response) {
        ProxyHelper proxyHelper = null;
        try {
            JWTHelper.VerifResult result = JWTHelper.getLoginUser(request);
            User user = result.getUser();
            logger.info("run resources proxy ...." + (user == null ? result.getMessage() : user.getUsername()));
            WiseServer target = null;
            String wiseServerId = request.getHeader("WiseServerId");
            if (wiseServerId != null) {
                target = wiseServerManager.getById(wiseServerId);
            } else {
                target = getDefaultWiseServer(user);
            }

            logger.info("run proxy ...." + target.getAddress() + " " + request.getRequestURI());

            // Gets a WiseOS token from the user's credentials; it stays null without a user or
            // when the login fails.
            String token = null;
            if (user != null) {
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, target, user.getUsername(), user.getPlatpwd());
                if (bean != null) {
                    token = bean.getAtoken();
                }
            }
            // The helper receives the same inputs as in the API proxy and is destroyed in the
            // finally block.
            proxyHelper = new ProxyHelper(target, request, JWTHelper.getTokenFromReq(request), token);
            proxyHelper.doProxy(request, response);
        } catch (Exception e) {
            logger.error("resources proxy request failed", e);
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            if (proxyHelper != null) {
                proxyHelper.destroy();
            }
        }
    }
}
