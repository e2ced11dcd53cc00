package com.norvalio.main.setting;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.service.MailAccountManager;
import java.util.Date;
import java.util.List;

import org.apache.shiro.authc.credential.PasswordService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Runs once the Spring context has started, as an ApplicationRunner, to seed the accounts,
 * permissions and mail settings the platform needs.
 */
@Component
public class DefaultData implements ApplicationRunner,ApplicationContextAware {


    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private PasswordService passwordService;

    /**
     * Spring injects a proxy here, so the UserManager bean is only resolved on first use rather
     * than while this component is built.
     */
    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private UserRoleManager userRoleManager;

    @Autowired
    private MailAccountManager mailAccountManager;

    private Business initParaCloudMenuPerm(){
        // Every permission below hangs off this business's id, so the business must be ensured
        // first.
        Business manage = ensureBusiness(new Business("公有云管理业务","进行公有云的基础管理业务",true));


        //---------------------------------------资源中心-----------------------------------------------//
        ensurePerm(new Perm("资源中心","PARA_CLOUD_RES_VIEW", "资源中心", "资源中心", manage.getId(),"/system/cloud"));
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
        ensurePerm(new Perm("平台统计","PARA_CLOUD_OPERATE_CENTER_VIEW", "运营中心",  "运营中心", manage.getId(),"/system/cloud"));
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
     * Links the user to the role only when no link exists yet, so repeated startups add no
     * duplicate rows.
     */
    private void ensureUserRole(User user,Role role){
        // The filter is a string of "field#EQUAL#value" terms joined by "_&_"; both ids must
        // already be set.
        List<UserRole> userRoles = userRoleManager.getByFilter("roleId#EQUAL#"+role.getId()+"_&_userId#EQUAL#"+user.getId());
        if(userRoles.size()==0){
            userRoleManager.saveOrUpdate(new UserRole(user.getId(),role.getId()));
        }
    }

    // Creates the admin account when missing and grants it the given roles.
    private void ensureAdminData(Group group,Org org,List<Role> roles){
        // The admin is matched by configured username alone. When the account already exists, its
        // email and password are left as stored and not reset from config.
        List<User> users = userManager.getByFilter("username#EQUAL#"+systemConfig.getAdminUsername());
        User admin = null;
        if(users.size()==0){
            admin = new User();
            admin.setEmail(systemConfig.getAdminEmail());
            admin.setUsername(systemConfig.getAdminUsername());
            // Only the PasswordService output is stored, never the configured plain text.
            admin.setPassword(passwordService.encryptPassword(systemConfig.getAdminPassword()));
            admin.setLocked(false);
            admin.setDeleted(false);
            admin.setPhone("");
            admin.setAlias("管理员");
            admin.setCreateTime(new Date());
            admin.setUpdateTime(new Date());
            // The group and org must already be persisted, since only their ids are copied.
            admin.setGroupId(group.getId());
            admin.setOrgId(org.getId());
            // The returned instance is kept, so the role links below are made against the saved
            // user.
            admin = userManager.saveOrUpdate(admin);
        }else{
            // If several users share the name, the first one returned receives the roles.
            admin = users.get(0);
        }

        // Roles are granted on every run, so roles added to the list later also reach an admin
        // account that already exists.
        for(Role role:roles){
            ensureUserRole(admin,role);
        }
    }


    /**
     * Saves a mail account without first looking one up, so each call stores a new record.
     */
    private void ensureDefaultMail(){
        MailAccount mailAccount = new MailAccount();
        mailAccount.setDefaul(true);
        mailAccount.setHost("smtp.mxhichina.com");
        mailAccount.setName("示例邮件账户");
        mailAccount.setUsername("service@mail.example");
        mailAccount.setPassword("CHANGE_ME");
        // Port 25 is the standard SMTP port.
        mailAccount.setPort(25);
        mailAccount = mailAccountManager.saveOrUpdate(mailAccount);
    }

}
