package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.api.model.billing.combo.resource.ComboAppServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.api.model.billing.price.AppServerModelDisPrice;
import com.norvalio.main.api.model.billing.price.AppServerModelPrice;
import com.norvalio.main.api.model.billing.price.BindDisPrice;
import com.norvalio.main.api.model.billing.price.BindPrice;
import com.norvalio.main.api.model.billing.price.DiskDisPrice;
import com.norvalio.main.api.model.billing.price.DiskPrice;
import com.norvalio.main.api.model.billing.price.LinkDisPrice;
import com.norvalio.main.api.model.billing.price.LinkPrice;
import com.norvalio.main.api.model.billing.price.LocalDiskDisPrice;
import com.norvalio.main.api.model.billing.price.LocalDiskPrice;
import com.norvalio.main.api.model.billing.price.OptimizeDisPrice;
import com.norvalio.main.api.model.billing.price.OptimizePrice;
import com.norvalio.main.api.model.billing.price.RdAppDisPrice;
import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelDisPrice;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.api.model.console.WiseCluster;
import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.console.WiseServerConfig;
import com.norvalio.main.api.model.console.WiseServerNetwork;
import com.norvalio.main.api.model.console.WiseServerSoftware;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.external.resource.OrderAppLicense;
import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.api.model.resource.GroupLink;
import com.norvalio.main.api.model.resource.GroupOptimize;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.billing.combo.resource.ComboAppManager;
import com.norvalio.main.module.billing.combo.resource.ComboAppServerModelManager;
import com.norvalio.main.module.billing.combo.resource.ComboBindManager;
import com.norvalio.main.module.billing.combo.resource.ComboDiskManager;
import com.norvalio.main.module.billing.combo.resource.ComboLinkManager;
import com.norvalio.main.module.billing.combo.resource.ComboLocalDiskManager;
import com.norvalio.main.module.billing.combo.resource.ComboOptimizeManager;
import com.norvalio.main.module.billing.combo.resource.ComboPhysicsServerModelManager;
import com.norvalio.main.module.billing.combo.resource.ComboVmManager;
import com.norvalio.main.module.billing.price.AppServerModelDisPriceManager;
import com.norvalio.main.module.billing.price.AppServerModelPriceManager;
import com.norvalio.main.module.billing.price.BindDisPriceManager;
import com.norvalio.main.module.billing.price.BindPriceManager;
import com.norvalio.main.module.billing.price.DiskDisPriceManager;
import com.norvalio.main.module.billing.price.DiskPriceManager;
import com.norvalio.main.module.billing.price.LinkDisPriceManager;
import com.norvalio.main.module.billing.price.LinkPriceManager;
import com.norvalio.main.module.billing.price.LocalDiskDisPriceManager;
import com.norvalio.main.module.billing.price.LocalDiskPriceManager;
import com.norvalio.main.module.billing.price.OptimizeDisPriceManager;
import com.norvalio.main.module.billing.price.OptimizePriceManager;
import com.norvalio.main.module.billing.price.RdAppDisPriceManager;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelDisPriceManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelPriceManager;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.BindPackageManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.console.LinkPackageManager;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.RdAppModelManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.console.VmTemplateManager;
import com.norvalio.main.module.console.WiseClusterManager;
import com.norvalio.main.module.console.WiseHostManager;
import com.norvalio.main.module.console.WiseServerConfigManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.console.WiseServerNetworkManager;
import com.norvalio.main.module.console.WiseServerSoftwareManager;
import com.norvalio.main.module.external.resource.OrderAppLicenseManager;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.module.external.resource.OrderAppServerModelManager;
import com.norvalio.main.module.external.resource.OrderBindManager;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.module.external.resource.OrderLinkManager;
import com.norvalio.main.module.external.resource.OrderLocalDiskManager;
import com.norvalio.main.module.external.resource.OrderOptimizeManager;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.module.resource.GroupLinkManager;
import com.norvalio.main.module.resource.GroupOptimizeManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.utils.StringUtil;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolver for GraphQL mutations. graphql-kickstart binds each public method to the Mutation field
 * of the same name in the schema, so renaming a method changes which schema field it serves. All
 * managers below are injected by Spring field injection.
 */
