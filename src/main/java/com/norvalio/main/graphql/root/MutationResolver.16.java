package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.template.BillTemplate;
import com.norvalio.main.api.model.billing.template.ServiceItem;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.api.model.resource.GroupCaeApp;
import com.norvalio.main.api.model.resource.OrgApp;
import com.norvalio.main.api.model.resource.OrgCaeApp;
import com.norvalio.main.api.model.resource.UserAuthorize;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.bill.BillService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.template.BillServiceManager;
import com.norvalio.main.module.billing.template.BillTemplateManager;
import com.norvalio.main.module.billing.template.ServiceItemManager;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.resource.GroupAppManager;
import com.norvalio.main.module.resource.GroupCaeAppManager;
import com.norvalio.main.module.resource.OrgAppManager;
import com.norvalio.main.module.resource.OrgCaeAppManager;
import com.norvalio.main.module.resource.UserAuthorizeManager;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.utils.StringUtil;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private OrgManager orgManager;

    @Autowired
    private OrgAppManager orgAppManager;

    @Autowired
    private OrgCaeAppManager orgCaeAppManager;

    @Autowired
    private AppServerManager appServerManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private UserAuthorizeManager userAuthorizeManager;

    @Autowired
    private CaeAppManager caeAppManager;

    @Autowired
    private ServiceItemManager serviceItemManager;

    @Autowired
    private BillTemplateManager billTemplateManager;

    @Autowired
    private BillServiceManager billServiceManager;

    @Autowired
    private SettingManager settingManager;

    @Autowired
    private GroupAppManager groupAppManager;

    @Autowired
    private GroupCaeAppManager groupCaeAppManager;

    @AuditLog(description = "更新组人员授权", type = "update")
    public List<UserAuthorize> updateGroupAuthorizes(List<String> resourceIds, String groupId, String platType, Boolean isPrivate) {
        Group group = groupManager.getById(groupId);
        List<GroupApp> groupApps = groupAppManager.getByFilter("groupId#EQUAL#" + groupId);
        List<User> users = userManager.getByFilter("groupId#EQUAL#" + groupId + "_&_active#EQUAL#true");

        List<String> resourceAppIdsBefore = groupApps.stream().map(i -> i.getAppId()).collect(Collectors.toList());
        String resourceCadIdsStrBefore = StringUtil.join(resourceAppIdsBefore);

        List<GroupCaeApp> groupCaeApps = groupCaeAppManager.getByFilter("groupId#EQUAL#" + groupId);
        List<String> resourceCaeAppIdsBefore = groupCaeApps.stream().map(i -> i.getAppId()).collect(Collectors.toList());
        String resourceCaeIdsStrBefore = StringUtil.join(resourceCaeAppIdsBefore);


        for (String resourceId : resourceIds) {
            //新增一体机授权操作日志
            if(resourceId.startsWith("WISEOS") &&  resourceCadIdsStrBefore.indexOf(resourceId.substring(7)) == -1) {
                OperationLogService.createOperationLog(group.getName(), OperationLogService.Action.AUTH_OPE, "WISEOS" ,true);

            }

            //新增Para授权操作日志
            if(resourceId.startsWith("PARAOS") &&  resourceCadIdsStrBefore.indexOf(resourceId.substring(7)) == -1) {
                OperationLogService.createOperationLog(group.getName(), OperationLogService.Action.AUTH_OPE, "PARAOS",true);

            }
            //新增应用服务器授权操作日志
            if(resourceId.startsWith("APPSERVER") &&  resourceCadIdsStrBefore.indexOf(resourceId.substring(10)) == -1) {
                AppServer appServer = appServerManager.getById(resourceId.substring(10));
                OperationLogService.createOperationLog(group.getName(), OperationLogService.Action.AUTH_OPE, "应用服务器(" + appServer.getName() + ")" ,true);

            }
            if (resourceId.startsWith("CADAPP")) {
                String resId = resourceId.substring(7);
                //新增应用授权操作日志
                if (!resourceCadIdsStrBefore.contains(resId)) {
                    RdApp rdApp = rdAppManager.getById(resId);
                    for (User user : users) {
                        UserAuthorize userAuthorize = new UserAuthorize();
                        List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_resId#EQUAL#" + resId);
                        if (userAuthorizes.size() == 0) {
                            userAuthorize.setUserId(user.getId());
                            userAuthorize.setIsPrivate(isPrivate);
                            userAuthorize.setCreateTime(new Date());
                            userAuthorize.setUpdateTime(new Date());
                            userAuthorize.setResId(resourceId.substring(7));//TODO 判断一体机PARA
                            userAuthorize.setPlatType("wiseos");
                            userAuthorize.setResType("cadApp");
                            userAuthorizeManager.saveOrUpdate(userAuthorize);
                        }
                    }

                    //移出需要删除的组应用授权记录中
                    resourceAppIdsBefore.remove(resourceId);

                    //增加授权应用记录
                    GroupApp groupApp = new GroupApp();
                    groupApp.setGroupId(group.getId());
                    groupApp.setAppId(resId);
                    groupApp.setTargetId(group.getId());
                    groupApp.setBillType("package");
                    groupApp.setActive(true);
                    groupApp.setDiscount(1d);
                    groupApp.setStartBill(false);
                    groupApp.setTrial(false);
                    groupApp.setStatus("应用安装成功");
                    groupApp.setUpdateTime(new Date());
                    groupApp.setCreateTime(new Date());
                    groupApp = groupAppManager.saveOrUpdate(groupApp);

                    OperationLogService.createOperationLog(group.getName(), OperationLogService.Action.AUTH_OPE, "应用(" + rdApp.getName() + ")" ,true);

                } else {
                    resourceAppIdsBefore.remove(resId);
                }
            }
            if (resourceId.startsWith("CAEAPP")) {
                String resId = resourceId.substring(7);
                //新增Cae应用授权操作日志
                if (!resourceCaeIdsStrBefore.contains(resId)) {
                    CaeApp caeApp = caeAppManager.getById(resId);
                    for (User user : users) {
                        UserAuthorize userAuthorize = new UserAuthorize();
                        List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_resId#EQUAL#" + resId);
                        if (userAuthorizes.size() == 0) {
                            userAuthorize.setUserId(user.getId());
                            userAuthorize.setIsPrivate(isPrivate);
                            userAuthorize.setCreateTime(new Date());
                            userAuthorize.setUpdateTime(new Date());
                            userAuthorize.setResId(resId);
                            userAuthorize.setPlatType("paraos");
                            userAuthorize.setResType("caeApp");
                            userAuthorizeManager.saveOrUpdate(userAuthorize);
                        }
                    }
                    //增加授权应用记录
                    GroupCaeApp groupCaeApp = new GroupCaeApp();
                    groupCaeApp.setGroupId(group.getId());
                    groupCaeApp.setTargetId(group.getId());
                    groupCaeApp.setAppId(resId);
                    groupCaeApp.setBillType("package");
                    groupCaeApp.setActive(true);
                    groupCaeApp.setDiscount(1d);
                    groupCaeApp.setStartBill(false);
                    groupCaeApp.setTrial(false);
                    groupCaeApp.setStatus("应用安装成功");
                    groupCaeApp.setUpdateTime(new Date());
                    groupCaeApp.setCreateTime(new Date());
                    groupCaeApp = groupCaeAppManager.saveOrUpdate(groupCaeApp);
                    OperationLogService.createOperationLog(group.getName(), OperationLogService.Action.AUTH_OPE, "应用(" + caeApp.getName() + ")" ,true);
                } else {

                    //移出需要删除的授权记录中
                    resourceCaeAppIdsBefore.remove(resId);
                }
            }
        }
        if (platType.equals("wiseos")) {
            for (String resId : resourceAppIdsBefore) {
                List<UserAuthorize> userAuthorizeList = userAuthorizeManager.getByFilter("userId#IN#" + StringUtil.join(users.stream().map(u -> u.getId()).collect(Collectors.toList())) + "_&_resId#EQUAL#" + resId);
                userAuthorizeManager.deleteAll(userAuthorizeList);
                List<GroupApp> byFilter = groupAppManager.getByFilter("groupId#EQUAL#" + groupId + "_&_appId#EQUAL#" + resId);
                groupAppManager.deleteAll(byFilter);
            }
        }
        if (platType.equals("paraos")) {
            for (String resId : resourceCaeAppIdsBefore) {
                List<UserAuthorize> userAuthorizeList = userAuthorizeManager.getByFilter("userId#IN#" + StringUtil.join(users.stream().map(u -> u.getId()).collect(Collectors.toList())) + "_&_resId#EQUAL#" + resId);
                userAuthorizeManager.deleteAll(userAuthorizeList);
                List<GroupCaeApp> byFilter = groupCaeAppManager.getByFilter("groupId#EQUAL#" + groupId + "_&_appId#EQUAL#" + resId);
                groupCaeAppManager.deleteAll(byFilter);
            }
        }

        OperationLogService.createOperationLog(group.getName(), OperationLogService.Action.AUTH_OPE, "应用(1)" ,true);
        return null;
    }

    @AuditLog(description = "更新组织人员授权", type = "update")
    public List<UserAuthorize> updateOrgAuthorizes(List<String> resourceIds, String orgId, String platType, Boolean isPrivate) {
        Org org = orgManager.getById(orgId);
        List<Org> childOrgAll = orgManager.getByFilter("orgPath#LIKE#" + org.getOrgPath() + "%");
        List<OrgApp> orgApps = orgAppManager.getByFilter("orgId#EQUAL#" + orgId);
        List<User> users = userManager.getByFilter("orgId#IN#" + StringUtil.join(childOrgAll.stream().map(u -> u.getId()).collect(Collectors.toList())) + "_&_active#EQUAL#true");


        List<String> resourceAppIdsBefore = orgApps.stream().map(i -> i.getAppId()).collect(Collectors.toList());
        String resourceCadIdsStrBefore = StringUtil.join(resourceAppIdsBefore);

        List<OrgCaeApp> orgCaeApps = orgCaeAppManager.getByFilter("orgId#EQUAL#" + orgId);
        List<String> resourceCaeAppIdsBefore = orgCaeApps.stream().map(i -> i.getAppId()).collect(Collectors.toList());
        String resourceCaeIdsStrBefore = StringUtil.join(resourceCaeAppIdsBefore);


        for (String resourceId : resourceIds) {
            //新增一体机授权操作日志
            if(resourceId.startsWith("WISEOS") &&  resourceCadIdsStrBefore.indexOf(resourceId.substring(7)) == -1) {
                OperationLogService.createOperationLog(org.getName(), OperationLogService.Action.AUTH_OPE, "WISEOS" ,true);

            }

            //新增Para授权操作日志
            if(resourceId.startsWith("PARAOS") &&  resourceCadIdsStrBefore.indexOf(resourceId.substring(7)) == -1) {
                OperationLogService.createOperationLog(org.getName(), OperationLogService.Action.AUTH_OPE, "PARAOS" ,true);

            }

            //新增应用服务器授权操作日志
            if(resourceId.startsWith("APPSERVER") &&  resourceCadIdsStrBefore.indexOf(resourceId.substring(10)) == -1) {
                AppServer appServer = appServerManager.getById(resourceId.substring(10));
                OperationLogService.createOperationLog(org.getName(), OperationLogService.Action.AUTH_OPE, "应用服务器(" + appServer.getName() + ")" ,true);

            }

            if (resourceId.startsWith("CADAPP")) {
                String resId = resourceId.substring(7);

                //新增应用授权操作日志
                if (!resourceCadIdsStrBefore.contains(resId)) {
                    RdApp rdApp = rdAppManager.getById(resId);
                    for (User user : users) {
                        UserAuthorize userAuthorize = new UserAuthorize();
                        List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_resId#EQUAL#" + resId);
                        if (userAuthorizes.size() == 0) {
                            userAuthorize.setUserId(user.getId());
                            userAuthorize.setIsPrivate(isPrivate);
                            userAuthorize.setCreateTime(new Date());
                            userAuthorize.setUpdateTime(new Date());
                            userAuthorize.setResId(resourceId.substring(7));//TODO 判断一体机PARA
                            userAuthorize.setPlatType("wiseos");
                            userAuthorize.setResType("cadApp");
                            userAuthorizeManager.saveOrUpdate(userAuthorize);
                        }
                    }

                    //移出需要删除的组织应用授权记录中
                    resourceAppIdsBefore.remove(resourceId);

                    //增加授权应用记录
                    OrgApp orgApp = new OrgApp();
                    orgApp.setOrgId(org.getId());
                    orgApp.setAppId(resId);
                    orgApp.setTargetId(org.getId());
                    orgApp.setBillType("package");
                    orgApp.setActive(true);
                    orgApp.setDiscount(1d);
                    orgApp.setStartBill(false);
                    orgApp.setTrial(false);
                    orgApp.setStatus("应用安装成功");
                    orgApp.setUpdateTime(new Date());
                    orgApp.setCreateTime(new Date());
                    orgApp = orgAppManager.saveOrUpdate(orgApp);

                    OperationLogService.createOperationLog(org.getName(), OperationLogService.Action.AUTH_OPE, "应用(" + rdApp.getName() + ")" ,true);

                } else {
                    resourceAppIdsBefore.remove(resId);
                }
            }

            if (resourceId.startsWith("CAEAPP")) {
                String resId = resourceId.substring(7);
                //新增应用授权操作日志
                if (!resourceCaeIdsStrBefore.contains(resId)) {
                    CaeApp caeApp = caeAppManager.getById(resId);
                    for (User user : users) {
                        UserAuthorize userAuthorize = new UserAuthorize();
                        List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_resId#EQUAL#" + resId);
                        if (userAuthorizes.size() == 0) {
                            userAuthorize.setUserId(user.getId());
                            userAuthorize.setIsPrivate(isPrivate);
                            userAuthorize.setCreateTime(new Date());
                            userAuthorize.setUpdateTime(new Date());
                            userAuthorize.setResId(resId);
                            userAuthorize.setPlatType("paraos");
                            userAuthorize.setResType("caeApp");
                            userAuthorizeManager.saveOrUpdate(userAuthorize);
                        }
                    }

                    //增加授权应用记录
                    OrgCaeApp orgCaeApp = new OrgCaeApp();
                    orgCaeApp.setOrgId(org.getId());
                    orgCaeApp.setTargetId(org.getId());
                    orgCaeApp.setAppId(resId);
                    orgCaeApp.setBillType("package");
                    orgCaeApp.setActive(true);
                    orgCaeApp.setDiscount(1d);
                    orgCaeApp.setStartBill(false);
                    orgCaeApp.setTrial(false);
                    orgCaeApp.setStatus("应用安装成功");
                    orgCaeApp.setUpdateTime(new Date());
                    orgCaeApp.setCreateTime(new Date());
                    orgCaeApp = orgCaeAppManager.saveOrUpdate(orgCaeApp);


                    OperationLogService.createOperationLog(org.getName(), OperationLogService.Action.AUTH_OPE, "应用(" + caeApp.getName() + ")" ,true);

                } else {
                    resourceCaeAppIdsBefore.remove(resId);
                }
            }

        }
        if (platType.equals("wiseos")) {
            for (String resId : resourceAppIdsBefore) {
                List<UserAuthorize> userAuthorizeList = userAuthorizeManager.getByFilter("userId#IN#" + StringUtil.join(users.stream().map(u -> u.getId()).collect(Collectors.toList())) + "_&_resId#EQUAL#" + resId);
                userAuthorizeManager.deleteAll(userAuthorizeList);
                List<OrgApp> byFilter = orgAppManager.getByFilter("orgId#EQUAL#" + orgId + "_&_appId#EQUAL#" + resId);
                orgAppManager.deleteAll(byFilter);
            }
        }
        if (platType.equals("paraos")) {
            for (String resId : resourceCaeAppIdsBefore) {
                List<UserAuthorize> userAuthorizeList = userAuthorizeManager.getByFilter("userId#IN#" + StringUtil.join(users.stream().map(u -> u.getId()).collect(Collectors.toList())) + "_&_resId#EQUAL#" + resId);
                userAuthorizeManager.deleteAll(userAuthorizeList);
                List<OrgCaeApp> byFilter = orgCaeAppManager.getByFilter("orgId#EQUAL#" + orgId + "_&_appId#EQUAL#" + resId);
                orgCaeAppManager.deleteAll(byFilter);
            }
        }
        OperationLogService.createOperationLog(org.getName(), OperationLogService.Action.AUTH_OPE, "应用(1)" ,true);
        return null;
    }

    //=========================================服务项层=========================================================

    @AuditLog(description = "创建serviceItem", type = "update")
    public ServiceItem createServiceItem(ServiceItem serviceItem) {
        return serviceItemManager.saveOrUpdate(serviceItem);
    }

    @AuditLog(description = "删除serviceItem", type = "update")
    public ServiceItem deleteServiceItem(String serviceItemId) {
        return serviceItemManager.delete(serviceItemId);
    }

    @AuditLog(description = "更新serviceItem", type = "update")
    public ServiceItem updateServiceItem(ServiceItem serviceItem) {
        ServiceItem newServiceItem = serviceItemManager.copyUpdateProps(serviceItem);
        return serviceItemManager.saveOrUpdate(newServiceItem);
    }
    //=========================================模板层=========================================================

    @AuditLog(description = "创建billtemplate", type = "update")
    public BillTemplate createBillTemplate(BillTemplate billTemplate) {
        return billTemplateManager.saveOrUpdate(billTemplate);
    }

    @AuditLog(description = "删除billtemplate", type = "update")
    public BillTemplate deleteBillTemplate(String billTemplateId) {
        return billTemplateManager.delete(billTemplateId);
    }

    @AuditLog(description = "更新billtemplate", type = "update")
    public BillTemplate updateBillTemplate(BillTemplate billTemplate) {
        BillTemplate newBillTemplate = billTemplateManager.copyUpdateProps(billTemplate);
        return billTemplateManager.saveOrUpdate(newBillTemplate);
    }

    //=========================================模板服务项层=========================================================

    @AuditLog(description = "创建billservice", type = "update")
    public List<com.norvalio.main.api.model.billing.template.BillService> addTemplateServiceItem(String serviceItemId, String userId) {
        List<BillTemplate> billTemplates = billTemplateManager.getByFilter("targetId#EQUAL#" + userId);

        //模板id
        String templateId = null;

        //存在模板则直接使用，否则新建模板
        if (billTemplates.size() > 0) {
            //存在模板
            templateId = billTemplates.get(0).getId();
        } else {
            // 1.创建新模板
            BillTemplate billTemplate = new BillTemplate();
            billTemplate.setTargetId(userId);
            billTemplate.setCreateTime(new Date());
            billTemplate.setIsDefault(true);
            billTemplate.setTitle(userId + "_" + new Date());
            billTemplate = billTemplateManager.saveOrUpdate(billTemplate);
            templateId = billTemplate.getId();
        }

        // 2.复制服务项到当前模板
        com.norvalio.main.api.model.billing.template.BillService billService = new com.norvalio.main.api.model.billing.template.BillService();
        billService.setServiceId(serviceItemId);
        billService.setTemplateId(templateId);
        ServiceItem serviceItem = serviceItemManager.getById(serviceItemId);
        billService.setCreateTime(new Date());
        billService.setTitle(serviceItem.getTitle());
        billService.setCategory(serviceItem.getCategory());
        billService.setContent(serviceItem.getContent());
        billServiceManager.saveOrUpdate(billService);


        return billServiceManager.getByFilter("templateId#EQUAL#" + templateId);
    }


    @AuditLog(description = "创建billservice", type = "update")
    public List<com.norvalio.main.api.model.billing.template.BillService> deleteTemplateServiceItem(String billServiceId) {
        com.norvalio.main.api.model.billing.template.BillService billService = billServiceManager.getById(billServiceId);
        billServiceManager.delete(billServiceId);
        return billServiceManager.getByFilter("templateId#EQUAL#" + billService.getTemplateId());
    }

    //=========================================平台层=========================================================

    @AuditLog(description = "创建platform", type = "update")
    public Setting createPlatform(Setting settings) {
        return settingManager.saveOrUpdate(settings);
    }

    @AuditLog(description = "删除platform", type = "update")
    public Setting deletePlatform(String platformId) {
        return settingManager.delete(platformId);
    }

    @AuditLog(description = "更新platform", type = "update")
    public Setting updatePlatform(Setting settings) {
        Setting newSettings = settingManager.copyUpdateProps(settings);
        return settingManager.saveOrUpdate(newSettings);
    }

}
