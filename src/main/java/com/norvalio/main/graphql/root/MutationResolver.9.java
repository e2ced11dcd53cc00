package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.billing.account.DisWaterBills;
import com.norvalio.main.api.model.billing.account.Income;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.protal.Announcement;
import com.norvalio.main.api.model.protal.AnnouncementUsers;
import com.norvalio.main.api.model.protal.Case;
import com.norvalio.main.api.model.protal.News;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.infrastructure.InfrastructureService;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.graphql.input.PurchaseInput;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.billing.DisWaterBillsManager;
import com.norvalio.main.module.billing.IncomeManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.protal.AnnouncementManager;
import com.norvalio.main.module.protal.AnnouncementUsersManager;
import com.norvalio.main.module.protal.CaseManager;
import com.norvalio.main.module.protal.NewsManager;
import com.norvalio.main.module.resource.UserAppLicenseManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    private static final Logger logger = LoggerFactory.getLogger(MutationResolver.class);

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private AppServerManager appServerManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    @Autowired
    private IncomeManager incomeManager;

    @Autowired
    private CloudOrderManager orderManager;

    @Autowired
    private WaterBillsManager waterBillsManager;

    @Autowired
    private DisWaterBillsManager disWaterBillsManager;

    @Autowired
    private UserAppManager userAppManager;

    @Autowired
    private UserAppLicenseManager userAppLicenseManager;

    @Autowired
    private UserVmManager userVmManager;

    @Autowired
    private UserAppServerManager userAppServerManager;

    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;

    @Autowired
    private CloudOrderManager cloudOrderManager;

    @Autowired
    private OrderService orderService;

    @Autowired
    private AnnouncementManager announcementManager;

    @Autowired
    private AnnouncementUsersManager announcementUsersManager;

    @Autowired
    private CaseManager caseManager;

    @Autowired
    private NewsManager newsManager;

    @Autowired
    private InfrastructureService infrastructureService;

    //======================Order/Server维护
    @AuditLog(description = "创建Order", type = "update")
    public CloudOrder createOrder(PurchaseInput input) {
        User user = userManager.getById(input.getUserId());
        CloudOrder order = orderService.createOrder(input.getProductCode(),
                input.getProductAction(),
                user,
                input.getChargeType(),
                input.getPeriod(),
                input.getResourceId(),
                input.getPayload(),
                input.getMoney(),
                input.isPreOrder(),
                input.isTrail());

        return cloudOrderManager.saveOrUpdate(order);
    }

    @AuditLog(description = "续订Order", type = "update")
    public CloudOrder extensionOrder(PurchaseInput input) {
        User user = userManager.getById(input.getUserId());
        CloudOrder order = orderService.createOrder(input.getProductCode(),
                input.getProductAction(),
                user,
                input.getChargeType(),
                input.getPeriod(),
                input.getResourceId(),
                input.getPayload(),
                input.getMoney(),
                input.isPreOrder(),
                input.isTrail());

        return cloudOrderManager.saveOrUpdate(order);
    }

    @AuditLog(description = "删除Order", type = "update")
    public CloudOrder updateOrder(CloudOrder order) {
        CloudOrder newOrder = orderManager.copyUpdateProps(order);
        return orderManager.saveOrUpdate(newOrder);
    }

    @AuditLog(description = "更新Order", type = "update")
    public CloudOrder deleteOrder(String orderId) {
        return orderManager.delete(orderId);
    }

    @AuditLog(description = "更新Order", type = "update")
    public List<CloudOrder> paymentOrders(List<CloudOrder> orders) {
        return orderManager.paymentOrders(orders);
    }

    @AuditLog(description = "取消Order", type = "update")
    public List<CloudOrder> cancelOrders(List<CloudOrder> orders) {
        List<CloudOrder> results = new ArrayList<>();
        for (CloudOrder order : orders) {
            order.setStatus("cancel_payment");
            CloudOrder newOrder = orderManager.copyUpdateProps(order);
            results.add(orderManager.saveOrUpdate(newOrder));
        }
        return results;
    }
    
    // ======================APP TRAIL/INSTLL

    @AuditLog(description = "試用APP", type = "update")
    public RdApp trailAppResource(String appId, String userId) {
        return orderService.trailAppOrders(appId, userId);
    }

    @AuditLog(description = "安装自有APP", type = "update")
    public RdApp installAppResource(String appId, String userId) {
        return orderService.installAppOrders(appId, userId);
    }

    @AuditLog(description = "安装自有CAEAPP", type = "update")
    public CaeApp installCaeAppResource(String appId, String userId) {
        return orderService.installCaeAppOrders(appId, userId);
    }

    @AuditLog(description = "移除APP", type = "update")
    public String releaseAppResource(String appId, String userId) {
        return orderManager.releaseAppOrders(appId, userId);
    }

    @AuditLog(description = "試用CAE APP", type = "update")
    public CaeApp trailCaeAppResource(String appId, String userId) {
        return orderService.trailCaeAppOrders(appId, userId);
    }

    @AuditLog(description = "移除CAE APP", type = "update")
    public String releaseCaeAppResource(String appId, String userId) {
        return orderManager.releaseCaeAppOrders(appId, userId);
    }

    @AuditLog(description = "创建WaterBills", type = "update")
    public WaterBills createWaterBill(WaterBills waterBill) {
        return waterBillsManager.saveOrUpdate(waterBill);
    }

    @AuditLog(description = "删除WaterBills", type = "update")
    public WaterBills updateWaterBill(WaterBills waterBill) {
        WaterBills newWaterBill = waterBillsManager.copyUpdateProps(waterBill);
        return waterBillsManager.saveOrUpdate(newWaterBill);
    }

    @AuditLog(description = "更新WaterBills", type = "update")
    public WaterBills deleteWaterBill(String waterBillId) {
        return waterBillsManager.delete(waterBillId);
    }

    @AuditLog(description = "创建DisWaterBills", type = "update")
    public DisWaterBills createDisWaterBill(DisWaterBills waterBill) {
        List<Income> incomes = incomeManager.getByFilter("targetId#EQUAL#" + waterBill.getUserId());
        if (incomes.isEmpty()) {
            Income account = new Income();
            account.setTargetId(waterBill.getUserId());
            account.setBalance(waterBill.getMoney());
            incomeManager.saveOrUpdate(account);
            waterBill.setBalance(account.getBalance());
        } else {
            Income account = incomes.get(0);
            if (waterBill.getCtype().compareToIgnoreCase("income") == 0) {
                account.setBalance(waterBill.getMoney() + account.getBalance());
            } else {
                account.setBalance(account.getBalance() - waterBill.getMoney());
            }
            incomeManager.saveOrUpdate(account);
            waterBill.setBalance(account.getBalance());
        }
        return disWaterBillsManager.saveOrUpdate(waterBill);
    }

    @AuditLog(description = "删除DisWaterBills", type = "update")
    public DisWaterBills updateDisWaterBill(DisWaterBills waterBill) {
        DisWaterBills newWaterBill = disWaterBillsManager.copyUpdateProps(waterBill);
        return disWaterBillsManager.saveOrUpdate(newWaterBill);
    }

    @AuditLog(description = "更新DisWaterBills", type = "update")
    public DisWaterBills deleteDisWaterBill(String waterBillId) {
        return disWaterBillsManager.delete(waterBillId);
    }

    @AuditLog(description = "创建announcement", type = "update")
    public Announcement createAnnouncement(Announcement announcement) {

        //触发邮件和系统消息
        //先判断所有用户还是选定用户 获得需要触发邮件和消息的用户list
        List<User> reportUsers = new ArrayList<>();
        if (announcement.getAllUsers()) {
            //所有用户>服务管理员+服务人员+拥有虚拟机、物理机、应用服务器、应用或应用许可的用户
            List<User> businessAdmins = CloudUtils.getUsersWithRole("服务管理员");
            List<User> businessMembers = CloudUtils.getUsersWithRole("服务人员");
            CloudUtils.getUsersWithRole("运营经理");

            List<UserVm> userVmList = userVmManager.getByFilter(null, null);
            List<String> userId_userVmList = userVmList.stream().map(userVm -> userVm.getUserId()).collect(Collectors.toList());
            List<User> userList_userVm = userManager.getByFilter("id#IN#" + StringUtil.join(userId_userVmList));

            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter(null, null);
            List<String> userId_userPhysicsServers = userPhysicsServers.stream().map(userPhysicsServer -> userPhysicsServer.getUserId()).collect(Collectors.toList());
            List<User> userList_userPhysicsServers = userManager.getByFilter("id#IN#" + StringUtil.join(userId_userPhysicsServers));

            List<UserAppServer> userAppServers = userAppServerManager.getByFilter(null, null);
            List<String> userId_userAppServers = userAppServers.stream().map(userAppServer -> userAppServer.getUserId()).collect(Collectors.toList());
            List<User> userList_userAppServers = userManager.getByFilter("id#IN#" + StringUtil.join(userId_userAppServers));

            List<UserApp> userApps = userAppManager.getByFilter(null, null);
            List<String> userId_userApps = userApps.stream().map(userApp -> userApp.getUserId()).collect(Collectors.toList());
            List<User> userList_userApps = userManager.getByFilter("id#IN#" + StringUtil.join(userId_userApps));

            List<UserAppLicense> userAppLicenses = userAppLicenseManager.getByFilter(null, null);
            List<String> userId_userAppLicenses = userAppLicenses.stream().map(userAppLicense -> userAppLicense.getUserId()).collect(Collectors.toList());
            List<User> userList_userAppLicenses = userManager.getByFilter("id#IN#" + StringUtil.join(userId_userAppLicenses));

            reportUsers.addAll(userList_userVm);
            reportUsers.addAll(userList_userApps);
            reportUsers.addAll(userList_userAppLicenses);
            reportUsers.addAll(userList_userAppServers);
            reportUsers.addAll(userList_userPhysicsServers);
            reportUsers.addAll(businessAdmins);
            reportUsers.addAll(businessMembers);
        } else {
            //选择 触发邮件
            List<User> userList = userManager.getByFilter("id#IN#" + announcement.getSelectUsers());
            reportUsers.addAll(userList);
        }

        //发送邮件
        for (User user : reportUsers) {
            EmailTemplate.sendAnnouncementNotify(user, announcement.getTitle(), announcement.getDescri(), announcement.getCreateTime().toString(), null);
        }

        //触发系统消息
        MessageBuilder.MESSAGE("announcement_notify")
                .setTitleFormat(announcement.getTitle())
                .setMessageFormat(announcement.getDescri())
                .report(reportUsers);

        Announcement result = announcementManager.saveOrUpdate(announcement);
        if (!announcement.getAllUsers()) {
            for (User reportUser : reportUsers) {
                AnnouncementUsers announcementUsers = new AnnouncementUsers();
                announcementUsers.setUser(reportUser.getId());
                announcementUsers.setReadFlag(false);
                announcementUsers.setAnnouncementId(result.getId());
                announcementUsersManager.saveOrUpdate(announcementUsers);
            }
        }

        return result;
    }

    @AuditLog(description = "删除announcement", type = "update")
    public Announcement deleteAnnouncement(String announcementId) {
        return announcementManager.delete(announcementId);
    }

    @AuditLog(description = "更新announcement", type = "update")
    public Announcement updateAnnouncement(Announcement announcement) {
        Announcement newAnouncement = announcementManager.copyUpdateProps(announcement);
        return announcementManager.saveOrUpdate(newAnouncement);
    }

    @AuditLog(description = "创建case", type = "update")
    public Case createCase(Case cases) {
        caseManager.saveOrUpdate(cases);
        String destDirName = FileHelper.join(systemConfig.getEditorPages(), cases.getId());
        File dir = new File(destDirName);
        if (dir.exists()) {
            logger.warn("创建目录" + destDirName + "失败，目标目录已经存在");
        }
        // 创建目录
        if (dir.mkdirs()) {
            // 生成目录文件
            MakeHtml(systemConfig.getEditorTemplate(), destDirName, "index");
            logger.info("创建目录" + destDirName + "成功！");
        } else {
            logger.warn("创建目录" + destDirName + "失败！");
        }
        return cases;
    }

    @AuditLog(description = "删除case", type = "update")
    public Case deleteCase(String caseId) {
        try {
            String destDirName = FileHelper.join(systemConfig.getEditorPages(), caseId);
            File pageDir = new File(destDirName);
            if (pageDir.exists() && isInsideDir(systemConfig.getEditorPages(), pageDir)) {
                FileUtils.forceDelete(pageDir);
            }

            String publishDirName = FileHelper.join(systemConfig.getEditorPublish(), caseId);
            File publishDir = new File(publishDirName);
            if (publishDir.exists() && isInsideDir(systemConfig.getEditorPublish(), publishDir)) {
                FileUtils.forceDelete(publishDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return caseManager.delete(caseId);
    }

    @AuditLog(description = "更新case", type = "update")
    public Case updateCase(Case cases) {
        Case newCases = caseManager.copyUpdateProps(cases);
        return caseManager.saveOrUpdate(newCases);
    }

    @AuditLog(description = "创建news", type = "update")
    public News createNews(News news) {
        newsManager.saveOrUpdate(news);
        String destDirName = FileHelper.join(systemConfig.getEditorPages(), news.getId());
        File dir = new File(destDirName);
        if (dir.exists()) {
            logger.warn("创建目录" + destDirName + "失败，目标目录已经存在");
        }
        // 创建目录
        if (dir.mkdirs()) {
            // 生成目录文件
            MakeHtml(systemConfig.getEditorTemplate(), destDirName, "index");
            logger.info("创建目录" + destDirName + "成功！");
        } else {
            logger.warn("创建目录" + destDirName + "失败！");
        }
        return news;
    }

    @AuditLog(description = "删除news", type = "update")
    public News deleteNews(String id) {
        try {
            String destDirName = FileHelper.join(systemConfig.getEditorPages(), id);
            File pageDir = new File(destDirName);
            if (pageDir.exists() && isInsideDir(systemConfig.getEditorPages(), pageDir)) {
                FileUtils.forceDelete(pageDir);
            }

            String publishDirName = FileHelper.join(systemConfig.getEditorPublish(), id);
            File publishDir = new File(publishDirName);
            if (publishDir.exists() && isInsideDir(systemConfig.getEditorPublish(), publishDir)) {
                FileUtils.forceDelete(publishDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newsManager.delete(id);
    }

    private static boolean isInsideDir(String baseDir, File target) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File file = target.getCanonicalFile();
        return !file.equals(base) && file.toPath().startsWith(base.toPath());
    }

    @AuditLog(description = "更新news", type = "update")
    public News updateNews(News news) {
        News news1 = newsManager.copyUpdateProps(news);
        return newsManager.saveOrUpdate(news1);
    }

    /**
     * 生成静态页面
     *
     * @param templateFilePath 模板文件路径
     * @param desPath          生成静态页面路径
     * @param fileName         生成的静态页面名称
     */
    public static void MakeHtml(String templateFilePath, String desPath, String fileName) {
        try {
            // 复制模板文件
            File fileinputstream = new File(templateFilePath);
            File fileouttstream = new File(FileHelper.join(desPath, fileName + ".html"));
            FileUtils.copyFile(fileinputstream, fileouttstream);
            String command = "chmod 777 -R " + fileouttstream.getPath();
            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }




    //======================私有云控制台

    @AuditLog(description = "同步应用服务器列表以及应用", type = "update")
    public WiseServer syncAppServers(String wiseServerId) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
        if (bean != null) {
            infrastructureService.getWiseOSContext().syncWiseServerAppServer(wiseServer, bean);
        }

        return wiseServer;
    }

    @AuditLog(description = "同步虚拟机列表", type = "update")
    public WiseServer syncVirtualMachines(String wiseServerId) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
        if (bean != null) {
            infrastructureService.getWiseOSContext().syncWiseServerHost(wiseServer, bean);
        }

        return wiseServer;
    }

    @AuditLog(description = "同步物理机列表", type = "update")
    public WiseServer syncPhysicsServers(String wiseServerId) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
        if (bean != null) {
            infrastructureService.getWiseOSContext().syncWiseServerPool(wiseServer, bean);
        }

        return wiseServer;
    }


    @AuditLog(description = "同步物理机列表", type = "update")
    public WiseServer syncVmTemplates(String wiseServerId) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
        if (bean != null) {
            infrastructureService.getWiseOSContext().syncVmTemplate(wiseServer, bean);
        }

        return wiseServer;
    }
    
    @AuditLog(description = "更新应用服务器", type = "update")
    public AppServer updateAppServer(AppServer appServer) {
        AppServer appServer_new = appServerManager.getById(appServer.getId());
        appServer_new.setModelId(appServer.getModelId());
        appServer_new.setSerialNum(appServer.getSerialNum());

        return appServerManager.saveOrUpdate(appServer_new);
    }

    @AuditLog(description = "更新应用服务器", type = "update")
    public AppServer updateAppServerPrivate(String appServerId, Boolean isPrivate) {
        AppServer appServer = appServerManager.getById(appServerId);
        appServer.setIsPrivate(isPrivate);
        return appServerManager.saveOrUpdate(appServer);
    }

    @AuditLog(description = "更新应用服务器", type = "update")
    public WiseServer updateWiseServerPrivate(String wiseServerId, Boolean isPrivate) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        wiseServer.setIsPrivate(isPrivate);
        return wiseServerManager.saveOrUpdate(wiseServer);
    }

    @AuditLog(description = "更新应用服务器", type = "update")
    public WiseServer updateWiseServerAvaliable(String wiseServerId, Boolean avaliable) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        wiseServer.setAvaliable(avaliable);
        return wiseServerManager.saveOrUpdate(wiseServer);
    }
}
