/*
 * Seeds the account, permission and setting data the platform relies on, once the Spring Boot
 * application has started. run builds the businesses in a fixed order, each with its permissions,
 * roles, role-permission links and row-level data permissions, and then inserts any missing
 * settings. Each ensure helper finds a stored record by its key before saving, so a restart
 * rewrites rows instead of adding new ones. While no user has the configured admin username, run
 * also creates the management and cloud groups with their root orgs, the admin user and its roles,
 * a mail account, and then runs the startup SQL script. The nested QueryParam and CriteriaParam
 * classes are serialized to the JSON kept beside each data permission's SQL.
 */
package com.norvalio.main.setting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.PermManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.RolePermManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.dataperm.DataPermManager;
import com.norvalio.main.module.account.dataperm.QueryCriteriaManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.service.MailAccountManager;
import com.norvalio.main.utils.OrgUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.shiro.authc.credential.PasswordService;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Component;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.RolePerm;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.account.dataperm.ConditionEnmu;
import com.norvalio.main.graphql.input.CriteriaEnmu;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.service.MailAccount;

/**
 * Registered as a Spring bean. Because it is an ApplicationRunner, Spring Boot calls run after the
 * context has refreshed. Because it is ApplicationContextAware, it receives the context during
 * bean initialization, before run, and run needs that context to load the startup SQL script from
 * the classpath.
 */
@Component
public class DefaultData implements ApplicationRunner, ApplicationContextAware {

    /**
     * No default is given in either placeholder, so the bean cannot be created when
     * spring.mail.host or spring.mail.port is missing, or when the port cannot be converted to an
     * int. Both values are read only by ensureDefaultMail, on the first-start path of run.
     */
    @Value("${spring.mail.host}")
    private String mailHost;
    @Value("${spring.mail.port}")
    private int mailPort;
    /**
     * Supplies the admin username, email and password. The username doubles as the first-start
     * marker: run looks it up to decide whether groups, orgs, the admin account, the mail account
     * and the SQL script still have to be set up.
     */
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Used only in ensureAdminData to turn the configured admin password into the value stored on
     * the new user, so the plain configured text is never what gets saved.
     */
    @Autowired
    private PasswordService passwordService;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private BusinessManager businessManager;

    @Autowired
    private PermManager permManager;

    @Autowired
    private RoleManager roleManager;

    @Autowired
    private RolePermManager rolePermManager;

    @Autowired
    private DataPermManager dataPermManager;

    @Autowired
    private QueryCriteriaManager queryCriteriaManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private GroupBusManager groupBusManager;

    @Autowired
    private OrgManager orgManager;

    @Autowired
    private UserRoleManager userRoleManager;

    @Autowired
    private MailAccountManager mailAccountManager;

    @Autowired
    private SettingManager settingManager;

    /**
     * Source of the one JDBC connection that run opens to execute the startup SQL script. The
     * connection is closed in run's finally block whether the script succeeds or fails.
     */
    @Autowired
    private DataSource dataSource;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Set by setApplicationContext during bean initialization, which happens before run is called.
     * It is used only to resolve the classpath location of the startup SQL script.
     */
    private ApplicationContext applicationContext;
    /**
     * A single Jackson mapper shared by the init methods that build data permissions. It turns
     * each QueryParam into the JSON string passed to QueryCriteria, and writeValueAsString is why
     * those methods, and run, declare JsonProcessingException.
     */
    private ObjectMapper objectMapper = new ObjectMapper();


