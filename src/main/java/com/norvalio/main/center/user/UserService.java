/*
 * Handles logins, password changes and account creation against both the local user table and the
 * cloud OS servers and HPC portals a user is synced to. A login first checks the local hash; only
 * when no local password exists is the password checked remotely, which may create the local user
 * and store the hash. Password changes go through pushPassword, which changes each synced server
 * and portal in turn and rolls back those already changed at the first failure, before the local
 * hash is touched. At startup it schedules the token and one-time-password cleanup tasks; account
 * creation is delegated to MutationResolver, fetched from the Spring context at call time.
 */
package com.norvalio.main.center.user;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.api.model.trail.TrailRequest;
import com.norvalio.main.center.infrastructure.WiseOSContext;
import com.norvalio.main.common.Constant;
import com.norvalio.main.graphql.root.MutationResolver;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.GroupAccountManager;
import com.norvalio.main.module.trail.TrailRequestManager;
import com.norvalio.main.service.ScheduleService;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import comjni.NativeComJNI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.shiro.authc.credential.PasswordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Logging users in (local database, then the cloud OS), password changes pushed to the cloud OS and
 * HPC portal accounts, UKey login, and account creation shared with the GraphQL API.
 */
@Service
public class UserService implements ApplicationRunner {
    private Logger logger = LoggerFactory.getLogger(UserService.class);

    /**
     * One message for an unknown user and a wrong password alike, so a failed login does not tell
     * which part was wrong.
     */
    private static final String WRONG_LOGIN = "账户或者密码错误，请核实！";

