package com.norvalio.main.setting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.dataperm.ConditionEnmu;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.graphql.input.CriteriaEnmu;
import com.norvalio.main.module.common.PropertyManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring component that seeds the channel business: its roles, each role's order visibility rule,
 * the order permissions, the links between roles and permissions, and the default business
 * properties. Because it is an ApplicationRunner, Spring Boot calls it once the application
 * context has started.
 */
@Component
public class DefaultData implements ApplicationRunner, ApplicationContextAware {

    @Autowired
    private PropertyManager propertyManager;
    /**
     * A single mapper with default settings serializes every criteria payload. A QueryParam goes
     * out through its getters, for example
     * {"params":[{"holder":"_userid","type":1,"field":"id"}]}.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * A placeholder in a data permission query and the user field that replaces it.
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
         * The holder must appear in the query SQL exactly as spelled here, including case. The SQL
         * already wraps it in single quotes, so the value that replaces it sits inside a string
         * literal.
         */
        public CriteriaParam(String holder, Integer type, String field) {
            this.holder = holder;
            this.type = type;
            this.field = field;
        }

        /**
         * Jackson needs this no-argument constructor, together with the setters, to turn such JSON
         * back into a CriteriaParam.
         */
        public CriteriaParam() {}
    }

    /**
     * This wrapper puts the list under a "params" key. Only its JSON string reaches QueryCriteria;
     * the object itself does not.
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

        /**
         * As with CriteriaParam, Jackson needs this constructor and the setter to read the JSON
         * back.
         */
        public QueryParam() {}
    }

    /**
     * Creates the channel business with its roles, data permissions, permissions and default properties.
     */
	    public Business initChannelBussiness() throws JsonProcessingException {
        // The business must come first, because every role, permission and property below is keyed
        // by channel.getId(). Each role must also exist before its data permission and its links
        // use role.getId(). If writeValueAsString throws, the method stops at that point and
        // nothing after it is processed.
        Business channel = ensureBusiness(new Business("资源分销业务",
                "能够进行公有云资源的分销", true));
        
        Role channelManager = ensureRole(new Role("分销管理员",
                "能够进行公有云资源的分销", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        
       // Sales manager scope covers orders whose sales user belongs to the caller's group, with
       // _groupid standing for the user's groupId. The service manager role below uses the same
       // query text.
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
        // Sales member scope covers only orders where the caller is the sales user. The service,
        // operation and business member roles follow the same pattern on their own order columns:
        // service, operationer and businesser.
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
        ensureDataPerm(new DataPerm("default", "externalorder", businessMember.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(businessMember_queryParam),
                        "select id from c_external_order", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));

        Role serviceManager = ensureRole(new Role("服务管理员",
                "能够进行订单派处处理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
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
        
        Role bussinessMember = ensureRole(new Role("商务经理",
                "能够进行订单处理", "业务角色", channel.getId(), null, true, new Date(), new Date()));
        CriteriaParam bussinessMember_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> bussinessMember_params = new ArrayList<>();
        bussinessMember_params.add(bussinessMember_criteriaParam);
        QueryParam bussinessMember_queryParam = new QueryParam(bussinessMember_params);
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
        // Deploy staff scope is read from c_business_flow, not from the order table. It returns
        // the orders where the caller is the deployer, and a flow in state CLOSED drops its order
        // from the list.
        CriteriaParam deployUser_criteriaParam = new CriteriaParam("_userid",1,"id");
        List<CriteriaParam> deployUser_params = new ArrayList<>();
        deployUser_params.add(deployUser_criteriaParam);
        QueryParam deployUser_queryParam = new QueryParam(deployUser_params);
        ensureDataPerm(new DataPerm("default", "externalorder", deployUser.getId(), new Date(), new Date()),
                new QueryCriteria("", objectMapper.writeValueAsString(deployUser_queryParam),
                        "select external_order_id from c_business_flow WHERE deployer='_userid' AND state!='CLOSED'", "id", CriteriaEnmu.IN,
                        ConditionEnmu.OR, "能够查看所有订单"));

        // Every permission sits in the 外部订单管理 group under /system/cloud, and its code string
        // repeats the variable name. Keep the two identical when adding a permission.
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

        // Links need both the role and the permission to exist, so they come after all the
        // ensurePerm calls. The sales manager and sales member roles get the same permission set;
        // they differ only in their data permission (group orders versus own orders).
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

        // Each ..._ASSIGN permission goes to exactly one manager role: service assign to this
        // role, operation assign to operationAdmin, business assign to bussinessAdmin and deploy
        // assign to deployAdmin. The matching member roles get the same flow step without the
        // assign. This manager also gets ADD, EDIT and DELETE, which serviceMember does not.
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

        // Filter example: for a business id of 5 this queries
        // "businessId#EQUAL#5_&_propKey#EQUAL#mailPrefer". A property is saved only when the query
        // returns an empty list, so a value that is already stored is left untouched on later
        // runs. The key string appears both in the filter and in the Property constructor, and the
        // two must match. If they differ, the lookup never finds the saved row, and another one is
        // saved on every run. This property starts with an empty value.
        List<Property> properties = propertyManager.getByFilter("businessId#EQUAL#" + channel.getId() + "_&_propKey#EQUAL#" + "mailPrefer");
        if (properties.size() == 0) {
            Property property = new Property(channel.getId(), channel.getId(), "邮箱设置", Business.class.getSimpleName(), "mailPrefer", "");
            propertyManager.saveOrUpdate(property);
        }

        // This uses the same check-then-create rule as mailPrefer; autoApprove also starts empty.
        List<Property> autoApproveProperties = propertyManager.getByFilter("businessId#EQUAL#" + channel.getId() + "_&_propKey#EQUAL#"+"autoApprove");
        if(autoApproveProperties.size() == 0){
            Property property = new Property(channel.getId(),channel.getId(),"部署自动审批",Business.class.getSimpleName(), "autoApprove","");
            propertyManager.saveOrUpdate(property);
        }

        // This key uses underscores, unlike the two camelCase keys above, so it must be spelled
        // the same way in both places. It is the only default here with a non-empty value, "true".
        List<Property> trialExpNotifyProperties = propertyManager.getByFilter("businessId#EQUAL#" + channel.getId() + "_&_propKey#EQUAL#"+"trial_expiration_notify");
        if(trialExpNotifyProperties.size() == 0){
            Property property = new Property(channel.getId(),channel.getId(),"试用到期提醒",Business.class.getSimpleName(), "trial_expiration_notify","true");
            propertyManager.saveOrUpdate(property);
        }
        // This is the instance ensureBusiness returned, not the one constructed at the top, so its
        // getId() is the id every record above was keyed by.
        return channel;
    }
}
