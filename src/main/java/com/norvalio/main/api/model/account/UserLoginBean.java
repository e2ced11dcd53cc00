/*
 * Bundles, in one mutable JavaBean, everything handed back about a single user: a token string,
 * the user, org and group records, role permissions, feature flags, resource lists and several
 * small nested value types. Nothing here computes or validates anything. A caller fills the bean
 * either through the positional all-arguments constructor or through the no-argument constructor
 * plus setters, and readers take each part back through its getter. Which constructor built the
 * bean decides the defaults: lists start empty, while maps and single objects start null. It also
 * carries UserSetting rows and a UserWechat record, which are persisted entities in their own
 * right.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Defines no equals, hashCode or toString of its own, so two beans with identical contents are
 * unequal under equals and print only as class name plus hash.
 */
public class UserLoginBean {
    private String token;
    private String website;
    private User info;
    /**
     * Almost every list field starts as an empty ArrayList, so after the no-argument constructor
     * their getters return empty lists rather than null. The all-arguments constructor and the
     * setters overwrite them with whatever is passed, null included.
     */
    private List<UserPerm> platPerms = new ArrayList<>();
    private Org org;
    private Group group;
    /**
     * The flags from here down to encryptGraphqlResponse are primitives, so they read false until
     * set and can never be null; a reader cannot tell an unset flag from one set to false.
     */
    private boolean onlineUser;
    private boolean approval;
    private boolean manageRegion;
    private boolean enterpriseManager;
    private boolean passwordOverdue;
    private boolean encryptGraphqlRequest;
    private boolean encryptGraphqlResponse;
    /**
     * From here the lists come in pairs: a console or paracloud type is followed by a list of a
     * resource-package type. The class neither links nor cross-checks the two lists of a pair, so
     * whoever fills the bean keeps them consistent.
     */
    private List<RdApp> rdApps = new ArrayList<>();
    private List<UserApp> userApps = new ArrayList<>();
    private List<VirtualMachine> desktops = new ArrayList<>();
    private List<UserVm> userVms = new ArrayList<>();
    private List<CaeApp> caeApps = new ArrayList<>();
    private List<UserCaeApp> userCaeApps = new ArrayList<>();
    private List<AppServer> appServers = new ArrayList<>();
    private List<UserAppServer> userAppServers = new ArrayList<>();
    private List<PhysicsServer> physicsServers = new ArrayList<>();
    private List<UserPhysicsServer> userPhysicsServers = new ArrayList<>();
    private List<Business> businesses = new ArrayList<>();
    private List<UserSetting> userSettings = new ArrayList<>();
    private UserDisk userDisk;
    /**
     * clientInfo, socketServers, domainNames and moduleSupport have no initializer, so unlike the
     * lists above they are null after the no-argument constructor and callers must null-check
     * them.
     */
    private Map<String,String> clientInfo;
    private List<SocketServer> socketServers;
    private Map<String,AdProp> domainNames;
    /**
     * Values are Boolean wrappers, so a lookup can yield true, false or null, and null arises both
     * for a missing key and for a key explicitly mapped to null.
     */
    private Map<String,Boolean> moduleSupport;
    private UserWechat userWechat;
    private GateWayAddress gateway;
    private boolean privateCloud;
    private ThreeSystem threeSystem;

    public String getToken() {
        return token;
    }

    public String getWebsite() {
        return website;
    }