    /**
     * Order matters here: each init method returns a saved business whose id is later used to read
     * roles and to link groups. Every step up to and including ensureSettingData runs on every
     * start. The retail and menu-permission results are not kept, because nothing after this point
     * needs their ids.
     */
    @Override
    public void run(ApplicationArguments args) throws JsonProcessingException {
        /**
         * 初始化业务
         */
        //管理端业务
        Business cloudManageBuss=initCloudManageBussiness();
        //终端业务
        Business cloudBuss=initCloudBussiness();
        //渠道端业务
        Business channelBuss=initChannelBussiness();
        //零售端业务
        initRetailBussiness();
        //在线业务
        Business onlineBuss=initOnlineBussiness();
        //工单业务
        Business workorderBuss=initWorkOrderBussiness();
        //3D业务
        Business threeDEBuss=initThreeDEBussiness();
        //参数云菜单业务
        initParaCloudMenuPerm();

        // Settings are handled before the admin check, so a setting key deleted from the database
        // comes back with its default value even on a system that was set up long ago.
        ensureSettingData();

        // The admin account is the first-start marker. Filters are written as field#EQUAL#value,
        // so if the admin username were admin the query would be username#EQUAL#admin and would
        // match that one account.
        List<User> checkUsers = userManager.getByFilter("username#EQUAL#" + systemConfig.getAdminUsername());

        // Any match ends run here. Groups, orgs, admin roles, the mail account and the SQL script
        // are therefore set up once per database. Deleting or renaming the admin user makes the
        // next start repeat all of those steps.
        if(checkUsers.size() > 0) return;

        /**
         * 初始化组织分组【创建默认的根机构组】
         */
        //管理端分组
        List<Business> manageGroupBusses = new ArrayList<>();
        // The management group is linked to the management, channel and work order businesses.
        // ensureGroup adds links that are missing but never removes existing ones, so taking a
        // business out of this list does not unlink it from a database that already has the link.
        manageGroupBusses.add(cloudManageBuss);
        manageGroupBusses.add(channelBuss);
        manageGroupBusses.add(workorderBuss);
        // The group must be saved before the Org on the next line is built, because the org
        // constructor takes manageGroup.getId(). Swapping these two steps would build the org
        // before the group has an id.
        Group manageGroup = initManageGroup(manageGroupBusses);
        //生成管理端根机构
        Org manageGroupOrg = ensureGroupOrg(manageGroup, new Org("根部门", null, OrgUtil.generateOrgPath(null), null, true, manageGroup.getId(), null, new Date(), new Date()));

        //云端分组
        List<Business> cloudGroupBusses = new ArrayList<>();
        // The cloud group is linked to the cloud business alone. Its root org below has the same
        // name as the management root org, and ensureGroupOrg keeps the two apart by also
        // filtering on the group id.
        cloudGroupBusses.add(cloudBuss);
        Group cloudGroup = initCloudGroup(cloudGroupBusses);
        //生成云端根机构
        ensureGroupOrg(cloudGroup, new Org("根部门", null, OrgUtil.generateOrgPath(null), null, true, cloudGroup.getId(), null, new Date(), new Date()));

        /**
         * 创建系统Admin用户
         */
        List<Role> adminRoles=new ArrayList<>();
        // Roles are read by businessId. Each list therefore holds every stored role of that
        // business, including roles an admin added later, not just the ones seeded in this class.
        // The cloud and retail businesses are not read here, so none of their roles reach the
        // admin.
        List<Role> managerRoles=roleManager.getByFilter("businessId#EQUAL#"+cloudManageBuss.getId());
        List<Role> channelRoles=roleManager.getByFilter("businessId#EQUAL#"+channelBuss.getId());
        List<Role> workorderRoles=roleManager.getByFilter("businessId#EQUAL#"+workorderBuss.getId());
        List<Role> onlineRoles=roleManager.getByFilter("businessId#EQUAL#"+onlineBuss.getId());
        List<Role> threeDERoles=roleManager.getByFilter("businessId#EQUAL#"+threeDEBuss.getId());
        // The order of these addAll calls does not change the result, because ensureAdminData
        // checks each user-role link on its own.
        adminRoles.addAll(threeDERoles);
        adminRoles.addAll(onlineRoles);
        adminRoles.addAll(workorderRoles);
        adminRoles.addAll(channelRoles);
        adminRoles.addAll(managerRoles);
        // Must follow the group and org steps, because a new admin is saved with manageGroup's id
        // and the root org's id. If an admin account already exists, only its missing role links
        // are added.
        ensureAdminData(manageGroup, manageGroupOrg, adminRoles);
        // Reached only on this first-start path, so the default mail account is written once for
        // each fresh setup, with host and port taken from the spring.mail properties.
        ensureDefaultMail();

        /**
         * 执行启动SQL脚本
         */
        Connection connection = null;
        // The script runs last, after all seeding and the admin account. Its statements therefore
        // run against a database that already holds the businesses, roles, groups and admin user
        // created above.
        try {
            // A SQLException from getting the connection is printed and swallowed, so startup
            // continues without the script. ScriptUtils reports failures inside the script as
            // ScriptException, a runtime exception that is not caught here and propagates out of
            // run after the finally block closes the connection.
            connection = dataSource.getConnection();
            if(connection != null) {
                // getResource does not check that the file exists. A missing
                // classpath:/startup/norvalio.sql only shows up when ScriptUtils tries to read it,
                // and it then fails with a ScriptException.
                Resource resource = applicationContext.getResource("classpath:/startup/norvalio.sql");
                // ScriptUtils splits the file into statements using its default separator handling
                // and runs them one at a time on this connection.
                ScriptUtils.executeSqlScript(connection, resource);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the connection even when the script throws. A failure
            // during close is only printed and does not stop startup.
            if(connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Stores the context that run later uses for getResource. Spring calls this during bean
        // initialization, so the field is already set by the time run executes.
        this.applicationContext = applicationContext;
    }

    // The ensure* helpers look up an existing record by its key and reuse its id,
    // so that saving updates the record instead of creating a duplicate.
    private Business ensureBusiness(Business business) {
        // Businesses are keyed by name alone. For example, a second call for 公有云管理业务 finds the
        // stored row, copies its id and rewrites its description and flag. When several rows share
        // the name, the first one the manager returns is the one updated.
        List<Business> lst = businessManager.getByFilter("name#EQUAL#" + business.getName());
        if (lst.size() > 0)
            business.setId(lst.get(0).getId());
        // The saved record is returned, and callers use its id as the businessId of the perms and
        // roles they create next, so this method has to run before those steps.
        return businessManager.saveOrUpdate(business);
    }
    private Perm ensurePerm(Perm perm) {
        // Perms are keyed by their perm value only, not by business. Two calls with the same perm
        // value from different init methods therefore resolve to one row, and the fields kept in
        // that row come from whichever call runs later.
        List<Perm> lst = permManager.getByFilter("perm#EQUAL#" + perm.getPerm());
        if (lst.size() > 0)
            perm.setId(lst.get(0).getId());
        return permManager.saveOrUpdate(perm);
    }
    /**
     * Creates the settings that the code reads, only where the key is absent, so values edited by
     * an admin are kept.
     */
    private void ensureSettingData() {
        // Each row is a setting key followed by its default value, both as strings; for example
        // paracloud_otp_timeout starts at 60000. The key is also passed as the setting's second
        // constructor argument below, so it appears twice in the stored row.
        String[][] defaults = {
                {"测试用户自动锁定时间", "7"},
                {"paracloud_otp_timeout", "60000"},
                {"自动审批", "1"},
                {"部署间隔时间（分钟）", "30"},
                {"回收间隔时间（分钟）", "0"},
                // placeholder seal for the bill PDF: a 1x1 transparent PNG
                {"financeseal", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="},
        };
        for (String[] d : defaults) {
            // A write happens only when the pkey is absent. An edited value, even an empty one,
            // therefore survives restarts, while deleting the row brings the default back on the
            // next start.
            if (settingManager.getByFilter("pkey#EQUAL#" + d[0]).isEmpty()) {
                settingManager.saveOrUpdate(new Setting(d[0], d[0], "system", "system", null, d[1]));
            }
        }
    }

    /**
     * Unlike ensureSettingData, this helper overwrites. When a row with the same pkey exists, its
     * id is reused, so the value passed in replaces whatever is stored, including values an admin
     * has edited.
     */
    private Setting ensureSetting(Setting setting) {
        List<Setting> lst = settingManager.getByFilter("pkey#EQUAL#" + setting.getPkey());
        if (lst.size() > 0)
            setting.setId(lst.get(0).getId());
        return settingManager.saveOrUpdate(setting);
    }
    private Role ensureRole(Role role) {
        // Roles are keyed by name only, not by business. Roles with the same name under different
        // businesses therefore resolve to one row, and its businessId and other fields come from
        // the most recent call.
        List<Role> lst = roleManager.getByFilter("name#EQUAL#" + role.getName());
        if (lst.size() > 0)
            role.setId(lst.get(0).getId());
        return roleManager.saveOrUpdate(role);
    }

    private void ensureRolePerm(Role role, Perm perm) {
        // Both ids must already be set, so the role and the perm have to be saved before they are
        // linked. The roleId and permId check makes a repeated call do nothing. Links are never
        // deleted here, so dropping a grant from this class does not revoke it in an existing
        // database.
        List<RolePerm> lst = rolePermManager.getByFilter(
                "roleId#EQUAL#" + role.getId() + "_&_" +
                "permId#EQUAL#" + perm.getId());
        if (lst.size() == 0) {
            rolePermManager.saveOrUpdate(new RolePerm(role.getId(), perm.getId()));
        }
    }

    private void ensureDataPerm(DataPerm dataPerm, QueryCriteria queryCriteria) {
        // A data permission is identified by key, resource and role id together. For example, key
        // default, resource loginlog and the 安全保密管理员 role id find the same row on every start,
        // while the same resource under another role is a separate row.
        List<DataPerm> lst = dataPermManager.getByFilter(
                "key#EQUAL#" + dataPerm.getKey() + "_&_" +
                "resource#EQUAL#" + dataPerm.getResource() + "_&_" +
                "roleId#EQUAL#" + dataPerm.getRoleId());
        if (lst.size() > 0)
            dataPerm.setId(lst.get(0).getId());
        // The data permission is saved first because a newly created one gets its id only at this
        // point, and both the criteria lookup and the criteria link below need that id.
        dataPerm = dataPermManager.saveOrUpdate(dataPerm);
        // Criteria are looked up by their data permission. When several exist, only the first one
        // returned is reused and overwritten with the new SQL and JSON on each start; any others
        // are left as they are.
        List<QueryCriteria> lst2 = queryCriteriaManager.getByFilter("dataPermId#EQUAL#" + dataPerm.getId());
        if (lst2.size() > 0)
            queryCriteria.setId(lst2.get(0).getId());
        // The data permission id is set after the lookup, so a brand-new data permission still
        // gets its criteria linked to it and not left orphaned.
        queryCriteria.setDataPermId(dataPerm.getId());
        queryCriteria = queryCriteriaManager.saveOrUpdate(queryCriteria);
    }

    private Group ensureGroup(Group group, List<Business> buses) {
        // Groups are keyed by name. The loop below needs the saved group's id to check and create
        // links, so it has to come after saveOrUpdate and use the returned object.
        List<Group> lst = groupManager.getByFilter("name#EQUAL#" + group.getName());
        if (lst.size() > 0)
            group.setId(lst.get(0).getId());
        group = groupManager.saveOrUpdate(group);
        // An empty business list saves the group with no links. A business that is already linked
        // is skipped, and links to businesses that are not in the list stay in place.
        for (Business bus : buses) {
            List<GroupBus> lst2 = groupBusManager.getByFilter(
                    "groupId#EQUAL#" + group.getId() + "_&_" +
                            "busId#EQUAL#" + bus.getId());
            if (lst2.size() == 0) {
                GroupBus groupBus = new GroupBus(group.getId(), bus.getId());
                groupBus= groupBusManager.saveOrUpdate(groupBus);
            }
        }
        return group;
    }

    private Org ensureGroupOrg(Group group, Org org) {
        // Orgs are keyed by name together with group id. Both groups get a root org named 根部门, and
        // the groupId clause stops the cloud group's root from overwriting the management group's
        // root.
        List<Org> lst = orgManager.getByFilter("name#EQUAL#" + org.getName() + "_&_groupId#EQUAL#" + group.getId());
        if (lst.size() > 0)
            org.setId(lst.get(0).getId());
        return orgManager.saveOrUpdate(org);
    }

    private Business initCloudManageBussiness() throws JsonProcessingException {
        // The perms and roles below all carry this business's id, so the business has to be saved
        // first. A role grant must come after the ensurePerm call that produces its perm, which is
        // why grants appear in several blocks through this method.
        Business manage = ensureBusiness(new Business("公有云管理业务", "进行公有云的基础管理业务", true));
        // perm
        Perm C_USER_CENTER = ensurePerm(new Perm("查看用户中心", "C_USER_CENTER", "用户中心", "查看用户中心", manage.getId(), "/system/control"));
        Perm C_USER_MAG_VIEW = ensurePerm(new Perm("查看用户账号管理", "C_USER_MAG_VIEW", "用户中心", "查看用户账号管理", manage.getId(), "/system/cloud"));
        Perm C_ORGM_LIST = ensurePerm(new Perm("查看组织结构", "C_ORGM_LIST", "用户中心", "查看组织结构", manage.getId(), "/system/control"));
        Perm C_ORGM_ADD = ensurePerm(new Perm("添加组织", "C_ORGM_ADD", "用户中心", "添加组织", manage.getId(), "/system/control"));
        Perm C_ORGM_EDIT = ensurePerm(new Perm("编辑组织", "C_ORGM_EDIT", "用户中心", "编辑组织", manage.getId(), "/system/control"));
        Perm C_ORGM_DEL = ensurePerm(new Perm("删除组织", "C_ORGM_DEL", "用户中心", "删除组织", manage.getId(), "/system/control"));
        Perm C_DEPM_LIST = ensurePerm(new Perm("查看部门结构", "C_DEPM_LIST", "用户中心", "查看部门结构", manage.getId(), "/system/control"));
        Perm C_DEPM_ADD = ensurePerm(new Perm("添加部门", "C_DEPM_ADD", "用户中心", "添加部门", manage.getId(), "/system/control"));
        Perm C_DEPM_EDIT = ensurePerm(new Perm("编辑部门", "C_DEPM_EDIT", "用户中心", "编辑部门", manage.getId(), "/system/control"));
        Perm C_DEPM_DEL = ensurePerm(new Perm("删除部门", "C_DEPM_DEL", "用户中心", "删除部门", manage.getId(), "/system/control"));
        Perm C_ROLEM_LIST = ensurePerm(new Perm("查看角色结构", "C_ROLEM_LIST", "用户中心", "查看角色结构", manage.getId(), "/system/control"));
        Perm C_ROLEM_ADD = ensurePerm(new Perm("添加角色", "C_ROLEM_ADD", "用户中心", "添加角色", manage.getId(), "/system/control"));
        Perm C_ROLEM_EDIT = ensurePerm(new Perm("编辑角色", "C_ROLEM_EDIT", "用户中心", "编辑角色", manage.getId(), "/system/control"));
        Perm C_ROLEM_DEL = ensurePerm(new Perm("删除角色", "C_ROLEM_DEL", "用户中心", "删除角色", manage.getId(), "/system/control"));
        Perm C_ROLEM_FPERM = ensurePerm(new Perm("设置角色功能权限", "C_ROLEM_FPERM", "用户中心", "设置角色功能权限", manage.getId(), "/system/control"));
        Perm C_ROLEM_DPERM = ensurePerm(new Perm("设置角色数据权限", "C_ROLEM_DPERM", "用户中心", "设置角色数据权限", manage.getId(), "/system/control"));
        Perm C_USERM_LIST = ensurePerm(new Perm("查看用户列表", "C_USERM_LIST", "用户中心", "查看用户列表", manage.getId(), "/system/control"));
        Perm C_USERM_ADD = ensurePerm(new Perm("添加用户", "C_USERM_ADD", "用户中心", "添加用户", manage.getId(), "/system/control"));
        Perm C_USERM_EDIT = ensurePerm(new Perm("编辑用户", "C_USERM_EDIT", "用户中心", "编辑用户", manage.getId(), "/system/control"));
        Perm C_USERM_DEL = ensurePerm(new Perm("删除用户", "C_USERM_DEL", "用户中心", "删除用户", manage.getId(), "/system/control"));
        Perm C_USERM_SROLE = ensurePerm(new Perm("设置用户角色", "C_USERM_SROLE", "用户中心", "设置用户角色", manage.getId(), "/system/control"));
        Perm C_USERM_REPWD = ensurePerm(new Perm("重置用户密码", "C_USERM_REPWD", "用户中心", "重置用户密码", manage.getId(), "/system/control"));
        Perm C_USERM_SORG = ensurePerm(new Perm("设置用户组织", "C_USERM_SORG", "用户中心", "设置用户组织", manage.getId(), "/system/control"));
        Perm C_USERM_SYNC = ensurePerm(new Perm("同步用户账户", "C_USERM_SYNC", "用户中心", "同步用户账户", manage.getId(), "/system/cloud"));
        Perm C_USERM_LOGIN_LOCK = ensurePerm(new Perm("用户登录锁定", "C_USERM_LOGIN_LOCK", "用户中心", "用户登录锁定", manage.getId(), "/system/cloud"));
        Perm C_USERM_ACTIVE = ensurePerm(new Perm("用户激活", "C_USERM_ACTIVE", "用户中心", "用户激活（AD）", manage.getId(), "/system/cloud"));
        Perm C_USERM_STRATEGY = ensurePerm(new Perm("修改用户策略", "C_USERM_STRATEGY", "用户中心", "修改用户策略", manage.getId(), "/system/cloud"));
        Perm C_USERM_TRACK_SALES = ensurePerm(new Perm("修改用户跟踪销售", "C_USERM_TRACK_SALES", "用户中心", "修改用户跟踪销售", manage.getId(), "/system/cloud"));
        Perm C_USERM_REG_MAIL = ensurePerm(new Perm("发送注册邮件", "C_USERM_REG_MAIL", "用户中心", "发送注册邮件", manage.getId(), "/system/cloud"));
        Perm C_USERM_CHANGE_GROUP = ensurePerm(new Perm("修改用户业务组织", "C_USERM_CHANGE_GROUP", "用户中心", "修改用户业务组织", manage.getId(), "/system/cloud"));
        Perm C_USERM_PWD_CLEAR = ensurePerm(new Perm("清除数据库密码", "C_USERM_PWD_CLEAR", "用户中心", "清除数据库密码", manage.getId(), "/system/cloud"));
        Perm C_USERM_CLASSFIELD_LEVEL = ensurePerm(new Perm("修改涉密密级", "C_USERM_CLASSFIELD_LEVEL", "用户中心", "修改涉密密级", manage.getId(), "/system/cloud"));
        // 下载审批
        Perm C_DOWNLOAD_APPROVAL_SET_VIEW = ensurePerm(new Perm("查看下载审批配置", "C_DOWNLOAD_APPROVAL_SET_VIEW", "用户中心", "下载审批配置", manage.getId(), "/system/cloud"));
        Perm C_DOWNLOAD_APPROVAL_SET = ensurePerm(new Perm("设置下载审批人", "C_DOWNLOAD_APPROVAL_SET", "用户中心", "设置下载审批人", manage.getId(), "/system/cloud"));
        // 用户组
        ensurePerm(new Perm("用户组", "C_USERM_PARA_USER_GROUP", "用户中心", "用户组", manage.getId(), "/system/cloud"));
        // 用户中心-个性化设置
        Perm C_USER_SETTING_VIEW = ensurePerm(new Perm("查看用户个性化设置", "C_USER_SETTING_VIEW", "用户个性化设置", "查看用户个性化设置", manage.getId(), "/system/cloud"));
        Perm C_USER_SETTING_EDIT = ensurePerm(new Perm("编辑用户个性化设置", "C_USER_SETTING_EDIT", "用户个性化设置", "编辑用户个性化设置", manage.getId(), "/system/cloud"));
        // 用户中心-NAT
        Perm C_ORGM_NAT_VIEW = ensurePerm(new Perm("查看组织NAT管理", "C_ORGM_NAT_VIEW", "组织NAT管理", "查看组织NAT管理", manage.getId(), "/system/cloud"));
        Perm C_ORGM_NAT_TABLE_MANAGE = ensurePerm(new Perm("NAT表管理", "C_ORGM_NAT_TABLE_MANAGE", "组织NAT管理", "NAT表管理", manage.getId(), "/system/cloud"));
        Perm C_ORGM_NAT_HOST_MANAGE = ensurePerm(new Perm("NAT主机管理", "C_ORGM_NAT_HOST_MANAGE", "组织NAT管理", "NAT主机管理", manage.getId(), "/system/cloud"));
        // 用户中心-用户行为监控
        Perm C_USER_ACTION_VIEW = ensurePerm(new Perm("查看用户行为监控", "C_USER_ACTION_VIEW", "用户行为监控", "查看用户行为监控", manage.getId(), "/system/cloud"));
        Perm C_USER_LOGINLOG_VIEW = ensurePerm(new Perm("查看用户登录日志", "C_USER_LOGINLOG_VIEW", "用户行为监控", "查看用户登录日志", manage.getId(), "/system/cloud"));
        Perm C_USER_OPERATIONLOG_VIEW = ensurePerm(new Perm("查看用户操作日志", "C_USER_OPERATIONLOG_VIEW", "用户行为监控", "查看用户操作日志", manage.getId(), "/system/cloud"));
        Perm C_USER_APPLOG_VIEW = ensurePerm(new Perm("查看应用使用日志", "C_USER_APPLOG_VIEW", "用户行为监控", "查看应用使用日志", manage.getId(), "/system/cloud"));
        Perm C_USER_DESKTOPLOG_VIEW = ensurePerm(new Perm("查看桌面使用日志", "C_USER_DESKTOPLOG_VIEW", "用户行为监控", "查看桌面使用日志", manage.getId(), "/system/cloud"));
        Perm C_USER_FILELOG_VIEW = ensurePerm(new Perm("查看文件操作日志", "C_USER_FILELOG_VIEW", "用户行为监控", "查看文件操作日志", manage.getId(), "/system/cloud"));
        Perm C_USER_JOB_LOG_VIEW = ensurePerm(new Perm("查看作业日志", "C_USER_JOB_LOG_VIEW", "用户行为监控", "查看作业日志", manage.getId(), "/system/cloud"));
        Perm C_USER_ONOFF_VIEW = ensurePerm(new Perm("查看开关机日志", "C_USER_ONOFF_VIEW", "用户行为监控", "查看开关机日志", manage.getId(), "/system/cloud"));

        // --- 云管理员 ---
        Role orgMgm = ensureRole(new Role("云管理员", "进行组织结构管理", "管理角色", manage.getId(), null, true, new Date(), new Date()));
        ensureRolePerm(orgMgm, C_USER_MAG_VIEW);
        ensureRolePerm(orgMgm, C_USER_CENTER);
        ensureRolePerm(orgMgm, C_ORGM_LIST);
        ensureRolePerm(orgMgm, C_ORGM_ADD);
        ensureRolePerm(orgMgm, C_ORGM_EDIT);
        ensureRolePerm(orgMgm, C_ORGM_DEL);
        ensureRolePerm(orgMgm, C_ROLEM_LIST);
        ensureRolePerm(orgMgm, C_ROLEM_ADD);
        ensureRolePerm(orgMgm, C_ROLEM_EDIT);
        ensureRolePerm(orgMgm, C_ROLEM_DEL);
        ensureRolePerm(orgMgm, C_DEPM_LIST);
        ensureRolePerm(orgMgm, C_DEPM_ADD);
        ensureRolePerm(orgMgm, C_DEPM_EDIT);
        ensureRolePerm(orgMgm, C_DEPM_DEL);
        ensureRolePerm(orgMgm, C_ROLEM_FPERM);
        ensureRolePerm(orgMgm, C_ROLEM_DPERM);
        ensureRolePerm(orgMgm, C_USERM_LIST);
        ensureRolePerm(orgMgm, C_USERM_ADD);
        ensureRolePerm(orgMgm, C_USERM_EDIT);
        ensureRolePerm(orgMgm, C_USERM_DEL);
        ensureRolePerm(orgMgm, C_USERM_SROLE);
        ensureRolePerm(orgMgm, C_USERM_REPWD);
        ensureRolePerm(orgMgm, C_USERM_SORG);
        ensureRolePerm(orgMgm, C_USERM_SYNC);
        ensureRolePerm(orgMgm, C_USERM_ACTIVE);
        ensureRolePerm(orgMgm, C_USERM_STRATEGY);
        ensureRolePerm(orgMgm, C_USERM_TRACK_SALES);
        ensureRolePerm(orgMgm, C_USERM_CHANGE_GROUP);
        ensureRolePerm(orgMgm, C_USERM_REG_MAIL);
        ensureRolePerm(orgMgm, C_USERM_PWD_CLEAR);
        ensureRolePerm(orgMgm, C_USER_SETTING_VIEW);
        ensureRolePerm(orgMgm, C_USER_SETTING_EDIT);
        ensureRolePerm(orgMgm, C_ORGM_NAT_VIEW);
        ensureRolePerm(orgMgm, C_ORGM_NAT_TABLE_MANAGE);
        ensureRolePerm(orgMgm, C_ORGM_NAT_HOST_MANAGE);
        ensureRolePerm(orgMgm, C_USER_LOGINLOG_VIEW);
        ensureRolePerm(orgMgm, C_USER_OPERATIONLOG_VIEW);
        ensureRolePerm(orgMgm, C_USER_DESKTOPLOG_VIEW);
        ensureRolePerm(orgMgm, C_USER_APPLOG_VIEW);
        ensureRolePerm(orgMgm, C_USER_FILELOG_VIEW);
        ensureRolePerm(orgMgm, C_USER_ONOFF_VIEW);
        ensureRolePerm(orgMgm, C_USERM_CLASSFIELD_LEVEL);
        ensureRolePerm(orgMgm, C_USERM_LOGIN_LOCK);
        ensureRolePerm(orgMgm, C_USER_JOB_LOG_VIEW);
        ensureRolePerm(orgMgm, C_DOWNLOAD_APPROVAL_SET_VIEW);
        ensureRolePerm(orgMgm, C_DOWNLOAD_APPROVAL_SET);

        //服务目录
        Perm C_SERVICE_VIEW = ensurePerm(new Perm("查看服务目录", "C_SERVICE_VIEW", "服务目录管理",
                "查看服务目录", manage.getId(), "/system/cloud"));
        Perm C_SERVICE_PRODUCT_EDIT = ensurePerm(new Perm("编辑服务产品模型", "C_SERVICE_PRODUCT_EDIT", "服务目录管理",
                "编辑服务产品模型", manage.getId(), "/system/cloud"));
        //--- 运营经理 ---
        Role operationAdmin = ensureRole(new Role("运营经理", "能够进行订单指派", "业务角色", manage.getId(), null, true, new Date(), new Date()));
        ensureRolePerm(operationAdmin, C_ORGM_LIST);
        ensureRolePerm(operationAdmin, C_ORGM_ADD);
        ensureRolePerm(operationAdmin, C_ORGM_EDIT);
        ensureRolePerm(operationAdmin, C_ORGM_DEL);
        ensureRolePerm(operationAdmin, C_ROLEM_LIST);
        ensureRolePerm(operationAdmin, C_ROLEM_ADD);
        ensureRolePerm(operationAdmin, C_ROLEM_EDIT);
        ensureRolePerm(operationAdmin, C_ROLEM_DEL);
        ensureRolePerm(operationAdmin, C_ROLEM_FPERM);
        ensureRolePerm(operationAdmin, C_ROLEM_DPERM);
        ensureRolePerm(operationAdmin, C_USERM_LIST);
        ensureRolePerm(operationAdmin, C_USERM_ADD);
        ensureRolePerm(operationAdmin, C_USERM_EDIT);
        ensureRolePerm(operationAdmin, C_USERM_DEL);
        ensureRolePerm(operationAdmin, C_USERM_SROLE);
        ensureRolePerm(operationAdmin, C_USERM_REPWD);
        ensureRolePerm(operationAdmin, C_USERM_SORG);
        ensureRolePerm(operationAdmin, C_USERM_SYNC);
        ensureRolePerm(operationAdmin, C_USERM_ACTIVE);
        ensureRolePerm(operationAdmin, C_USERM_STRATEGY);
        ensureRolePerm(operationAdmin, C_USERM_TRACK_SALES);
        ensureRolePerm(operationAdmin, C_USERM_CHANGE_GROUP);
        ensureRolePerm(operationAdmin, C_USERM_REG_MAIL);
        ensureRolePerm(operationAdmin, C_USERM_PWD_CLEAR);
        ensureRolePerm(operationAdmin, C_USER_SETTING_VIEW);
        ensureRolePerm(operationAdmin, C_USER_SETTING_EDIT);
        ensureRolePerm(operationAdmin, C_ORGM_NAT_VIEW);
        ensureRolePerm(operationAdmin, C_ORGM_NAT_TABLE_MANAGE);
        ensureRolePerm(operationAdmin, C_ORGM_NAT_HOST_MANAGE);
        ensureRolePerm(operationAdmin, C_USER_LOGINLOG_VIEW);
        ensureRolePerm(operationAdmin, C_USER_OPERATIONLOG_VIEW);
        ensureRolePerm(operationAdmin, C_USER_DESKTOPLOG_VIEW);
        ensureRolePerm(operationAdmin, C_USER_APPLOG_VIEW);
        ensureRolePerm(operationAdmin, C_USER_FILELOG_VIEW);
        ensureRolePerm(operationAdmin, C_USER_ONOFF_VIEW);
        ensureRolePerm(operationAdmin, C_SERVICE_VIEW);
        ensureRolePerm(operationAdmin, C_SERVICE_PRODUCT_EDIT);
        // These two grants give 云管理员 the service directory perms as well. They are placed here
        // because those perms are created only a few lines above.
        ensureRolePerm(orgMgm, C_SERVICE_VIEW);
        ensureRolePerm(orgMgm, C_SERVICE_PRODUCT_EDIT);

        Perm C_OPERATIONM_VIEW = ensurePerm(new Perm("查看运营管理", "C_OPERATIONM_VIEW", "运营管理", "查看运营管理", manage.getId(), "/system/cloud"));
        // 平台案例
        Perm C_OPERATIONM_CASE_VIEW = ensurePerm(new Perm("平台案例", "C_OPERATIONM_CASE_VIEW", "运营管理", "查看平台案例", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("管理平台案例", "C_OPERATIONM_CASE_MANAGE", "运营管理", "管理平台案例", manage.getId(), "/system/cloud"));
        // 最新动态
        Perm C_OPERATIONM_NEWS_VIEW = ensurePerm(new Perm("最新动态", "C_OPERATIONM_NEWS_VIEW", "运营管理", "查看最新动态", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("管理最新动态", "C_OPERATIONM_NEWS_MANAGE", "运营管理", "管理最新动态", manage.getId(), "/system/cloud"));
        // 系统文档
        Perm C_OPERATIONM_DOCUMENT_VIEW = ensurePerm(new Perm("系统文档", "C_OPERATIONM_DOCUMENT_VIEW", "运营管理", "查看系统文档管理", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("系统文档管理", "C_OPERATIONM_DOCUMENT_MANAGE", "运营管理", "管理系统文档管理", manage.getId(), "/system/cloud"));
        // 系统公告
        Perm C_OPERATIONM_ANNOUNCE_VIEW = ensurePerm(new Perm("系统公告", "C_OPERATIONM_ANNOUNCE_VIEW", "运营管理", "查看系统公告", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("管理系统公告", "C_OPERATIONM_ANNOUNCE_MANAGE", "运营管理", "管理系统公告", manage.getId(), "/system/cloud"));
        // 测试账号申请
        Perm C_OPERATIONM_TEST_ACCOUNT_MANAGE = ensurePerm(new Perm("测试账号申请管理", "C_OPERATIONM_TEST_ACCOUNT_MANAGE", "运营管理", "测试账号申请管理", manage.getId(), "/system/cloud"));
        // 查看已连接的客户端
        Perm C_OPERATIONM_CLIENT_VIEW = ensurePerm(new Perm("查看已连接客户端", "C_OPERATIONM_CLIENT_VIEW", "运营管理", "查看已连接客户端", manage.getId(), "/system/cloud"));
        // 运营脚本管理
        Perm C_OPERATIONM_SCRIPT_MANAGE = ensurePerm(new Perm("运营脚本管理", "C_OPERATIONM_SCRIPT_MANAGE", "运营管理", "运营脚本管理", manage.getId(), "/system/cloud"));
        // 系统监控
        Perm C_OPERATIONM_MONITOR_VIEW = ensurePerm(new Perm("查看系统监控", "C_OPERATIONM_MONITOR_VIEW", "运营管理", "查看系统监控", manage.getId(), "/system/cloud"));
        // 资源使用超期列表
        Perm C_OPERATIONM_EXPIRE_VIEW = ensurePerm(new Perm("查看资源使用超期列表", "C_OPERATIONM_EXPIRE_VIEW", "运营管理", "查看资源使用超期列表", manage.getId(), "/system/cloud"));
        // 用户报表
        Perm C_OPERATIONM_USER_REPORT_VIEW = ensurePerm(new Perm("查看用户报表", "C_OPERATIONM_USER_REPORT_VIEW", "运营管理", "查看用户报表", manage.getId(), "/system/cloud"));
        // 统计
        Perm C_OPERATIONM_STATISTIC_VIEW = ensurePerm(new Perm("查看运营统计", "C_OPERATIONM_STATISTIC_VIEW", "运营管理", "查看运营统计", manage.getId(), "/system/cloud"));
        // 运维日历管理
        Perm C_OPERATIONM_MAINTENANCE_CALENDAR = ensurePerm(new Perm("运维日历管理", "C_OPERATIONM_MAINTENANCE_CALENDAR", "运营管理", "运维日历管理", manage.getId(), "/system/cloud"));

        // 云管理员 gets the operations overview and the case, news, document and announcement view
        // perms, plus test account, client, script, monitor, expiry, user report, statistics and
        // calendar perms. The case, news, document and announcement manage perms created above are
        // not granted in this block.
        ensureRolePerm(orgMgm, C_OPERATIONM_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_CASE_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_DOCUMENT_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_NEWS_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_ANNOUNCE_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_TEST_ACCOUNT_MANAGE);
        ensureRolePerm(orgMgm, C_OPERATIONM_CLIENT_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_SCRIPT_MANAGE);
        ensureRolePerm(orgMgm, C_OPERATIONM_MONITOR_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_EXPIRE_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_USER_REPORT_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_STATISTIC_VIEW);
        ensureRolePerm(orgMgm, C_OPERATIONM_MAINTENANCE_CALENDAR);

        // 计费管理
        Perm C_BILLM_VIEW = ensurePerm(new Perm("查看计费管理", "C_BILLM_VIEW", "计费管理", "查看计费管理", manage.getId(), "/system/cloud"));
        Perm C_BILLM_CHARGE = ensurePerm(new Perm("用户费用管理", "C_BILLM_CHARGE", "计费管理", "用户费用管理", manage.getId(), "/system/cloud"));
        Perm C_BILLM_SERVICE = ensurePerm(new Perm("服务内容管理", "C_BILLM_SERVICE", "计费管理", "服务内容管理", manage.getId(), "/system/cloud"));
        Perm C_BILLM_BILL_TEMPLATE = ensurePerm(new Perm("计费模板管理", "C_BILLM_BILL_TEMPLATE", "计费管理", "计费模板管理", manage.getId(), "/system/cloud"));
        Perm C_BILLM_INCOME = ensurePerm(new Perm("查看平台收益", "C_BILLM_INCOME", "计费管理", "查看平台收益", manage.getId(), "/system/cloud"));
        Perm C_BILLM_BILL_STRATEGY = ensurePerm(new Perm("计费策略管理", "C_BILLM_BILL_STRATEGY", "计费管理", "计费策略管理", manage.getId(), "/system/cloud"));
        Perm C_BILLM_BILL_COUPON = ensurePerm(new Perm("代金券管理", "C_BILLM_BILL_COUPON", "计费管理", "代金券管理", manage.getId(), "/system/cloud"));
        Perm C_BILLM_SALES_PACKAGE = ensurePerm(new Perm("消费套餐管理", "C_BILLM_SALES_PACKAGE", "计费管理", "消费套餐管理", manage.getId(), "/system/cloud"));

        ensureRolePerm(orgMgm, C_BILLM_VIEW);
        ensureRolePerm(orgMgm, C_BILLM_VIEW);
        ensureRolePerm(orgMgm, C_BILLM_CHARGE);
        ensureRolePerm(orgMgm, C_BILLM_SERVICE);
        ensureRolePerm(orgMgm, C_BILLM_BILL_TEMPLATE);
        ensureRolePerm(orgMgm, C_BILLM_INCOME);
        ensureRolePerm(orgMgm, C_BILLM_BILL_STRATEGY);
        ensureRolePerm(orgMgm, C_BILLM_BILL_COUPON);
        ensureRolePerm(orgMgm, C_BILLM_SALES_PACKAGE);

        // 运营经理 receives the same eight billing perms as 云管理员 in the block above.
        ensureRolePerm(operationAdmin, C_BILLM_VIEW);
        ensureRolePerm(operationAdmin, C_BILLM_CHARGE);
        ensureRolePerm(operationAdmin, C_BILLM_SERVICE);
        ensureRolePerm(operationAdmin, C_BILLM_BILL_TEMPLATE);
        ensureRolePerm(operationAdmin, C_BILLM_INCOME);
        ensureRolePerm(operationAdmin, C_BILLM_BILL_STRATEGY);
        ensureRolePerm(operationAdmin, C_BILLM_BILL_COUPON);
        ensureRolePerm(operationAdmin, C_BILLM_SALES_PACKAGE);

        //模型管理
        Perm C_MODELM_VIEW = ensurePerm(new Perm("查看模型管理", "C_MODELM_VIEW", "模型管理", "查看模型管理", manage.getId(), "/system/cloud"));
        Perm C_MODELM_MANAGE = ensurePerm(new Perm("管理公共模型市场", "C_MODELM_MANAGE", "模型管理", "管理公共模型市场", manage.getId(), "/system/cloud"));
        Perm C_MODELM_MYMODEL = ensurePerm(new Perm("管理我的模型", "C_MODELM_MYMODEL", "模型管理", "管理我的模型", manage.getId(), "/system/cloud"));

        ensureRolePerm(orgMgm, C_MODELM_VIEW);
        ensureRolePerm(orgMgm, C_MODELM_MANAGE);
        ensureRolePerm(orgMgm, C_MODELM_MYMODEL);

        //在线设备管理
        Perm C_ONLINEM_VIEW = ensurePerm(new Perm("查看在线设备管理", "C_ONLINEM_VIEW", "在线设备管理", "查看在线设备管理", manage.getId(), "/system/cloud"));
        Perm C_ONLINEM_ORDER = ensurePerm(new Perm("出货单管理", "C_ONLINEM_ORDER", "在线设备管理", "出货单管理", manage.getId(), "/system/cloud"));
        Perm C_ONLINEM_SERVER_MODEL = ensurePerm(new Perm("服务器模型管理", "C_ONLINEM_SERVER_MODEL", "在线设备管理", "服务器模型管理", manage.getId(), "/system/cloud"));
        ensureRolePerm(orgMgm, C_ONLINEM_VIEW);
        ensureRolePerm(orgMgm, C_ONLINEM_ORDER);
        ensureRolePerm(orgMgm, C_ONLINEM_SERVER_MODEL);

        // 3de
        Perm C_3DE_MANAGE = ensurePerm(new Perm("3de用户管理", "C_3DE_MANAGE", "3de用户管理", "对3de用户进行管理", manage.getId(), "/system/cloud"));
        Perm C_3DE_USAGE = ensurePerm(new Perm("3de使用", "C_3DE_USAGE", "3de使用", "使用3de业务", manage.getId(), "/system/cloud"));
        ensureRolePerm(orgMgm, C_3DE_MANAGE);
        ensureRolePerm(orgMgm, C_3DE_USAGE);

        // 工单管理
        Perm C_WORKORDER_MANAGE = ensurePerm(new Perm("工单管理", "C_WORKORDER_MANAGE", "工单管理", "工单管理", manage.getId(), "/system/cloud"));
        ensureRolePerm(orgMgm, C_WORKORDER_MANAGE);
        ensureRolePerm(operationAdmin, C_WORKORDER_MANAGE);
        // 流程管理
        Perm C_PROCESS_MANAGE = ensurePerm(new Perm("流程管理", "C_PROCESS_MANAGE", "流程管理", "流程管理", manage.getId(), "/system/cloud"));
        ensureRolePerm(orgMgm, C_PROCESS_MANAGE);
        ensureRolePerm(operationAdmin, C_PROCESS_MANAGE);

        // 系统管理
        Perm C_SYSTEM_MANAGE = ensurePerm(new Perm("系统管理", "C_SYSTEM_MANAGE", "系统管理", "系统管理", manage.getId(), "/system/cloud"));
        ensureRolePerm(orgMgm, C_SYSTEM_MANAGE);
        ensureRolePerm(operationAdmin, C_SYSTEM_MANAGE);
        // --- 运维经理 ---
        // 基础资源管理
        Perm C_RES_VIEW = ensurePerm(new Perm("查看基础资源", "C_RES_VIEW", "基础资源管理", "查看基础资源", manage.getId(), "/system/cloud"));
        Perm C_RES_ADD = ensurePerm(new Perm("添加/编辑资源", "C_RES_ADD", "基础资源管理", "添加/编辑资源", manage.getId(), "/system/cloud"));
        Perm C_RES_SYNC = ensurePerm(new Perm("同步基础资源", "C_RES_SYNC", "基础资源管理", "同步基础资源", manage.getId(), "/system/cloud"));
        // In this method 运维经理 is given only the three basic resource perms here and resource
        // authorisation below. 云管理员 receives the same three resource perms right after.
        Role deployAdmin = ensureRole(new Role("运维经理", "能够进行资源部署管理", "业务角色", manage.getId(), null, true, new Date(), new Date()));
        ensureRolePerm(deployAdmin, C_RES_VIEW);
        ensureRolePerm(deployAdmin, C_RES_ADD);
        ensureRolePerm(deployAdmin, C_RES_SYNC);
        ensureRolePerm(orgMgm, C_RES_VIEW);
        ensureRolePerm(orgMgm, C_RES_ADD);
        ensureRolePerm(orgMgm, C_RES_SYNC);

        // Resource authorisation is granted to four roles: 云管理员, 运营经理 and 运维经理 here, and 安全保密管理员
        // in the block below.
        Perm C_RES_AUTH_VIEW = ensurePerm(new Perm("资源授权", "C_RES_AUTH_VIEW", "资源授权", "资源授权", manage.getId(), "/system/cloud"));
        ensureRolePerm(orgMgm, C_RES_AUTH_VIEW);
        ensureRolePerm(operationAdmin, C_RES_AUTH_VIEW);
        ensureRolePerm(deployAdmin, C_RES_AUTH_VIEW);

        // 安全保密管理员
        Role securityMgm = ensureRole(new Role("安全保密管理员", "系统的日常安全保密管理", "安全保密管理员", manage.getId(), null, true, new Date(), new Date()));
        ensureRolePerm(securityMgm, C_ROLEM_FPERM);
        ensureRolePerm(securityMgm, C_ROLEM_DPERM);
        ensureRolePerm(securityMgm, C_RES_AUTH_VIEW);
        ensureRolePerm(securityMgm, C_USER_CENTER);
        ensureRolePerm(securityMgm, C_USER_MAG_VIEW);
        ensureRolePerm(securityMgm, C_USERM_LOGIN_LOCK);
        ensureRolePerm(securityMgm, C_USERM_SROLE);
        ensureRolePerm(securityMgm, C_USER_ACTION_VIEW);
        ensureRolePerm(securityMgm, C_USER_LOGINLOG_VIEW);
        ensureRolePerm(securityMgm, C_USER_OPERATIONLOG_VIEW);
        ensureRolePerm(securityMgm, C_USER_APPLOG_VIEW);
        ensureRolePerm(securityMgm, C_USER_DESKTOPLOG_VIEW);
        ensureRolePerm(securityMgm, C_USER_FILELOG_VIEW);
        ensureRolePerm(securityMgm, C_USER_ONOFF_VIEW);
        ensureRolePerm(securityMgm, C_USERM_CLASSFIELD_LEVEL);  // 修改用户密级
        ensureRolePerm(securityMgm, C_DEPM_LIST);
        ensureRolePerm(securityMgm, C_DEPM_ADD);
        ensureRolePerm(securityMgm, C_DEPM_EDIT);
        ensureRolePerm(securityMgm, C_DEPM_DEL);

        // 安全保密管理员拥有的数据权限
        // 日志仅能查看 非系统管理员，非安全保密管理员的日志
        CriteriaParam securityMgm_criteriaParam = new CriteriaParam("_userid", 1, "id");
        // One QueryParam is built here and reused for all six data permissions below. objectMapper
        // writes it as a params array holding one entry with holder _userid, type 1 and field id,
        // and each QueryCriteria stores that string.
        List<CriteriaParam> securityMgm_params = new ArrayList<>();
        securityMgm_params.add(securityMgm_criteriaParam);
        QueryParam securityMgm_queryParam = new QueryParam(securityMgm_params);
        // All six log rules share one SQL shape. They select the ids of log rows whose user_id is
        // NOT IN the users holding a role named 系统管理员 or 安全保密管理员, found by joining c_role to
        // c_user_role on the role id. A user with either role is excluded.
        ensureDataPerm(
                new DataPerm("default", "loginlog", securityMgm.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityMgm_queryParam),
                    "SELECT id from  c_login_log where \nuser_id NOT IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "desktoplog", securityMgm.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityMgm_queryParam),
                    "SELECT id from  c_desktop_log where \nuser_id NOT IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "operationlog", securityMgm.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityMgm_queryParam),
                    "SELECT id from  c_operation_log where \nuser_id NOT IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        // The resource name powerlog maps to table c_power_log, so a resource name and its table
        // name do not always match. Renaming either one means updating both the DataPerm and the
        // SQL.
        ensureDataPerm(
                new DataPerm("default", "powerlog", securityMgm.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityMgm_queryParam),
                    "SELECT id from  c_power_log where \nuser_id NOT IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        // rdapplog and webdavlog apply the same rule to c_rdapp_log and c_webdav_log. Nothing
        // loops over the log resources, so a new log resource needs its own ensureDataPerm call
        // with a matching table name.
        ensureDataPerm(
                new DataPerm("default", "rdapplog", securityMgm.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityMgm_queryParam),
                    "SELECT id from  c_rdapp_log where \nuser_id NOT IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "webdavlog", securityMgm.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityMgm_queryParam),
                    "SELECT id from  c_webdav_log where \nuser_id NOT IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        // --- 系统管理员 ---
        Role systemMgm = ensureRole(new Role("系统管理员", "负责系统的日常运行维护工作", "系统管理员", manage.getId(), null, true, new Date(), new Date()));
        ensureRolePerm(systemMgm, C_USER_CENTER);
        ensureRolePerm(systemMgm, C_USER_MAG_VIEW);
        ensureRolePerm(systemMgm, C_ORGM_ADD);
        ensureRolePerm(systemMgm, C_ORGM_EDIT);
        ensureRolePerm(systemMgm, C_ORGM_DEL);
        ensureRolePerm(systemMgm, C_DEPM_LIST);
        ensureRolePerm(systemMgm, C_DEPM_ADD);
        ensureRolePerm(systemMgm, C_DEPM_EDIT);
        ensureRolePerm(systemMgm, C_DEPM_DEL);
        ensureRolePerm(systemMgm, C_ROLEM_LIST);
        ensureRolePerm(systemMgm, C_ROLEM_ADD);
        ensureRolePerm(systemMgm, C_ROLEM_EDIT);
        ensureRolePerm(systemMgm, C_ROLEM_DEL);
        ensureRolePerm(systemMgm, C_ROLEM_FPERM);
        ensureRolePerm(systemMgm, C_ROLEM_DPERM);
        ensureRolePerm(systemMgm, C_USERM_LIST);
        ensureRolePerm(systemMgm, C_USERM_ADD);
        ensureRolePerm(systemMgm, C_USERM_EDIT);
        ensureRolePerm(systemMgm, C_USERM_DEL);
        ensureRolePerm(systemMgm, C_USERM_SROLE);
        ensureRolePerm(systemMgm, C_USERM_REPWD);
        ensureRolePerm(systemMgm, C_USERM_SORG);
        ensureRolePerm(systemMgm, C_USERM_SYNC);
        ensureRolePerm(systemMgm, C_USERM_ACTIVE);
        ensureRolePerm(systemMgm, C_USERM_STRATEGY);
        ensureRolePerm(systemMgm, C_USERM_CHANGE_GROUP);
        ensureRolePerm(systemMgm, C_USERM_TRACK_SALES);
        ensureRolePerm(systemMgm, C_USERM_REG_MAIL);
        ensureRolePerm(systemMgm, C_USERM_PWD_CLEAR);

        // --- 安全审计员 ---
        Role securityAuditor = ensureRole(new Role("安全审计员", "负责对系统管理员和安全保密员的操作行为进行审计跟踪、分析和监督检查", "安全审计员", manage.getId(), null, true, new Date(), new Date()));
        ensureRolePerm(securityAuditor, C_USER_CENTER);
        ensureRolePerm(securityAuditor, C_USER_ACTION_VIEW);
        ensureRolePerm(securityAuditor, C_USER_LOGINLOG_VIEW);
        ensureRolePerm(securityAuditor, C_USER_OPERATIONLOG_VIEW);

        // 安全审计员拥有的数据权限
        // 日志仅能查看 系统管理员、安全保密管理员的日志
        CriteriaParam securityAuditor_criteriaParam = new CriteriaParam("_userid", 1, "id");
        // Built the same way as for 安全保密管理员 but kept as a separate object. The JSON written for it
        // is the same, with one _userid placeholder paired with field id.
        List<CriteriaParam> securityAuditor_params = new ArrayList<>();
        securityAuditor_params.add(securityAuditor_criteriaParam);
        QueryParam securityAuditor_queryParam = new QueryParam(securityAuditor_params);
        // The auditor's rules mirror the ones above, using user_id IN the holders of 系统管理员 or
        // 安全保密管理员 where the others use NOT IN. For any log row at most one of the two roles
        // matches it, and a row with a null user_id matches neither.
        ensureDataPerm(
                new DataPerm("default", "loginlog", securityAuditor.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityAuditor_queryParam),
                    "SELECT id from  c_login_log where \nuser_id IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "desktoplog", securityAuditor.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityAuditor_queryParam),
                    "SELECT id from  c_desktop_log where \nuser_id IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "operationlog", securityAuditor.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityAuditor_queryParam),
                    "SELECT id from  c_operation_log where \nuser_id IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "powerlog", securityAuditor.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityAuditor_queryParam),
                    "SELECT id from  c_power_log where \nuser_id IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "rdapplog", securityAuditor.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityAuditor_queryParam),
                    "SELECT id from  c_rdapp_log where \nuser_id IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "webdavlog", securityAuditor.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityAuditor_queryParam),
                    "SELECT id from  c_webdav_log where \nuser_id IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));

        // The returned business's id is used by run to read this business's roles for the admin
        // and to link it to the management group.
        return manage;
    }

	/**
	 * Builds a License business with key store and license perms and two roles. The administrator
	 * role's data rule covers every c_license row, while the applicant role's rule keeps only the
	 * rows whose creator matches the _userid placeholder.
	 */
	private Business initLicenseBussiness() throws JsonProcessingException {

		Business license = ensureBusiness(new Business("License管理业务", "能够进行License的申请管理业务", true)); 
		//权限
		Perm C_KEYSTORE_LIST = ensurePerm(new Perm("查看秘钥", "C_KEYSTORE_LIST", "秘钥管理", "查看秘钥", license.getId(), "/system/license"));
		Perm C_KEYSTORE_ADD = ensurePerm(new Perm("添加秘钥", "C_KEYSTORE_ADD", "秘钥管理", "添加秘钥", license.getId(), "/system/license"));
		Perm C_KEYSTORE_EDIT = ensurePerm(new Perm("编辑秘钥", "C_KEYSTORE_EDIT", "秘钥管理", "编辑秘钥", license.getId(), "/system/license"));
		Perm C_KEYSTORE_DELETE = ensurePerm(new Perm("删除秘钥", "C_KEYSTORE_DELETE", "秘钥管理", "删除秘钥", license.getId(), "/system/license"));

		Perm C_LICENSE_LIST = ensurePerm(new Perm("查看授权", "C_LICENSE_LIST", "授权管理", "查看授权", license.getId(), "/system/license"));
		Perm C_LICENSE_ADD = ensurePerm(new Perm("添加授权", "C_LICENSE_ADD", "授权管理", "添加授权", license.getId(), "/system/license"));
		Perm C_LICENSE_EDIT = ensurePerm(new Perm("编辑授权", "C_LICENSE_EDIT", "授权管理", "编辑授权", license.getId(), "/system/license"));
		Perm C_LICENSE_DELETE = ensurePerm(new Perm("删除授权", "C_LICENSE_DELETE", "授权管理", "删除授权", license.getId(), "/system/license"));

		// 角色列表和授权
		// 管理员操作列表（能够看到所有人的license申请,能够对所有license单进行编辑）
		Role licenseMgm = ensureRole(new Role("License管理员", "进行License的管理", "管理角色", license.getId(), null,true, new Date(), new Date()));
		ensureRolePerm(licenseMgm, C_KEYSTORE_LIST);
		ensureRolePerm(licenseMgm, C_KEYSTORE_ADD);
		ensureRolePerm(licenseMgm, C_KEYSTORE_EDIT);
		ensureRolePerm(licenseMgm, C_KEYSTORE_DELETE);
		ensureRolePerm(licenseMgm, C_LICENSE_LIST);
		ensureRolePerm(licenseMgm, C_LICENSE_ADD);
		ensureRolePerm(licenseMgm, C_LICENSE_EDIT);
		ensureRolePerm(licenseMgm, C_LICENSE_DELETE);

		CriteriaParam licenseMgm_criteriaParam =  new CriteriaParam("_userid", 1, "id");
		List<CriteriaParam> licenseMgm_params = new ArrayList<CriteriaParam>();
		licenseMgm_params.add(licenseMgm_criteriaParam);
		QueryParam licenseMgm_queryParam = new QueryParam(licenseMgm_params);

		// select id from c_license has no condition, so the License管理员 rule reaches every license
		// row, whoever created it.
		ensureDataPerm(
				new DataPerm("default", "license", licenseMgm.getId(), new Date(), new Date()),
				new QueryCriteria("",
						objectMapper.writeValueAsString(licenseMgm_queryParam),
						"select id from c_license", 
						"id", 
						CriteriaEnmu.IN, 
						ConditionEnmu.OR,
						"License管理员能够看到所有人申请的License"));

		// 进行LICENSE申请操作时候，只能查看和操作自己申请的单据
		Role licenseRequestMgm = ensureRole(new Role("License申请人", "进行License的管理", "管理角色", license.getId(), null,true, new Date(), new Date()));
		ensureRolePerm(licenseRequestMgm, C_KEYSTORE_LIST);
		ensureRolePerm(licenseRequestMgm, C_LICENSE_LIST);
		ensureRolePerm(licenseRequestMgm, C_LICENSE_ADD);
		ensureRolePerm(licenseRequestMgm, C_LICENSE_EDIT);
		ensureRolePerm(licenseRequestMgm, C_LICENSE_DELETE);

		CriteriaParam licenseRequestMgm_criteriaParam =  new CriteriaParam("_userid", 1, "id");
		List<CriteriaParam> licenseRequestMgm_params = new ArrayList<CriteriaParam>();
		licenseRequestMgm_params.add(licenseRequestMgm_criteriaParam);
		QueryParam licenseRequestMgm_queryParam = new QueryParam(licenseRequestMgm_params);

		// The applicant's rule filters c_license on the creator column against _userid, the
		// placeholder named in the JSON built just above it.
		ensureDataPerm(
				new DataPerm("default", "license", licenseRequestMgm.getId(), new Date(), new Date()),
				new QueryCriteria("",
						objectMapper.writeValueAsString(licenseRequestMgm_queryParam),
						"select id from c_license where creator=_userid", 
						"id", 
						CriteriaEnmu.IN, 
						ConditionEnmu.OR,
						"License申请人能够查看自己创建的licens申请"));

		return license;

	}

	private Business initCloudBussiness() {
		// This business gets just two roles: no perms and no data permissions are seeded for it.
		// run links it to the cloud group but does not grant any of its roles to the admin.
		Business console = ensureBusiness(new Business("公有云业务", "能够进行公有云资源的申请和管理业务", true));
		ensureRole(new Role("企业管理员", "能够进行公有云资源的申请和管理", "业务角色", console.getId(), null,true, new Date(), new Date()));
		ensureRole(new Role("公有云成员", "能够进行公有云资源的使用", "业务角色", console.getId(), null,true, new Date(), new Date()));
		return console;
	}

    /**
     * Creates the channel business with its roles, data permissions, permissions and default properties.
     */
	    public Business initChannelBussiness() throws JsonProcessingException {
        // Each role in this business gets one externalorder data permission. Its SQL decides which
        // c_external_order ids the role can reach, and the perms that follow decide which order
        // actions the role may take.
        Business channel = ensureBusiness(new Business("资源分销业务",
                "能够进行公有云资源的分销", true));
        
        Role channelManager = ensureRole(new Role("分销管理员",
                "能够进行公有云资源的分销", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        
       // _groupid is paired with field groupId. The SQL keeps orders whose sales user is listed in
       // c_user with group_id equal to the placeholder, so the rule covers every order sold by
       // someone in that group.
       CriteriaParam cloudManager_criteriaParam = new CriteriaParam("_groupid",1,"groupId");
        List<CriteriaParam> cloudManager_params = new ArrayList<>();
        cloudManager_params.add(cloudManager_criteriaParam);
        QueryParam cloudManager_queryParam = new QueryParam(cloudManager_params);
        ensureDataPerm(new DataPerm("default", "externalorder", channelManager.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(cloudManager_queryParam),
                        "select id from c_external_order where sales IN (select id from c_user where group_id='_groupid')", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看机构下所有的订单"));

        Role channelMember = ensureRole(new Role("分销销售",
                "能够进行公有云资源的分销", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        // 分销销售 sees only the orders whose sales column equals their own _userid placeholder.
        CriteriaParam cloudMember_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> cloudMember_params = new ArrayList<>();
        cloudMember_params.add(cloudMember_criteriaParam);
        QueryParam cloudMember_queryParam = new QueryParam(cloudMember_params);
        ensureDataPerm(new DataPerm("default", "externalorder", channelMember.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(cloudMember_queryParam),
                        "select id from c_external_order where sales='_userid'", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看自己提交的订单"));
        
        
        Role businessMember = ensureRole(new Role("商务人员",
                "能够进行商务过程管理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        CriteriaParam businessMember_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> businessMember_params = new ArrayList<>();
        businessMember_params.add(businessMember_criteriaParam);
        QueryParam businessMember_queryParam = new QueryParam(businessMember_params);
        // An unconditioned select over c_external_order grants the role every order. The same form
        // appears again below for several other roles.
        ensureDataPerm(new DataPerm("default", "externalorder", businessMember.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(businessMember_queryParam),
                        "select id from c_external_order", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));

        Role serviceManager = ensureRole(new Role("服务管理员",
                "能够进行订单派处处理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        // This is the same group-scoped SQL as 分销管理员 uses: the orders whose sales user belongs to
        // the group named by _groupid.
        CriteriaParam serviceManager_criteriaParam = new CriteriaParam("_groupid",1,"groupId");
        List<CriteriaParam> serviceManager_params = new ArrayList<>();
        serviceManager_params.add(serviceManager_criteriaParam);
        QueryParam serviceManager_queryParam = new QueryParam(serviceManager_params);
        ensureDataPerm(new DataPerm("default", "externalorder", serviceManager.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(serviceManager_queryParam),
                        "select id from c_external_order where sales IN (select id from c_user where group_id='_groupid')", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看同组销售创建的订单"));

        Role serviceMember = ensureRole(new Role("服务人员",
                "能够进行订单分派处处理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        // Keeps the orders whose service column equals _userid, meaning the orders in which this
        // user is named in the service column.
        CriteriaParam serviceMember_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> serviceMember_params = new ArrayList<>();
        serviceMember_params.add(serviceMember_criteriaParam);
        QueryParam serviceMember_queryParam = new QueryParam(serviceMember_params);
        ensureDataPerm(new DataPerm("default", "externalorder", serviceMember.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(serviceMember_queryParam),
                        "select id from c_external_order where service='_userid'", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));

        Role operationAdmin = ensureRole(new Role("运营经理",
                "能够进行订单指派", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        CriteriaParam operationAdmin_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> operationAdmin_params = new ArrayList<>();
        operationAdmin_params.add(operationAdmin_criteriaParam);
        QueryParam operationAdmin_queryParam = new QueryParam(operationAdmin_params);
        ensureDataPerm(new DataPerm("default", "externalorder", operationAdmin.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(operationAdmin_queryParam),
                        "select id from c_external_order", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));
        
        Role operationMember = ensureRole(new Role("运营人员",
                "能够进行订单处理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        CriteriaParam operationMember_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> operationMember_params = new ArrayList<>();
        operationMember_params.add(operationMember_criteriaParam);
        QueryParam operationMember_queryParam = new QueryParam(operationMember_params);
        // Keeps the orders whose operationer column equals _userid.
        ensureDataPerm(new DataPerm("default", "externalorder", operationMember.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(operationMember_queryParam),
                        "select id from c_external_order where operationer='_userid'", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));
       
         Role bussinessAdmin = ensureRole(new Role("商务经理",
                "能够进行订单处理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        CriteriaParam bussinessAdmin_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> bussinessAdmin_params = new ArrayList<>();
        bussinessAdmin_params.add(bussinessAdmin_criteriaParam);
        QueryParam bussinessAdmin_queryParam = new QueryParam(bussinessAdmin_params);
        ensureDataPerm(new DataPerm("default", "externalorder", bussinessAdmin.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(bussinessAdmin_queryParam),
                        "select id from c_external_order", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));
        
        Role bussinessMember = ensureRole(new Role("商务人员",
                "能够进行订单处理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        CriteriaParam bussinessMember_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> bussinessMember_params = new ArrayList<>();
        bussinessMember_params.add(bussinessMember_criteriaParam);
        QueryParam bussinessMember_queryParam = new QueryParam(bussinessMember_params);
        // Keeps the orders whose businesser column equals _userid.
        ensureDataPerm(new DataPerm("default", "externalorder", bussinessMember.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(bussinessMember_queryParam),
                        "select id from c_external_order where businesser='_userid'", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));
        
        Role deployAdmin = ensureRole(new Role("运维经理",
                "能够进行资源部署管理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        CriteriaParam deployAdmin_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> deployAdmin_params = new ArrayList<>();
        deployAdmin_params.add(deployAdmin_criteriaParam);
        QueryParam deployAdmin_queryParam = new QueryParam(deployAdmin_params);
        ensureDataPerm(new DataPerm("default", "externalorder", deployAdmin.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(deployAdmin_queryParam),
                        "select id from c_external_order", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));
        
        
        Role deployUser = ensureRole(new Role("运维人员",
                "能够进行资源部署处理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        CriteriaParam deployUser_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> deployUser_params = new ArrayList<>();
        deployUser_params.add(deployUser_criteriaParam);
        QueryParam deployUser_queryParam = new QueryParam(deployUser_params);
        // Unlike the other rules, this one reads c_business_flow. It returns the external_order_id
        // of flows where the user is the deployer and the state is not CLOSED, so an order leaves
        // the list once its flow is closed.
        ensureDataPerm(new DataPerm("default", "externalorder", deployUser.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(deployUser_queryParam),
                        "select external_order_id from c_business_flow WHERE deployer='_userid' AND state!='CLOSED'", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));

        // The order perms are attached to the channel business. The grant blocks after them hand
        // each role the list and view perms plus the steps of the order flow it handles.
        Perm C_EXTERNAL_LIST = ensurePerm(new Perm("查看列表", "C_EXTERNAL_LIST", "外部订单管理", "查看外部订单列表", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_ADD = ensurePerm(new Perm("添加外部订单", "C_EXTERNAL_ADD", "外部订单管理", "添加外部订单", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_EDIT = ensurePerm(new Perm("编辑外部订单", "C_EXTERNAL_EDIT", "外部订单管理", "编辑外部订单", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_DELETE = ensurePerm(new Perm("删除外部订单", "C_EXTERNAL_DELETE", "外部订单管理", "删除外部订单", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_SERVICE_ASSIGN = ensurePerm(new Perm("指定服务人员", "C_EXTERNAL_SERVICE_ASSIGN", "外部订单管理", "指定服务人员", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_OPERATION_ASSIGN = ensurePerm(new Perm("指定运营人员", "C_EXTERNAL_OPERATION_ASSIGN", "外部订单管理", "指定运营人员", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_BUSSINESS_ASSIGN = ensurePerm(new Perm("指定商务人员", "C_EXTERNAL_BUSSINESS_ASSIGN", "外部订单管理", "指定商务人员", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_DEPLOY_ASSIGN = ensurePerm(new Perm("指定运维人员", "C_EXTERNAL_DEPLOY_ASSIGN", "外部订单管理", "指定运维人员", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_SERVICE_VIEW = ensurePerm(new Perm("查看服务人员", "C_EXTERNAL_SERVICE_VIEW", "外部订单管理", "查看服务人员", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_OPERATION_VIEW = ensurePerm(new Perm("查看运营人员", "C_EXTERNAL_OPERATION_VIEW", "外部订单管理", "查看运营人员", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_BUSSINESS_VIEW = ensurePerm(new Perm("查看商务人员", "C_EXTERNAL_BUSSINESS_VIEW", "外部订单管理", "查看商务人员", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_DEPLOY_VIEW = ensurePerm(new Perm("查看运维人员", "C_EXTERNAL_DEPLOY_VIEW", "外部订单管理", "查看运维人员", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_REQUEST_MANAGE = ensurePerm(new Perm("需求管理", "C_EXTERNAL_REQUEST_MANAGE", "外部订单管理", "需求管理", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_FLOW_CONFIG = ensurePerm(new Perm("需求配置", "C_EXTERNAL_FLOW_CONFIG", "外部订单管理", "流程处理-需求配置", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_FLOW_OPERATION = ensurePerm(new Perm("运营处理", "C_EXTERNAL_FLOW_OPERATION", "外部订单管理", "流程处理-运营处理", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_FLOW_BUSINESS = ensurePerm(new Perm("商务确认", "C_EXTERNAL_FLOW_BUSINESS", "外部订单管理", "流程处理-商务确认", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_FLOW_DEPLOY = ensurePerm(new Perm("资源部署", "C_EXTERNAL_FLOW_DEPLOY", "外部订单管理", "流程处理-资源部署", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_FLOW_CLOSED = ensurePerm(new Perm("流程结束", "C_EXTERNAL_FLOW_CLOSED", "外部订单管理", "流程处理-流程结束", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_RESOURCE_ADD = ensurePerm(new Perm("添加资源", "C_EXTERNAL_RESOURCE_ADD", "外部订单管理", "添加资源", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_RESOURCE_EDIT = ensurePerm(new Perm("编辑资源", "C_EXTERNAL_RESOURCE_EDIT", "外部订单管理", "编辑资源", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_RESOURCE_DELETE = ensurePerm(new Perm("删除资源", "C_EXTERNAL_RESOURCE_DELETE", "外部订单管理", "删除资源", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_ACCOUNT_ASSIGN = ensurePerm(new Perm("关联账号", "C_EXTERNAL_ACCOUNT_ASSIGN", "外部订单管理", "关联账号", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_CLOSE = ensurePerm(new Perm("关闭订单", "C_EXTERNAL_CLOSE", "外部订单管理", "关闭订单", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_SEND_MAIL = ensurePerm(new Perm("发送邮件", "C_EXTERNAL_SEND_MAIL", "外部订单管理", "给用户发送账号邮件", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_CARD_VIEW = ensurePerm(new Perm("发送淘通卡", "C_EXTERNAL_CARD_VIEW", "外部订单管理", "给用户发送淘通卡", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_CARD_MANAGE = ensurePerm(new Perm("淘通卡管理", "C_EXTERNAL_CARD_MANAGE", "外部订单管理", "淘通卡管理", channel.getId(), "/system/cloud"));

        Perm C_EXTERNAL_POINTS_DRAW = ensurePerm(new Perm("积分提取", "C_EXTERNAL_POINTS_DRAW", "外部订单管理", "积分提取", channel.getId(), "/system/cloud"));

        // 分销管理员 and 分销销售 receive the same grants: list, add, edit, delete, request management, the
        // four staff view perms, card view and points draw.
        ensureRolePerm(channelManager, C_EXTERNAL_LIST);
        ensureRolePerm(channelManager, C_EXTERNAL_ADD);
        ensureRolePerm(channelManager, C_EXTERNAL_EDIT);
        ensureRolePerm(channelManager, C_EXTERNAL_DELETE);
        ensureRolePerm(channelManager, C_EXTERNAL_REQUEST_MANAGE);
        ensureRolePerm(channelManager, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(channelManager, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(channelManager, C_EXTERNAL_BUSSINESS_VIEW);
        ensureRolePerm(channelManager, C_EXTERNAL_DEPLOY_VIEW);
        ensureRolePerm(channelManager, C_EXTERNAL_CARD_VIEW);
        ensureRolePerm(channelManager, C_EXTERNAL_POINTS_DRAW);


        ensureRolePerm(channelMember, C_EXTERNAL_LIST);
        ensureRolePerm(channelMember, C_EXTERNAL_ADD);
        ensureRolePerm(channelMember, C_EXTERNAL_EDIT);
        ensureRolePerm(channelMember, C_EXTERNAL_DELETE);
          ensureRolePerm(channelMember, C_EXTERNAL_REQUEST_MANAGE);
        ensureRolePerm(channelMember, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(channelMember, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(channelMember, C_EXTERNAL_BUSSINESS_VIEW);
        ensureRolePerm(channelMember, C_EXTERNAL_DEPLOY_VIEW);
        ensureRolePerm(channelMember, C_EXTERNAL_CARD_VIEW);
        ensureRolePerm(channelMember, C_EXTERNAL_POINTS_DRAW);

        // 服务管理员 additionally gets service assignment, the config and close flow steps, resource
        // add, edit and delete, order closing and mail sending.
        ensureRolePerm(serviceManager, C_EXTERNAL_LIST);
        ensureRolePerm(serviceManager, C_EXTERNAL_ADD);
        ensureRolePerm(serviceManager, C_EXTERNAL_EDIT);
        ensureRolePerm(serviceManager, C_EXTERNAL_DELETE);
        ensureRolePerm(serviceManager, C_EXTERNAL_REQUEST_MANAGE);
        ensureRolePerm(serviceManager, C_EXTERNAL_SERVICE_ASSIGN); 
        ensureRolePerm(serviceManager, C_EXTERNAL_FLOW_CONFIG);
        ensureRolePerm(serviceManager, C_EXTERNAL_FLOW_CLOSED);
        ensureRolePerm(serviceManager, C_EXTERNAL_RESOURCE_ADD);
        ensureRolePerm(serviceManager, C_EXTERNAL_RESOURCE_EDIT);
        ensureRolePerm(serviceManager, C_EXTERNAL_RESOURCE_DELETE);
        ensureRolePerm(serviceManager, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(serviceManager, C_EXTERNAL_BUSSINESS_VIEW);
        ensureRolePerm(serviceManager, C_EXTERNAL_DEPLOY_VIEW);
        ensureRolePerm(serviceManager, C_EXTERNAL_CLOSE);
        ensureRolePerm(serviceManager, C_EXTERNAL_SEND_MAIL);

        // 服务人员 has the same grants as 服务管理员 except add, edit, delete and service assignment, and
        // it also gets the service view.
        ensureRolePerm(serviceMember, C_EXTERNAL_LIST);
        ensureRolePerm(serviceMember, C_EXTERNAL_REQUEST_MANAGE);
        ensureRolePerm(serviceMember, C_EXTERNAL_FLOW_CONFIG);
        ensureRolePerm(serviceMember, C_EXTERNAL_FLOW_CLOSED);
        ensureRolePerm(serviceMember, C_EXTERNAL_RESOURCE_ADD);
        ensureRolePerm(serviceMember, C_EXTERNAL_RESOURCE_EDIT);
        ensureRolePerm(serviceMember, C_EXTERNAL_RESOURCE_DELETE);
        ensureRolePerm(serviceMember, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(serviceMember, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(serviceMember, C_EXTERNAL_BUSSINESS_VIEW);
        ensureRolePerm(serviceMember, C_EXTERNAL_DEPLOY_VIEW);
        ensureRolePerm(serviceMember, C_EXTERNAL_CLOSE);
        ensureRolePerm(serviceMember, C_EXTERNAL_SEND_MAIL);

        // The operations pair handles the operation flow step, account linking and order closing.
        // Of the two, only 运营经理 may assign operations staff.
        ensureRolePerm(operationAdmin, C_EXTERNAL_LIST);
        ensureRolePerm(operationAdmin, C_EXTERNAL_FLOW_OPERATION);
        ensureRolePerm(operationAdmin, C_EXTERNAL_OPERATION_ASSIGN);
        ensureRolePerm(operationAdmin, C_EXTERNAL_FLOW_CLOSED);
        ensureRolePerm(operationAdmin, C_EXTERNAL_ACCOUNT_ASSIGN);
        ensureRolePerm(operationAdmin, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(operationAdmin, C_EXTERNAL_BUSSINESS_VIEW);
        ensureRolePerm(operationAdmin, C_EXTERNAL_DEPLOY_VIEW);
        ensureRolePerm(operationAdmin, C_EXTERNAL_CLOSE);

        ensureRolePerm(operationMember, C_EXTERNAL_LIST);
        ensureRolePerm(operationMember, C_EXTERNAL_FLOW_OPERATION);
        ensureRolePerm(operationMember, C_EXTERNAL_FLOW_CLOSED);
        ensureRolePerm(operationMember, C_EXTERNAL_ACCOUNT_ASSIGN);
        ensureRolePerm(operationMember, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(operationMember, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(operationMember, C_EXTERNAL_BUSSINESS_VIEW);
        ensureRolePerm(operationMember, C_EXTERNAL_DEPLOY_VIEW);
        ensureRolePerm(operationMember, C_EXTERNAL_CLOSE);

        // The business pair handles the business confirmation step and card management. Of the
        // two, only 商务经理 may assign business staff.
        ensureRolePerm(bussinessAdmin, C_EXTERNAL_LIST);
        ensureRolePerm(bussinessAdmin, C_EXTERNAL_FLOW_BUSINESS);
        ensureRolePerm(bussinessAdmin, C_EXTERNAL_BUSSINESS_ASSIGN);
        ensureRolePerm(bussinessAdmin, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(bussinessAdmin, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(bussinessAdmin, C_EXTERNAL_DEPLOY_VIEW);
        ensureRolePerm(bussinessAdmin, C_EXTERNAL_CARD_MANAGE);
        ensureRolePerm(bussinessAdmin, C_EXTERNAL_CARD_VIEW);

        ensureRolePerm(bussinessMember, C_EXTERNAL_LIST);
        ensureRolePerm(bussinessMember, C_EXTERNAL_FLOW_BUSINESS);
        ensureRolePerm(bussinessMember, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(bussinessMember, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(bussinessMember, C_EXTERNAL_BUSSINESS_VIEW);
        ensureRolePerm(bussinessMember, C_EXTERNAL_DEPLOY_VIEW);
        ensureRolePerm(bussinessMember, C_EXTERNAL_CARD_MANAGE);
        ensureRolePerm(bussinessMember, C_EXTERNAL_CARD_VIEW);

        // The deployment pair handles the deploy step. Of the two, only 运维经理 may assign deployers.
        ensureRolePerm(deployAdmin, C_EXTERNAL_LIST);
        ensureRolePerm(deployAdmin, C_EXTERNAL_FLOW_DEPLOY);
        ensureRolePerm(deployAdmin, C_EXTERNAL_DEPLOY_ASSIGN);
        ensureRolePerm(deployAdmin, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(deployAdmin, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(deployAdmin, C_EXTERNAL_BUSSINESS_VIEW);

        ensureRolePerm(deployUser, C_EXTERNAL_LIST);
        ensureRolePerm(deployUser, C_EXTERNAL_FLOW_DEPLOY);
        ensureRolePerm(deployUser, C_EXTERNAL_SERVICE_VIEW);
        ensureRolePerm(deployUser, C_EXTERNAL_OPERATION_VIEW);
        ensureRolePerm(deployUser, C_EXTERNAL_BUSSINESS_VIEW);
        ensureRolePerm(deployUser, C_EXTERNAL_DEPLOY_VIEW);

        // Per-business properties are keyed by businessId and propKey, and are inserted only when
        // absent, so later edits survive restarts. mailPrefer and autoApprove start as empty
        // strings, and trial_expiration_notify starts as the string true.
        List<Property> properties = propertyManager.getByFilter("businessId#EQUAL#" + channel.getId() + "_&_propKey#EQUAL#" + "mailPrefer");
        if (properties.size() == 0) {
            // Business.class.getSimpleName() yields the literal Business, which is stored
            // alongside the channel id that fills the first two arguments.
            Property property = new Property(channel.getId(), channel.getId(), "邮箱设置", Business.class.getSimpleName(), "mailPrefer", "");
            propertyManager.saveOrUpdate(property);
        }

        List<Property> autoApproveProperties = propertyManager.getByFilter("businessId#EQUAL#" + channel.getId() + "_&_propKey#EQUAL#"+"autoApprove");
        if(autoApproveProperties.size() == 0){
            Property property = new Property(channel.getId(),channel.getId(),"部署自动审批",Business.class.getSimpleName(), "autoApprove","");
            propertyManager.saveOrUpdate(property);
        }

        List<Property> trialExpNotifyProperties = propertyManager.getByFilter("businessId#EQUAL#" + channel.getId() + "_&_propKey#EQUAL#"+"trial_expiration_notify");
        if(trialExpNotifyProperties.size() == 0){
            Property property = new Property(channel.getId(),channel.getId(),"试用到期提醒",Business.class.getSimpleName(), "trial_expiration_notify","true");
            propertyManager.saveOrUpdate(property);
        }
        return channel;
    }

	// 零售商业务
	public Business initRetailBussiness() {
		// One business with one role and no perms. run discards the returned business, so the
		// retail role is not linked to any group and is not granted to the admin.
		Business retail = ensureBusiness(new Business("资源商店业务", "能够进行公有云资源的中间代理销售", true));

		ensureRole(
				new Role("代理商管理员", "能够进行分销账户的管理与资源管理", "业务角色", retail.getId(), null, true, new Date(), new Date()));

		return retail;
	}

	// 在线设备业务
	public Business initOnlineBussiness() {
		// run passes this business's id to the admin role lookup, so 在线设备管理员 is granted to the
		// admin on first start even though this business is in neither group.
		Business online = ensureBusiness(new Business("在线设备业务", "能够进行在线设备的管理操作", true));

		ensureRole(new Role("在线设备管理员", "能够进行在线设备的管理与资源管理", "业务角色", online.getId(), null, true, new Date(),new Date()));

		return online;
	}

	// 3de租赁业务
	public Business initThreeDEBussiness() {
		// Two roles with one perm each: the manager role gets C_3DE_MANAGE and the member role
		// gets C_3DE_USAGE. run grants both roles to the admin on first start.
		Business threeDE = ensureBusiness(new Business("3de租赁业务", "能够进3de租赁中用户的管理操作", true));

		Role threeDEManager = ensureRole(
				new Role("3de管理员", "能够进行3de用户管理", "业务角色", threeDE.getId(), null, true, new Date(), new Date()));
		Role threeDEUser = ensureRole(
				new Role("3de成员", "能够使用3de业务", "业务角色", threeDE.getId(), null, true, new Date(), new Date()));

		Perm C_3DE_MANAGE = ensurePerm(new Perm("3de用户管理", "C_3DE_MANAGE", "3de用户管理", "对3de用户进行管理", threeDE.getId(),"/system/cloud"));
		Perm C_3DE_USAGE = ensurePerm(new Perm("3de使用", "C_3DE_USAGE", "3de使用", "使用3de业务", threeDE.getId(),"/system/cloud"));

		ensureRolePerm(threeDEManager, C_3DE_MANAGE);
		ensureRolePerm(threeDEUser, C_3DE_USAGE);

		return threeDE;
	}

	// 工单系统
	public Business initWorkOrderBussiness() throws JsonProcessingException {
		// Three roles with workorder data rules: one reaches the whole table, one reaches orders
		// by solver, and one reaches orders by creator. No perms are created for this business
		// here.
		Business workorder = ensureBusiness(new Business("工单管理业务", "能够进行工单系统的处理", true));

		// 平台下工单管理
		Role workorderManager = ensureRole(
				new Role("工单管理员", "能够对工单进行管理", "业务角色", workorder.getId(), null, true, new Date(), new Date()));
		
		// _groupid is recorded in the JSON, but the manager's SQL contains no placeholder and no
		// condition, so the rule reaches every row of c_workorder_order.
		CriteriaParam workorderManager_criteriaParam = new CriteriaParam("_groupid", 1, "groupId");
		List<CriteriaParam> workorderManager_params = new ArrayList<CriteriaParam>();
		workorderManager_params.add(workorderManager_criteriaParam);
		QueryParam workorderManager_queryParam = new QueryParam(workorderManager_params);
		ensureDataPerm(
				new DataPerm("default", "workorder", workorderManager.getId(), new Date(), new Date()),
				new QueryCriteria("", objectMapper.writeValueAsString(workorderManager_queryParam),
						"select * from c_workorder_order", "id", CriteriaEnmu.IN, ConditionEnmu.OR, "能够查看平台下所有的工单"));

		// 处理人，处理指派给自己的 工单
		Role workorderSolver = ensureRole(
				new Role("工单处理人", "能够对指派的工单进行处理", "业务角色", workorder.getId(), null, true, new Date(), new Date()));
		
		CriteriaParam workorderSolver_criteriaParam = new CriteriaParam("_userid", 1, "id");
		List<CriteriaParam> workorderSolver_params = new ArrayList<CriteriaParam>();
		workorderSolver_params.add(workorderSolver_criteriaParam);
		QueryParam workorderSolver_queryParam = new QueryParam(workorderSolver_params);
		// Keeps the orders whose solver column equals _userid, meaning the orders assigned to this
		// user.
		ensureDataPerm(
				new DataPerm("default", "workorder", workorderSolver.getId(), new Date(), new Date()),
				new QueryCriteria("", objectMapper.writeValueAsString(workorderSolver_queryParam),
						"select id from c_workorder_order where solver='_userid'", "id", CriteriaEnmu.IN, ConditionEnmu.OR,
						"能够查看指派给自己的订单"));

		// 创建人，查看自己创建的工单
		Role workorderCreater = ensureRole(
				new Role("工单用户", "能够查看自己的工单", "业务角色", workorder.getId(), null, true, new Date(), new Date()));
		
		CriteriaParam workorderCreater_criteriaParam = new CriteriaParam("_userid", 1, "id");
		List<CriteriaParam> workorderCreater_params = new ArrayList<CriteriaParam>();
		workorderCreater_params.add(workorderCreater_criteriaParam);
		QueryParam workorderCreater_queryParam = new QueryParam(workorderCreater_params);
		// Keeps the orders whose createuser column equals _userid, meaning the orders this user
		// created.
		ensureDataPerm(
				new DataPerm("default", "workorder", workorderCreater.getId(), new Date(), new Date()),
				new QueryCriteria("", objectMapper.writeValueAsString(workorderCreater_queryParam),
						"select id from c_workorder_order where createuser='_userid'", "id", CriteriaEnmu.IN, ConditionEnmu.OR,
						"能够对工单进行回复"));

		return workorder;
	}

	// 初始化全局管理域
	private Group initManageGroup(List<Business> businesses) {
		// The group is keyed by the name 管理域. The businesses passed in are linked to it, and links
		// it already has are kept as they are.
		Group manageGroup = ensureGroup(
				new Group("管理域", "公有云管理", true, "cloud.com", false, "global", new Date()), businesses);

		return manageGroup;
	}

	// 公有云域
	private Group initCloudGroup(List<Business> businesses) {
		ensureBusiness(new Business("工单管理业务", "能够进行工单系统的处理", true));
		
		// 公有云域 uses the same flag, domain and scope arguments as 管理域 and differs from it only in
		// name and description.
		Group cloudGroup = ensureGroup(new Group("公有云域", "包含公有云独立用户", true, "cloud.com", false, "global", new Date()),
				businesses);
		return cloudGroup;
	}

    private Business initParaCloudMenuPerm(){
        // Finds the management business by name, which returns the row saved by
        // initCloudManageBussiness, and saves it again with the same values. The menu perms below
        // are created under that business but are not granted to any role in this method.
        Business manage = ensureBusiness(new Business("公有云管理业务","进行公有云的基础管理业务",true));


        //---------------------------------------资源中心-----------------------------------------------//
        ensurePerm(new Perm("资源中心","PARA_CLOUD_RES_VIEW", "资源中心", "资源中心", manage.getId(),"/system/cloud"));
        // Each menu perm is keyed by its perm value. Adding a line here adds a perm on the next
        // start, but deleting a line leaves the stored perm and any grants an admin made in place.
        ensurePerm(new Perm("区域","PARA_CLOUD_RES_AREA_VIEW", "资源中心",  "区域", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("集群","PARA_CLOUD_RES_CLUSTER_VIEW", "资源中心",  "集群", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("队列","PARA_CLOUD_RES_QUEUE_VIEW", "资源中心",  "队列", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("队列资源","PARA_CLOUD_RES_QUEUE_RES_VIEW", "资源中心",  "队列资源", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("计算节点","PARA_CLOUD_RES_COMPUTE_VIEW", "资源中心",  "计算节点", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("平台管理", "PARA_CLOUD_RES_PLAT_MANAGE_VIEW", "资源中心",  "平台管理", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("可视化节点","PARA_CLOUD_CAD_VIEW", "资源中心",  "可视化节点", manage.getId(),"/system/cloud"));
        //---------------------------------------资源中心-----------------------------------------------//

        //---------------------------------------应用中心-----------------------------------------------//

        ensurePerm(new Perm("应用中心", "PARA_CLOUD_APP_CENTER_VIEW", "应用中心", "应用中心", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("应用中总览", "PARA_CLOUD_APP_APP_ALL_VIEW", "应用总览", "应用总览", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("应用授权", "PARA_CLOUD_APP_ALLOCATION_VIEW", "应用中心", "应用授权", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("应用", "PARA_CLOUD_APP_APP_VIEW", "应用中心", "应用", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("应用版本", "PARA_CLOUD_APP_VERSION_VIEW", "应用中心", "应用版本", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("应用脚本", "PARA_CLOUD_APP_SCRIPT_VIEW", "应用中心", "应用脚本", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("应用标签", "PARA_CLOUD_APP_TAG_VIEW", "应用中心", "应用标签", manage.getId(), "/system/cloud"));
        ensurePerm(new Perm("应用集成", "PARA_CLOUD_APP_INTEGRATION_VIEW", "应用中心", "应用集成", manage.getId(), "/system/cloud"));
        //---------------------------------------应用中心-----------------------------------------------//

        //---------------------------------------任务中心-----------------------------------------------//
        ensurePerm(new Perm("任务中心","PARA_CLOUD_TASK_CENTER_VIEW", "任务中心",  "任务中心", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("作业管理","PARA_CLOUD_TASK_JOB_VIEW", "任务中心",  "作业管理", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("项目管理","PARA_CLOUD_TASK_PROJECT_VIEW", "任务中心", "项目管理", manage.getId(),"/system/cloud"));
        //---------------------------------------任务中心-----------------------------------------------//

        //---------------------------------------运营中心-----------------------------------------------//

        ensurePerm(new Perm("运营中心","PARA_CLOUD_OPERATE_CENTER_VIEW", "运营中心",  "运营中心", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("作业统计","PARA_CLOUD_OPERATE_JOB_VIEW", "运营中心",  "作业统计", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("资源统计","PARA_CLOUD_OPERATE_RES_VIEW", "运营中心",  "资源统计", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("公告中心","PARA_CLOUD_OPERATE_NOTICE_VIEW", "运营中心",  "公告中心", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("平台统计","PARA_CLOUD_OPERATE_PLAT_STAT_VIEW", "运营中心",  "平台统计", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("许可监控","PARA_CLOUD_LICENSE_MONITOR_VIEW", "运营中心",  "许可监控", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("在线用户","PARA_CLOUD_OPERATE_ONLINE_USER_VIEW", "运营中心",  "在线用户", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("服务器监控","PARA_CLOUD_OPERATE_SERVER_STAT_VIEW", "运营中心",  "服务器监控", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("机柜布局","PARA_CLOUD_OPERATE_SERVER_LAYOUT_VIEW", "运营中心",  "机柜布局", manage.getId(),"/system/cloud"));
        //---------------------------------------运营中心-----------------------------------------------//


        //---------------------------------------计费中心-----------------------------------------------//
        ensurePerm(new Perm("计费中心","PARA_CLOUD_CHARGE_CENTER_VIEW", "计费中心",  "计费中心", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("队列定价","PARA_CLOUD_CHARGE_QUEUE_VIEW", "计费中心",  "队列定价", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("队列阶梯定价","PARA_CLOUD_CHARGE_QUEUE_STEP_VIEW", "计费中心",  "队列阶梯定价", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("存储定价","PARA_CLOUD_CHARGE_STORAGE_VIEW", "计费中心",  "存储定价", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("存储阶梯定价","PARA_CLOUD_CHARGE_STORAGE_STEP_VIEW", "计费中心",  "存储阶梯定价", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("账户定价","PARA_CLOUD_CHARGE_ACCOUNT_VIEW", "计费中心",  "账户定价", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("用户账单","PARA_CLOUD_CHARGE_USER_BILL_VIEW", "计费中心",  "用户账单", manage.getId(),"/system/cloud"));
        ensurePerm(new Perm("用户组账单","PARA_CLOUD_CHARGE_GROUP_BILL_VIEW", "计费中心", "用户组账单", manage.getId(),"/system/cloud"));
        //---------------------------------------计费中心-----------------------------------------------//
        return manage;
    }



    /**
     * The user and the role must both already be saved so that their ids are set. A link is
     * written only when no row with both ids exists, which makes repeated calls harmless.
     */
    private void ensureUserRole(User user,Role role){
        List<UserRole> userRoles = userRoleManager.getByFilter("roleId#EQUAL#"+role.getId()+"_&_userId#EQUAL#"+user.getId());
        if(userRoles.size()==0){
            userRoleManager.saveOrUpdate(new UserRole(user.getId(),role.getId()));
        }
    }

    // Creates the admin account when missing and grants it the given roles.
    private void ensureAdminData(Group group,Org org,List<Role> roles){
        // Looks the admin up again by the configured username. On the first-start path of run this
        // list is empty, so a new user is built; the else branch covers other callers.
        List<User> users = userManager.getByFilter("username#EQUAL#"+systemConfig.getAdminUsername());
        User admin = null;
        if(users.size()==0){
            admin = new User();
            admin.setEmail(systemConfig.getAdminEmail());
            admin.setUsername(systemConfig.getAdminUsername());
            // The configured password goes through PasswordService.encryptPassword, so the user
            // row stores that service's output and not the text from the configuration.
            admin.setPassword(passwordService.encryptPassword(systemConfig.getAdminPassword()));
            admin.setLocked(false);
            admin.setDeleted(false);
            admin.setPhone("");
            admin.setAlias("管理员");
            admin.setCreateTime(new Date());
            admin.setUpdateTime(new Date());
            // The group and org ids tie the admin to 管理域 and its root org, so both must be saved
            // before this method runs.
            admin.setGroupId(group.getId());
            admin.setOrgId(org.getId());
            admin = userManager.saveOrUpdate(admin);
        }else{
            // An existing admin is kept as stored. Its email, password, group and org are not
            // updated, and only missing role links are added.
            admin = users.get(0);
        }

        // An empty role list leaves the admin with no new role links.
        for(Role role:roles){
            ensureUserRole(admin,role);
        }
    }


    /**
     * Builds an account marked as default, with host and port from the spring.mail properties and
     * a fixed name and credentials. It is saved with no id lookup, so each call writes a new row.
     */
    private void ensureDefaultMail(){
        MailAccount mailAccount = new MailAccount();
        mailAccount.setDefaul(true);
        mailAccount.setHost(mailHost);
        mailAccount.setName("示例邮件账户");
        mailAccount.setUsername("service@mail.example");
        mailAccount.setPassword("CHANGE_ME");
        mailAccount.setPort(mailPort);
        mailAccount = mailAccountManager.saveOrUpdate(mailAccount);
    }

    /**
     * Jackson serializes this wrapper to an object holding one params array. The no-argument
     * constructor and the setters let Jackson read it back from the stored JSON.
     */
    public static class QueryParam {
        private List<CriteriaParam> params;

        public List<CriteriaParam> getParams() {
            return params;
        }

        public void setParams(List<CriteriaParam> params) {
            this.params = params;
        }

        public QueryParam(List<CriteriaParam> params) {
            this.params = params;
        }

        public QueryParam() {
        }
    }

    /**
     * One placeholder entry. holder is the token that appears in the stored SQL, such as _userid
     * or _groupid, and field is the name kept with it, such as id or groupId. Every use in this
     * class passes 1 as type.
     */
    public static class CriteriaParam {
        private String holder;
        private Integer type;
        private String field;

        public String getHolder() {
            return holder;
        }

        public Integer getType() {
            return type;
        }

        public String getField() {
            return field;
        }

        public void setHolder(String holder) {
            this.holder = holder;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public void setField(String field) {
            this.field = field;
        }

        /**
         * Sets all three values at once, which is the form used throughout this class; the setters
         * and the no-argument constructor serve Jackson.
         */
        public CriteriaParam(String holder, Integer type, String field) {
            this.holder = holder;
            this.type = type;
            this.field = field;
        }

        public CriteriaParam() {
        }
    }
}
