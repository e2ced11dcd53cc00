package com.norvalio.main.setting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.dataperm.ConditionEnmu;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.graphql.input.CriteriaEnmu;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * As an ApplicationRunner bean, Spring Boot calls this class's run method once the application
 * context has started. This file holds the seeding of the public-cloud management business with
 * its permissions, roles, role-permission bindings and per-role data permissions.
 */
@Component
public class DefaultData implements ApplicationRunner, ApplicationContextAware {

    /**
     * Default-configured mapper. In this method it is used only to turn QueryParam objects into
     * the criteria JSON stored with each data permission.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * One criterion of a data-permission query. It must stay static: Jackson cannot instantiate a
     * non-static inner class without an enclosing DefaultData. Its JSON property names come from
     * the getters: holder, type and field.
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

        public CriteriaParam(String holder, Integer type, String field) {
            this.holder = holder;
            this.type = type;
            this.field = field;
        }

        /**
         * A public no-argument constructor plus the setters let Jackson rebuild this object from
         * the stored JSON.
         */
        public CriteriaParam() {
        }
    }
    /**
     * Wrapper whose single property gives the stored JSON its top-level "params" array.
     */
    public static class QueryParam {
        private List<CriteriaParam> params;

        public List<CriteriaParam> getParams() {
            return params;
        }

        public void setParams(List<CriteriaParam> params) {
            this.params = params;
        }

        /**
         * Keeps the given list itself rather than a copy. Items added to that list later still
         * appear when the object is serialized.
         */
        public QueryParam(List<CriteriaParam> params) {
            this.params = params;
        }

        /**
         * A public no-argument constructor is needed for Jackson to read the "params" JSON back
         * into this type.
         */
        public QueryParam() {
        }
    }

    /**
     * Builds the whole permission model under one business, and the order of steps matters. The
     * business must exist first because every Perm and Role stores manage.getId(). Each Perm must
     * be created before any ensureRolePerm that names its variable. JsonProcessingException can
     * only come from the objectMapper.writeValueAsString calls that build the data-permission
     * criteria.
     */
    private Business initCloudManageBussiness() throws JsonProcessingException {
        // Every permission and role created below is tied to this business through manage.getId(),
        // so this call must stay first in the method.
        Business manage = ensureBusiness(new Business("公有云管理业务", "进行公有云的基础管理业务", true));
        // perm
        Perm C_USER_CENTER = ensurePerm(new Perm("查看用户中心", "C_USER_CENTER", "用户中心", "查看用户中心", manage.getId(), "/system/control"));
        // The second Perm argument is the permission code and the third is its group. Later
        // bindings use the Perm returned by ensurePerm, not the one passed in. Perms without a
        // local variable, such as the user-group one further down, are created but never bound to
        // a role in this method.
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
        // The cloud administrator role gets almost every user-centre permission here. More grants
        // for this role come after later Perm blocks (services, operations, billing and others),
        // because a grant cannot come before its Perm variable is declared.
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
        // The operations manager gets organisation, role and user management much like the cloud
        // administrator. It does not get C_USER_CENTER or C_USER_MAG_VIEW, which the cloud
        // administrator does get.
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
        // These two cloud-administrator grants sit here, not in the block above, because
        // C_SERVICE_VIEW and C_SERVICE_PRODUCT_EDIT are only declared just before this point.
        ensureRolePerm(orgMgm, C_SERVICE_VIEW);
        ensureRolePerm(orgMgm, C_SERVICE_PRODUCT_EDIT);

        // Of each view/manage pair below, only the view Perm is kept in a variable. The *_MANAGE
        // Perms for cases, news, documents and announcements are created but bound to no role in
        // this method.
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

        // The cloud administrator is the only role in this method that receives the
        // operations-management permissions.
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

        // The operations manager gets the same billing permissions as the cloud administrator.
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
        Perm C_MODELM_MANAGE = ensurePerm(new Perm("管理公共模型市场", "C_MODELM_VIEW", "模型管理", "管理公共模型市场", manage.getId(), "/system/cloud"));
        Perm C_MODELM_MYMODEL = ensurePerm(new Perm("管理我的模型", "C_MODELM_VIEW", "模型管理", "管理我的模型", manage.getId(), "/system/cloud"));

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
        // The operations-and-maintenance role is created after its three resource Perms so the
        // bindings below can refer to them. The cloud administrator gets the same three.
        Role deployAdmin = ensureRole(new Role("运维经理", "能够进行资源部署管理", "业务角色", manage.getId(), null, true, new Date(), new Date()));
        ensureRolePerm(deployAdmin, C_RES_VIEW);
        ensureRolePerm(deployAdmin, C_RES_ADD);
        ensureRolePerm(deployAdmin, C_RES_SYNC);
        ensureRolePerm(orgMgm, C_RES_VIEW);
        ensureRolePerm(orgMgm, C_RES_ADD);
        ensureRolePerm(orgMgm, C_RES_SYNC);

        // Resource authorisation goes to four roles: the three here and the security-secrecy
        // administrator below.
        Perm C_RES_AUTH_VIEW = ensurePerm(new Perm("资源授权", "C_RES_AUTH_VIEW", "资源授权", "资源授权", manage.getId(), "/system/cloud"));
        ensureRolePerm(orgMgm, C_RES_AUTH_VIEW);
        ensureRolePerm(operationAdmin, C_RES_AUTH_VIEW);
        ensureRolePerm(deployAdmin, C_RES_AUTH_VIEW);

        // 安全保密管理员
        Role securityMgm = ensureRole(new Role("安全保密管理员", "系统的日常安全保密管理", "安全保密管理员", manage.getId(), null, true, new Date(), new Date()));
        // The security-secrecy administrator gets permission and data-permission setup, user role
        // assignment, login lock, classification level, department management and the log views.
        // It gets no user add, edit or delete permissions.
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
        // One criteria list is built once and serialized for each of the six data permissions
        // below, so all six store identical JSON. With the getters above it serializes as
        // {"params":[{"holder":"_userid","type":1,"field":"id"}]}. Changing this object changes
        // every entry.
        List<CriteriaParam> securityMgm_params = new ArrayList<>();
        securityMgm_params.add(securityMgm_criteriaParam);
        QueryParam securityMgm_queryParam = new QueryParam(securityMgm_params);
        // The SQL returns ids of login-log rows whose user holds neither named role. Roles are
        // matched by the literal NAME column, so renaming the 系统管理员 or 安全保密管理员 role changes which
        // rows pass, with no error. Under SQL NOT IN rules, a NULL user_id in the subquery result
        // makes the outer query match no row at all.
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
        // Same pattern as the login-log entry: only the data key in DataPerm and the table in the
        // SQL change. A new log table needs an entry here and a matching one in the
        // security-auditor block.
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
        ensureDataPerm(
                new DataPerm("default", "rdapplog", securityMgm.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityMgm_queryParam),
                    "SELECT id from  c_rdapp_log where \nuser_id NOT IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全审计员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        ensureDataPerm(
                new DataPerm("default", "webdavlog", securityMgm.getId(), new Date(), new Date()),
                new QueryCriteria("",
                    objectMapper.writeValueAsString(securityMgm_queryParam),
                    "SELECT descri,username,user_id from  c_webdav_log where \nuser_id NOT IN (SELECT b.user_id FROM c_role a\nJOIN c_user_role b ON a.id = b.role_id\nAND (\n\ta.NAME = '系统管理员'\n\tor a.NAME = '安全保密管理员'\n))",
                    "id",
                    CriteriaEnmu.IN,
                    ConditionEnmu.OR,
                    "查看 非系统管理员 非安全审计员 的日志信息"
        ));
        // --- 系统管理员 ---
        Role systemMgm = ensureRole(new Role("系统管理员", "负责系统的日常运行维护工作", "系统管理员", manage.getId(), null, true, new Date(), new Date()));
        // The system administrator gets organisation, department, role and user management, but no
        // log-view permission in this method.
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
        // The security auditor gets only the user centre and the behaviour, login-log and
        // operation-log views.
        ensureRolePerm(securityAuditor, C_USER_CENTER);
        ensureRolePerm(securityAuditor, C_USER_ACTION_VIEW);
        ensureRolePerm(securityAuditor, C_USER_LOGINLOG_VIEW);
        ensureRolePerm(securityAuditor, C_USER_OPERATIONLOG_VIEW);

        // 安全审计员拥有的数据权限
        // 日志仅能查看 系统管理员、安全保密管理员的日志
        CriteriaParam securityAuditor_criteriaParam = new CriteriaParam("_userid", 1, "id");
        // Built the same way as the security-secrecy administrator's criteria and serialized to
        // the same JSON. It is kept as a separate object, so editing one role's criteria does not
        // affect the other.
        List<CriteriaParam> securityAuditor_params = new ArrayList<>();
        securityAuditor_params.add(securityAuditor_criteriaParam);
        QueryParam securityAuditor_queryParam = new QueryParam(securityAuditor_params);
        // This SQL is the security-secrecy administrator's login-log query with NOT IN changed to
        // IN. Between them, each login-log row with a non-null user_id falls to exactly one of the
        // two roles. A change to the role-name list has to be made in both blocks to keep that
        // split.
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
        // The desktop-log counterpart of the NOT IN query in the security-secrecy administrator
        // block. The two queries must list the same role names.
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
        // The operation-log counterpart of the NOT IN query in the security-secrecy administrator
        // block. The two queries must list the same role names.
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
        // The power-log counterpart of the NOT IN query in the security-secrecy administrator
        // block. The two queries must list the same role names.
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

        // Returns the business created or found at the start. Its id is the one stored on every
        // Perm and Role above.
        return manage;
    }
}