    public User getInfo() {
        return info;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or clearing the result changes this
     * bean; the same holds for every list and map getter in the class.
     */
    public List<UserPerm> getPlatPerms() {
        return platPerms;
    }

    public Org getOrg() {
        return org;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Boolean properties use the is prefix, so JavaBeans introspection and serializers that follow
     * that convention expose them as onlineUser, approval and so on; renaming a getter renames the
     * property those tools see.
     */
    public boolean isOnlineUser() {
        return onlineUser;
    }

    public boolean isApproval() {
        return approval;
    }

    public boolean isManageRegion() {
        return manageRegion;
    }

    public boolean isEnterpriseManager() {
        return enterpriseManager;
    }

    public boolean isPasswordOverdue() {
        return passwordOverdue;
    }

    public boolean isEncryptGraphqlRequest() {
        return encryptGraphqlRequest;
    }

    public boolean isEncryptGraphqlResponse() {
        return encryptGraphqlResponse;
    }

    public List<RdApp> getRdApps() {
        return rdApps;
    }

    public List<UserApp> getUserApps() {
        return userApps;
    }

    public List<VirtualMachine> getDesktops() {
        return desktops;
    }

    public List<UserVm> getUserVms() {
        return userVms;
    }

    public List<CaeApp> getCaeApps() {
        return caeApps;
    }

    public List<UserCaeApp> getUserCaeApps() {
        return userCaeApps;
    }

    public List<AppServer> getAppServers() {
        return appServers;
    }

    public List<UserAppServer> getUserAppServers() {
        return userAppServers;
    }

    public List<PhysicsServer> getPhysicsServers() {
        return physicsServers;
    }

    public List<UserPhysicsServer> getUserPhysicsServers() {
        return userPhysicsServers;
    }

    public List<Business> getBusinesses() {
        return businesses;
    }

    public List<UserSetting> getUserSettings() {
        return userSettings;
    }

    public UserDisk getUserDisk() {
        return userDisk;
    }

    public Map<String, String> getClientInfo() {
        return clientInfo;
    }

    public List<SocketServer> getSocketServers() {
        return socketServers;
    }

    public Map<String, AdProp> getDomainNames() {
        return domainNames;
    }

    public Map<String, Boolean> getModuleSupport() {
        return moduleSupport;
    }

    public UserWechat getUserWechat() {
        return userWechat;
    }

    public GateWayAddress getGateway() {
        return gateway;
    }

    public boolean isPrivateCloud() {
        return privateCloud;
    }

    public ThreeSystem getThreeSystem() {
        return threeSystem;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setInfo(User info) {
        this.info = info;
    }

    /**
     * Keeps the given list itself; passing null replaces the empty default, so later getPlatPerms
     * calls return null.
     */
    public void setPlatPerms(List<UserPerm> platPerms) {
        this.platPerms = platPerms;
    }

    public void setOrg(Org org) {
        this.org = org;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setOnlineUser(boolean onlineUser) {
        this.onlineUser = onlineUser;
    }

    public void setApproval(boolean approval) {
        this.approval = approval;
    }

    public void setManageRegion(boolean manageRegion) {
        this.manageRegion = manageRegion;
    }

    public void setEnterpriseManager(boolean enterpriseManager) {
        this.enterpriseManager = enterpriseManager;
    }

    public void setPasswordOverdue(boolean passwordOverdue) {
        this.passwordOverdue = passwordOverdue;
    }

    public void setEncryptGraphqlRequest(boolean encryptGraphqlRequest) {
        this.encryptGraphqlRequest = encryptGraphqlRequest;
    }

    public void setEncryptGraphqlResponse(boolean encryptGraphqlResponse) {
        this.encryptGraphqlResponse = encryptGraphqlResponse;
    }

    public void setRdApps(List<RdApp> rdApps) {
        this.rdApps = rdApps;
    }

    public void setUserApps(List<UserApp> userApps) {
        this.userApps = userApps;
    }

    public void setDesktops(List<VirtualMachine> desktops) {
        this.desktops = desktops;
    }

    public void setUserVms(List<UserVm> userVms) {
        this.userVms = userVms;
    }

    public void setCaeApps(List<CaeApp> caeApps) {
        this.caeApps = caeApps;
    }

    public void setUserCaeApps(List<UserCaeApp> userCaeApps) {
        this.userCaeApps = userCaeApps;
    }

    public void setAppServers(List<AppServer> appServers) {
        this.appServers = appServers;
    }

    public void setUserAppServers(List<UserAppServer> userAppServers) {
        this.userAppServers = userAppServers;
    }

    public void setPhysicsServers(List<PhysicsServer> physicsServers) {
        this.physicsServers = physicsServers;
    }

    public void setUserPhysicsServers(List<UserPhysicsServer> userPhysicsServers) {
        this.userPhysicsServers = userPhysicsServers;
    }

    public void setBusinesses(List<Business> businesses) {
        this.businesses = businesses;
    }

    public void setUserSettings(List<UserSetting> userSettings) {
        this.userSettings = userSettings;
    }

    public void setUserDisk(UserDisk userDisk) {
        this.userDisk = userDisk;
    }

    public void setClientInfo(Map<String, String> clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setSocketServers(List<SocketServer> socketServers) {
        this.socketServers = socketServers;
    }

    public void setDomainNames(Map<String, AdProp> domainNames) {
        this.domainNames = domainNames;
    }

    public void setModuleSupport(Map<String, Boolean> moduleSupport) {
        this.moduleSupport = moduleSupport;
    }

    public void setUserWechat(UserWechat userWechat) {
        this.userWechat = userWechat;
    }

    public void setGateway(GateWayAddress gateway) {
        this.gateway = gateway;
    }

    public void setPrivateCloud(boolean privateCloud) {
        this.privateCloud = privateCloud;
    }

    public void setThreeSystem(ThreeSystem threeSystem) {
        this.threeSystem = threeSystem;
    }

    /**
     * Assigns every field positionally in declaration order. Many neighbouring parameters share a
     * type, such as seven booleans in a row and long runs of lists, so swapping two arguments
     * still compiles and silently puts data in the wrong field. Null list arguments replace the
     * empty defaults with null.
     */
    public UserLoginBean(String token, String website, User info, List<UserPerm> platPerms, Org org,
                         Group group, boolean onlineUser, boolean approval, boolean manageRegion,
                         boolean enterpriseManager, boolean passwordOverdue, boolean encryptGraphqlRequest,
                         boolean encryptGraphqlResponse, List<RdApp> rdApps, List<UserApp> userApps,
                         List<VirtualMachine> desktops, List<UserVm> userVms, List<CaeApp> caeApps,
                         List<UserCaeApp> userCaeApps, List<AppServer> appServers,
                         List<UserAppServer> userAppServers, List<PhysicsServer> physicsServers,
                         List<UserPhysicsServer> userPhysicsServers, List<Business> businesses,
                         List<UserSetting> userSettings, UserDisk userDisk, Map<String, String> clientInfo,
                         List<SocketServer> socketServers, Map<String, AdProp> domainNames,
                         Map<String, Boolean> moduleSupport, UserWechat userWechat, GateWayAddress gateway,
                         boolean privateCloud, ThreeSystem threeSystem) {
        this.token = token;
        this.website = website;
        this.info = info;
        this.platPerms = platPerms;
        this.org = org;
        this.group = group;
        this.onlineUser = onlineUser;
        this.approval = approval;
        this.manageRegion = manageRegion;
        this.enterpriseManager = enterpriseManager;
        this.passwordOverdue = passwordOverdue;
        this.encryptGraphqlRequest = encryptGraphqlRequest;
        this.encryptGraphqlResponse = encryptGraphqlResponse;
        this.rdApps = rdApps;
        this.userApps = userApps;
        this.desktops = desktops;
        this.userVms = userVms;
        this.caeApps = caeApps;
        this.userCaeApps = userCaeApps;
        this.appServers = appServers;
        this.userAppServers = userAppServers;
        this.physicsServers = physicsServers;
        this.userPhysicsServers = userPhysicsServers;
        this.businesses = businesses;
        this.userSettings = userSettings;
        this.userDisk = userDisk;
        this.clientInfo = clientInfo;
        this.socketServers = socketServers;
        this.domainNames = domainNames;
        this.moduleSupport = moduleSupport;
        this.userWechat = userWechat;
        this.gateway = gateway;
        this.privateCloud = privateCloud;
        this.threeSystem = threeSystem;
    }

    /**
     * Leaves the field initializers in force: empty lists, null maps and objects, and false flags.
     */
    public UserLoginBean() {
    }


    /**
     * Mixes Lombok-generated constructors with hand-written accessors; the generated all-arguments
     * constructor takes backend, auth, desktop, manage and order in that order.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    public static class GateWayAddress{
        /**
         * Each field starts as an empty string, so after the no-argument constructor the getters
         * return non-null values; the all-arguments constructor replaces all five with its
         * arguments, which may be null.
         */
        private String backend = "";
        private String auth  = "";
        private String desktop = "";
        private String manage = "";
        private String order = "";

        public String getBackend() {
            return backend;
        }

        public String getAuth() {
            return auth;
        }

        public String getDesktop() {
            return desktop;
        }

        public String getManage() {
            return manage;
        }

        public String getOrder() {
            return order;
        }

        public void setBackend(String backend) {
            this.backend = backend;
        }

        public void setAuth(String auth) {
            this.auth = auth;
        }

        public void setDesktop(String desktop) {
            this.desktop = desktop;
        }

        public void setManage(String manage) {
            this.manage = manage;
        }

        public void setOrder(String order) {
            this.order = order;
        }
    }

    /**
     * propCloud and privateLine are primitives that default to false, while id and the three
     * address strings default to null until set.
     */
    public static class SocketServer{
        private String id;
        private boolean propCloud;
        private boolean privateLine;
        private String address;
        private String intranet;
        private String direct;

        public String getId() {
            return id;
        }

        public boolean isPropCloud() {
            return propCloud;
        }

        public boolean isPrivateLine() {
            return privateLine;
        }

        public String getAddress() {
            return address;
        }

        public String getIntranet() {
            return intranet;
        }

        public String getDirect() {
            return direct;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPropCloud(boolean propCloud) {
            this.propCloud = propCloud;
        }

        public void setPrivateLine(boolean privateLine) {
            this.privateLine = privateLine;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setIntranet(String intranet) {
            this.intranet = intranet;
        }

        public void setDirect(String direct) {
            this.direct = direct;
        }

        /**
         * Arguments follow field order: id, the two flags, then address, intranet and direct. The
         * last three are all Strings, so mixing them up compiles without complaint.
         */
        public SocketServer(String id, boolean propCloud, boolean privateLine, String address, String intranet,
                String direct) {
            this.id = id;
            this.propCloud = propCloud;
            this.privateLine = privateLine;
            this.address = address;
            this.intranet = intranet;
            this.direct = direct;
        }

        public SocketServer() {
        }
    }
    
    /**
     * Pairs one Role with a list of Perm entries; the outer bean keeps a list of these in
     * platPerms.
     */
    public static class UserPerm {
        private Role role;
        /**
         * Has no initializer, so a UserPerm from the no-argument constructor returns null from
         * getPerms, unlike the outer bean's lists.
         */
        private List<Perm> perms;

        public Role getRole() {
            return role;
        }

        public List<Perm> getPerms() {
            return perms;
        }

        public void setRole(Role role) {
            this.role = role;
        }

        public void setPerms(List<Perm> perms) {
            this.perms = perms;
        }

        public UserPerm(Role role, List<Perm> perms) {
            this.role = role;
            this.perms = perms;
        }

        public UserPerm() {
        }
    }

    /**
     * Groups three independent strings with no defaults, all null until set; the outer bean's
     * threeSystem field is itself null unless assigned.
     */
    public static class ThreeSystem {
        private String cabinetLayout;
        private String serverMonitor;
        private String knowledgeBase;

        public String getCabinetLayout() {
            return cabinetLayout;
        }

        public String getServerMonitor() {
            return serverMonitor;
        }

        public String getKnowledgeBase() {
            return knowledgeBase;
        }

        public void setCabinetLayout(String cabinetLayout) {
            this.cabinetLayout = cabinetLayout;
        }

        public void setServerMonitor(String serverMonitor) {
            this.serverMonitor = serverMonitor;
        }

        public void setKnowledgeBase(String knowledgeBase) {
            this.knowledgeBase = knowledgeBase;
        }

        public ThreeSystem(String cabinetLayout, String serverMonitor, String knowledgeBase) {
            this.cabinetLayout = cabinetLayout;
            this.serverMonitor = serverMonitor;
            this.knowledgeBase = knowledgeBase;
        }

        public ThreeSystem() {
        }
    }

    /**
     * Serves as the value type of the outer bean's domainNames map, keyed by an arbitrary string;
     * it holds three unrelated strings and enforces no link between them.
     */
    public static class AdProp {
        private String adDomain;
        private String certFile;
        private String certAuth;

        public String getAdDomain() {
            return adDomain;
        }

        public String getCertFile() {
            return certFile;
        }

        public String getCertAuth() {
            return certAuth;
        }

        public void setAdDomain(String adDomain) {
            this.adDomain = adDomain;
        }

        public void setCertFile(String certFile) {
            this.certFile = certFile;
        }

        public void setCertAuth(String certAuth) {
            this.certAuth = certAuth;
        }

        /**
         * Parameter order is adDomain, certFile, certAuth; all three are Strings, so a swapped
         * call compiles silently.
         */
        public AdProp(String adDomain, String certFile, String certAuth) {
            this.adDomain = adDomain;
            this.certFile = certFile;
            this.certAuth = certAuth;
        }

        public AdProp() {
        }
    }
}
