package com.norvalio.main.graphql.root;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.api.model.resource.GroupDisk;
import com.norvalio.main.api.model.resource.GroupLink;
import com.norvalio.main.api.model.resource.GroupOptimize;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.finance.AccountGenerater;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.resource.GroupAccountManager;
import com.norvalio.main.module.resource.GroupDiskManager;
import com.norvalio.main.module.resource.GroupLinkManager;
import com.norvalio.main.module.resource.GroupOptimizeManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.CloudUtils;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {
    @Autowired
    private GroupOptimizeManager groupOptimizeManager;
    @Autowired
    private GroupDiskManager groupDiskManager;
    /**
     * This is injected as a lazy proxy, so the UserManager bean is only resolved on first use.
     */
    @Autowired @Lazy
    private UserManager userManager;
    @Autowired
    private DiskPackageManager diskPackageManager;
    @Autowired
    private AppServerManager appServerManager;
    @Autowired
    private UserDiskManager userDiskManager;
    @Autowired
    private UserLocalDiskManager userLocalDiskManager;

    @Autowired
    private GroupAccountManager groupAccountManager;

    @Autowired
    private GroupLinkManager groupLinkManager;

    @Autowired
    private AccountGenerater accountGenerater;

    @Autowired
    private UserVmManager userVmManager;

    @Autowired
    private UserAppServerManager userAppServerManager;

    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;

    @Autowired
    private PhysicsServerManager physicsServerManager;

    @Autowired
    private UserCaeAppManager userCaeAppManager;

    
    @AuditLog(description = "设置计费时间", type = "update")
    public UserCaeApp updateBillTimeUserCaeApp(String userCaeAppId, Long billTime) {
        UserCaeApp userCaeApp = userCaeAppManager.getById(userCaeAppId);
        userCaeApp.setBillTime(billTime);
        return userCaeAppManager.saveOrUpdate(userCaeApp);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public UserAppServer updateBillTimeUserAppServer(String userAppServerId, Long billTime) {
        UserAppServer userAppServer = userAppServerManager.getById(userAppServerId);
        userAppServer.setBillTime(billTime);
        return userAppServerManager.saveOrUpdate(userAppServer);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public UserPhysicsServer updateBillTimeUserPhysicsServer(String userPhysicsServerId, Long billTime) {
        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userPhysicsServerId);
        userPhysicsServer.setBillTime(billTime);
        return userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
    }

    /**
     * Makes one record the only master among all records with the same appServerId. Every record
     * in that group is cleared first, the target included, and the target is then saved with
     * master set to true. That final save must come after the loop, or the loop would clear it
     * again.
     */
    @AuditLog(description = "设置主账户", type = "update")
    public UserPhysicsServer updateUserPhysicsServerMaster(String userPhysicsServerId) {
        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userPhysicsServerId);
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + userPhysicsServer.getAppServerId());
        for (UserPhysicsServer server : userPhysicsServers) {
            server.setMaster(false);
            userPhysicsServerManager.saveOrUpdate(server);
        }
        // This runs after the loop so the target's save is the last write for this group.
        userPhysicsServer.setMaster(true);
        return userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
    }

    @AuditLog(description = "设置设备类型", type = "update")
    public PhysicsServer setPhysicsServerModel(String serverId, String modelId) {
        PhysicsServer physicsServer = physicsServerManager.getById(serverId);
        physicsServer.setModelId(modelId);
        return physicsServerManager.saveOrUpdate(physicsServer);
    }

    @AuditLog(description = "设置应用服务器设备类型", type = "update")
    public AppServer setAppServerModel(String serverId, String modelId) {
        AppServer appServer = appServerManager.getById(serverId);
        appServer.setModelId(modelId);
        return appServerManager.saveOrUpdate(appServer);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public UserVm updateBillTimeUserVm(String userVmId, Long billTime) {
        UserVm userVm = userVmManager.getById(userVmId);
        userVm.setBillTime(billTime);
        return userVmManager.saveOrUpdate(userVm);
    }
    

    
    
    @AuditLog(description = "设置计费时间", type = "update")
    public UserDisk updateBillTimeUserDisk(String userDiskId, Long billTime) {
        UserDisk userDisk = userDiskManager.getById(userDiskId);
        userDisk.setBillTime(billTime);
        return userDiskManager.saveOrUpdate(userDisk);
    }

    /**
     * Creates a new local disk with billing not yet started. billTime is null and startBill is
     * false until markBillingUserLocalDisk turns billing on. Discount starts at 1.0.
     */
    @AuditLog(description = "设置计费时间", type = "update")
    public UserLocalDisk createUserLocalDisk(String userId, String parentResourceId, String localDiskPackageId, String billType) {
        User user = userManager.getById(userId);
        UserLocalDisk userLocalDisk = new UserLocalDisk();

        userLocalDisk.setLocalDiskPackageId(localDiskPackageId);
        userLocalDisk.setActive(true);
        userLocalDisk.setUserId(userId);
        userLocalDisk.setCreateTime(new Date());
        userLocalDisk.setDiscount((double) 1.0);
        userLocalDisk.setBillTime(null);
        userLocalDisk.setBillType(billType);
        userLocalDisk.setParentResourceId(parentResourceId);
        userLocalDisk.setStartBill(false);
        userLocalDisk.setUpdateTime(new Date());
        userLocalDisk.setLastOrder(null);
        // Public-cloud users are billed on their own id. All other users are billed on their group
        // id.
        userLocalDisk.setTargetId(CloudUtils.isPublicCloudUser(user)?user.getId():user.getGroupId());

        userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);

        return userLocalDisk;
    }

    /**
     * Inserts or updates the local disk keyed by parentResourceId plus localDiskPackageId. If
     * several records match, only the first one's id is reused. The rest of the record is rebuilt
     * from scratch, so an existing discount, bill time, createTime and lastOrder are reset here,
     * not kept.
     */
    @AuditLog(description = "设置计费时间", type = "update")
    public UserLocalDisk updateUserLocalDisk(String userId, String parentResourceId, String localDiskPackageId, String billType) {

        UserLocalDisk userLocalDisk = new UserLocalDisk();
        // The filter joins "field#EQUAL#value" terms with "_&_".
        List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + parentResourceId + "_&_" + "localDiskPackageId#EQUAL#" + localDiskPackageId);
        if(userLocalDisks.size() > 0) {
            userLocalDisk.setId(userLocalDisks.get(0).getId());
        }

        User user = userManager.getById(userId);
        userLocalDisk.setLocalDiskPackageId(localDiskPackageId);
        userLocalDisk.setActive(true);
        userLocalDisk.setUserId(userId);
        // The createTime is set even when an existing id is reused, so an update also replaces the
        // original creation time.
        userLocalDisk.setCreateTime(new Date());
        userLocalDisk.setDiscount((double) 1.0);
        userLocalDisk.setBillTime(null);
        userLocalDisk.setBillType(billType);
        userLocalDisk.setParentResourceId(parentResourceId);
        userLocalDisk.setStartBill(false);
        userLocalDisk.setUpdateTime(new Date());
        userLocalDisk.setLastOrder(null);
        userLocalDisk.setTargetId(CloudUtils.isPublicCloudUser(user)?user.getId():user.getGroupId());
        userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);


        return userLocalDisk;
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public UserLocalDisk deleteUserLocalDisk(String userLocalDiskId) {
        return userLocalDiskManager.delete(userLocalDiskId);
    }

    /**
     * Starting billing saves the flag first and then runs account generation with the id and the
     * stored bill type. Stopping billing clears billTime and keeps the record active. Account
     * generation does not run when billing stops.
     */
    @AuditLog(description = "设置计费开始与结束", type = "update")
    public UserLocalDisk markBillingUserLocalDisk(String userLocalDiskId, boolean billing) {
        UserLocalDisk userLoccalDisk = userLocalDiskManager.getById(userLocalDiskId);

        userLoccalDisk.setStartBill(billing);
        if(!billing) {
            userLoccalDisk.setBillTime(null);
            userLoccalDisk.setActive(true);
        }

        userLoccalDisk = userLocalDiskManager.saveOrUpdate(userLoccalDisk);

        if(billing) {
            accountGenerater.runUserLocalDiskAccount(userLocalDiskId, userLoccalDisk.getBillType());
        }

        return userLoccalDisk;
    }
    
    
    /**
     * The discount is taken as a double here, so unlike the group variants it is stored without
     * float rounding.
     */
    @AuditLog(description = "设置计费折扣", type = "update")
    public UserLocalDisk updateDiscountUserLocalDisk(String userLocalDiskId, double discount) {
        UserLocalDisk userLoccalDisk = userLocalDiskManager.getById(userLocalDiskId);
    
        userLoccalDisk.setDiscount(discount);
        return userLocalDiskManager.saveOrUpdate(userLoccalDisk);
    }
    
    /**
     * billTime is stored exactly as passed, and a null value clears it.
     */
    @AuditLog(description = "设置计费时间", type = "update")
    public UserLocalDisk updateBillTimeUserLocalDisk(String userLocalDiskId, Long billTime) {
        UserLocalDisk userLocalDisk = userLocalDiskManager.getById(userLocalDiskId);
        userLocalDisk.setBillTime(billTime);
        return userLocalDiskManager.saveOrUpdate(userLocalDisk);
    }

    /**
     * This always inserts a new GroupAccount and never checks for an existing one, so calling it
     * twice for the same group and package creates two records. Billing starts off.
     */
    @AuditLog(description = "设置计费时间", type = "update")
    public GroupAccount adminAssignGroupAccount(String groupId, String userPackageId, Date expireTime, String billType) {
        GroupAccount groupLink = new GroupAccount();
        groupLink.setGroupId(groupId);
        groupLink.setUserPackageId(userPackageId);
        groupLink.setActive(true);
        groupLink.setDiscount(1.0);
        groupLink.setStartBill(false);
        groupLink.setLastOrder(null);
        groupLink.setBillTime(null);
        groupLink.setBillType(billType);
        groupLink.setExpireTime(expireTime);
        groupLink.setUpdateTime(new Date());
        groupLink.setCreateTime(new Date());


        return groupAccountManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public GroupLink adminUnassignGroupLink(String groupLinkId) {

        return groupLinkManager.delete(groupLinkId);
    }

    /**
     * This always inserts a new GroupLink, with the same defaults as adminAssignGroupAccount.
     */
    @AuditLog(description = "设置计费时间", type = "update")
    public GroupLink adminAssignGroupLink(String groupId, String linkPackageId, Date expireTime, String billType) {
        GroupLink groupLink = new GroupLink();
        groupLink.setGroupId(groupId);
        groupLink.setLinkPackageId(linkPackageId);
        groupLink.setActive(true);
        groupLink.setDiscount(1.0);
        groupLink.setStartBill(false);
        groupLink.setLastOrder(null);
        groupLink.setBillTime(null);
        groupLink.setBillType(billType);
        groupLink.setExpireTime(expireTime);
        groupLink.setUpdateTime(new Date());
        groupLink.setCreateTime(new Date());
        return groupLinkManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public GroupAccount adminUnassignGroupAccount(String groupAccountId) {

        return groupAccountManager.delete(groupAccountId);
    }

    /**
     * The billing value is unboxed at the `!billing` check. A null value therefore throws before
     * anything is saved. Unlike the local-disk version, stopping billing here leaves billTime
     * unchanged.
     */
    @AuditLog(description = "设置计费开始", type = "update")
    public GroupAccount markBillingGroupAccount(String groupAccountId, Boolean billing) {
        GroupAccount groupLink = groupAccountManager.getById(groupAccountId);

        groupLink.setStartBill(billing);
        if(!billing) {
            groupLink.setActive(true);
        }

        return groupAccountManager.saveOrUpdate(groupLink);
    }

    /**
     * The Float is unboxed, so a null discount throws before saving. The float is then widened to
     * double, which can change its decimal form: 0.9f is stored as 0.8999999761581421.
     */
    @AuditLog(description = "设置计费", type = "update")
    public GroupAccount updateDiscountGroupAccount(String groupAccountId, Float discount) {
        GroupAccount groupLink = groupAccountManager.getById(groupAccountId);
        groupLink.setDiscount(discount.floatValue());

        return groupAccountManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public GroupAccount updateBillTimeGroupAccount(String groupAccountId, Long billTime) {
        GroupAccount groupLink = groupAccountManager.getById(groupAccountId);
        groupLink.setBillTime(billTime);
        return groupAccountManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费开始", type = "update")
    public GroupLink markBillingGroupLink(String groupLinkId, Boolean billing) {
        GroupLink groupLink = groupLinkManager.getById(groupLinkId);

        groupLink.setStartBill(billing);
        if(!billing) {
            groupLink.setActive(true);
        }

        return groupLinkManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费", type = "update")
    public GroupLink updateDiscountGroupLink(String groupLinkId, Float discount) {
        GroupLink groupLink = groupLinkManager.getById(groupLinkId);
        groupLink.setDiscount(discount.floatValue());

        return groupLinkManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public GroupLink updateBillTimeGroupLink(String groupLinkId, Long billTime) {
        GroupLink groupLink = groupLinkManager.getById(groupLinkId);
        groupLink.setBillTime(billTime);
        return groupLinkManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public GroupOptimize adminUnassignGroupOptimize(String groupOptimizeId) {

        return groupOptimizeManager.delete(groupOptimizeId);
    }

    /**
     * This always inserts a new GroupOptimize, with the same defaults as adminAssignGroupAccount.
     */
    @AuditLog(description = "设置计费时间", type = "update")
    public GroupOptimize adminAssignGroupOptimize(String groupId, String optimizePackageId, Date expireTime, String billType) {
        GroupOptimize groupLink = new GroupOptimize();
        groupLink.setGroupId(groupId);
        groupLink.setOptimizePackageId(optimizePackageId);
        groupLink.setActive(true);
        groupLink.setDiscount(1.0);
        groupLink.setStartBill(false);
        groupLink.setLastOrder(null);
        groupLink.setBillTime(null);
        groupLink.setBillType(billType);
        groupLink.setExpireTime(expireTime);
        groupLink.setUpdateTime(new Date());
        groupLink.setCreateTime(new Date());

        return groupOptimizeManager.saveOrUpdate(groupLink);
    }

    /**
     * A null billing value throws at the `!billing` check. billTime is left unchanged.
     */
    @AuditLog(description = "设置计费开始", type = "update")
    public GroupOptimize markBillingGroupOptimize(String groupOptimizeId, Boolean billing) {
        GroupOptimize groupLink = groupOptimizeManager.getById(groupOptimizeId);

        groupLink.setStartBill(billing);
        if(!billing) {
            groupLink.setActive(true);
        }

        return groupOptimizeManager.saveOrUpdate(groupLink);
    }

    /**
     * A null discount throws. A float value widens to double with float precision; for example,
     * 0.9f becomes 0.8999999761581421.
     */
    @AuditLog(description = "设置计费", type = "update")
    public GroupOptimize updateDiscountGroupOptimize(String groupOptimizeId, Float discount) {
        GroupOptimize groupLink = groupOptimizeManager.getById(groupOptimizeId);
        groupLink.setDiscount(discount.floatValue());

        return groupOptimizeManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public GroupOptimize updateBillTimeGroupOptimize(String groupOptimizeId, Long billTime) {
        GroupOptimize groupLink = groupOptimizeManager.getById(groupOptimizeId);
        groupLink.setBillTime(billTime);
        return groupOptimizeManager.saveOrUpdate(groupLink);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public GroupDisk adminUnassignGroupDisk(String groupDiskId) {

        return groupDiskManager.delete(groupDiskId);
    }

    /**
     * Keeps one GroupDisk per group: the first record found for the group is updated, and a new
     * one is created only when none exists. The disk size is always taken from the package, so the
     * package must exist.
     */
    @AuditLog(description = "设置计费时间", type = "update")
    public GroupDisk adminAssignGroupDisk(String groupId, String diskPackageId, Date expireTime, String billType) {

        DiskPackage diskPackage = diskPackageManager.getById(diskPackageId);

        List<GroupDisk> groupDisks = groupDiskManager.getByFilter("groupId#EQUAL#" + groupId );
        GroupDisk groupDisk = null;
        if(groupDisks.size() > 0) {
            groupDisk = groupDisks.get(0);
            // The previous package is recorded only when the package actually changes, compared
            // case-insensitively. Assigning the same package again keeps the older
            // lastDiskPackageId.
            if(groupDisk.getDiskPackageId().compareToIgnoreCase(diskPackageId) != 0) {
                groupDisk.setLastDiskPackageId(groupDisk.getDiskPackageId());
            }
            // On an existing record, discount, startBill, active and trial are left as they were.
            // Only the fields below are refreshed.
            groupDisk.setDiskPackageId(diskPackageId);
            groupDisk.setLastOrder(null);
            groupDisk.setSize(diskPackage.getSize());
            groupDisk.setBillType(billType);
            groupDisk.setExpireTime(expireTime);
            groupDisk.setUpdateTime(new Date());
            groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
        } else {
            groupDisk = new GroupDisk();
            groupDisk.setDiskPackageId(diskPackageId);
            groupDisk.setLastDiskPackageId(null);
            groupDisk.setDiscount(1.0);
            groupDisk.setStartBill(false);
            groupDisk.setSize(diskPackage.getSize());
            groupDisk.setGroupId(groupId);
            groupDisk.setBillType(billType);
            groupDisk.setActive(true);
            groupDisk.setTrial(false);
            groupDisk.setLastOrder(null);
            groupDisk.setStatus("配额购买成功");
            groupDisk.setExpireTime(expireTime);
            groupDisk.setUpdateTime(new Date());
            groupDisk.setCreateTime(new Date());
            groupDisk = groupDiskManager.saveOrUpdate(groupDisk);
        }

        return groupDisk;
    }

    /**
     * A null billing value throws at the `!billing` check, before saving.
     */
    @AuditLog(description = "设置计费开始", type = "update")
    public GroupDisk markBillingGroupDisk(String groupDiskId, Boolean billing) {
        GroupDisk groupDisk = groupDiskManager.getById(groupDiskId);

        groupDisk.setStartBill(billing);
        if(!billing) {
            groupDisk.setActive(true);
        }

        return groupDiskManager.saveOrUpdate(groupDisk);
    }

    /**
     * A null discount throws. The float is widened to double as in updateDiscountGroupAccount.
     */
    @AuditLog(description = "设置计费", type = "update")
    public GroupDisk updateDiscountGroupDisk(String groupDiskId, Float discount) {
        GroupDisk groupDisk = groupDiskManager.getById(groupDiskId);
        groupDisk.setDiscount(discount.floatValue());

        return groupDiskManager.saveOrUpdate(groupDisk);
    }

    @AuditLog(description = "设置计费时间", type = "update")
    public GroupDisk updateBillTimeGroupDisk(String groupDiskId, Long billTime) {
        GroupDisk groupDisk = groupDiskManager.getById(groupDiskId);
        groupDisk.setBillTime(billTime);
        return groupDiskManager.saveOrUpdate(groupDisk);
    }

}
