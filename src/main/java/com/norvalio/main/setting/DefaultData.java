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
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Component;

@Component
public class DefaultData implements ApplicationRunner, ApplicationContextAware {

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private PasswordService passwordService;

    /**
     * The manager is injected as a lazy proxy and resolved on first use.
     */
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

    @Autowired
    private DataSource dataSource;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private PropertyManager propertyManager;

    private ApplicationContext applicationContext;

    private ObjectMapper objectMapper = new ObjectMapper();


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

        // This runs before the admin check, so settings are kept up to date even when the rest of
        // the setup is skipped.
        ensureSettingData();

        // Filters use the "field#EQUAL#value" form. A duplicate admin username still counts as
        // already set up.
        List<User> checkUsers = userManager.getByFilter("username#EQUAL#" + systemConfig.getAdminUsername());

        // Everything below runs only while no user with the configured admin username exists, so
        // groups, root orgs, the admin and the startup script are created on first start only. The
        // business, permission and setting steps above run on every start.
        if(checkUsers.size() > 0) return;

        /**
         * 初始化组织分组【创建默认的根机构组】
         */
        //管理端分组
        List<Business> manageGroupBusses = new ArrayList<>();
        // The manage group only covers the manage, channel and work-order businesses. Its root org
        // is the one the admin is placed in.
        manageGroupBusses.add(cloudManageBuss);
        manageGroupBusses.add(channelBuss);
        manageGroupBusses.add(workorderBuss);
        Group manageGroup = initManageGroup(manageGroupBusses);
        //生成管理端根机构
        Org manageGroupOrg = ensureGroupOrg(manageGroup, new Org("根部门", null, OrgUtil.generateOrgPath(null), null, true, manageGroup.getId(), null, new Date(), new Date()));

        //云端分组
        List<Business> cloudGroupBusses = new ArrayList<>();
        cloudGroupBusses.add(cloudBuss);
        Group cloudGroup = initCloudGroup(cloudGroupBusses);
        //生成云端根机构
        ensureGroupOrg(cloudGroup, new Org("根部门", null, OrgUtil.generateOrgPath(null), null, true, cloudGroup.getId(), null, new Date(), new Date()));

        /**
         * 创建系统Admin用户
         */
        List<Role> adminRoles=new ArrayList<>();
        // The admin gets every role of the manage, channel, work-order, online and 3D businesses.
        // Roles of the cloud business are not included, and online and 3D are not in the manage
        // group.
        List<Role> managerRoles=roleManager.getByFilter("businessId#EQUAL#"+cloudManageBuss.getId());
        List<Role> channelRoles=roleManager.getByFilter("businessId#EQUAL#"+channelBuss.getId());
        List<Role> workorderRoles=roleManager.getByFilter("businessId#EQUAL#"+workorderBuss.getId());
        List<Role> onlineRoles=roleManager.getByFilter("businessId#EQUAL#"+onlineBuss.getId());
        List<Role> threeDERoles=roleManager.getByFilter("businessId#EQUAL#"+threeDEBuss.getId());
        adminRoles.addAll(threeDERoles);
        adminRoles.addAll(onlineRoles);
        adminRoles.addAll(workorderRoles);
        adminRoles.addAll(channelRoles);
        adminRoles.addAll(managerRoles);
        ensureAdminData(manageGroup, manageGroupOrg, adminRoles);

        /**
         * 执行启动SQL脚本
         */
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            if(connection != null) {
                // The script runs after the admin data exists and only on first start. A failure
                // leaves the admin in place, so the next start skips the script.
                Resource resource = applicationContext.getResource("classpath:/startup/norvalio.sql");
                ScriptUtils.executeSqlScript(connection, resource);
            }
        } catch (SQLException e) {
            // SQL errors are only printed and startup goes on. Exceptions other than SQLException
            // are not caught here.
            e.printStackTrace();
        } finally {
            if(connection != null) {
                // The connection is closed here whether or not the script succeeded.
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
        // Spring sets this before any ApplicationRunner runs, so run() can use it to load the
        // classpath script.
        this.applicationContext = applicationContext;
    }

    /**
     * Jackson needs these no-arg constructors and setters to bind query criteria from JSON.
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

        public CriteriaParam(String holder, Integer type, String field) {
            this.holder = holder;
            this.type = type;
            this.field = field;
        }

        public CriteriaParam() {
        }
    }
}