    @Lazy
    @Autowired
    private UserManager userManager;
    @Lazy
    @Autowired
    private GroupManager groupManager;
    @Lazy
    @Autowired
    private OrgManager orgManager;
    @Lazy
    @Autowired
    private RoleManager roleManager;
    @Lazy
    @Autowired
    private UserSyncManager userSyncManager;
    @Lazy
    @Autowired
    private WiseServerManager wiseServerManager;
    @Lazy
    @Autowired
    private GroupAccountManager groupAccountManager;
    @Lazy
    @Autowired
    private UserPackageManager userPackageManager;
    @Lazy
    @Autowired
    private TrailRequestManager trailRequestManager;
    @Lazy
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Lazy
    @Autowired
    private NewParaOSHelper newParaOSHelper;
    @Autowired
    private PasswordService passwordService;
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private ScheduleService scheduleService;
    @Autowired
    private TokenCheck tokenCheck;
    @Autowired
    private OtpCheck otpCheck;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // token expiry (cleared 30 min after expireTime) and one-time passwords (60 s by default)
        scheduleService.submitMasterTask(UUID.randomUUID().toString(), "token check task", "0 */5 * * * ?", tokenCheck, null);
        // Six-field cron with seconds first: the token task fires at second 0 of every fifth
        // minute, this one at second 0 of every minute; each start passes fresh random task ids.
        scheduleService.submitMasterTask(UUID.randomUUID().toString(), "otp check task", "0 */1 * * * ?", otpCheck, null);
    }

    /**
     * null when no local user with a local password has this name (the caller then tries the cloud
     * OS); otherwise the outcome of the password check.
     */
    public LoginResult tryLoginInDataBase(String username, String addomain, String password) {
        // Users with a null or empty stored hash are dropped, so a user known without a local
        // password counts as absent and gets null.
        List<User> users = findUsers(username, addomain).stream()
                .filter(u -> u.getPassword() != null && !u.getPassword().isEmpty())
                .collect(Collectors.toList());
        if (users.isEmpty()) {
            return null;
        }
        // With a null domain several users may share the name; the first whose hash matches wins,
        // in the order the manager returned them.
        for (User user : users) {
            // A null password fails every match without reaching the password service.
            if (password != null && passwordService.passwordsMatch(password, user.getPassword())) {
                return checkState(user);
            }
        }
        // Local users exist but none matched, so the answer is a non-null 401 and, per the
        // contract above, the cloud OS is not tried.
        return new LoginResult(false, 401, WRONG_LOGIN, null);
    }

    /**
     * Checks the password on the cloud OS servers of the user (or of the domain for an unknown
     * user); on success the local user is created from the cloud OS account when missing, and the
     * password is stored locally. Never null.
     */
    public LoginResult tryLoginInWiseOS(String username, String addomain, String password) {
        LoginResult failed = new LoginResult(false, 401, WRONG_LOGIN, null);
        // Empty credentials are refused before any remote call.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return failed;
        }
        List<User> locals = findUsers(username, addomain);
        // When several local users share the name, only the first is used.
        User user = locals.isEmpty() ? null : locals.get(0);
        // Filter example: addomain null gives "isPrivate#EQUAL#false_&_avaliable#EQUAL#true",
        // addomain corp gives "addomain#EQUAL#corp_&_avaliable#EQUAL#true"; conditions are joined
        // with _&_.
        List<WiseServer> servers = user != null ? CloudUtils.getUserPreferWiseServers(user)
                : wiseServerManager.getByFilter((addomain == null ? "isPrivate#EQUAL#false" : "addomain#EQUAL#" + addomain) + "_&_avaliable#EQUAL#true");
        Map<String, WiseOSHelper.LoginBean> logins = wiseOSHelper.verifyWiseOSLogin(AccessMode.MANAGE, servers, username, password);
        // A null or empty answer is treated as a failed login on every server.
        if (logins == null || logins.isEmpty()) {
            return failed;
        }
        if (user == null) {
            // The local user is copied from the first listed server whose id is a key of logins;
            // Optional.get() throws NoSuchElementException if no key is the id of a listed server.
            WiseServer server = servers.stream().filter(s -> logins.containsKey(s.getId())).findFirst().get();
            user = createLocalUser(server, username);
            if (user == null) {
                return failed;
            }
        }
        LoginResult state = checkState(user);
        if (!state.isSuccess()) {
            return state;
        }
        // Stores a fresh hash of the password the cloud OS accepted, so the next login succeeds on
        // the local check without a remote call.
        user.setPassword(passwordService.encryptPassword(password));
        // platpwd keeps the password as typed; syncUserNewPassword later sends it as the old
        // password to the cloud OS and portals.
        user.setPlatpwd(password);
        user = userManager.saveOrUpdate(user);
        return new LoginResult(true, 200, "登录成功！", user);
    }

    /** false when the group's concurrency licence is used up (only with norvalio.concurrentLogin on). */
    public boolean isConcurrencyOk(User user) {
        if (!systemConfig.isConcurrentLogin()) {
            return true;
        }
        // Collects the package ids of the group's accounts; a null active flag counts as active,
        // only an explicit false is skipped.
        Set<String> packageIds = groupAccountManager.getByFilter("groupId#EQUAL#" + user.getGroupId()).stream()
                .filter(ga -> !Boolean.FALSE.equals(ga.getActive()))
                .map(GroupAccount::getUserPackageId).collect(Collectors.toSet());
        int limit = 0;
        boolean limited = false;
        for (String packageId : packageIds) {
            UserPackage userPackage = userPackageManager.getById(packageId);
            // Same rule for avaliable: null counts as available; a package without a size adds
            // nothing.
            if (userPackage != null && UserPackage.PTYPE_CONCURRENCY.equals(userPackage.getPtype())
                    && !Boolean.FALSE.equals(userPackage.getAvaliable()) && userPackage.getSize() != null) {
                limited = true;
                // Sizes of all concurrency packages add up: packages of 5 and 10 give a limit of
                // 15; a single package of size 0 makes the limit 0, refusing every login.
                limit += userPackage.getSize();
            }
        }
        // A group with no counted concurrency package, including one with no accounts at all, is
        // unlimited.
        if (!limited) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Counts the other group members holding a non-empty token whose expireTime is still
        // ahead; expireTime is compared with currentTimeMillis, so it must hold epoch
        // milliseconds, and the user logging in is left out.
        long online = userManager.getByFilter("groupId#EQUAL#" + user.getGroupId()).stream()
                .filter(u -> !u.getId().equals(user.getId()) && u.getToken() != null && !u.getToken().isEmpty()
                        && u.getExpireTime() != null && u.getExpireTime() > now)
                .count();
        // Strict less-than: with a limit of 15, 14 others online lets the login through and 15
        // refuses it.
        return online < limit;
    }

    /** Creates the user's account on those of its cloud OS servers where it is not synced yet. */
    public void checkUserAccountSyncState(User user) {
        // Runs only for cloud users or when the deployment is a private cloud; a null
        // getPrivateCloud counts as false.
        if (!CloudUtils.isCloudUser(user) && !Boolean.TRUE.equals(systemConfig.getPrivateCloud())) {
            return;
        }
        // A server counts as missing unless the first UserSync row of this user and server has
        // sync exactly TRUE.
        List<WiseServer> missing = CloudUtils.getUserPreferWiseServers(user).stream()
                .filter(server -> !isSynced(user, server.getId())).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            try {
                MutationResolver.syncUserAccount(user, missing);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers still see the interruption; the sync
                // is abandoned.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Password change by the user: checks the old password, pushes the new one, stores it. */
    public ResetResult resetPassword(String newPassword, String oldPassword, User user) {
        // A null or wrong old password ends here, before anything remote is touched.
        if (oldPassword == null || !passwordService.passwordsMatch(oldPassword, user.getPassword())) {
            return new ResetResult(false, "原密码错误！");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return new ResetResult(false, "新密码不能为空！");
        }
        // Remote accounts change first; the local hash changes only after every synced server and
        // portal accepted, keeping local and remote on the same password.
        ResetResult result = pushPassword(user, oldPassword, newPassword);
        if (!result.isSuccess()) {
            return result;
        }
        user.setPassword(passwordService.encryptPassword(newPassword));
        user.setPlatpwd(newPassword);
        user.setPasswordUpdateTime(System.currentTimeMillis());
        userManager.saveOrUpdate(user);
        return new ResetResult(true, "密码修改成功！");
    }

    /** Pushes a password set by an admin to the user's cloud OS and HPC portal accounts. */
    public ResetResult syncUserNewPassword(User user, String newPassword) {
        // The stored plain platpwd is sent as the old password; unlike resetPassword, nothing is
        // saved locally here.
        return pushPassword(user, user.getPlatpwd(), newPassword);
    }

    /**
     * UKey login: the user name comes from the certificate; outside CA test mode the signature of
     * the random data is verified with the certificate's key. null when refused or not found.
     */
    public User caValid(String cert, String signedData, String randomData) {
        // The buffer is read back as the user name; bytes the native call does not write stay
        // zero.
        byte[] name = new byte[1024];
        new NativeComJNI().VerifyCert(2, cert, name);
        // trim() strips characters up to U+0020, the trailing zero bytes included, so a short name
        // decodes cleanly; an empty result means no name came from the certificate.
        String username = new String(name, StandardCharsets.UTF_8).trim();
        if (username.isEmpty()) {
            return null;
        }
        // In CA test mode the signature is skipped and the name from the certificate alone
        // decides.
        if (!systemConfig.isCaTestModel()) {
            try {
                // The MIME decoder ignores line breaks and other characters outside the Base64
                // alphabet, so wrapped certificate text decodes; signedData is decoded the same
                // way.
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert)));
                // Verification uses the algorithm named by the certificate's own signature and the
                // random data as UTF-8 bytes, so the signer must have used both; any parsing or
                // crypto error returns null.
                Signature signature = Signature.getInstance(certificate.getSigAlgName());
                signature.initVerify(certificate.getPublicKey());
                signature.update(randomData.getBytes(StandardCharsets.UTF_8));
                if (!signature.verify(Base64.getMimeDecoder().decode(signedData))) {
                    return null;
                }
            } catch (Exception e) {
                logger.error("UKey 签名验证失败：{}", e.getMessage());
                return null;
            }
        }
        // Looked up across all domains; the first non-deleted user of that name is returned.
        List<User> users = findUsers(username, null);
        return users.isEmpty() ? null : users.get(0);
    }

    /** Same as the GraphQL createUser: hashes the password, assigns roles, syncs the accounts. */
    public User createUser(User user, List<String> roleIds, boolean sendMail, String mailAccountId) throws InterruptedException {
        // Fetched from the Spring context on each call; an InterruptedException from it passes to
        // the caller.
        return SpringContextHelper.getBean(MutationResolver.class).createUser(user, roleIds, sendMail, mailAccountId);
    }

    /**
     * Creates the trial account of a trial request: the given group (or a new one named groupName)
     * and a member user in it; the request records the account.
     */
    public TrailRequest createTrailAccount(String trailRequestId, String groupId, String groupName, String mail,
                                           String salesId, String username, String password) {
        // trailRequest may be null: the account is still created, with the username as alias and
        // no phone, but nothing is recorded and null is returned.
        TrailRequest trailRequest = trailRequestManager.getById(trailRequestId);
        MutationResolver mutationResolver = SpringContextHelper.getBean(MutationResolver.class);
        Group group = groupManager.getById(groupId);
        // An unknown groupId makes a new group named groupName, created with empty lists through
        // createGroup.
        if (group == null) {
            group = new Group();
            group.setName(groupName);
            group.setCreateTime(new Date());
            group = mutationResolver.createGroup(group, new ArrayList<>(), new ArrayList<>());
        }
        // The group's department named 根部门 becomes the user's org; without one the org stays null.
        List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#" + group.getId());
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        user.setEmail(mail);
        user.setAlias(trailRequest == null ? username : trailRequest.getContact());
        user.setPhone(trailRequest == null ? null : trailRequest.getPhone());
        user.setVisitCloud(false);
        user.setGroupId(group.getId());
        user.setOrgId(orgs.isEmpty() ? null : orgs.get(0).getId());
        // Every role with that name is assigned; if none exists the role list is empty.
        List<String> roleIds = roleManager.getByFilter("name#EQUAL#公有云成员").stream().map(Role::getId).collect(Collectors.toList());
        try {
            user = createUser(user, roleIds, false, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // On interruption the flag is restored and the request is left untouched, as for a
            // failed creation.
            user = null;
        }
        if (user == null || trailRequest == null) {
            return trailRequest;
        }
        // The approver is the user of the current login; a login without a user records a null
        // approver.
        User approver = JWTHelper.getLoginUser().getUser();
        trailRequest.setAccount(user.getUsername());
        trailRequest.setSales(salesId);
        trailRequest.setApprove(true);
        trailRequest.setPass(true);
        trailRequest.setApprover(approver == null ? null : approver.getId());
        trailRequest.setUpdateTime(new Date());
        return trailRequestManager.saveOrUpdate(trailRequest);
    }

    /** Users of that name in the domain's groups; a null domain matches every domain. Deleted users are left out. */
    private List<User> findUsers(String username, String addomain) {
        // An empty or null name matches nobody, so callers see an empty list.
        if (username == null || username.isEmpty()) {
            return new ArrayList<>();
        }
        // With a domain, the manager's name-and-domain query is used; without one a plain username
        // filter matches every domain.
        List<User> users = addomain == null ? userManager.getByFilter("username#EQUAL#" + username)
                : userManager.findUsersByNameAndDomain(username, addomain);
        // Only deleted exactly TRUE is dropped; null counts as not deleted.
        return users.stream().filter(u -> !Boolean.TRUE.equals(u.getDeleted())).collect(Collectors.toList());
    }

    /**
     * Wraps the user in the code-200 success result shared by both login paths.
     */
    private LoginResult checkState(User user) {
        return new LoginResult(true, 200, "登录成功！", user);
    }

    private boolean isSynced(User user, String serverId) {
        // Filter example: user u1 and server s1 give "userId#EQUAL#u1_&_serverId#EQUAL#s1"; only
        // the first row is read. Portal ids are checked the same way, so server and portal ids
        // share the UserSync table.
        List<UserSync> syncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + serverId);
        return !syncs.isEmpty() && Boolean.TRUE.equals(syncs.get(0).getSync());
    }

    /** Local user made from the cloud OS account of that name (as the account sync does). */
    private User createLocalUser(WiseServer server, String username) {
        // Logs in with the server's stored admin credentials to list its users; any null step
        // gives null, which tryLoginInWiseOS reports as a failed login.
        WiseOSHelper.LoginBean admin = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (admin == null) {
            return null;
        }
        WiseOSHelper.UsersResult users = wiseOSHelper.getUserList(AccessMode.MANAGE, server, admin.getAtoken());
        if (users == null || users.getData() == null) {
            return null;
        }
        for (WiseOSHelper.UserIns ins : users.getData()) {
            // Exact, case-sensitive name match; the groups of the public domain are passed to
            // createMergeUser with the account.
            if (username.equals(ins.getUserName())) {
                return SpringContextHelper.getBean(WiseOSContext.class).createMergeUser(ins, server,
                        groupManager.getByFilter("addomain#EQUAL#" + Constant.PUBLIC_ADDOMAIN));
            }
        }
        return null;
    }

    /** Changes the password on every cloud OS server and HPC portal where the account is synced. */
    private ResetResult pushPassword(User user, String oldPassword, String newPassword) {
        // doneServers and doneClouds record what has already changed, so a later failure undoes
        // exactly those.
        List<WiseServer> doneServers = new ArrayList<>();
        List<ParaCloud> doneClouds = new ArrayList<>();
        for (WiseServer server : CloudUtils.getUserPreferWiseServers(user)) {
            // Unsynced servers are skipped, not counted as failures.
            if (!isSynced(user, server.getId())) {
                continue;
            }
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            WiseOSHelper.NomalResult result = bean == null ? null
                    : wiseOSHelper.repwdUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), oldPassword, newPassword);
            // The first failure stops everything: with servers A, B and C synced and B failing, A
            // is set back to the old password, C is never touched and the message names B.
            if (result == null || !result.isSuccess()) {
                restorePassword(user, doneServers, doneClouds, newPassword, oldPassword);
                return new ResetResult(false, server.getName() + " 修改密码失败：" + (result == null ? "无法连接" : result.getMsg()));
            }
            doneServers.add(server);
        }
        // Portals are changed only after every synced server succeeded; a portal failure also
        // rolls back all servers.
        for (ParaCloud cloud : CloudUtils.getUserPreferParaClouds(user)) {
            if (!isSynced(user, cloud.getId())) {
                continue;
            }
            NewParaOSHelper.LoginBean bean = newParaOSHelper.loginParaOS(cloud, cloud.getUsername(), cloud.getPassword());
            NewParaOSHelper.NomalResult result = bean == null ? null
                    : newParaOSHelper.repwdUser(cloud, bean.getToken(), user.getUsername(), oldPassword, newPassword);
            if (result == null || !result.isSuccess()) {
                restorePassword(user, doneServers, doneClouds, newPassword, oldPassword);
                return new ResetResult(false, cloud.getName() + " 修改密码失败：" + (result == null ? "无法连接" : result.getMsg()));
            }
            doneClouds.add(cloud);
        }
        // Also the result when the user is synced nowhere, since both loops then do nothing.
        return new ResetResult(true, "密码同步成功！");
    }

    /** Sets the previous password again on the servers and portals already changed. */
    private void restorePassword(User user, List<WiseServer> servers, List<ParaCloud> clouds, String currentPassword, String previousPassword) {
        // currentPassword is the one just set and is sent as the old one; the results are not
        // examined, and a server whose admin login fails is skipped.
        for (WiseServer server : servers) {
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                wiseOSHelper.repwdUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), currentPassword, previousPassword);
            }
        }
        for (ParaCloud cloud : clouds) {
            NewParaOSHelper.LoginBean bean = newParaOSHelper.loginParaOS(cloud, cloud.getUsername(), cloud.getPassword());
            if (bean != null) {
                newParaOSHelper.repwdUser(cloud, bean.getToken(), user.getUsername(), currentPassword, previousPassword);
            }
        }
    }

    /**
     * Immutable login outcome: code 200 with the user on success, 401 with a null user on failure,
     * and a message for display.
     */
    public static class LoginResult {
        private final boolean success;
        private final Integer code;
        private final String message;
        private final User user;

        public LoginResult(boolean success, Integer code, String message, User user) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.user = user;
        }

        public boolean isSuccess() {
            return success;
        }

        public Integer getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public User getUser() {
            return user;
        }
    }

    /**
     * Immutable outcome of a password change; on a remote failure the message names the failing
     * server or portal.
     */
    public static class ResetResult {
        private final boolean success;
        private final String message;

        public ResetResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }
}