@Component
public class MutationResolver implements GraphQLMutationResolver {
    @Autowired
    private LinkPackageManager linkPackageManager;
    @Autowired
    private GroupOptimizeManager groupOptimizeManager;
    @Autowired
    private VirtualMachineModelPriceManager virtualMachineModelPriceManager;
    @Autowired
    private VirtualMachineModelDisPriceManager virtualMachineModelDisPriceManager;
    @Autowired
    private DiskPackageManager diskPackageManager;
    @Autowired
    private LocalDiskPackageManager localDiskPackageManager;
    @Autowired
    private BindPackageManager bindPackageManager;
    @Autowired
    private OptimizePriceManager optimizePriceManager;
    @Autowired
    private OptimizeDisPriceManager optimizeDisPriceManager;
    @Autowired
    private LinkPriceManager linkPriceManager;
    @Autowired
    private LinkDisPriceManager linkDisPriceManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private AppServerManager appServerManager;
    @Autowired
    private UserSyncManager userSyncManager;
    @Autowired
    private RdAppModelManager rdAppModelManager;
    @Autowired
    private WiseServerConfigManager wiseServerConfigManager;
    @Autowired
    private WiseServerNetworkManager wiseServerNetworkManager;
    @Autowired
    private WiseServerSoftwareManager wiseServerSoftwareManager;
    @Autowired
    private UserDiskManager userDiskManager;
    @Autowired
    private UserLocalDiskManager userLocalDiskManager;
    @Autowired
    private UserBindManager userBindManager;
    @Autowired
    private GroupLinkManager groupLinkManager;
    @Autowired
    private OptimizePackageManager optimizePackageManager;
    @Autowired
    private ComboAppManager comboAppManager;
    @Autowired
    private ComboAppServerModelManager comboAppServerModelManager;
    @Autowired
    private ComboPhysicsServerModelManager comboPhysicsServerModelManager;
    @Autowired
    private ComboDiskManager comboDiskManager;
    @Autowired
    private ComboLocalDiskManager comboLocalDiskManager;
    @Autowired
    private ComboBindManager comboBindManager;
    @Autowired
    private ComboLinkManager comboLinkManager;
    @Autowired
    private ComboOptimizeManager comboOptimizeManager;
    @Autowired
    private ComboVmManager comboVmManager;
    @Autowired
    private UserAppManager userAppManager;
    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private UserVmManager userVmManager;
    @Autowired
    private UserAppServerManager userAppServerManager;
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;
    @Autowired
    private UserNorvaLioManager userNorvaLioManager;
    @Autowired
    private WiseClusterManager wiseClusterManager;
    @Autowired
    private WiseHostManager wiseHostManager;
    @Autowired
    private VirtualMachineManager virtualMachineManager;
    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private PhysicsServerPoolManager physicsServerPoolManager;
    @Autowired
    private OrderAppManager orderAppManager;
    @Autowired
    private OrderAppLicenseManager orderAppLicenseManager;
    @Autowired
    private OrderAppServerModelManager orderAppServerModelManager;
    @Autowired
    private OrderPhysicsServerModelManager orderPhysicsServerModelManager;
    @Autowired
    private OrderDiskManager orderDiskManager;
    @Autowired
    private OrderLocalDiskManager orderLocalDiskManager;
    @Autowired
    private OrderBindManager orderBindManager;
    @Autowired
    private OrderLinkManager orderLinkManager;
    @Autowired
    private OrderOptimizeManager orderOptimizeManager;
    @Autowired
    private OrderVmManager orderVmManager;
    @Autowired
    private RdAppPriceManager rdAppPriceManager;
    @Autowired
    private AppServerModelPriceManager appServerModelPriceManager;
    @Autowired
    private DiskPriceManager diskPriceManager;
    @Autowired
    private LocalDiskPriceManager localDiskPriceManager;
    @Autowired
    private LocalDiskDisPriceManager localDiskDisPriceManager;
    @Autowired
    private BindPriceManager bindPriceManager;
    @Autowired
    private BindDisPriceManager bindDisPriceManager;
    @Autowired
    private RdAppDisPriceManager rdAppDisPriceManager;
    @Autowired
    private AppServerModelDisPriceManager appServerModelDisPriceManager;
    @Autowired
    private DiskDisPriceManager diskDisPriceManager;
    @Autowired
    private VmTemplateManager vmTemplateManager;
    @Autowired
    private AppServerModelManager appServerModelManager;
    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;
    @Autowired
    private AppLicenseModelManager appLicenseModelManager;

