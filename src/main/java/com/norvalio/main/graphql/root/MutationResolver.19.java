package com.norvalio.main.graphql.root;

import com.norvalio.main.api.model.billing.price.RdAppDisPrice;
import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.billing.price.UserDisPrice;
import com.norvalio.main.api.model.billing.price.UserPrice;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.console.WiseServerNetwork;
import com.norvalio.main.api.model.console.WiseServerSoftware;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.graphql.input.CreatePhysicsServerInput;
import com.norvalio.main.graphql.input.UpdatePhysicsServerInput;
import com.norvalio.main.module.billing.price.RdAppDisPriceManager;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.module.billing.price.UserDisPriceManager;
import com.norvalio.main.module.billing.price.UserPriceManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.BindPackageManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.console.LinkPackageManager;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.RdAppModelManager;
import com.norvalio.main.module.console.ServerNetworkManager;
import com.norvalio.main.module.console.ServerSoftwareManager;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {
    private static final Logger logger = LoggerFactory.getLogger(MutationResolver.class);
    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;
    @Autowired
    private UserPackageManager userPackageManager;
    @Autowired
    private LinkPackageManager linkPackageManager;
    @Autowired
    private DiskPackageManager diskPackageManager;
    @Autowired
    private LocalDiskPackageManager localDiskPackageManager;
    @Autowired
    private OptimizePackageManager optimizePackageManager;
    @Autowired
    private BindPackageManager bindPackageManager;
    @Autowired
    private UserPriceManager userPriceManager;
    @Autowired
    private UserDisPriceManager userDisPriceManager;
    @Autowired
    private RdAppPriceManager rdAppPriceManager;
    @Autowired
    private RdAppDisPriceManager rdAppDisPriceManager;
    @Autowired
    private OrderAppManager orderAppManager;
    @Autowired
    private AppServerModelManager appServerModelManager;
    @Autowired
    private RdAppModelManager rdAppModelManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;
    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private PhysicsServerPoolManager physicsServerPoolManager;
    @Autowired
    private ServerNetworkManager serverNetworkManager;
    @Autowired
    private ServerSoftwareManager serverSoftwareManager;

    /**
     * Updates discount prices in a batch and returns the saved records in input order. An empty
     * list gives an empty result.
     */
    @AuditLog(description = "batchUpdateUserDisPrice", type = "update")
    public List<UserDisPrice> batchUpdateUserDisPrice(List<UserDisPrice> userDisPrices) {
        List<UserDisPrice> result = new ArrayList<>();
        for (UserDisPrice vmDisPrice : userDisPrices) {
            // 用id或者accountId作为筛选条件
            if (vmDisPrice.getId() == null || StringUtils.isEmpty(vmDisPrice.getId())) {
                // With no id given, the record is located by accountId so that an existing
                // discount price for that account is updated. The first match is used. If there is
                // no match, the record goes to saveOrUpdate with its id still empty.
                List<UserDisPrice> target = userDisPriceManager.getByFilter("accountId#EQUAL#" + vmDisPrice.getAccountId());
                if (target.size() > 0) {
                    vmDisPrice.setId(target.get(0).getId());
                }
            }
            // The update goes through copyUpdateProps before saving, as in the other update
            // mutations. Create mutations save the input as it is.
            UserDisPrice newVmDisPrice = userDisPriceManager.copyUpdateProps(vmDisPrice);
            result.add(userDisPriceManager.saveOrUpdate(newVmDisPrice));
        }
        return result;
    }

    @AuditLog(description = "deleteUserPrice", type = "update")
    public UserPrice deleteUserPrice(String userPriceId) {
        return userPriceManager.delete(userPriceId);
    }


    // 应用软件模块化
    @AuditLog(description = "创建appServerModel", type = "update")
    public AppServerModel createAppServerModel(AppServerModel appServerModel) {
        return appServerModelManager.saveOrUpdate(appServerModel);
    }

    @AuditLog(description = "删除appServerModel", type = "update")
    public AppServerModel deleteAppServerModel(String appServerModelId) {
        return appServerModelManager.delete(appServerModelId);
    }

    @AuditLog(description = "更新appServerModel", type = "update")
    public AppServerModel updateAppServerModel(AppServerModel appServerModel) {
        AppServerModel newAppServerModel = appServerModelManager.copyUpdateProps(appServerModel);
        return appServerModelManager.saveOrUpdate(newAppServerModel);
    }

    // 应用软件对应服务器
    @AuditLog(description = "创建virtualMachineModel", type = "update")
    public VirtualMachineModel createVirtualMachineModel(VirtualMachineModel virtualMachineModel) {
        return virtualMachineModelManager.saveOrUpdate(virtualMachineModel);
    }

    @AuditLog(description = "删除virtualMachineModel", type = "update")
    public VirtualMachineModel deleteVirtualMachineModel(String virtualMachineModelId) {
        return virtualMachineModelManager.delete(virtualMachineModelId);
    }

    @AuditLog(description = "更新virtualMachineModel", type = "update")
    public VirtualMachineModel updateVirtualMachineModel(VirtualMachineModel virtualMachineModel) {
        VirtualMachineModel newVirtualMachineModel = virtualMachineModelManager.copyUpdateProps(virtualMachineModel);
        return virtualMachineModelManager.saveOrUpdate(newVirtualMachineModel);
    }

    @AuditLog(description = "创建RdAppModel", type = "update")
    public RdAppModel createRdAppModel(RdAppModel rdAppModel) {
        return rdAppModelManager.saveOrUpdate(rdAppModel);
    }

    /**
     * Rows keyed by this app's id are removed first: order apps, then prices, then discount
     * prices. The model itself is deleted last. Filters use the "field#EQUAL#value" form.
     */
    @AuditLog(description = "删除RdAppModel", type = "update")
    public RdAppModel deleteRdAppModel(String rdAppModelId) {
        List<OrderApp> orderApps = orderAppManager.getByFilter("appId#EQUAL#" + rdAppModelId);
        orderAppManager.deleteAll(orderApps);
        List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + rdAppModelId);
        rdAppPriceManager.deleteAll(rdAppPrices);
        List<RdAppDisPrice> rdAppDisPrices = rdAppDisPriceManager.getByFilter("appId#EQUAL#" + rdAppModelId);
        rdAppDisPriceManager.deleteAll(rdAppDisPrices);
        return rdAppModelManager.delete(rdAppModelId);
    }

    @AuditLog(description = "更新RdAppModel", type = "update")
    public RdAppModel updateRdAppModel(RdAppModel rdAppModel) {
        RdAppModel newRdAppModel = rdAppModelManager.copyUpdateProps(rdAppModel);
        return rdAppModelManager.saveOrUpdate(newRdAppModel);
    }

    @AuditLog(description = "创建wiseServer网络", type = "update")
    public WiseServerNetwork createNetwork(WiseServerNetwork wiseServerNetwork) {
        return serverNetworkManager.saveOrUpdate(wiseServerNetwork);
    }

    @AuditLog(description = "删除wiseServer网络", type = "update")
    public WiseServerNetwork deleteNetwork(String id) {
        return serverNetworkManager.delete(id);
    }

    @AuditLog(description = "编辑wiseServer网络", type = "update")
    public WiseServerNetwork updateNetwork(WiseServerNetwork wiseServerNetwork) {
        WiseServerNetwork newWiseServerNetwork = serverNetworkManager.copyUpdateProps(wiseServerNetwork);
        return serverNetworkManager.saveOrUpdate(newWiseServerNetwork);
    }

    @AuditLog(description = "创建wiseServer软件", type = "update")
    public WiseServerSoftware createSoftware(WiseServerSoftware wiseServerSoftware) {
        return serverSoftwareManager.saveOrUpdate(wiseServerSoftware);
    }

    @AuditLog(description = "删除wiseServer软件", type = "update")
    public WiseServerSoftware deleteSoftware(String id) {
        return serverSoftwareManager.delete(id);
    }

    @AuditLog(description = "编辑wiseServer软件", type = "update")
    public WiseServerSoftware updateSoftware(WiseServerSoftware wiseServerSoftware) {
        WiseServerSoftware newWiseServerSoftware = serverSoftwareManager.copyUpdateProps(wiseServerSoftware);
        return serverSoftwareManager.saveOrUpdate(newWiseServerSoftware);
    }

    @AuditLog(description = "创建Diskpackage", type = "update")
    public DiskPackage createDiskPackage(DiskPackage diskPackage) {
        return diskPackageManager.saveOrUpdate(diskPackage);
    }

    @AuditLog(description = "删除Diskpackage", type = "update")
    public DiskPackage deleteDiskPackage(String diskPackageId) {
        return diskPackageManager.delete(diskPackageId);
    }

    @AuditLog(description = "编辑Diskpackage", type = "update")
    public DiskPackage updateDiskPackage(DiskPackage diskPackage) {
        DiskPackage newDiskPackage = diskPackageManager.copyUpdateProps(diskPackage);
        return diskPackageManager.saveOrUpdate(newDiskPackage);
    }

    @AuditLog(description = "创建LocalDiskpackage", type = "update")
    public LocalDiskPackage createLocalDiskPackage(LocalDiskPackage localDiskPackage) {
        return localDiskPackageManager.saveOrUpdate(localDiskPackage);
    }

    @AuditLog(description = "删除LocalDiskpackage", type = "update")
    public LocalDiskPackage deleteLocalDiskPackage(String localDiskPackageId) {
        return localDiskPackageManager.delete(localDiskPackageId);
    }

    @AuditLog(description = "编辑LocalDiskpackage", type = "update")
    public LocalDiskPackage updateLocalDiskPackage(LocalDiskPackage localDiskPackage) {
        LocalDiskPackage newLocalDiskPackage = localDiskPackageManager.copyUpdateProps(localDiskPackage);
        return localDiskPackageManager.saveOrUpdate(newLocalDiskPackage);
    }

    @AuditLog(description = "创建Bindpackage", type = "update")
    public BindPackage createBindPackage(BindPackage bindPackage) {
        return bindPackageManager.saveOrUpdate(bindPackage);
    }

    @AuditLog(description = "删除Bindpackage", type = "update")
    public BindPackage deleteBindPackage(String bindPackageId) {
        return bindPackageManager.delete(bindPackageId);
    }

    @AuditLog(description = "编辑Bindpackage", type = "update")
    public BindPackage updateBindPackage(BindPackage bindPackage) {
        BindPackage newBindPackage = bindPackageManager.copyUpdateProps(bindPackage);
        return bindPackageManager.saveOrUpdate(newBindPackage);
    }

    @AuditLog(description = "创建Optimizepackage", type = "update")
    public OptimizePackage createOptimizePackage(OptimizePackage optimizePackage) {
        return optimizePackageManager.saveOrUpdate(optimizePackage);
    }

    @AuditLog(description = "删除Optimizepackage", type = "update")
    public OptimizePackage deleteOptimizePackage(String optimizePackageId) {
        return optimizePackageManager.delete(optimizePackageId);
    }

    @AuditLog(description = "编辑Optimizepackage", type = "update")
    public OptimizePackage updateOptimizePackage(OptimizePackage optimizePackage) {
        OptimizePackage newOptimizePackage = optimizePackageManager.copyUpdateProps(optimizePackage);
        return optimizePackageManager.saveOrUpdate(newOptimizePackage);
    }

    @AuditLog(description = "创建Linkpackage", type = "update")
    public LinkPackage createLinkPackage(LinkPackage linkPackage) {
        return linkPackageManager.saveOrUpdate(linkPackage);
    }

    @AuditLog(description = "删除Linkpackage", type = "update")
    public LinkPackage deleteLinkPackage(String linkPackageId) {
        return linkPackageManager.delete(linkPackageId);
    }

    @AuditLog(description = "编辑Linkpackage", type = "update")
    public LinkPackage updateLinkPackage(LinkPackage linkPackage) {
        LinkPackage newLinkPackage = linkPackageManager.copyUpdateProps(linkPackage);
        return linkPackageManager.saveOrUpdate(newLinkPackage);
    }

    @AuditLog(description = "创建Userpackage", type = "update")
    public UserPackage createUserPackage(UserPackage userPackage) {
        return userPackageManager.saveOrUpdate(userPackage);
    }

    @AuditLog(description = "删除Userpackage", type = "update")
    public UserPackage deleteUserPackage(String userPackageId) {
        return userPackageManager.delete(userPackageId);
    }

    @AuditLog(description = "编辑Userpackage", type = "update")
    public UserPackage updateUserPackage(UserPackage userPackage) {
        UserPackage newUserPackage = userPackageManager.copyUpdateProps(userPackage);
        return userPackageManager.saveOrUpdate(newUserPackage);
    }

    /**
     * Creates a remote desktop pool with one physics server on the given WiseServer, then mirrors
     * both locally as a PhysicsServerPool and a PhysicsServer. All remote calls use the MANAGE
     * access mode and the token from a fresh login.
     */
    @AuditLog(description = "创建PhysicsServer", type = "update")
    public PhysicsServer createPhysicsServer(CreatePhysicsServerInput server) {
        // This stays null unless both remote steps succeed. Callers get null for a failed login, a
        // failed pool creation or a failed server creation alike.
        PhysicsServer physicsServer = null;
        WiseServer wiseServer = wiseServerManager.getById(server.getWiseServerId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,
                wiseServer,
                wiseServer.getUsername(), wiseServer.getPassword());
        if (bean == null) {
            logger.error("executing... {} error!", this.getClass().getSimpleName());
            return null;
        }
        WiseOSHelper.CreateDesktopPoolsResult result = wiseOSHelper.createDesktopPool(AccessMode.MANAGE, wiseServer,
                bean.getAtoken(), server.getPoolName(), 1, server.getNote(), -1);
        if (result != null && result.isSuccess()) {
            // The remote pool must exist before a server can be added to it, because its remote id
            // from result.getData() is passed as the last argument. If this call fails, no local
            // records are written.
            WiseOSHelper.CreateDesktopPoolServersResult response = wiseOSHelper.createPoolDesktop(
                    AccessMode.MANAGE,
                    wiseServer,
                    bean.getAtoken(),
                    server.getHostName(),
                    server.getIpAddress(),
                    server.getAdminUser(),
                    server.getAdminPwd(),
                    server.getMaxConnPerUser(),
                    server.getNote(),
                    result.getData().getId());
            if (response != null && response.isSuccess()) {
                // 成功
                PhysicsServerPool pool = new PhysicsServerPool();
                pool.setRemoteId(result.getData().getId());
                pool.setTemplateId(-1L);
                pool.setName(result.getData().getName());
                pool.setNote(result.getData().getNote());
                pool.setConnCount(result.getData().getConnCount());
                pool.setDesktopCount(result.getData().getDesktopCount());
                pool.setMaxConnPerUser(result.getData().getMaxConnPerUser());
                pool.setRegionId(wiseServer.getRegionId());
                pool.setWiseServerId(wiseServer.getId());
                pool.setZoneId(wiseServer.getZoneId());
                // The local pool is saved before the physics server because the server stores
                // pool.getId(), which is only known after this save. Local records are written
                // only when both remote calls have succeeded.
                pool = physicsServerPoolManager.saveOrUpdate(pool);

                physicsServer = new PhysicsServer();
                physicsServer.setRemoteId(response.getData().getId());
                physicsServer.setAdminUser(response.getData().getAdminUser());
                physicsServer.setAdminPwd(response.getData().getAdminPwd());
                physicsServer.setHostName(response.getData().getHostName());
                physicsServer.setIpAddress(response.getData().getIpAddress());
                physicsServer.setMaxConn(response.getData().getMaxConn());
                physicsServer.setNote(response.getData().getNote());
                physicsServer.setPstate(response.getData().getPstate());
                physicsServer.setStatus(response.getData().getStatus());
                physicsServer.setRegionId(wiseServer.getRegionId());
                physicsServer.setZoneId(wiseServer.getZoneId());
                physicsServer.setWiseServerId(wiseServer.getId());
                physicsServer.setPoolId(pool.getId());
                physicsServer = physicsServerManager.saveOrUpdate(physicsServer);
            } else {
                // Only the remote server creation failed at this point, so the pool created just
                // above is deleted again. Without this, every failed attempt would leave an empty
                // pool on the WiseOS side with no local record pointing to it. Whether this delete
                // succeeds is not checked, and the method still returns null.
                wiseOSHelper.deleteDesktopPool(AccessMode.MANAGE, wiseServer, bean.getAtoken(), result.getData().getId());
            }
        }
        return physicsServer;
    }

    /**
     * Deletes one physics server together with its pool, remotely and locally. The returned object
     * is the entity as it was loaded before deletion. It is not re-read afterwards.
     */
    @AuditLog(description = "删除PhysicsServer", type = "update")
    public PhysicsServer deletePhysicsServer(String id) {
        PhysicsServer physicsServer = physicsServerManager.getById(id);
        PhysicsServerPool pool = physicsServerPoolManager.getById(physicsServer.getPoolId());
        WiseServer wiseServer = wiseServerManager.getById(physicsServer.getWiseServerId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,
                wiseServer,
                wiseServer.getUsername(), wiseServer.getPassword());
        if (bean == null) {
            logger.error("executing... {} error!", this.getClass().getSimpleName());
            return null;
        }
        // The server is removed from its pool remotely before the pool itself is deleted. The pool
        // is only deleted remotely when this first step reports success.
        WiseOSHelper.NomalResult result = wiseOSHelper.deletePoolDesktop(AccessMode.MANAGE, wiseServer, bean.getAtoken(), physicsServer.getRemoteId());
        if (result != null && result.isSuccess()) {
            WiseOSHelper.NomalResult response = wiseOSHelper.deleteDesktopPool(AccessMode.MANAGE, wiseServer, bean.getAtoken(), pool.getRemoteId());
            // Local rows are removed only when both remote deletes succeed. On any remote failure,
            // nothing local changes and the loaded entity is returned as if nothing happened.
            if (response != null && response.isSuccess()) {
                // 成功
                physicsServerManager.delete(id);
                // User links to this server are matched on appServerId, using the physics server
                // id.
                List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + id);
                userPhysicsServerManager.deleteAll(userPhysicsServers);
                physicsServerPoolManager.delete(pool.getId());
            }
        }
        return physicsServer;
    }

    /**
     * Pushes the new host, address, credentials, connection limit and note to the remote server in
     * its existing pool. The local record is saved only after the remote update succeeds.
     */
    @AuditLog(description = "编辑PhysicsServer", type = "update")
    public PhysicsServer updatePhysicsServer(UpdatePhysicsServerInput server) {
        PhysicsServer physicsServer = physicsServerManager.getById(server.getPhysicsServerId());
        PhysicsServerPool pool = physicsServerPoolManager.getById(physicsServer.getPoolId());
        WiseServer wiseServer = wiseServerManager.getById(physicsServer.getWiseServerId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,
                wiseServer,
                wiseServer.getUsername(), wiseServer.getPassword());
        if (bean == null) {
            logger.error("executing... {} error!", this.getClass().getSimpleName());
            return null;
        }
        WiseOSHelper.CreateDesktopPoolServersResult result = wiseOSHelper.updatePoolDesktop(AccessMode.MANAGE,
                wiseServer,
                bean.getAtoken(),
                physicsServer.getRemoteId(),
                server.getHostName(),
                server.getIpAddress(),
                server.getAdminUser(),
                server.getAdminPwd(),
                server.getMaxConnPerUser(),
                server.getNote(),
                pool.getRemoteId());
        // On success the stored fields are taken from the remote response, not from the input.
        // This keeps the local copy equal to what WiseOS accepted. On failure the entity is
        // returned unchanged and nothing is saved.
        if (result != null && result.isSuccess()) {
            physicsServer.setRemoteId(result.getData().getId());
            physicsServer.setAdminUser(result.getData().getAdminUser());
            physicsServer.setAdminPwd(result.getData().getAdminPwd());
            physicsServer.setHostName(result.getData().getHostName());
            physicsServer.setIpAddress(result.getData().getIpAddress());
            physicsServer.setMaxConn(result.getData().getMaxConn());
            physicsServer.setNote(result.getData().getNote());
            physicsServer.setPstate(result.getData().getPstate());
            physicsServer.setStatus(result.getData().getStatus());
            physicsServer.setRegionId(wiseServer.getRegionId());
            physicsServer.setZoneId(wiseServer.getZoneId());
            physicsServer.setWiseServerId(wiseServer.getId());
            physicsServer.setPoolId(pool.getId());
            physicsServer = physicsServerManager.saveOrUpdate(physicsServer);
        }
        return physicsServer;
    }

    /**
     * This is a local-only edit: it changes the stored PhysicsServer without any WiseOS call, so
     * the remote side is not updated.
     */
    @AuditLog(description = "编辑PhysicsServer", type = "update")
    public PhysicsServer updatePhysicsServerInfo(PhysicsServer server) {
        PhysicsServer newServer = physicsServerManager.copyUpdateProps(server);
        return physicsServerManager.saveOrUpdate(newServer);
    }

}