    /**
     * Cascade-deletes every record kept under one WiseServer, then the server row itself. The
     * early stages remove rows keyed directly by the server id. The later stages remove rows keyed
     * by the ids of models and packages loaded in the early stages. Those loaded lists stay in
     * memory after their own rows are deleted, so the later id lists are still complete. Moving a
     * model or package fetch below its own deleteAll would leave its prices, orders and combos
     * behind.
     */
    @AuditLog(description = "删除WiseServer", type = "update")
    public WiseServer deleteWiseServer(String serverId) {
        //删除所有用户同步资源池
        List<UserSync> userSyncs = userSyncManager.getByFilter("serverId#EQUAL#" + serverId);
        // User sync rows name the server in "serverId", not "wiseServerId" like the tables below,
        // so this lookup cannot share their filter text.
        userSyncManager.deleteAll(userSyncs);
        // 删除基础配信息
        List<WiseServerConfig> wiseServerConfigs = wiseServerConfigManager.getWiseServerConfigs(serverId);
        // serverId is put into the filter text as it stands. For a serverId of s1 the filter reads
        // wiseServerId#EQUAL#s1. The id must therefore not contain the '#' separator, or the
        // filter would split differently.
        List<WiseServerNetwork> wiseServerNetworks = wiseServerNetworkManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<WiseServerSoftware> wiseServerSoftwares = wiseServerSoftwareManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        // Each stage loads all of its lists before deleting any of them, so no lookup in a stage
        // runs after part of that stage is already gone.
        wiseServerConfigManager.deleteAll(wiseServerConfigs);
        wiseServerNetworkManager.deleteAll(wiseServerNetworks);
        wiseServerSoftwareManager.deleteAll(wiseServerSoftwares);
        // 删除虚拟机资源
        List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<WiseHost> wiseHosts = wiseHostManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<WiseCluster> wiseClusters = wiseClusterManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        virtualMachineManager.deleteAll(virtualMachines);
        wiseHostManager.deleteAll(wiseHosts);
        wiseClusterManager.deleteAll(wiseClusters);
        //删除物理机资源
        List<PhysicsServerPool> physicsServerPools = physicsServerPoolManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        physicsServerPoolManager.deleteAll(physicsServerPools);
        physicsServerManager.deleteAll(physicsServers);
        // 删除应用服务器/软件
        List<AppServer> appServers = appServerManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<RdApp> rdApps = rdAppManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        appServerManager.deleteAll(appServers);
        rdAppManager.deleteAll(rdApps);
        //删除虚拟机模板
        List<VmTemplate> vmTemplates = vmTemplateManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        vmTemplateManager.deleteAll(vmTemplates);
        // 删除用户角度下的WiseCloud实例，例如云端资源，云端软件等
        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        // These user-side instances carry wiseServerId themselves, so they are matched here
        // directly and not through the model or package ids used further down.
        List<UserVm> userVms = userVmManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<UserApp> userApps = userAppManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        userNorvaLioManager.deleteAll(userWiseClouds);
        userVmManager.deleteAll(userVms);
        userPhysicsServerManager.deleteAll(userPhysicsServers);
        userAppManager.deleteAll(userApps);
        userAppServerManager.deleteAll(userAppServers);
        // 删除具体配置
        List<VirtualMachineModel> virtualMachineModels = virtualMachineModelManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<AppServerModel> appServerModels = appServerModelManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<RdAppModel> rdAppModels = rdAppModelManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<AppLicenseModel> appLicenseModels = appLicenseModelManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        // The model lists are deleted here, but the objects stay in the lists. Their ids drive the
        // price, discount, order and combo deletes further down, so these lists must not be
        // cleared or reloaded before then.
        virtualMachineModelManager.deleteAll(virtualMachineModels);
        appServerModelManager.deleteAll(appServerModels);
        rdAppModelManager.deleteAll(rdAppModels);
        // 删除资源包
        List<BindPackage> bindPackages = bindPackageManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<DiskPackage> diskPackages = diskPackageManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<LinkPackage> linkPackages = linkPackageManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<LocalDiskPackage> localDiskPackages = localDiskPackageManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        List<OptimizePackage> optimizePackages = optimizePackageManager.getByFilter("wiseServerId#EQUAL#" + serverId);
        // Package lists are likewise kept after this delete. Their ids drive the package-keyed
        // stages below.
        bindPackageManager.deleteAll(bindPackages);
        diskPackageManager.deleteAll(diskPackages);
        linkPackageManager.deleteAll(linkPackages);
        localDiskPackageManager.deleteAll(localDiskPackages);
        optimizePackageManager.deleteAll(optimizePackages);
        // From here on every stage is keyed by ids taken only from rows loaded for this server, so
        // each IN filter reaches only records tied to it. For example, models m1 and m2 give the
        // id list [m1, m2], which StringUtil.join turns into the value after
        // "appServerModelId#IN#".
        List<String> appServerModelIds = appServerModels.stream().map(m -> m.getId()).collect(Collectors.toList());
        List<AppServerModelPrice> appServerModelPrices = appServerModelPriceManager.getByFilter("appServerModelId#IN#" + StringUtil.join(appServerModelIds));
        List<AppServerModelDisPrice> appServerModelDisPrices = appServerModelDisPriceManager.getByFilter("appServerModelId#IN#" + StringUtil.join(appServerModelIds));
        List<OrderAppServerModel> orderAppServerModels = orderAppServerModelManager.getByFilter("appServerModelId#IN#" + StringUtil.join(appServerModelIds));
        List<ComboAppServerModel> comboAppServerModels = comboAppServerModelManager.getByFilter("appServerModelId#IN#" + StringUtil.join(appServerModelIds));
        // Physics server model orders and combos are matched by appServerModelId too, so they are
        // cleared with the app server models rather than in a stage of their own.
        List<OrderPhysicsServerModel> orderPhysicsServerModels = orderPhysicsServerModelManager.getByFilter("appServerModelId#IN#" + StringUtil.join(appServerModelIds));
        List<ComboPhysicsServerModel> comboPhysicsServerModels = comboPhysicsServerModelManager.getByFilter("appServerModelId#IN#" + StringUtil.join(appServerModelIds));
        appServerModelPriceManager.deleteAll(appServerModelPrices);
        appServerModelDisPriceManager.deleteAll(appServerModelDisPrices);
        orderAppServerModelManager.deleteAll(orderAppServerModels);
        comboAppServerModelManager.deleteAll(comboAppServerModels);
        orderPhysicsServerModelManager.deleteAll(orderPhysicsServerModels);
        comboPhysicsServerModelManager.deleteAll(comboPhysicsServerModels);

        // Software model ids key prices, discounted prices, orders and combos, all through the
        // field "appId".
        List<String> rdAppModelIds = rdAppModels.stream().map(m -> m.getId()).collect(Collectors.toList());
        // In the shown code, license model ids are used only for the license order lookup below.
        List<String> appLicenseModelIds = appLicenseModels.stream().map(m -> m.getId()).collect(Collectors.toList());
        // Here "appId" holds RdAppModel ids, not the ids of the RdApp rows deleted earlier.
        List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#IN#" + StringUtil.join(rdAppModelIds));
        List<RdAppDisPrice> rdAppDisPrices = rdAppDisPriceManager.getByFilter("appId#IN#" + StringUtil.join(rdAppModelIds));
        List<OrderApp> orderApps = orderAppManager.getByFilter("appId#IN#" + StringUtil.join(rdAppModelIds));
        List<OrderAppLicense> orderAppLicenses = orderAppLicenseManager.getByFilter("appId#IN#" + StringUtil.join(appLicenseModelIds));
        List<ComboApp> comboApps = comboAppManager.getByFilter("appId#IN#" + StringUtil.join(rdAppModelIds));
        rdAppPriceManager.deleteAll(rdAppPrices);
        rdAppDisPriceManager.deleteAll(rdAppDisPrices);
        orderAppManager.deleteAll(orderApps);
        orderAppLicenseManager.deleteAll(orderAppLicenses);
        comboAppManager.deleteAll(comboApps);

        List<String> virtualMachineModelIds = virtualMachineModels.stream().map(m -> m.getId()).collect(Collectors.toList());
        List<VirtualMachineModelPrice> virtualMachineModelPrices = virtualMachineModelPriceManager.getByFilter("virtualMachineModelId#IN#" + StringUtil.join(virtualMachineModelIds));
        List<VirtualMachineModelDisPrice> virtualMachineModelDisPrices = virtualMachineModelDisPriceManager.getByFilter("virtualMachineModelId#IN#" + StringUtil.join(virtualMachineModelIds));
        // VM orders and combos store the virtual machine model id in "templateId". They are
        // matched by model id, not by the id of a VmTemplate.
        List<OrderVm> orderVms = orderVmManager.getByFilter("templateId#IN#" + StringUtil.join(virtualMachineModelIds));
        List<ComboVm> comboVms = comboVmManager.getByFilter("templateId#IN#" + StringUtil.join(virtualMachineModelIds));
        virtualMachineModelPriceManager.deleteAll(virtualMachineModelPrices);
        virtualMachineModelDisPriceManager.deleteAll(virtualMachineModelDisPrices);
        orderVmManager.deleteAll(orderVms);
        comboVmManager.deleteAll(comboVms);

        // The five package stages below all follow the same pattern: price, discounted price, the
        // user or group side, order, then combo.
        List<String> bindPackageIds = bindPackages.stream().map(m -> m.getId()).collect(Collectors.toList());
        List<BindPrice> bindPrices = bindPriceManager.getByFilter("bindId#IN#" + StringUtil.join(bindPackageIds));
        List<BindDisPrice> bindDisPrices = bindDisPriceManager.getByFilter("bindId#IN#" + StringUtil.join(bindPackageIds));
        // User binds name the package in "bindPackageId". Prices, orders and combos use "bindId".
        // Both filters take the same package id list.
        List<UserBind> userBinds = userBindManager.getByFilter("bindPackageId#IN#" + StringUtil.join(bindPackageIds));
        List<OrderBind> orderBinds = orderBindManager.getByFilter("bindId#IN#" + StringUtil.join(bindPackageIds));
        List<ComboBind> comboBinds = comboBindManager.getByFilter("bindId#IN#" + StringUtil.join(bindPackageIds));
        bindPriceManager.deleteAll(bindPrices);
        bindDisPriceManager.deleteAll(bindDisPrices);
        userBindManager.deleteAll(userBinds);
        orderBindManager.deleteAll(orderBinds);
        comboBindManager.deleteAll(comboBinds);

        List<String> diskPackageIds = diskPackages.stream().map(m -> m.getId()).collect(Collectors.toList());
        List<DiskPrice> diskPrices = diskPriceManager.getByFilter("diskId#IN#" + StringUtil.join(diskPackageIds));
        List<DiskDisPrice> diskDisPrices = diskDisPriceManager.getByFilter("diskId#IN#" + StringUtil.join(diskPackageIds));
        // User disks name the package in "diskPackageId", while the other disk tables use
        // "diskId".
        List<UserDisk> userDisks = userDiskManager.getByFilter("diskPackageId#IN#" + StringUtil.join(diskPackageIds));
        List<OrderDisk> orderDisks = orderDiskManager.getByFilter("diskId#IN#" + StringUtil.join(diskPackageIds));
        List<ComboDisk> comboDisks = comboDiskManager.getByFilter("diskId#IN#" + StringUtil.join(diskPackageIds));
        diskPriceManager.deleteAll(diskPrices);
        diskDisPriceManager.deleteAll(diskDisPrices);
        userDiskManager.deleteAll(userDisks);
        orderDiskManager.deleteAll(orderDisks);
        comboDiskManager.deleteAll(comboDisks);

        // Link packages have a group side (GroupLink) instead of a user side.
        List<String> linkPackageIds = linkPackages.stream().map(m -> m.getId()).collect(Collectors.toList());
        List<LinkPrice> linkPrices = linkPriceManager.getByFilter("linkId#IN#" + StringUtil.join(linkPackageIds));
        List<LinkDisPrice> linkDisPrices = linkDisPriceManager.getByFilter("linkId#IN#" + StringUtil.join(linkPackageIds));
        // Group links name the package in "linkPackageId", while the other link tables use
        // "linkId".
        List<GroupLink> groupLinks = groupLinkManager.getByFilter("linkPackageId#IN#" + StringUtil.join(linkPackageIds));
        List<OrderLink> orderLinks = orderLinkManager.getByFilter("linkId#IN#" + StringUtil.join(linkPackageIds));
        List<ComboLink> comboLinks = comboLinkManager.getByFilter("linkId#IN#" + StringUtil.join(linkPackageIds));
        linkPriceManager.deleteAll(linkPrices);
        linkDisPriceManager.deleteAll(linkDisPrices);
        groupLinkManager.deleteAll(groupLinks);
        orderLinkManager.deleteAll(orderLinks);
        comboLinkManager.deleteAll(comboLinks);

        // Local disk prices, orders and combos also use the field "diskId", like the cloud disk
        // tables above. The values here are local disk package ids, so the two stages must keep
        // separate id lists and separate managers.
        List<String> localDiskPackageIds = localDiskPackages.stream().map(m -> m.getId()).collect(Collectors.toList());
        List<LocalDiskPrice> localDiskPrices = localDiskPriceManager.getByFilter("diskId#IN#" + StringUtil.join(localDiskPackageIds));
        List<LocalDiskDisPrice> localDiskDisPrices = localDiskDisPriceManager.getByFilter("diskId#IN#" + StringUtil.join(localDiskPackageIds));
        // User local disks name the package in "localDiskPackageId".
        List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("localDiskPackageId#IN#" + StringUtil.join(localDiskPackageIds));
        List<OrderLocalDisk> orderLocalDisks = orderLocalDiskManager.getByFilter("diskId#IN#" + StringUtil.join(localDiskPackageIds));
        List<ComboLocalDisk> comboLocalDisks = comboLocalDiskManager.getByFilter("diskId#IN#" + StringUtil.join(localDiskPackageIds));
        localDiskPriceManager.deleteAll(localDiskPrices);
        localDiskDisPriceManager.deleteAll(localDiskDisPrices);
        userLocalDiskManager.deleteAll(userLocalDisks);
        orderLocalDiskManager.deleteAll(orderLocalDisks);
        comboLocalDiskManager.deleteAll(comboLocalDisks);

        // Optimize packages, like links, have a group side instead of a user side.
        List<String> optimizePackageIds = optimizePackages.stream().map(m -> m.getId()).collect(Collectors.toList());
        List<OptimizePrice> optimizePrices = optimizePriceManager.getByFilter("optimizeId#IN#" + StringUtil.join(optimizePackageIds));
        List<OptimizeDisPrice> optimizeDisPrices = optimizeDisPriceManager.getByFilter("optimizeId#IN#" + StringUtil.join(optimizePackageIds));
        // Group optimizes name the package in "optimizePackageId", while the other optimize tables
        // use "optimizeId".
        List<GroupOptimize> groupOptimizes = groupOptimizeManager.getByFilter("optimizePackageId#IN#" + StringUtil.join(optimizePackageIds));
        List<OrderOptimize> orderOptimizes = orderOptimizeManager.getByFilter("optimizeId#IN#" + StringUtil.join(optimizePackageIds));
        List<ComboOptimize> comboOptimizes = comboOptimizeManager.getByFilter("optimizeId#IN#" + StringUtil.join(optimizePackageIds));
        optimizePriceManager.deleteAll(optimizePrices);
        optimizeDisPriceManager.deleteAll(optimizeDisPrices);
        groupOptimizeManager.deleteAll(groupOptimizes);
        orderOptimizeManager.deleteAll(orderOptimizes);
        comboOptimizeManager.deleteAll(comboOptimizes);

        // The server row is deleted last, after every record that refers to it. The mutation
        // returns whatever the manager's delete returns.
        return wiseServerManager.delete(serverId);
    }

}
