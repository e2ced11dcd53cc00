/*
 * Serves the read side of the GraphQL API: each public method is a root query field, and most of
 * them pass a filter string and/or a list of Filter objects straight to an injected manager.
 * Filter strings are clauses of the form field#OPERATOR#value joined with _&_, and many methods
 * build such strings from ids they looked up first. The larger methods (caeApps, remoteApps,
 * appServerResources, vmTemplatesByUser and the *ByUser model queries) work out what a user may
 * see by walking user, group, org and authorization records. Missing grants fall back from the
 * user to the nearest ancestor org and then to the group. A few reads also write: the account,
 * points, income and bill-template lookups create a default record when none exists, and
 * rdAppModels links every app that lacks a model to a new one before it answers.
 */
package com.norvalio.main.graphql.root;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.ConnectedClient;
import com.norvalio.main.api.model.account.DownloadUser;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.AccountCharge;
import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.model.billing.account.CouponCharge;
import com.norvalio.main.api.model.billing.account.CouponModel;
import com.norvalio.main.api.model.billing.account.DisWaterBills;
import com.norvalio.main.api.model.billing.account.Income;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.combo.Combo;
import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.api.model.billing.combo.resource.ComboAppServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboCaeApp;
import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.api.model.billing.price.AppLicenseDisPrice;
import com.norvalio.main.api.model.billing.price.AppServerModelDisPrice;
import com.norvalio.main.api.model.billing.price.AppServerModelPrice;
import com.norvalio.main.api.model.billing.price.BindDisPrice;
import com.norvalio.main.api.model.billing.price.BindPrice;
import com.norvalio.main.api.model.billing.price.CaeAppDisPrice;
import com.norvalio.main.api.model.billing.price.CaeAppPrice;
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
import com.norvalio.main.api.model.billing.price.UserDisPrice;
import com.norvalio.main.api.model.billing.price.UserPrice;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelDisPrice;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.SaleStrategy;
import com.norvalio.main.api.model.billing.strategy.Strategy;
import com.norvalio.main.api.model.billing.template.BillService;
import com.norvalio.main.api.model.billing.template.BillTemplate;
import com.norvalio.main.api.model.billing.template.ServiceItem;
import com.norvalio.main.api.model.common.ConstantCode;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.console.GroupNat;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.console.WiseServerConfig;
import com.norvalio.main.api.model.console.WiseServerNetwork;
import com.norvalio.main.api.model.console.WiseServerSoftware;
import com.norvalio.main.api.model.diskexplore.DataClassified;
import com.norvalio.main.api.model.diskexplore.DownloadList;
import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.api.model.external.DutyCalendar;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderIssue;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.model.external.points.PointsCharge;
import com.norvalio.main.api.model.external.resDistribution.OrderCharge;
import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.api.model.external.resDistribution.OrderUserResource;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserApp;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserBind;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserDisk;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLink;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLocalDisk;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserOptimize;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserPhysicsServerModel;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserVm;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.external.resource.OrderAppLicense;
import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.api.model.market.DownloadWaterBills;
import com.norvalio.main.api.model.market.ModelTree;
import com.norvalio.main.api.model.market.ShareModel;
import com.norvalio.main.api.model.monitor.DesktopLog;
import com.norvalio.main.api.model.monitor.LoginLog;
import com.norvalio.main.api.model.monitor.OperationLog;
import com.norvalio.main.api.model.monitor.PowerLog;
import com.norvalio.main.api.model.monitor.RdAppLog;
import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineServerModel;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.operation.Profile;
import com.norvalio.main.api.model.operation.ScriptView;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.model.protal.Announcement;
import com.norvalio.main.api.model.protal.Case;
import com.norvalio.main.api.model.protal.Documents;
import com.norvalio.main.api.model.protal.News;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.api.model.resource.GroupDisk;
import com.norvalio.main.api.model.resource.GroupLink;
import com.norvalio.main.api.model.resource.GroupOptimize;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserAuthorize;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.api.model.threede.ThreeDEApproval;
import com.norvalio.main.api.model.threede.ThreeDEComponent;
import com.norvalio.main.api.model.threede.ThreeDEGroup;
import com.norvalio.main.api.model.threede.ThreeDEUser;
import com.norvalio.main.api.model.trail.TrailRequest;
import com.norvalio.main.api.model.workorder.Workorder;
import com.norvalio.main.api.model.workorder.WorkorderDetail;
import com.norvalio.main.center.product.ProductService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.graphql.input.CriteriaEnmu;
import com.norvalio.main.graphql.input.Filter;
import com.norvalio.main.graphql.input.PageBean;
import com.norvalio.main.graphql.input.PageInput;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.ConnectedClientManager;
import com.norvalio.main.module.account.DownloadUserManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.PermManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.billing.AccountBillsManager;
import com.norvalio.main.module.billing.AccountChargeManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.billing.CouponChargeManager;
import com.norvalio.main.module.billing.CouponManager;
import com.norvalio.main.module.billing.CouponModelManager;
import com.norvalio.main.module.billing.DisWaterBillsManager;
import com.norvalio.main.module.billing.IncomeManager;
import com.norvalio.main.module.billing.RunStrategyManager;
import com.norvalio.main.module.billing.SaleStrategyManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.combo.ComboManager;
import com.norvalio.main.module.billing.combo.resource.ComboAppManager;
import com.norvalio.main.module.billing.combo.resource.ComboAppServerModelManager;
import com.norvalio.main.module.billing.combo.resource.ComboCaeAppManager;
import com.norvalio.main.module.billing.combo.resource.ComboDiskManager;
import com.norvalio.main.module.billing.combo.resource.ComboLinkManager;
import com.norvalio.main.module.billing.combo.resource.ComboOptimizeManager;
import com.norvalio.main.module.billing.combo.resource.ComboPhysicsServerModelManager;
import com.norvalio.main.module.billing.combo.resource.ComboVmManager;
import com.norvalio.main.module.billing.price.AppLicenseDisPriceManager;
import com.norvalio.main.module.billing.price.AppServerModelDisPriceManager;
import com.norvalio.main.module.billing.price.AppServerModelPriceManager;
import com.norvalio.main.module.billing.price.BindDisPriceManager;
import com.norvalio.main.module.billing.price.BindPriceManager;
import com.norvalio.main.module.billing.price.CaeAppDisPriceManager;
import com.norvalio.main.module.billing.price.CaeAppPriceManager;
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
import com.norvalio.main.module.billing.price.UserDisPriceManager;
import com.norvalio.main.module.billing.price.UserPriceManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelDisPriceManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelPriceManager;
import com.norvalio.main.module.billing.template.BillServiceManager;
import com.norvalio.main.module.billing.template.BillTemplateManager;
import com.norvalio.main.module.billing.template.ServiceItemManager;
import com.norvalio.main.module.common.ConstantCodeManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.BindPackageManager;
import com.norvalio.main.module.console.CloudNatManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.console.GroupNatManager;
import com.norvalio.main.module.console.LinkPackageManager;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.RdAppModelManager;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.module.console.ServerNetworkManager;
import com.norvalio.main.module.console.ServerSoftwareManager;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.console.VmTemplateManager;
import com.norvalio.main.module.console.WiseServerConfigManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.diskexplore.DataClassifiedManager;
import com.norvalio.main.module.diskexplore.DownloadListManager;
import com.norvalio.main.module.external.DutyCalendarManager;
import com.norvalio.main.module.external.ExternalOrderIssueManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.card.CardManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.module.external.points.AccountPointsManager;
import com.norvalio.main.module.external.points.PointsChargeManager;
import com.norvalio.main.module.external.points.PointsManager;
import com.norvalio.main.module.external.resDistribution.OrderChargeDetailManager;
import com.norvalio.main.module.external.resDistribution.OrderChargeManager;
import com.norvalio.main.module.external.resDistribution.OrderUserManager;
import com.norvalio.main.module.external.resDistribution.OrderUserResourceManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserAppManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserBindManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserDiskManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserLinkManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserLocalDiskManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserOptimizeManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserPhysicsServerModelManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserVmManager;
import com.norvalio.main.module.external.resource.OrderAppLicenseManager;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.module.external.resource.OrderAppServerModelManager;
import com.norvalio.main.module.external.resource.OrderCaeAppManager;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.module.external.resource.OrderLinkManager;
import com.norvalio.main.module.external.resource.OrderOptimizeManager;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalMappingManager;
import com.norvalio.main.module.market.DownloadWaterBillsManager;
import com.norvalio.main.module.market.ModelTreeManager;
import com.norvalio.main.module.market.ShareModelManager;
import com.norvalio.main.module.monitor.DesktopLogManager;
import com.norvalio.main.module.monitor.LoginLogManager;
import com.norvalio.main.module.monitor.OperationLogManager;
import com.norvalio.main.module.monitor.PowerLogManager;
import com.norvalio.main.module.monitor.RdAppLogManager;
import com.norvalio.main.module.online.OnlineAdminManager;
import com.norvalio.main.module.online.OnlineOrderManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineServerModelManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.operation.ProfileManager;
import com.norvalio.main.module.operation.ScriptViewManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.process.ProcessManager;
import com.norvalio.main.module.protal.AnnouncementManager;
import com.norvalio.main.module.protal.CaseManager;
import com.norvalio.main.module.protal.DocumentsManager;
import com.norvalio.main.module.protal.NewsManager;
import com.norvalio.main.module.resource.GroupAccountManager;
import com.norvalio.main.module.resource.GroupAppManager;
import com.norvalio.main.module.resource.GroupCaeAppManager;
import com.norvalio.main.module.resource.GroupDiskManager;
import com.norvalio.main.module.resource.GroupLinkManager;
import com.norvalio.main.module.resource.GroupOptimizeManager;
import com.norvalio.main.module.resource.UserAppLicenseManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserAuthorizeManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserOptimizeManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.module.sales.AutoDemoManager;
import com.norvalio.main.module.service.MailAccountManager;
import com.norvalio.main.module.threede.ThreeDEApprovalManager;
import com.norvalio.main.module.threede.ThreeDEComponentManager;
import com.norvalio.main.module.threede.ThreeDEGroupManager;
import com.norvalio.main.module.threede.ThreeDEUserManager;
import com.norvalio.main.module.trail.TrailRequestManager;
import com.norvalio.main.module.workorder.WorkorderDetailManager;
import com.norvalio.main.module.workorder.WorkorderManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.StringUtil;

import graphql.kickstart.tools.GraphQLQueryResolver;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component implementing GraphQLQueryResolver, so graphql-java-kickstart
 * binds schema query fields to these public methods by name. Renaming a method or changing its
 * parameter order changes which schema field it serves. The class keeps no state of its own beyond
 * the injected collaborators below.
 */
@Component
public class QueryResolver implements GraphQLQueryResolver {
    /**
     * Supplies the configured admin username, which usersByPage, caeApps and remoteApps compare
     * against. It also supplies the isShowThreeRole switch that roles reads before it hides the
     * built-in administrative roles.
     */
    @Autowired
    private SystemConfig config;
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private UserRoleManager userRoleManager;
    @Autowired
    private RoleManager roleManager;
    @Autowired
    private OrgManager orgManager;
    @Autowired
    private ProductService productService;
    @Autowired
    private WiseServerConfigManager wiseServerConfigManager;
    @Autowired
    private ProfileManager profileManager;
    @Autowired
    private StrategyService strategyService;
    @Autowired
    private RunStrategyManager runStrategyManager;
    @Autowired
    private SaleStrategyManager saleStrategyManager;
    @Autowired
    private UserPackageManager userPackageManager;
    @Autowired
    private UserPriceManager userPriceManager;
    @Autowired
    private UserDisPriceManager userDisPriceManager;
    @Autowired
    private RdAppModelManager rdAppModelManager;
    @Autowired
    private LinkPackageManager linkPackageManager;
    @Autowired
    private MailAccountManager mailAccountManager;
    @Autowired
    private RegionManager regionManager;
    @Autowired
    private AvaliableZoneManager avaliableZoneManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private PermManager permManager;
    @Autowired
    private ConstantCodeManager constantCodeManager;
    @Autowired
    private GroupManager groupManager;
    @Autowired
    private GroupBusManager groupBusManager;
    @Autowired
    private BusinessManager businessManager;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private UserAuthorizeManager userAuthorizeManager;
    @Autowired
    private DiskPackageManager diskPackageManager;
    @Autowired
    private LocalDiskPackageManager localDiskPackageManager;
    @Autowired
    private BindPackageManager bindPackageManager;
    @Autowired
    private LinkPriceManager linkPriceManager;
    @Autowired
    private LinkDisPriceManager linkDisPriceManager;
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
    private GroupOptimizeManager groupOptimizeManager;
    @Autowired
    private GroupDiskManager groupDiskManager;
    @Autowired
    private BusinessFlowManager businessFlowManager;
    @Autowired
    private UserResourceOrderHistoryManager userResourceOrderHistoryManager;
    @Autowired
    private AccountManager accountManager;
    @Autowired
    private AccountChargeManager accountChargeManager;
    @Autowired
    private IncomeManager incomeManager;
    @Autowired
    private ScriptViewManager scriptViewManager;
    @Autowired
    private AccountBillsManager accountBillsManager;
    @Autowired
    private CouponManager couponManager;
    @Autowired
    private CouponChargeManager couponChargeManager;
    @Autowired
    private CouponModelManager couponModelManager;
    @Autowired
    private ComboManager comboManager;
    @Autowired
    private ComboAppManager comboAppManager;
    @Autowired
    private ComboCaeAppManager comboCaeAppManager;
    @Autowired
    private ComboAppServerModelManager comboAppServerModelManager;
    @Autowired
    private ComboPhysicsServerModelManager comboPhysicsServerModelManager;
    @Autowired
    private ComboDiskManager comboDiskManager;
    @Autowired
    private ComboOptimizeManager comboOptimizeManager;
    @Autowired
    private ComboLinkManager comboLinkManager;
    @Autowired
    private ComboVmManager comboVmManager;
    /**
     * The CloudOrderManager is held under the name orderManager. cloudOrders and
     * userResourceCloudOrders read through it.
     */
    @Autowired
    private CloudOrderManager orderManager;
    @Autowired
    private WaterBillsManager waterBillsManager;
    @Autowired
    private DisWaterBillsManager disWaterBillsManager;
    @Autowired
    private AppServerManager appServerManager;
    @Autowired
    private UserAppServerManager userAppServerManager;
    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;
    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private UserAppManager userAppManager;
    @Autowired
    private UserAppLicenseManager userAppLicenseManager;
    @Autowired
    private UserCaeAppManager userCaeAppManager;
    @Autowired
    private UserVmManager userVmManager;
    @Autowired
    private UserNorvaLioManager userNorvaLioManager;
    @Autowired
    private UserParaCloudManager userParaCloudManager;
    @Autowired
    private DocumentsManager documentsManager;
    @Autowired
    private AnnouncementManager announcementManager;
    @Autowired
    private CaseManager caseManager;
    @Autowired
    private NewsManager newsManager;
    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private PhysicsServerPoolManager physicsServerPoolManager;
    @Autowired
    private VirtualMachineManager virtualMachineManager;
    @Autowired
    private ConnectedClientManager connectedClientManager;
    @Autowired
    private ParaCloudManager paraCloudManager;
    @Autowired
    private CaeAppManager caeAppManager;
    /**
     * Logs in to a ParaCloud with the credentials stored on the cloud record. The atoken from the
     * returned LoginBean is appended to icon download URLs in caeApps.
     */
    @Autowired
    private ParaOSHelper paraOSHelper;
    @Autowired
    private ServiceItemManager serviceItemManager;
    @Autowired
    private BillTemplateManager billTemplateManager;
    @Autowired
    private BillServiceManager billServiceManager;
    @Autowired
    private SettingManager settingManager;
    @Autowired
    private UserDiskManager userDiskManager;
    @Autowired
    private UserOptimizeManager userOptimizeManager;
    @Autowired
    private UserLocalDiskManager userLocalDiskManager;
    @Autowired
    private UserBindManager userBindManager;
    @Autowired
    private GroupAccountManager groupAccountManager;
    @Autowired
    private OptimizePackageManager optimizePackageManager;
    @Autowired
    private OptimizePriceManager optimizePriceManager;
    @Autowired
    private OptimizeDisPriceManager optimizeDisPriceManager;
    @Autowired
    private GroupLinkManager groupLinkManager;
    @Autowired
    private TrailRequestManager trailRequestManager;
    @Autowired
    private ExternalOrderManager externalOrderManager;
    @Autowired
    private ExternalOrderIssueManager externalOrderIssueManager;
    @Autowired
    private VmTemplateManager vmTemplateManager;
    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;
    @Autowired
    private RdAppPriceManager rdAppPriceManager;
    @Autowired
    private CaeAppPriceManager caeAppPriceManager;
    @Autowired
    private AppServerModelPriceManager appServerModelPriceManager;
    @Autowired
    private VirtualMachineModelPriceManager virtualMachineModelPriceManager;
    @Autowired
    private VirtualMachineModelDisPriceManager virtualMachineModelDisPriceManager;
    @Autowired
    private AppServerModelManager appServerModelManager;
    @Autowired
    private RdAppDisPriceManager rdAppDisPriceManager;
    @Autowired
    private CaeAppDisPriceManager caeAppDisPriceManager;
    @Autowired
    private AppServerModelDisPriceManager appServerModelDisPriceManager;
    @Autowired
    private VirtualMachineModelDisPriceManager vmDisPriceManager;
    @Autowired
    private DiskDisPriceManager diskDisPriceManager;
    @Autowired
    private OrderAppManager orderAppManager;
    @Autowired
    private OrderAppLicenseManager orderAppLicenseManager;
    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;
    @Autowired
    private OrderCaeAppManager orderCaeAppManager;
    @Autowired
    private OrderAppServerModelManager orderAppServerModelManager;
    @Autowired
    private OrderPhysicsServerModelManager orderPhysicsServerModelManager;
    @Autowired
    private OrderDiskManager orderDiskManager;
    @Autowired
    private OrderOptimizeManager orderOptimizeManager;
    @Autowired
    private OrderLinkManager orderLinkManager;
    @Autowired
    private OrderVmManager orderVmManager;

    @Autowired
    private OrderUserManager orderUserManager;
    @Autowired
    private OrderUserAppManager orderUserAppManager;
    @Autowired
    private OrderUserPhysicsServerModelManager orderUserPhysicsServerModelManager;
    @Autowired
    private OrderUserDiskManager orderUserDiskManager;
    @Autowired
    private OrderUserBindManager orderUserBindManager;
    @Autowired
    private OrderUserLocalDiskManager orderUserLocalDiskManager;
    @Autowired
    private OrderUserLinkManager orderUserLinkManager;
    @Autowired
    private OrderUserOptimizeManager orderUserOptimizeManager;
    @Autowired
    private OrderUserVmManager orderUserVmManager;
    @Autowired
    private OrderChargeManager orderChargeManager;
    @Autowired
    private OrderChargeDetailManager orderChargeDetailManager;
    @Autowired
    private OrderUserResourceManager orderUserResourceManager;
    @Autowired
    private ServerNetworkManager serverNetworkManager;
    @Autowired
    private CardManager cardManager;
    @Autowired
    private PointsManager pointsManager;
    @Autowired
    private AccountPointsManager accountPointsManager;
    @Autowired
    private PointsChargeManager pointsChargeManager;

    @Autowired
    private WorkorderManager workorderManager;
    @Autowired
    private WorkorderDetailManager workorderDetailManager;
    @Autowired
    private ServerSoftwareManager serverSoftwareManager;
    @Autowired
    private ProcessManager processManager;
    @Autowired
    private OnlineOrderManager onlineOrderManager;
    @Autowired
    private OnlineAdminManager onlineAdminManager;
    @Autowired
    private OnlineServerManager onlineServerManager;
    @Autowired
    private OnlineUserManager onlineUserManager;
    @Autowired
    private CloudNatManager cloudNatManager;

    @Autowired
    private GroupNatManager groupNatManager;

    @Autowired
    private LoginLogManager loginLogManager;

    @Autowired
    private OperationLogManager operationLogManager;
    @Autowired
    private DesktopLogManager desktopLogManager;
    @Autowired
    private PowerLogManager powerLogManager;
    @Autowired
    private RdAppLogManager rdAppLogManager;

    @Autowired
    private ShareModelManager shareModelManager;
    @Autowired
    private DownloadWaterBillsManager downloadWaterBillsManager;
    @Autowired
    private ModelTreeManager modelTreeManager;
    @Autowired
    private DownloadUserManager downloadUserManager;
    @Autowired
    private DownloadListManager downloadListManager;
    @Autowired
    private OnlineServerModelManager onlineServerModelManager;

    @Autowired
    private AutoDemoManager autoDemoManager;

    @Autowired
    private AppLicenseModelManager appLicenseModelManager;
    @Autowired
    private AppLicenseDisPriceManager appLicenseDisPriceManager;

    @Autowired
    private ThreeDEGroupManager threeDEGroupManager;

    @Autowired
    private ThreeDEUserManager threeDEUserManager;

    @Autowired
    private ThreeDEApprovalManager threeDEApprovalManager;

    @Autowired
    private ThreeDEComponentManager threeDEComponentManager;

    @Autowired
    private DataClassifiedManager dataClassifiedManager;

    @Autowired
    private DutyCalendarManager dutyCalendarManager;

    @Autowired
    private GroupAppManager groupAppManager;

    @Autowired
    private GroupCaeAppManager groupCaeAppManager;
    @Autowired
    private FileDownloadApprovalMappingManager fileDownloadApprovalMappingManager;

    /**
     * Returns the configs of one wise server by id and adds no filtering of its own.
     */
    public List<WiseServerConfig> wiseServerConfigs(String wiseServerId) {
        return wiseServerConfigManager.getWiseServerConfigs(wiseServerId);
    }

    /**
     * A null filter list is replaced by an empty one before the manager sees it, and the same
     * guard recurs in most list queries below. filterStr is passed through as given, null
     * included.
     */
    public List<Profile> profiles(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return profileManager.getByFilter(filters, filterStr);
    }

    /**
     * Returns active, non-deleted users except the one literally named admin, each with its
     * extension properties attached. The three conditions are appended to the filter list, so a
     * list supplied by the caller is extended in place. Each user then costs one more property
     * query, keyed by propType User and the user's id, so fifty users mean fifty-one manager calls
     * in total.
     */
    public List<User> users(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        filters.add(new Filter("deleted", "false", CriteriaEnmu.EQUAL));
        filters.add(new Filter("username", "admin", CriteriaEnmu.NOT_EQUAL));
        filters.add(new Filter("active", "true", CriteriaEnmu.EQUAL));
        List<User> users = userManager.getByFilter(filters, filterStr);
        // The map step changes each user and returns the same instance, so newUsers holds the very
        // objects in users, now carrying their properties.
        List<User> newUsers = users.stream().map(user -> {
                    user.setExtendProps(propertyManager.getByFilter("propType#EQUAL#" + User.class.getSimpleName() + "_&_targetId#EQUAL#" + user.getId()));
                    return user;
                }
        ).collect(Collectors.toList());
        return newUsers;
    }

    /**
     * Drops only deleted users. Inactive accounts and admin stay in, and the per-user property
     * lookups are skipped.
     */
    public List<User> usersNoExtend(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        filters.add(new Filter("deleted", "false", CriteriaEnmu.EQUAL));
        return userManager.getByFilter(filters, filterStr);
    }

    /**
     * Finds groups linked to the channel-management business, named by its literal, whose
     * partner_level and partner_district properties equal the given level and district. The first
     * business with that name is used. If none exists, get(0) throws IndexOutOfBoundsException.
     * Each linked group costs two property queries, plus a getById when it matches.
     */
    public List<Group> groupsByLevel(String district, String level) {
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#渠道管理业务");
        List<GroupBus> groupBuses = groupBusManager.getByFilter("busId#EQUAL#" + businesses.get(0).getId());
        List<Group> groups = new ArrayList<>();
        for (GroupBus groupbus : groupBuses) {
            List<Property> levelProp = propertyManager.getByFilter("propType#EQUAL#" + Group.class.getSimpleName() + "_&_targetId#EQUAL#" + groupbus.getGroupId() + "_&_propKey#EQUAL#partner_level");
            List<Property> districtProp = propertyManager.getByFilter("propType#EQUAL#" + Group.class.getSimpleName() + "_&_targetId#EQUAL#" + groupbus.getGroupId() + "_&_propKey#EQUAL#partner_district");
            // A group counts only when it has exactly one level property and exactly one district
            // property. Groups with none, or with two of either, are skipped.
            if (levelProp.size() == 1 && districtProp.size() == 1) {
                // compareTo equal to zero is an exact, case-sensitive match, so a level of A does
                // not match a.
                if (levelProp.get(0).getPropValue().compareTo(level) == 0 && districtProp.get(0).getPropValue().compareTo(district) == 0) {//在特定渠道（地区）中按等级获取渠道商
                    groups.add(groupManager.getById(groupbus.getGroupId()));
                }
            }
        }
        return groups;
    }

    /**
     * When no org id is given, the group's root department is used, looked up by its literal name
     * inside groupId. If that lookup finds nothing, orgId keeps its empty or null value and is
     * concatenated into the filter as is. String concatenation turns a null into the text null.
     */
    public PageBean<User> getUser(String groupId, String orgId, PageInput page) {
        if (StringUtil.isEmpty(orgId)) {
            List<Org> byFilter = orgManager.getByFilter("groupId#EQUAL#" + groupId + "_&_name#EQUAL#根部门");
            if (byFilter != null && !byFilter.isEmpty())
                orgId = byFilter.get(0).getId();
        }
        return userManager.getByPageFilter(page, null, "groupId#EQUAL#" + groupId + "_&_orgId#EQUAL#" + orgId);
    }

    /**
     * Prefix search: both LIKE values end in %, and the username and alias clauses are joined with
     * _|_ rather than _&_. For the input ab the filter becomes username#LIKE#ab%_|_alias#LIKE#ab%.
     */
    public PageBean<User> getUserByUserName(String username, PageInput page) {
        return userManager.getByPageFilter(page, null, "username#LIKE#" + username + "%_|_alias#LIKE#" + username + "%" );
    }

    /**
     * Plain org query with the usual null-list guard. No deleted or active conditions are added,
     * unlike users.
     */
    public List<Org> orgs(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orgManager.getByFilter(filters, filterStr);
    }

    public List<Group> groups(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return groupManager.getByFilter(filters, filterStr);
    }

    /**
     * Resolves the business by exact name, collects the group ids from its GroupBus links and
     * loads those groups with one IN query. As in groupsByLevel, at least one business must carry
     * the name or get(0) throws.
     */
    public List<Group> groupsByBussiness(String bussName) {
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#" + bussName);
        List<GroupBus> groupBuses = groupBusManager.getByFilter("busId#EQUAL#" + businesses.get(0).getId());
        List<String> groupIds = groupBuses.stream().map(GroupBus::getGroupId).collect(Collectors.toList());
        return groupManager.getByFilter("id#IN#" + StringUtil.join(groupIds));
    }

    /**
     * Hands the retail group id to the group manager and returns its list unchanged.
     */
    public List<Group> retailGroups(String retailGroupId) {
        return groupManager.getRetailGroups(retailGroupId);
    }


    public List<Business> businesses(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return businessManager.getByFilter(filters, filterStr);
    }

    /**
     * Unless the configuration enables them, four built-in administrative role names are excluded
     * with an appended NOT_IN clause. An empty filterStr gets the clause on its own, so the string
     * never starts with the _&_ joiner. With the switch on, filterStr is passed through untouched.
     */
    public List<Role> roles(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();

        if (!config.isShowThreeRole()) {
            if (StringUtil.isEmpty(filterStr)) {
                filterStr = "name#NOT_IN#安全保密管理员,系统管理员,安全审计员,云管理员";
            } else {
                filterStr = filterStr + "_&_name#NOT_IN#安全保密管理员,系统管理员,安全审计员,云管理员";
            }
        }

        return roleManager.getByFilter(filters, filterStr);
    }

    public List<Perm> perms(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return permManager.getByFilter(filters, filterStr);
    }

    /**
     * Excludes deleted users and the configured admin username, where users uses the literal
     * admin. Active status is not checked here. Paging is delegated to the manager through
     * PageInput.
     */
    public PageBean<User> usersByPage(PageInput page, String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        filters.add(new Filter("deleted", "false", CriteriaEnmu.EQUAL));
        filters.add(new Filter("username", config.getAdminUsername(), CriteriaEnmu.NOT_EQUAL));
        return userManager.getByPageFilter(page, filters, filterStr);
    }

    /**
     * Null or blank ids return null without a query. groupById and OrgById below follow the same
     * rule.
     */
    public User userById(String id) {
        if (id == null || StringUtils.isEmpty(id)) return null;
        return userManager.getById(id);
    }

    public Group groupById(String id) {
        if (id == null || StringUtils.isEmpty(id)) return null;
        return groupManager.getById(id);
    }

    public Org OrgById(String id) {
        if (id == null || StringUtils.isEmpty(id)) return null;
        return orgManager.getById(id);
    }

    /**
     * Names need not be unique. The first org the manager returns wins, and an empty result yields
     * null.
     */
    public Org OrgByName(String name) {
        List<Org> orgs = orgManager.getByFilter("name#EQUAL#" + name);
        return orgs.stream().findFirst().orElse(null);
    }

    /**
     * No null guard: a null filter list reaches the manager as null. businessFlows, regions,
     * avaliableZones, wiseServers and paraClouds below pass their arguments the same way.
     */
    public List<ConstantCode> constants(String filterStr, List<Filter> filters) {
        return constantCodeManager.getByFilter(filters, filterStr);
    }

    /**
     * Returns every disk package whatever its cloud type. diskPackagesByType narrows the result to
     * public or private wise servers. The other unfiltered package lists below work the same way.
     */
    public List<DiskPackage> diskPackages() {
        return diskPackageManager.findAll();
    }

    public List<LocalDiskPackage> localDiskPackages() {
        return localDiskPackageManager.findAll();
    }

    public List<BindPackage> bindPackages() {
        return bindPackageManager.findAll();
    }

    public List<OptimizePackage> optimizePackages() {
        return optimizePackageManager.findAll();
    }

    public List<LinkPackage> linkPackages() {
        return linkPackageManager.findAll();
    }

    public List<UserPackage> userPackages() {
        return userPackageManager.findAll();
    }

    public List<BusinessFlow> businessFlows(String filterStr, List<Filter> filters) {
        return businessFlowManager.getByFilter(filters, filterStr);
    }

    public List<Region> regions(String filterStr, List<Filter> filters) {
        return regionManager.getByFilter(filters, filterStr);
    }

    public List<AvaliableZone> avaliableZones(String filterStr, List<Filter> filters) {
        return avaliableZoneManager.getByFilter(filters, filterStr);
    }

    public List<WiseServer> wiseServers(String filterStr, List<Filter> filters) {
        return wiseServerManager.getByFilter(filters, filterStr);
    }

    public List<ParaCloud> paraClouds(String filterStr, List<Filter> filters) {
        return paraCloudManager.getByFilter(filters, filterStr);
    }

    /**
     * Logs in to the given ParaCloud with its stored username and password and returns the access
     * token. It returns an empty string when the helper gives back no bean, so a caller can always
     * append the result to a URL.
     */
    private String getParaCloudToken(ParaCloud cloud){
        ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(cloud, cloud.getUsername(), cloud.getPassword());
        String token = "";
        if (bean != null) {
            token = bean.getAtoken();
        }
        return token;
    }

    /**
     * Lists the CAE apps a user may open. The admin account sees every published app on
     * non-private clouds. Users of the group named 公有云域 get apps from their own paraos grants, or
     * from their group's grants when they hold none. Other users get public-cloud apps from their
     * own or the group's grants. They then get private-cloud apps, limited to clouds assigned to
     * their group, using their own grants, those of the deepest ancestor org that has any, or all
     * published apps when no grants exist at all.
     */
    public List<CaeApp> caeApps(String userId) {
        List<CaeApp> result = new ArrayList<>();
        // The user and its group must exist. A missing user or group fails at the first getter
        // with a NullPointerException.
        User user = userManager.getById(userId);
        Group group = groupManager.getById(user.getGroupId());
        // The admin match ignores case and compares against the configured admin username.
        if (user.getUsername().compareToIgnoreCase(config.getAdminUsername()) == 0) {
            List<ParaCloud> paraClouds = paraCloudManager.getByFilter("isPrivate#EQUAL#false");

            // One IN query over the ids of all non-private clouds, limited to published apps.
            List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#IN#" +
                    StringUtil.join(paraClouds.stream()
                            .map(ws -> ws.getId())
                            .collect(Collectors.toList())) +
                    "_&_publish#EQUAL#true");
            for (CaeApp caeApp : caeApps) {
                ParaCloud cloud = paraCloudManager.getById(caeApp.getParaCloudId());
                // Apps returned on the admin path are flagged as not direct, and no icon URL is
                // built for them.
                caeApp.setDirect(false);
            }
            result.addAll(caeApps);

            return result;
        }

        // Only authorizations with platType paraos are read. resType then decides whether an entry
        // grants a whole cloud (paraos) or a single app (caeApp).
        List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + userId
                + "_&_platType#EQUAL#" + "paraos"
        );
        // The group name comparison ignores case, and this branch is the only one that keeps
        // private clouds in play for whole-cloud grants.
        if (group.getName().compareToIgnoreCase("公有云域") == 0) {
            if (userAuthorizes.size() > 0) {
                for (UserAuthorize userAuthorize : userAuthorizes) {
                    // A paraos grant expands to every published app on the cloud it names, with no
                    // check of the cloud's private flag.
                    if (userAuthorize.getResType().compareTo("paraos") == 0) {//授权的私有帕拉云
                        List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + userAuthorize.getResId()
                                + "_&_publish#EQUAL#true");
                        ParaCloud cloud = paraCloudManager.getById(userAuthorize.getResId());

                        result.addAll(caeApps);
                    }
                    // A caeApp grant adds that one app through getById, without the publish filter
                    // used for whole-cloud grants.
                    if (userAuthorize.getResType().compareTo("caeApp") == 0) {//授权的仿真软件
                        CaeApp caeApp = caeAppManager.getById(userAuthorize.getResId());
                        ParaCloud cloud = paraCloudManager.getById(caeApp.getParaCloudId());

                        result.add(caeApp);
                    }
                }
            } else {
                //按渠道商分配
                List<UserAuthorize> groupAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getGroupId()
                        + "_&_platType#EQUAL#" + "paraos"
                );
                // Group-level grants are stored as UserAuthorize rows whose userId holds the group
                // id, so the same record type serves users, groups and, further down, orgs.
                for (UserAuthorize userAuthorize : groupAuthorizes) {
                    if (userAuthorize.getResType().compareTo("paraos") == 0) {
                        List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + userAuthorize.getResId()
                                + "_&_publish#EQUAL#true");
                        ParaCloud cloud = paraCloudManager.getById(userAuthorize.getResId());
                        String token = getParaCloudToken(cloud);
                        result.addAll(caeApps);
                    }
                    if (userAuthorize.getResType().compareTo("caeApp") == 0) {//授权的仿真软件
                        CaeApp caeApp = caeAppManager.getById(userAuthorize.getResId());
                        ParaCloud cloud = paraCloudManager.getById(caeApp.getParaCloudId());
                        // A missing cloud leaves the app's image URL as loaded, and the app is
                        // still added to the result.
                        if (cloud != null) {
                            String token = getParaCloudToken(cloud);
                            caeApp.setImgUrl("https://" + cloud.getAddress() + "/pcp/image/download/" + caeApp.getIconPath() + "?atoken=" + token);
                        }
                        result.add(caeApp);
                    }
                }

            }
        } else {
            //继承用户部门的仿真资源
            if (userAuthorizes.size() > 0) {
                for (UserAuthorize userAuthorize : userAuthorizes) {
                    //专属私有化的云域
                    if (userAuthorize.getResType().compareTo("paraos") == 0) {//授权的私有帕拉云（可以授权公有云域）
                        // In this branch a whole-cloud grant counts only for non-private clouds.
                        // Private clouds are handled by the group-assignment check further down.
                        // An id that no longer resolves to a cloud makes getIsPrivate throw.
                        ParaCloud paraCloud = paraCloudManager.getById(userAuthorize.getResId());
                        if (!paraCloud.getIsPrivate()) {//公有云域
                            List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + userAuthorize.getResId()
                                    + "_&_publish#EQUAL#true");
                            ParaCloud cloud = paraCloudManager.getById(userAuthorize.getResId());

                            result.addAll(caeApps);
                        }
                    }
                    if (userAuthorize.getResType().compareTo("caeApp") == 0) {//授权的仿真软件
                        CaeApp caeApp = caeAppManager.getById(userAuthorize.getResId());
                        ParaCloud cloud = paraCloudManager.getById(caeApp.getParaCloudId());
                        // Single-app grants need a known, non-private cloud here. A missing cloud
                        // or a private one drops the app from this step.
                        if (cloud != null && !cloud.getIsPrivate()) {
                            result.add(caeApp);
                        }
                    }
                }
            } else {
                //按渠道商分配
                List<UserAuthorize> groupAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getGroupId()
                        + "_&_platType#EQUAL#" + "paraos"
                );
                // Mirrors the user-level loop above but reads the group's grants. These apps get
                // no icon URL and no direct flag.
                for (UserAuthorize userAuthorize : groupAuthorizes) {
                    if (userAuthorize.getResType().compareTo("paraos") == 0) {//授权的公有帕拉云
                        ParaCloud paraCloud = paraCloudManager.getById(userAuthorize.getResId());
                        //专属私有化的云域
                        if (!paraCloud.getIsPrivate()) {//公有云域
                            List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + userAuthorize.getResId()
                                    + "_&_publish#EQUAL#true");
                            result.addAll(caeApps);
                        }

                    }
                    if (userAuthorize.getResType().compareTo("caeApp") == 0) {//授权的仿真软件
                        CaeApp caeApp = caeAppManager.getById(userAuthorize.getResId());
                        ParaCloud cloud = paraCloudManager.getById(caeApp.getParaCloudId());
                        if (cloud != null && !cloud.getIsPrivate()) {
                            result.add(caeApp);
                        }
                    }
                }

            }
            // With no direct user grants, the code looks for the closest ancestor org that has
            // grants. Candidates are orgs whose path starts with the same first four characters as
            // the user's org and is no longer than it. Among those holding grants, the one with
            // the longest path wins. The user's org path must be at least four characters long, or
            // substring throws.
            if (userAuthorizes.size() == 0) {
                Org org = orgManager.getById(user.getOrgId());
                // Example: for a user org path of 0001000200, orgs with paths 0001 and 00010002
                // qualify. If both hold grants, 00010002 is chosen because its length of 8 beats
                // 4.
                List<Org> orgs = orgManager.getByFilter("orgPath#LIKE#"+org.getOrgPath().substring(0,4)+"%");
                orgs = orgs.stream().filter(o->o.getOrgPath().length()<=org.getOrgPath().length()).collect(Collectors.toList());
                // Maps each candidate org id to its path length, which serves as its depth when
                // choosing among orgs with grants.
                HashMap<String,Integer> orgLevel = new HashMap<>();
                for(Org o:orgs){
                    orgLevel.put(o.getId(),o.getOrgPath().length());
                }
                List<UserAuthorize> orgAuthorizes = userAuthorizeManager.getByFilter("userId#IN#" + StringUtil.join(orgs.stream().map(o->o.getId()).collect(Collectors.toList())) +
                        "_&_platType#EQUAL#" + "paraos");
                if(orgAuthorizes.size()>0) {
                    // Groups the fetched grants by the org id stored in their userId field, so
                    // each key is an org that holds at least one grant.
                    Map<String, List<UserAuthorize>> authMap = orgAuthorizes.stream().collect(Collectors.groupingBy(o -> o.getUserId()));
                    String selectOrg = "";
                    Integer weight = 0;
                    // Strictly greater keeps the first org seen on a tie, and HashMap iteration
                    // order decides which one that is. Every key has a level because grants were
                    // fetched only for ids in orgLevel. Path lengths are at least four, so the
                    // first key already beats the starting weight of 0.
                    for (String key : authMap.keySet()) {
                        if (orgLevel.get(key) > weight) {
                            weight=orgLevel.get(key);
                            selectOrg = key;
                        }
                    }
                    // selectOrg is one of authMap's keys, so the lookup yields that org's grant
                    // list, which replaces the user's empty one.
                    userAuthorizes = authMap.get(selectOrg);
                }
            }
            //有用户授权分配, 部门添加私有云域后，且该用户被授权该云域，或者用户组被授权该云域
            if (userAuthorizes.size() > 0) {
                // Private grants count only for clouds assigned to the user's group through
                // UserParaCloud records targeting the group id.
                List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("targetId#EQUAL#" + group.getId());
                // Wrapping the joined ids in ; delimiters makes indexOf a whole-id test. With
                // assigned clouds 12 and 34 the string is ;12;34;, and searching for ;2; finds
                // nothing where a bare 2 would match. With no assignments the string is ;; and no
                // real id matches it.
                String wsIds = ";" + StringUtil.join(userParaClouds.stream().map(u -> u.getParaCloudId()).collect(Collectors.toList()), ";") + ";";
                // tempCaeApps collects only whole-cloud grants, so their clouds can each be logged
                // in once below. Single-app grants go straight into result, with no icon URL or
                // direct flag.
                List<CaeApp> tempCaeApps = new ArrayList<>();
                for (UserAuthorize userAuthorize : userAuthorizes) {
                    if (userAuthorize.getResType().compareTo("paraos") == 0 && wsIds.indexOf(";" + userAuthorize.getResId() + ";") > -1) {//授权的帕拉云
                        List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + userAuthorize.getResId()
                                + "_&_publish#EQUAL#true");

                        tempCaeApps.addAll(caeApps);
                    }
                    if (userAuthorize.getResType().compareTo("caeApp") == 0) {//授权的仿真软件
                        CaeApp caeApp = caeAppManager.getById(userAuthorize.getResId());
                        if (wsIds.indexOf(";" + caeApp.getParaCloudId() + ";") > -1) {
                            result.add(caeApp);
                        }
                    }
                }
                // One IN query loads the distinct clouds behind the collected apps, and each is
                // logged in once, so ten apps on one cloud cost one login. If tempCaeApps is
                // empty, the IN value is empty and the loops below do nothing.
                List<ParaCloud> loginParaCloud = paraCloudManager.getByFilter("id#IN#" +
                        StringUtil.join(tempCaeApps.stream().map(cae -> cae.getParaCloudId()).collect(Collectors.toList())));
                Map<String, String> tokenMap = new HashMap<>();
                for (ParaCloud cloud : loginParaCloud) {
                    ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(cloud, cloud.getUsername(), cloud.getPassword());
                    if (bean != null) {
                        // Only successful logins enter tokenMap. Apps on a cloud whose login
                        // failed get an empty atoken through getOrDefault.
                        tokenMap.put(cloud.getId(), bean.getAtoken());
                    }
                }

                for (CaeApp rd : tempCaeApps) {
                    ParaCloud cloud = paraCloudManager.getById(rd.getParaCloudId());
                    if (cloud != null) {
                        rd.setImgUrl("https://" + cloud.getAddress() + "/pcp/image/download/" + rd.getIconPath() + "?atoken=" + tokenMap.getOrDefault(rd.getParaCloudId(), ""));
                    }
                    // The direct flag is set on every collected app, including ones whose cloud
                    // lookup returned nothing and so got no URL.
                    rd.setDirect(true);
                }
                result.addAll(tempCaeApps);

            } else {
                // With no grants at user or org level, the user sees every published app on every
                // cloud assigned to the group. Each cloud is logged in once before its apps get
                // icon URLs and the direct flag.
                List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("targetId#EQUAL#" + group.getId());
                for (UserParaCloud userParaCloud : userParaClouds) {
                    List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + userParaCloud.getParaCloudId()
                            + "_&_publish#EQUAL#true");
                    ParaCloud cloud = paraCloudManager.getById(userParaCloud.getParaCloudId());
                    // The cloud comes from an assignment record and is used without a null check,
                    // unlike the lookups in the branch above.
                    ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(cloud, cloud.getUsername(), cloud.getPassword());
                    String token = "";
                    if (bean != null) {
                        token = bean.getAtoken();
                    }
                    for (CaeApp rd : caeApps) {
                        rd.setImgUrl("https://" + cloud.getAddress() + "/pcp/image/download/" + rd.getIconPath() + "?atoken=" + token);
                        rd.setDirect(true);
                    }
                    result.addAll(caeApps);
                }
            }
        }

        return result;
    }

    /**
     * Users of the public-domain group get the app servers assigned to them personally. Other
     * users get every app server on the wise servers assigned to their group, plus servers
     * assigned to the group directly. The two lists are concatenated, so a server in both appears
     * twice.
     */
    public List<AppServer> appServerResources(String userId) {
        List<AppServer> result = new ArrayList<>();
        User user = userManager.getById(userId);
        Group group = groupManager.getById(user.getGroupId());
        if (group.getName().compareToIgnoreCase("公有云域") == 0) {
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("targetId#EQUAL#" + userId);
            // The size check keeps an IN query with an empty id list from being built for a user
            // without assignments.
            if (userAppServers.size() > 0) {
                List<AppServer> appServers = appServerManager.getByFilter("id#IN#" + StringUtil.join(userAppServers.stream().map(a -> a.getAppServerId()).collect(Collectors.toList())));
                result.addAll(appServers);
            }
        } else {
            List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + group.getId());
            for (UserNorvaLio norvaLio : userWiseClouds) {
                List<AppServer> appServers = appServerManager.getByFilter("wiseServerId#EQUAL#" + norvaLio.getWiseServerId());
                result.addAll(appServers);
            }
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("targetId#EQUAL#" + group.getId());
            if (userAppServers.size() > 0) {
                List<AppServer> appServers = appServerManager.getByFilter("id#IN#" + StringUtil.join(userAppServers.stream().map(a -> a.getAppServerId()).collect(Collectors.toList())));
                result.addAll(appServers);
            }
        }
        return result;
    }

    /**
     * Lists app servers on the group's assigned wise servers that nobody holds yet. Holding is
     * checked against every UserAppServer record for any user or group, loaded in full with
     * findAll. Users of the public-domain group always get an empty list, though the full load
     * above has already run.
     */
    public List<AppServer> privateAppServers(String userId) {
        List<AppServer> result = new ArrayList<>();
        User user = userManager.getById(userId);
        Group group = groupManager.getById(user.getGroupId());

        List<UserAppServer> userAppServers = userAppServerManager.findAll();
        List<String> usedIds = userAppServers.stream().map(ua -> ua.getAppServerId()).collect(Collectors.toList());
        // The ;-wrapped id string lets the filter test whole ids with indexOf, the same way as in
        // caeApps.
        String appServerIds = ";" + StringUtil.join(usedIds, ";") + ";";

        if (group.getName().compareToIgnoreCase("公有云域") == 0) {
            return new ArrayList<>();
        } else {
            List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + group.getId());
            List<AppServer> appServers = appServerManager.getByFilter("wiseServerId#IN#" +
                    StringUtil.join(userWiseClouds.stream().map(uw -> uw.getWiseServerId()).collect(Collectors.toList())));
            result.addAll(appServers.stream().filter(a -> appServerIds.indexOf(";" + a.getId() + ";") < 0).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Lists app servers flagged isPrivate true on public, available wise servers that no
     * UserAppServer record holds yet. It runs one app-server query per public wise server.
     */
    public List<AppServer> publicAppServers(String userId) {
        List<AppServer> result = new ArrayList<>();
        User user = userManager.getById(userId);
        Group group = groupManager.getById(user.getGroupId());

        List<UserAppServer> userAppServers = userAppServerManager.findAll();
        List<String> usedIds = userAppServers.stream().map(ua -> ua.getAppServerId()).collect(Collectors.toList());
        String appServerIds = ";" + StringUtil.join(usedIds, ";") + ";";

        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        for (WiseServer server : wiseServers) {
            List<AppServer> appServers =
                    appServerManager.getByFilter("wiseServerId#EQUAL#" + server.getId()
                            + "_&_isPrivate#EQUAL#true");
            result.addAll(appServers.stream().filter(a -> appServerIds.indexOf(";" + a.getId() + ";") < 0).collect(Collectors.toList()));
        }

        return result;
    }

    public AppServer appServerById(String appServerId) {
        return appServerManager.getById(appServerId);
    }

    /**
     * Returns every private, available wise server from a fixed filter.
     */
    public List<WiseServer> privateWiseServers(String groupId) {

        return wiseServerManager.getByFilter("isPrivate#EQUAL#true_&_avaliable#EQUAL#true");
    }

    /**
     * Returns every ParaCloud flagged private from a fixed filter, whatever groupId is passed.
     */
    public List<ParaCloud> privateParaClouds(String groupId) {

        return paraCloudManager.getByFilter("isPrivate#EQUAL#true");
    }

    /**
     * Returns app servers, not wise servers. It merges the app servers on the group's assigned
     * wise servers with servers assigned to the group directly.
     */
    public List<AppServer> privateWiseServersByGroup(String groupId) {
        List<AppServer> result = new ArrayList<>();
        //找到分配给渠道的私有服务器
        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + groupId);
        // There is no empty-list guard, so a group with no assignments sends an IN clause with
        // nothing to match, and the manager decides what that returns.
        List<AppServer> prviateAppServers = appServerManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(userWiseClouds.stream().map(a -> a.getWiseServerId()).collect(Collectors.toList())));
        result.addAll(prviateAppServers);
        //找到分配给渠道的公有服务器
        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("targetId#EQUAL#" + groupId);
        List<AppServer> publicAppServers = appServerManager.getByFilter("id#IN#" +
                StringUtil.join(userAppServers.stream().map(a -> a.getAppServerId()).collect(Collectors.toList())));
        result.addAll(publicAppServers);
        return result;
    }

    /**
     * Keeps the clouds that are both assigned to the group and flagged private, using one query
     * that joins both conditions.
     */
    public List<ParaCloud> privateParaCloudsByGroup(String groupId) {
        List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("targetId#EQUAL#" + groupId);
        List<ParaCloud> result = paraCloudManager.getByFilter("isPrivate#EQUAL#true_&_id#IN#" +
                StringUtil.join(userParaClouds.stream().map(a -> a.getParaCloudId()).collect(Collectors.toList()))
        );

        return result;
    }

    /**
     * Lists the remote apps a user may open by appending three sources: apps on the group's
     * private wise servers, apps on app servers assigned to the user or group, and apps reached
     * through public grants. Grants are wiseos-platform UserAuthorize rows, split by isPrivate.
     * Missing ones fall back from the user to the deepest ancestor org and then to the group.
     * Duplicates across sources are kept.
     */
    public List<RdApp> remoteApps(String userId) {
        List<RdApp> result = new ArrayList<>();
        User user = userManager.getById(userId);
        Group group = groupManager.getById(user.getGroupId());
        //管理员拥有所有皆可应用
        if (user.getUsername().compareToIgnoreCase(config.getAdminUsername()) == 0) {
            // Admin path: published apps on the non-private app servers of every public, available
            // wise server, found with two chained IN queries.
            List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
            List<AppServer> appServers =
                    appServerManager.getByFilter("wiseServerId#IN#" +
                            StringUtil.join(wiseServers.stream()
                                    .map(ws -> ws.getId())
                                    .collect(Collectors.toList())) +
                            "_&_isPrivate#EQUAL#false");
            List<String> appServerKeys = appServers.stream().map(as -> as.getId()).collect(Collectors.toList());
            List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#IN#" +
                    StringUtil.join(appServerKeys) +
                    "_&_publish#EQUAL#true");
            result.addAll(rdApps);
            return result;
        }

        //本地的公有授权
        List<UserAuthorize> publicUserAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + userId
                + "_&_isPrivate#EQUAL#false_&_platType#EQUAL#" + "wiseos");
        //本地的私有授权
        List<UserAuthorize> privateUserAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + userId
                + "_&_isPrivate#EQUAL#true_&_platType#EQUAL#" + "wiseos");
        //部门或渠道商的授权处理
        if (group.getName().compareToIgnoreCase("公有云域") == 0) {
            //按渠道商的公有授权
            if (publicUserAuthorizes.size() == 0) {
                // A public-domain user with no public grants of their own takes the group's public
                // grants, and private grants are then cleared. A user with their own public grants
                // keeps their own private ones.
                publicUserAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getGroupId()
                        + "_&_isPrivate#EQUAL#false_&_platType#EQUAL#" + "wiseos");
                privateUserAuthorizes = new ArrayList<>();
            }

        } else {
            // Org candidates are computed once and reused for both the public and the private
            // fallback, with the same prefix and length rules as caeApps. The user's org must
            // exist and its path must have at least four characters.
            Org org = orgManager.getById(user.getOrgId());
            List<Org> orgs = orgManager.getByFilter("orgPath#LIKE#"+org.getOrgPath().substring(0,4)+"%");
            orgs = orgs.stream().filter(o->o.getOrgPath().length()<=org.getOrgPath().length()).collect(Collectors.toList());
            // Fallback order for public grants: the user's own, then the deepest ancestor org with
            // grants, then the group.
            if (publicUserAuthorizes.size() == 0) {
                //查找父部门或各级祖先部门的授权
                HashMap<String,Integer> orgLevel = new HashMap<>();
                for(Org o:orgs){
                    orgLevel.put(o.getId(),o.getOrgPath().length());
                }
                List<UserAuthorize> orgAuthorizes = userAuthorizeManager.getByFilter("userId#IN#" + StringUtil.join(orgs.stream().map(o->o.getId()).collect(Collectors.toList())) +
                        "_&_isPrivate#EQUAL#false_&_platType#EQUAL#" + "wiseos");
                if(orgAuthorizes.size()>0) {
                    Map<String, List<UserAuthorize>> authMap = orgAuthorizes.stream().collect(Collectors.groupingBy(o -> o.getUserId()));
                    String selectOrg = "";
                    Integer weight = 0;
                    for (String key : authMap.keySet()) {
                        if (orgLevel.get(key) > weight) {
                            weight=orgLevel.get(key);
                            selectOrg = key;
                        }
                    }
                    // The chosen org's public grants replace the user's empty list, picked by
                    // longest path as in caeApps.
                    publicUserAuthorizes = authMap.get(selectOrg);
                }
            }
            // If neither the user nor any ancestor org holds public grants, the group's public
            // grants are used.
            if (publicUserAuthorizes.size() == 0) {
                publicUserAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getGroupId()
                        + "_&_isPrivate#EQUAL#false_&_platType#EQUAL#" + "wiseos");
            }
            // Private grants follow the same three-step fallback, independent of the public one. A
            // user can end up with org-level public grants and group-level private grants.
            if (privateUserAuthorizes.size() == 0) {
                //查找父部门部门的授权
                HashMap<String,Integer> orgLevel = new HashMap<>();
                for(Org o:orgs){
                    orgLevel.put(o.getId(),o.getOrgPath().length());
                }
                List<UserAuthorize> orgAuthorizes = userAuthorizeManager.getByFilter("userId#IN#" + StringUtil.join(orgs.stream().map(o->o.getId()).collect(Collectors.toList())) +
                        "_&_isPrivate#EQUAL#true_&_platType#EQUAL#" + "wiseos");
                if(orgAuthorizes.size()>0) {
                    Map<String, List<UserAuthorize>> authMap = orgAuthorizes.stream().collect(Collectors.groupingBy(o -> o.getUserId()));
                    String selectOrg = "";
                    Integer weight = 0;
                    for (String key : authMap.keySet()) {
                        if (orgLevel.get(key) > weight) {
                            weight=orgLevel.get(key);
                            selectOrg = key;
                        }
                    }
                    privateUserAuthorizes = authMap.get(selectOrg);
                }
            }
            if (privateUserAuthorizes.size() == 0) {
                privateUserAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + user.getGroupId()
                        + "_&_isPrivate#EQUAL#true_&_platType#EQUAL#" + "wiseos");
            }
        }
        //渠道商的私有化近退授权
        if (group.getPropCloud()) {
            // For private-cloud groups, apps on each assigned wise server are kept only if a
            // private grant covers them at wise server, app server or app level. With no private
            // grants at any level, nothing from this step is kept.
            List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + group.getId());
            for (UserNorvaLio norvaLio : userWiseClouds) {
                List<AppServer> appServers = appServerManager.getByFilter("wiseServerId#EQUAL#" + norvaLio.getWiseServerId());
                List<String> appServerKeys = appServers.stream().map(as -> as.getId()).collect(Collectors.toList());
                List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#IN#" +
                        StringUtil.join(appServerKeys) +
                        "_&_publish#EQUAL#true");
                //过滤无权应用
                for (RdApp rd : rdApps) {
                    // The app's own wise server id is checked along with its app server and app
                    // ids, so a wiseos grant covers all of that server's apps.
                    if (isAppAuthorized(rd.getId(), rd.getAppServerId(), rd.getWiseServerId(), privateUserAuthorizes)) {
                        rd.setDirect(true);
                        result.add(rd);
                    }
                }
            }
        }

        List<UserAppServer> userAppServers = new ArrayList<>();
        if (group.getName().compareToIgnoreCase("公有云域") == 0) {
            // Public-domain users get every published app on their personally assigned app
            // servers, all marked direct, without a grant check.
            userAppServers = userAppServerManager.getByFilter("targetId#EQUAL#" + userId);
            if (userAppServers.size() > 0) {
                List<AppServer> appServers = appServerManager.getByFilter("id#IN#" + StringUtil.join(userAppServers.stream().map(a -> a.getAppServerId()).collect(Collectors.toList())));
                List<String> appServerKeys = appServers.stream().map(as -> as.getId()).collect(Collectors.toList());
                List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#IN#" +
                        StringUtil.join(appServerKeys) +
                        "_&_publish#EQUAL#true");
                for (RdApp rd : rdApps) {
                    rd.setDirect(true);
                }
                result.addAll(rdApps);
            }
        } else {
            // Other users see apps on the group's assigned app servers only when a private grant
            // covers them.
            userAppServers = userAppServerManager.getByFilter("targetId#EQUAL#" + group.getId());
            if (userAppServers.size() > 0) {
                List<AppServer> appServers = appServerManager.getByFilter("id#IN#" + StringUtil.join(userAppServers.stream().map(a -> a.getAppServerId()).collect(Collectors.toList())));
                List<String> appServerKeys = appServers.stream().map(as -> as.getId()).collect(Collectors.toList());
                List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#IN#" +
                        StringUtil.join(appServerKeys) +
                        "_&_publish#EQUAL#true");
                for (RdApp rd : rdApps) {
                    if (isAppAuthorized(rd.getId(), rd.getAppServerId(), rd.getWiseServerId(), privateUserAuthorizes)) {
                        rd.setDirect(true);
                        result.add(rd);
                    }
                }
            }
        }

        //公有授权处理
        //公有帕拉云的公有授权，在私有化云下，是不可见的
        //公有授权，公有化下的用户可见
        if (!group.getPropCloud() || (group.getPropCloud() && user.getVisitCloud())) {
            if (publicUserAuthorizes.size() > 0) {
                for (UserAuthorize userAuthorize : publicUserAuthorizes) {
                    // A wiseos grant yields the published apps on the non-private app servers of
                    // that wise server.
                    if (userAuthorize.getResType().compareTo("wiseos") == 0) {
                        List<AppServer> appServers = appServerManager.getByFilter("wiseServerId#EQUAL#" + userAuthorize.getResId()
                                + "_&_isPrivate#EQUAL#false");

                        List<String> appServerKeys = appServers.stream()
                                .map(as -> as.getId())
                                .collect(Collectors.toList());
                        List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#IN#" +
                                StringUtil.join(appServerKeys) +
                                "_&_publish#EQUAL#true");
                        result.addAll(rdApps);
                    }
                    // An appServer grant yields every published app on that server, whatever the
                    // server's private flag.
                    if (userAuthorize.getResType().compareTo("appServer") == 0) {
                        List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#EQUAL#" + userAuthorize.getResId()
                                + "_&_publish#EQUAL#true");
                        result.addAll(rdApps);
                    }

                    // A cadApp grant adds one app by id, without the publish check the other two
                    // kinds apply.
                    if (userAuthorize.getResType().compareTo("cadApp") == 0) {
                        RdApp rdApp = rdAppManager.getById(userAuthorize.getResId());
                        result.add(rdApp);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns published apps on the public app servers of public, available wise servers, limited
     * to the app ids in the group's GroupApp records. Both limits go into one query.
     */
    public List<RdApp> remoteAppsByGroupId(String groupId) {
        List<RdApp> result = new ArrayList<>();
        List<GroupApp> groupApps = groupAppManager.getByFilter("groupId#EQUAL#" + groupId);
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        List<AppServer> appServers =
                appServerManager.getByFilter("wiseServerId#IN#" +
                        StringUtil.join(wiseServers.stream()
                                .map(ws -> ws.getId())
                                .collect(Collectors.toList())) +
                        "_&_isPrivate#EQUAL#false");
        List<String> appServerKeys = appServers.stream().map(as -> as.getId()).collect(Collectors.toList());
        List<RdApp> rdApps = rdAppManager.getByFilter("appServerId#IN#" +
                StringUtil.join(appServerKeys) +
                "_&_publish#EQUAL#true_&_id#IN#" +
                StringUtil.join(groupApps.stream().map(ga -> ga.getAppId()).collect(Collectors.toList())));
        result.addAll(rdApps);
        return result;
    }

    /**
     * Returns true as soon as any grant names the app's wise server (wiseos), its app server
     * (appServer) or the app itself (cadApp). resType must match exactly, while ids are compared
     * ignoring case. For example, a grant of type appServer with resId AS1 covers an app whose
     * appServerId is as1. An empty list returns false.
     */
    private boolean isAppAuthorized(String appId, String appServerId, String wiseServerId, List<UserAuthorize> userAuthorizes) {
        for (UserAuthorize userAuthorize : userAuthorizes) {
            if (userAuthorize.getResType().compareTo("wiseos") == 0 && userAuthorize.getResId().compareToIgnoreCase(wiseServerId) == 0) {
                return true;
            }
            if (userAuthorize.getResType().compareTo("appServer") == 0 && userAuthorize.getResId().compareToIgnoreCase(appServerId) == 0) {
                return true;
            }
            if (userAuthorize.getResType().compareTo("cadApp") == 0 && userAuthorize.getResId().compareToIgnoreCase(appId) == 0) {
                return true;
            }
        }
        return false;
    }

    public List<RdApp> rdApps(String filterStr, List<Filter> filters) {
        return rdAppManager.getByFilter(filters, filterStr);
    }

    /**
     * Before querying, every app without a modelId gets a new published model copied from its
     * name, note, icon, category and wise server, and the app is saved again pointing at it. The
     * model is saved first because the app stores its generated id. Once every app is linked, the
     * IS_NULL query finds nothing and the call only reads. Two apps with the same name still get
     * separate models.
     */
    public List<RdAppModel> rdAppModels(String filterStr, List<Filter> filters) {
        //补全旧数据
        List<RdApp> noModelApps = rdAppManager.getByFilter("modelId#IS_NULL#");
        for (RdApp app : noModelApps) {
            RdAppModel rdAppModel = new RdAppModel();
            rdAppModel.setName(app.getName());
            rdAppModel.setNote(app.getNote());
            rdAppModel.setIconBase64(app.getIconBase64());
            rdAppModel.setCategory(app.getCategory());
            rdAppModel.setPublish(true);
            rdAppModel.setWiseServerId(app.getWiseServerId());
            rdAppModel = rdAppModelManager.saveOrUpdate(rdAppModel);

            app.setModelId(rdAppModel.getId());
            rdAppManager.saveOrUpdate(app);
        }
        return rdAppModelManager.getByFilter(filters, filterStr);
    }

    /**
     * Queries CAE apps with the caller's filters as given, with no publish or cloud limits, unlike
     * caeApps.
     */
    public List<CaeApp> caeAppLists(String filterStr, List<Filter> filters) {
        return caeAppManager.getByFilter(filters, filterStr);
    }

    public List<AppServer> appServers(String filterStr, List<Filter> filters) {
        return appServerManager.getByFilter(filters, filterStr);
    }

    public List<PhysicsServer> physicsServers(String filterStr, List<Filter> filters) {
        return physicsServerManager.getByFilter(filters, filterStr);
    }

    /**
     * Returns physical servers on public, available wise servers from one IN query over their ids.
     */
    public List<PhysicsServer> publicPhysicsServers(String userId) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("wiseServerId#IN#" + StringUtil.join(wiseServers.stream()
                .map(ws -> ws.getId())
                .collect(Collectors.toList())));

        return physicsServers;
    }

    /**
     * Returns the public physical servers plus those on the wise servers assigned to the user's
     * group, concatenated without removing duplicates.
     */
    public List<PhysicsServer> privatePhysicsServers(String userId) {
        User user = userManager.getById(userId);
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("wiseServerId#IN#" + StringUtil.join(wiseServers.stream()
                .map(ws -> ws.getId())
                .collect(Collectors.toList())));

        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + user.getGroupId());
        List<PhysicsServer> privatePhysicsServers = physicsServerManager.getByFilter("wiseServerId#IN#" + StringUtil.join(userWiseClouds.stream()
                .map(uw -> uw.getWiseServerId()).collect(Collectors.toList())));
        physicsServers.addAll(privatePhysicsServers);
        return physicsServers;
    }

    /**
     * Returns virtual machines on public, available wise servers, built the same way as
     * publicPhysicsServers.
     */
    public List<VirtualMachine> publicVirtualMachines(String userId) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(wiseServers.stream()
                        .map(ws -> ws.getId())
                        .collect(Collectors.toList())));
        return virtualMachines;
    }

    /**
     * Returns the public virtual machines plus those on the group's assigned wise servers. The
     * local names say physicsServers, but the lists hold VirtualMachine objects.
     */
    public List<VirtualMachine> privateVirtualMachines(String userId) {
        User user = userManager.getById(userId);
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        List<VirtualMachine> physicsServers = virtualMachineManager.getByFilter("wiseServerId#IN#" + StringUtil.join(wiseServers.stream()
                .map(ws -> ws.getId())
                .collect(Collectors.toList())));

        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + user.getGroupId());
        List<VirtualMachine> privatePhysicsServers = virtualMachineManager.getByFilter("wiseServerId#IN#" + StringUtil.join(userWiseClouds.stream()
                .map(uw -> uw.getWiseServerId()).collect(Collectors.toList())));
        physicsServers.addAll(privatePhysicsServers);
        return physicsServers;
    }

    /**
     * publicCloud picks the kind of wise server: true gives isPrivate#EQUAL#false and false gives
     * isPrivate#EQUAL#true, both limited to available servers. An empty server list returns early,
     * so no IN query with an empty value is built. The next eight *ByType queries repeat this
     * pattern against other managers.
     */
    public List<AppServerModel> appServerModelsByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return appServerModelManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    public List<VirtualMachineModel> virtualMachineModelsByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return virtualMachineModelManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    /**
     * RD app models are matched on the wiseServerId stored on the model, which rdAppModels copies
     * from the app when it creates one.
     */
    public List<RdAppModel> rdAppModelsByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return rdAppModelManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    /**
     * License models follow the same rule, keyed by their own wiseServerId field.
     */
    public List<AppLicenseModel> appLicenseModelsByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return appLicenseModelManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    public List<DiskPackage> diskPackagesByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return diskPackageManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    public List<LocalDiskPackage> localDiskPackagesByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return localDiskPackageManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    public List<BindPackage> bindPackagesByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return bindPackageManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    public List<LinkPackage> linkPackagesByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return linkPackageManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    public List<OptimizePackage> optimizePackagesByType(boolean publicCloud) {
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#" + !publicCloud + "_&_avaliable#EQUAL#true");
        if (wiseServers.size() == 0) {
            return new ArrayList<>();
        }
        return optimizePackageManager.getByFilter("wiseServerId#IN#" +
                StringUtil.join(
                        wiseServers.stream()
                                .map(server -> server.getId())
                                .collect(Collectors.toList())
                )
        );
    }

    /**
     * Queries pools with the caller's filters as given, with no null guard.
     */
    public List<PhysicsServerPool> physicsServerPools(String filterStr, List<Filter> filters) {
        return physicsServerPoolManager.getByFilter(filters, filterStr);
    }

    public List<VirtualMachine> virtualMachines(String filterStr, List<Filter> filters) {
        return virtualMachineManager.getByFilter(filters, filterStr);
    }

    /**
     * Private-cloud groups see models on their assigned wise servers, plus public ones when the
     * user has visitCloud. Other groups see only public models. In the first case the lists are
     * appended, so a server that is both assigned and public contributes its models twice.
     */
    public List<VirtualMachineModel> virtualMachineModelsByUser(String userId) {
        List<VirtualMachineModel> virtualMachineModels = new ArrayList<>();
        User user = userManager.getById(userId);
        Group group = groupManager.getById(user.getGroupId());
        if (group.getPropCloud()) {//私有化渠道
            List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + group.getId());
            virtualMachineModels.addAll(
                    virtualMachineModelManager.getByFilter(
                            "wiseServerId#IN#" + StringUtil.join(
                                    userWiseClouds.stream()
                                            .map(s -> s.getWiseServerId())
                                            .collect(Collectors.toList())
                            )
                    )
            );
            if (user.getVisitCloud()) {//无近退无法访问第一专区
                List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
                virtualMachineModels.addAll(
                        virtualMachineModelManager.getByFilter(
                                "wiseServerId#IN#" + StringUtil.join(
                                        wiseServers.stream()
                                                .map(s -> s.getId())
                                                .collect(Collectors.toList())
                                )
                        )
                );
            }
        } else {//公有专区
            List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
            virtualMachineModels = virtualMachineModelManager.getByFilter("wiseServerId#IN#" +
                    StringUtil.join(
                            wiseServers.stream()
                                    .map(s -> s.getId())
                                    .collect(Collectors.toList())
                    )
            );
        }
        return virtualMachineModels;
    }

    /**
     * Public-domain users get the templates on public servers, all marked not private. Others get
     * templates from public servers plus their group's assigned servers. A template on an assigned
     * server is marked private and takes that assignment's expiry as its period.
     */
    public List<VmTemplate> vmTemplatesByUser(String userId) {
        List<VmTemplate> result = new ArrayList<>();
        User user = userManager.getById(userId);
        Group group = groupManager.getById(user.getGroupId());
        if (group.getName().compareToIgnoreCase("公有云域") == 0) {
            List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
            result = vmTemplateManager.getByFilter("wiseServerId#IN#" +
                    StringUtil.join(
                            wiseServers.stream()
                                    .map(w -> w.getId())
                                    .collect(Collectors.toList())
                    )
            );
            for (VmTemplate vm : result) {
                vm.setPrivate(false);
            }
        } else {
            List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
            List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + group.getId());
            // Maps each assigned wise server id to its expiry. A server assigned twice keeps the
            // later record's expiry.
            Map<String, Date> privatePeriod = new HashMap<>();

            for (UserNorvaLio norvaLio : userWiseClouds) {
                privatePeriod.put(norvaLio.getWiseServerId(), norvaLio.getExpireTime());
                WiseServer server = wiseServerManager.getById(norvaLio.getWiseServerId());
                // The manager's list is appended to, so it must be mutable. An assigned id that no
                // longer resolves adds null, and the id mapping below then fails.
                wiseServers.add(server);
            }
            result = vmTemplateManager.getByFilter("wiseServerId#IN#" +
                    StringUtil.join(
                            wiseServers.stream()
                                    .map(w -> w.getId())
                                    .collect(Collectors.toList())
                    )
            );
            // A template on a server that is both public and assigned is marked private, because
            // the map check runs first.
            for (VmTemplate vm : result) {
                if (privatePeriod.containsKey(vm.getWiseServerId())) {
                    vm.setPrivate(true);
                    vm.setPeriod(privatePeriod.get(vm.getWiseServerId()));
                } else {
                    vm.setPrivate(false);
                }
            }
        }
        return result;
    }

    public List<VmTemplate> vmTemplates(String filterStr, List<Filter> filters) {
        return vmTemplateManager.getByFilter(filters, filterStr);
    }

    public List<VirtualMachineModel> virtualMachineModels(String filterStr, List<Filter> filters) {
        return virtualMachineModelManager.getByFilter(filters, filterStr);
    }

    /**
     * Returns groups linked to the channel-management business, excluding the two reserved domain
     * names. The ids go in as an IN filter added to whatever the caller passed. The business
     * lookup runs before the null guard and needs at least one match.
     */
    public List<Group> partners(String filterStr, List<Filter> filters) {
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#渠道管理业务");
        List<GroupBus> groupBuses = groupBusManager.getByFilter("busId#EQUAL#" + businesses.get(0).getId());

        if (filters == null) filters = new ArrayList<>();
        filters.add(new Filter("name", "公有云域", CriteriaEnmu.NOT_EQUAL));
        filters.add(new Filter("name", "管理域", CriteriaEnmu.NOT_EQUAL));
        filters.add(new Filter("id", StringUtil.join(
                groupBuses.stream()
                        .map(item ->
                                item.getGroupId())
                        .collect(Collectors.toList())
        ), CriteriaEnmu.IN));

        return groupManager.getByFilter(filters, filterStr);
    }

    /**
     * Account query with the standard guard. accountByUser and accountByGroup are the calls that
     * create missing accounts.
     */
    public List<Account> accounts(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return accountManager.getByFilter(filters, filterStr);
    }

    public List<AccountCharge> accountCharge(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return accountChargeManager.getByFilter(filters, filterStr);
    }

    /**
     * Get-or-create: when no account targets the id, a zero-balance one is saved and returned, so
     * the result never comes from an empty list. With several, the first one the manager returns
     * wins.
     */
    public Account accountByUser(String userid) {
        User user = userManager.getById(userid);
        List<Account> accounts = new ArrayList<>();
        accounts = accountManager.getByFilter("targetId#EQUAL#" + userid);
        if (accounts.size() == 0) {
            Account account = new Account();
            account.setBalance(0.0);
            account.setTargetId(userid);
            account = accountManager.saveOrUpdate(account);
            accounts.add(account);
        }
        return accounts.get(0);
    }

    /**
     * The points balance uses the same get-or-create rule, starting new records at 0.0 points.
     */
    public AccountPoints pointsByUser(String userid) {
        User user = userManager.getById(userid);
        List<AccountPoints> accounts = new ArrayList<>();
        accounts = accountPointsManager.getByFilter("targetId#EQUAL#" + userid);
        if (accounts.size() == 0) {
            AccountPoints account = new AccountPoints();
            account.setPoints(0.0);
            account.setTargetId(userid);
            account = accountPointsManager.saveOrUpdate(account);
            accounts.add(account);
        }
        return accounts.get(0);
    }

    /**
     * Same get-or-create rule for a group id. Accounts are keyed only by targetId, so user and
     * group accounts share one id space.
     */
    public Account accountByGroup(String groupid) {
        List<Account> accounts = accountManager.getByFilter("targetId#EQUAL#" + groupid);
        if (accounts.size() == 0) {
            Account account = new Account();
            account.setBalance(0.0);
            account.setTargetId(groupid);
            account = accountManager.saveOrUpdate(account);
            accounts.add(account);
        }
        return accounts.get(0);
    }

    /**
     * Creates a zero-points record for the group id when none exists and returns the first match
     * otherwise.
     */
    public AccountPoints pointsByGroup(String groupid) {
        User user = userManager.getById(groupid);
        List<AccountPoints> accounts = new ArrayList<>();
        accounts = accountPointsManager.getByFilter("targetId#EQUAL#" + groupid);
        if (accounts.size() == 0) {
            AccountPoints account = new AccountPoints();
            account.setPoints(0.0);
            account.setTargetId(groupid);
            account = accountPointsManager.saveOrUpdate(account);
            accounts.add(account);
        }
        return accounts.get(0);
    }

    /**
     * Income records are created on first read with a 0.0 balance, the same way as accounts.
     */
    public Income incomeByUser(String userid) {
        User user = userManager.getById(userid);
        List<Income> incomes = new ArrayList<>();
        incomes = incomeManager.getByFilter("targetId#EQUAL#" + userid);
        if (incomes.size() == 0) {
            Income account = new Income();
            account.setBalance(0.0);
            account.setTargetId(userid);
            account = incomeManager.saveOrUpdate(account);
            incomes.add(account);
        }
        return incomes.get(0);
    }

    /**
     * The group variant of incomeByUser, keyed by the group id as targetId.
     */
    public Income incomeByGroup(String groupid) {
        List<Income> incomes = incomeManager.getByFilter("targetId#EQUAL#" + groupid);
        if (incomes.size() == 0) {
            Income account = new Income();
            account.setBalance(0.0);
            account.setTargetId(groupid);
            account = incomeManager.saveOrUpdate(account);
            incomes.add(account);
        }
        return incomes.get(0);
    }

    /**
     * Builds the yyyy-MM periods to query and returns the bills for that account id. Identical
     * start and end give one period. Otherwise months are added from start while it is before end,
     * then end itself, so a start three months before end gives four periods and a start after end
     * gives only end. If either bound is empty, the previous and current months are used. Neither
     * string may be null.
     */
    public List<AccountBills> accountBills(String userId, String starttime, String endtime, List<Filter> filters) throws ParseException {
        if (filters == null) filters = new ArrayList<>();
        List<String> periods = new ArrayList<>();
        if (!starttime.isEmpty() && !endtime.isEmpty()) {
            if (starttime.compareToIgnoreCase(endtime) == 0) {
                periods.add(starttime);
            } else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM");
                // Joda parses yyyy-MM to the first of the month at midnight, so plusMonths keeps
                // both values aligned. Text that does not fit the pattern throws
                // IllegalArgumentException.
                DateTime start = DateTime.parse(starttime, formatter);
                DateTime end = DateTime.parse(endtime, formatter);
                while (start.isBefore(end)) {
                    periods.add(DateUtil.formatDate(start.toDate(), "yyyy-MM"));
                    start = start.plusMonths(1);
                }
                // end is added after the loop because isBefore excludes it.
                periods.add(DateUtil.formatDate(end.toDate(), "yyyy-MM"));

            }
        } else {
            DateTime now = DateTime.now();
            now = now.minusMonths(1);
            periods.add(DateUtil.formatDate(now.toDate(), "yyyy-MM"));
            periods.add(DateUtil.formatDate(new Date(), "yyyy-MM"));
        }
        return accountBillsManager.getByFilter("accountId#EQUAL#" + userId + "_&_period#IN#" + StringUtil.join(periods));
    }

    /**
     * For an enterprise target, returns the bills of every user in the group for that period,
     * limited to rows that carry a userResourceId. Otherwise it returns the target's own bills for
     * the period. isEnterprise is unboxed, so null throws.
     */
    public List<WaterBills> waterBillsByAccountBill(Boolean isEnterprise, String targetId, String period, List<Filter> filters) {
        if (isEnterprise) {//企业账号显示用户之和
            List<User> users = userManager.getByFilter("groupId#EQUAL#" + targetId);
            return waterBillsManager.getByFilter("period#EQUAL#" + period + "_&_userId#IN#" + StringUtil.join(users.stream().map(u -> u.getId()).collect(Collectors.toList())) + "_&_userResourceId#NOT_NULL#");
        } else {
            return waterBillsManager.getByFilter("period#EQUAL#" + period + "_&_userId#EQUAL#" + targetId);
        }

    }

    public List<Coupon> coupons(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return couponManager.getByFilter(filters, filterStr);
    }

    public List<CouponCharge> couponCharges(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return couponChargeManager.getByFilter(filters, filterStr);
    }

    public List<CouponModel> couponModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return couponModelManager.getByFilter(filters, filterStr);
    }

    public List<Combo> combos(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboManager.getByFilter(filters, filterStr);
    }

    public List<ComboApp> comboApps(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboAppManager.getByFilter(filters, filterStr);
    }

    public List<ComboCaeApp> comboCaeApps(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboCaeAppManager.getByFilter(filters, filterStr);
    }

    public List<ComboAppServerModel> comboAppServerModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboAppServerModelManager.getByFilter(filters, filterStr);
    }

    public List<ComboPhysicsServerModel> comboPhysicsServerModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboPhysicsServerModelManager.getByFilter(filters, filterStr);
    }

    public List<ComboDisk> comboDisks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboDiskManager.getByFilter(filters, filterStr);
    }

    public List<ComboLink> comboLinks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboLinkManager.getByFilter(filters, filterStr);
    }

    public List<ComboOptimize> comboOptimizes(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboOptimizeManager.getByFilter(filters, filterStr);
    }

    public List<ComboVm> comboVms(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return comboVmManager.getByFilter(filters, filterStr);
    }

    /**
     * Cloud order query through the CloudOrderManager held as orderManager.
     */
    public List<CloudOrder> cloudOrders(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderManager.getByFilter(filters, filterStr);
    }

    /**
     * Two-step join: history rows for the resource give cloud order ids, and one IN query loads
     * the orders.
     */
    public List<CloudOrder> userResourceCloudOrders(String userResourceId) {
        List<UserResourceOrderHistory> userResourceOrderHistories = userResourceOrderHistoryManager.getByFilter("userResourceId#EQUAL#" + userResourceId);
        return orderManager.getByFilter("id#IN#" + StringUtil.join(userResourceOrderHistories.stream().map(history -> history.getCloudOrderId()).collect(Collectors.toList())));
    }

    public List<WaterBills> waterBills(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return waterBillsManager.getByFilter(filters, filterStr);
    }

    public List<UserApp> userApps(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userAppManager.getByFilter(filters, filterStr);
    }

    public List<UserCaeApp> userCaeApps(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userCaeAppManager.getByFilter(filters, filterStr);
    }

    public List<UserVm> userVms(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userVmManager.getByFilter(filters, filterStr);
    }

    public List<UserPhysicsServer> userPhysicsServers(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userPhysicsServerManager.getByFilter(filters, filterStr);
    }

    public List<UserDisk> userDisks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userDiskManager.getByFilter(filters, filterStr);
    }

    public List<UserLocalDisk> userLocalDisks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userLocalDiskManager.getByFilter(filters, filterStr);
    }

    public List<UserBind> userBinds(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userBindManager.getByFilter(filters, filterStr);
    }

    public List<GroupAccount> groupAccounts(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return groupAccountManager.getByFilter(filters, filterStr);
    }

    public List<GroupOptimize> groupOptimizes(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return groupOptimizeManager.getByFilter(filters, filterStr);
    }

    public List<GroupDisk> groupDisks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return groupDiskManager.getByFilter(filters, filterStr);
    }

    public List<GroupLink> groupLinks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return groupLinkManager.getByFilter(filters, filterStr);
    }

    public List<UserNorvaLio> userWiseClouds(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userNorvaLioManager.getByFilter(filters, filterStr);
    }

    public List<Announcement> announcements(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return announcementManager.getByFilter(filters, filterStr);

    }

    public List<Case> cases(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return caseManager.getByFilter(filters, filterStr);
    }

    public List<News> news(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return newsManager.getByFilter(filters, filterStr);
    }

    public List<Documents> documents(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return documentsManager.getByFilter(filters, filterStr);
    }

    public List<UserAuthorize> userAuthorizes(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userAuthorizeManager.getByFilter(filters, filterStr);
    }

    public List<ServiceItem> serviceItems(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return serviceItemManager.getByFilter(filters, filterStr);
    }

    /**
     * The first call for a target only creates a default template, titled with the id and the
     * current time, and returns an empty list. Later calls return the services of the first
     * template the manager finds. The new template is not read back, so its services show from the
     * next call onward.
     */
    public List<BillService> getServiceByUser(String userId) {
        List<BillService> result = new ArrayList<>();
        List<BillTemplate> billTemplates = billTemplateManager.getByFilter("targetId#EQUAL#" + userId);
        if (billTemplates.size() == 0) {
            BillTemplate billTemplate = new BillTemplate();
            billTemplate.setTargetId(userId);
            billTemplate.setCreateTime(new Date());
            billTemplate.setIsDefault(true);
            billTemplate.setTitle(userId + "_" + new Date());
            billTemplateManager.saveOrUpdate(billTemplate);
        } else {
            String templateId = billTemplates.get(0).getId();
            List<BillService> billServices = billServiceManager.getByFilter("templateId#EQUAL#" + templateId);
            result.addAll(billServices);
        }
        return result;

    }

    public List<Setting> platforms(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return settingManager.getByFilter(filters, filterStr);
    }

    public List<TrailRequest> trailRequests(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return trailRequestManager.getByFilter(filters, filterStr);
    }

    public List<ExternalOrder> externalOrders(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return externalOrderManager.getByFilter(filters, filterStr);
    }

    public List<ExternalOrderIssue> externalOrderIssues(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return externalOrderIssueManager.getByFilter(filters, filterStr);
    }

    /**
     * Reads through getByAuthFilter with the entity name ExternalOrder and the scope default,
     * leaving row visibility to the manager. externalOrdersByCustomer makes the same call.
     */
    public List<ExternalOrder> externalOrdersByUser(String userId, String filterStr, List<Filter> filters) {
        return externalOrderManager.getByAuthFilter(filters, filterStr, ExternalOrder.class.getSimpleName(), "default");
    }

    public List<ExternalOrder> externalOrdersByCustomer(String userId, String filterStr, List<Filter> filters) {
        return externalOrderManager.getByAuthFilter(filters, filterStr, ExternalOrder.class.getSimpleName(), "default");
    }

    /**
     * Matches the order's account field exactly against the given id.
     */
    public List<ExternalOrder> externalOrdersByAccount(String accountId) {
        return externalOrderManager.getByFilter("account#EQUAL#" + accountId);
    }

    public List<OrderApp> externalOrderApps(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderAppManager.getByFilter(filters, filterStr);
    }

    public List<OrderAppLicense> externalOrderAppLicenses(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderAppLicenseManager.getByFilter(filters, filterStr);
    }

    /**
     * Follows the chain from order detail id to ExternalOrderResource links to user resource ids,
     * then loads the resources with one IN query. The license, CAE app, app server model, physical
     * server, disk and VM variants below use the same chain against their own managers.
     */
    public List<UserApp> externalOrderAppResources(String orderAppId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderAppId);
        return userAppManager.getByFilter("id#IN#" + StringUtil.join(externalOrderResources.stream().map(res -> res.getUserResourceId()).collect(Collectors.toList())));
    }

    public List<UserAppLicense> externalOrderAppLicenseResources(String orderAppLicenseId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderAppLicenseId);
        List<UserAppLicense> userAppLicenses = userAppLicenseManager.getByFilter("id#IN#" + StringUtil.join(externalOrderResources.stream().map(res -> res.getUserResourceId()).collect(Collectors.toList())));
        return userAppLicenses;
    }

    public List<OrderCaeApp> externalOrderCaeApps(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderCaeAppManager.getByFilter(filters, filterStr);
    }

    public List<UserCaeApp> externalOrderCaeAppResources(String orderCaeAppId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderCaeAppId);
        return userCaeAppManager.getByFilter("id#IN#" + StringUtil.join(externalOrderResources.stream().map(res -> res.getUserResourceId()).collect(Collectors.toList())));
    }

    public List<OrderAppServerModel> externalOrderAppServerModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderAppServerModelManager.getByFilter(filters, filterStr);
    }

    public List<UserAppServer> externalOrderAppServerModelResources(String orderAppServerModelId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderAppServerModelId);
        return userAppServerManager.getByFilter("id#IN#" + StringUtil.join(externalOrderResources.stream().map(res -> res.getUserResourceId()).collect(Collectors.toList())));
    }

    public List<OrderPhysicsServerModel> externalOrderPhysicsServerModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderPhysicsServerModelManager.getByFilter(filters, filterStr);
    }

    public List<UserPhysicsServer> externalOrderPhysicsServerModelResources(String orderPhysicsServerModelId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderPhysicsServerModelId);
        return userPhysicsServerManager.getByFilter("id#IN#" + StringUtil.join(externalOrderResources.stream().map(res -> res.getUserResourceId()).collect(Collectors.toList())));
    }

    public List<OrderDisk> externalOrderDisks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderDiskManager.getByFilter(filters, filterStr);
    }

    public List<OrderLink> externalOrderLinks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderLinkManager.getByFilter(filters, filterStr);
    }

    public List<OrderOptimize> externalOrderOptimizes(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderOptimizeManager.getByFilter(filters, filterStr);
    }

    public List<UserDisk> externalOrderDiskResources(String orderDiskId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderDiskId);
        return userDiskManager.getByFilter("id#IN#" + StringUtil.join(externalOrderResources.stream().map(res -> res.getUserResourceId()).collect(Collectors.toList())));
    }

    public List<OrderVm> externalOrderVms(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderVmManager.getByFilter(filters, filterStr);
    }

    public List<UserVm> externalOrderVmResources(String orderVmId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderVmId);
        return userVmManager.getByFilter("id#IN#" + StringUtil.join(externalOrderResources.stream().map(res -> res.getUserResourceId()).collect(Collectors.toList())));
    }

    /**
     * The price and discount-price queries from here on are plain manager reads with the standard
     * null-list guard.
     */
    public List<RdAppPrice> rdAppPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return rdAppPriceManager.getByFilter(filters, filterStr);
    }

    public List<CaeAppPrice> caeAppPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return caeAppPriceManager.getByFilter(filters, filterStr);
    }

    public List<AppServerModelPrice> appServerModelPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return appServerModelPriceManager.getByFilter(filters, filterStr);
    }

    public List<VirtualMachineModelPrice> virtualMachineModelPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return virtualMachineModelPriceManager.getByFilter(filters, filterStr);
    }

    public List<DiskPrice> diskPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return diskPriceManager.getByFilter(filters, filterStr);
    }

    public List<LocalDiskPrice> localDiskPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return localDiskPriceManager.getByFilter(filters, filterStr);
    }

    public List<BindPrice> bindPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return bindPriceManager.getByFilter(filters, filterStr);
    }

    public List<OptimizePrice> optimizePrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return optimizePriceManager.getByFilter(filters, filterStr);
    }

    public List<LinkPrice> linkPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return linkPriceManager.getByFilter(filters, filterStr);
    }

    public List<UserPrice> userPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userPriceManager.getByFilter(filters, filterStr);
    }

    public List<RdAppDisPrice> rdAppDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return rdAppDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<CaeAppDisPrice> caeAppDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return caeAppDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<AppServerModelDisPrice> appServerModelDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return appServerModelDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<VirtualMachineModelDisPrice> virtualMachineModelDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return virtualMachineModelDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<DiskDisPrice> diskDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return diskDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<LocalDiskDisPrice> localDiskDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return localDiskDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<BindDisPrice> bindDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return bindDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<OptimizeDisPrice> optimizeDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return optimizeDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<LinkDisPrice> linkDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return linkDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<UserDisPrice> userDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return userDisPriceManager.getByFilter(filters, filterStr);
    }

    /**
     * Coupons are keyed by targetId, so getCouponsByGroup runs the same query with a group id.
     */
    public List<Coupon> getCouponsByUser(String userId) {
        return couponManager.getByFilter("targetId#EQUAL#" + userId);
    }

    public List<Coupon> getCouponsByGroup(String groupId) {
        return couponManager.getByFilter("targetId#EQUAL#" + groupId);
    }

    /**
     * Matches bills whose userId equals the given id. The user lookup does not change the filter.
     */
    public List<WaterBills> getWaterBillsByUser(String userId) {
        User user = userManager.getById(userId);
        String targetId = userId;
        return waterBillsManager.getByFilter("userId#EQUAL#" + targetId);
    }

    public List<DisWaterBills> getDisWaterBillsByUser(String userId) {
        return disWaterBillsManager.getByFilter("targetId#EQUAL#" + userId);
    }

    public List<DisWaterBills> getDisWaterBillsByGroup(String groupId) {
        return disWaterBillsManager.getByFilter("targetId#EQUAL#" + groupId);
    }

    /**
     * Passes the group id as userId, so it finds bills recorded under the group id itself.
     * waterBillsByAccountBill is the call that gathers bills of the group's members.
     */
    public List<WaterBills> getWaterBillsByGroup(String groupId) {
        return waterBillsManager.getByFilter("userId#EQUAL#" + groupId);
    }

    public List<AppServerModel> appServerModels() {
        return appServerModelManager.findAll();
    }

    /**
     * Same visibility rule as virtualMachineModelsByUser, applied to app server models.
     * Private-cloud groups see assigned servers, plus public ones when visitCloud is set, and
     * everyone else sees public ones.
     */
    public List<AppServerModel> appServerModelsByUser(String userId) {
        List<AppServerModel> appServerModels = new ArrayList<>();
        User user = userManager.getById(userId);
        Group group = groupManager.getById(user.getGroupId());
        //非公有专区用户
        if (group.getPropCloud()) {
            List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + group.getId());
            appServerModels.addAll(
                    appServerModelManager.getByFilter(
                            "wiseServerId#IN#" + StringUtil.join(
                                    userWiseClouds.stream()
                                            .map(s -> s.getWiseServerId())
                                            .collect(Collectors.toList())
                            )
                    )
            );
            if (user.getVisitCloud()) {
                List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
                appServerModels.addAll(
                        appServerModelManager.getByFilter(
                                "wiseServerId#IN#" + StringUtil.join(
                                        wiseServers.stream()
                                                .map(s -> s.getId())
                                                .collect(Collectors.toList())
                                )
                        )
                );
            }
        } else {//公有专区用户
            List<WiseServer> wiseServers = wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
            appServerModels = appServerModelManager.getByFilter("wiseServerId#IN#" +
                    StringUtil.join(
                            wiseServers.stream()
                                    .map(s -> s.getId())
                                    .collect(Collectors.toList())
                    )
            );
        }

        return appServerModels;
    }

    /**
     * Networks and software, below, are read by exact wise server id, with no availability check.
     */
    public List<WiseServerNetwork> wiseServerNetworks(String wiseServerId) {
        return serverNetworkManager.getByFilter("wiseServerId#EQUAL#" + wiseServerId);
    }

    public List<WiseServerSoftware> wiseServerSoftwares(String wiseServerId) {
        return serverSoftwareManager.getByFilter("wiseServerId#EQUAL#" + wiseServerId);
    }

    public List<Card> cards(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return cardManager.getByFilter(filters, filterStr);
    }

    public List<Points> pointsbills(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return pointsManager.getByFilter(filters, filterStr);
    }

    public List<AccountPoints> accountpoints(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return accountPointsManager.getByFilter(filters, filterStr);
    }

    public List<PointsCharge> pointsCharge(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return pointsChargeManager.getByFilter(filters, filterStr);
    }

    /**
     * Always hides clients of the admin user by appending a NOT_EQUAL clause, using _&_ only when
     * filterStr already has content.
     */
    public List<ConnectedClient> connectedClients(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        if(StringUtil.isNotEmpty(filterStr)){
            filterStr = filterStr + "_&_username#NOT_EQUAL#admin";
        }else {
            filterStr = "username#NOT_EQUAL#admin";
        }
        return connectedClientManager.getByFilter(filters, filterStr);
    }
    public List<ScriptView> scriptViews(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return scriptViewManager.getByFilter(filters, filterStr);
    }

    public List<MailAccount> mailAccounts() {
        return mailAccountManager.findAll();
    }

    /**
     * Products come from ProductService rather than a stored manager query. billTypes reads from
     * the same service.
     */
    public List<Product> products() {
        return productService.getProducts();
    }
    /**
     * Returns the strategies registered with StrategyService, whereas runStrategies and
     * saleStrategies below read stored records.
     */
    public List<Strategy> strategies(){
        return strategyService.getRegisterStrategies();
    }
    public List<RunStrategy> runStrategies(){
        return runStrategyManager.findAll();
    }
    public List<SaleStrategy> saleStrategies(){
        return saleStrategyManager.findAll();
    }

    public List<ProductService.BillType> billTypes() {
        return productService.getBillTypes();
    }

    public List<Workorder> workorders(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return workorderManager.getByFilter(filters, filterStr);
    }
    public List<WorkorderDetail> workorderDetails(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return workorderDetailManager.getByFilter(filters, filterStr);
    }

    /**
     * The model type is written fully qualified because a bare Process would resolve to
     * java.lang.Process, which every Java file imports implicitly.
     */
    public List<com.norvalio.main.api.model.process.Process> processes() {
        return processManager.findAll();
    }

    public List<OnlineOrder> onlineOrders(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return onlineOrderManager.getByFilter(filters, filterStr);
    }

    /**
     * Takes the first admin record with this username and returns the orders carrying its orderId.
     * An unknown username gives an empty list.
     */
    public List<OnlineOrder> onlineOrderByAdmin(String username) {
        List<OnlineAdmin> onlineAdmins = onlineAdminManager.getByFilter("username#EQUAL#"+username);
        List<OnlineOrder> onlineOrders = new ArrayList<>();
        if(!onlineAdmins.isEmpty()){
            onlineOrders = onlineOrderManager.getByFilter("id#EQUAL#" + onlineAdmins.get(0).getOrderId());
        }
        return onlineOrders;
    }

    public List<OnlineAdmin> onlineAdmins(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return onlineAdminManager.getByFilter(filters, filterStr);
    }

    public List<OnlineServer> onlineServers(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return onlineServerManager.getByFilter(filters, filterStr);
    }

    public List<OnlineUser> onlineUsers(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return onlineUserManager.getByFilter(filters, filterStr);
    }
    public List<OnlineServerModel> onlineServerModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return onlineServerModelManager.getByFilter(filters, filterStr);
    }

    public List<CloudNat> cloudNats(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return cloudNatManager.getByFilter(filters, filterStr);
    }

    public List<GroupNat> groupNats(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return groupNatManager.getByFilter(filters, filterStr);
    }

    public List<OrderUser> orderUsers(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserManager.getByFilter(filters, filterStr);
    }

    public List<OrderCharge> orderCharges(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderChargeManager.getByFilter(filters, filterStr);
    }

    public List<OrderChargeDetail> orderChargeDetails(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderChargeDetailManager.getByFilter(filters, filterStr);
    }

    public List<OrderUserResource> orderUserResources(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserResourceManager.getByFilter(filters, filterStr);
    }
    public List<OrderUserApp> orderUserApps(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserAppManager.getByFilter(filters, filterStr);
    }

    public List<OrderUserBind> orderUserBinds(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserBindManager.getByFilter(filters, filterStr);
    }
    public List<OrderUserDisk> orderUserDisks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserDiskManager.getByFilter(filters, filterStr);
    }

    public List<OrderUserLink> orderUserLinks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserLinkManager.getByFilter(filters, filterStr);
    }
    public List<OrderUserLocalDisk> orderUserLocalDisks(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserLocalDiskManager.getByFilter(filters, filterStr);
    }
    public List<OrderUserOptimize> orderUserOptimizes(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserOptimizeManager.getByFilter(filters, filterStr);
    }
    public List<OrderUserPhysicsServerModel> orderUserPhysicsServerModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserPhysicsServerModelManager.getByFilter(filters, filterStr);
    }
    public List<OrderUserVm> orderUserVms(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return orderUserVmManager.getByFilter(filters, filterStr);
    }
    /**
     * Reads the caller from JWTHelper's current login user, which must be present. Entries for
     * username admin are always excluded. The account literally named admin, compared ignoring
     * case, queries without restriction, while others go through getByAuthFilter scoped to
     * LoginLog.
     */
    public List<LoginLog> loginLogs(String filterStr, List<Filter> filters) {
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        if (filters == null) filters = new ArrayList<>();
        if(StringUtil.isEmpty(filterStr)){
            filterStr = "username#NOT_EQUAL#admin";
        }else {
            filterStr = filterStr+"_&_username#NOT_EQUAL#admin";
        }
        if(user.getUsername().compareToIgnoreCase("admin")==0) {
            return loginLogManager.getByFilter(filters, filterStr);
        }else {
            return loginLogManager.getByAuthFilter(filters, filterStr, LoginLog.class.getSimpleName(), "default");
        }

    }
    /**
     * Same rules as loginLogs for operation logs: admin entries are hidden, and only the admin
     * caller skips the authorization filter.
     */
    public List<OperationLog> operationLogs(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        if(StringUtil.isEmpty(filterStr)){
            filterStr = "username#NOT_EQUAL#admin";
        }else {
            filterStr = filterStr+"_&_username#NOT_EQUAL#admin";
        }
        if(user.getUsername().compareToIgnoreCase("admin")==0) {
            return operationLogManager.getByFilter(filters, filterStr);
        }else {
            return operationLogManager.getByAuthFilter(filters, filterStr, OperationLog.class.getSimpleName(), "default");
        }

    }
    /**
     * Unlike login and operation logs, admin entries are not filtered out here. Only the caller
     * check picks between the plain and the authorized query.
     */
    public List<DesktopLog> desktopLogs(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        if(user.getUsername().compareToIgnoreCase("admin")==0) {
            return desktopLogManager.getByFilter(filters, filterStr);
        }else {
            return desktopLogManager.getByAuthFilter(filters, filterStr, DesktopLog.class.getSimpleName(), "default");
        }

    }
    /**
     * Power logs follow the desktopLogs rule: the admin caller gets an unrestricted query, and
     * others are scoped to PowerLog.
     */
    public List<PowerLog> powerLogs(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        if(user.getUsername().compareToIgnoreCase("admin")==0) {
            return powerLogManager.getByFilter(filters, filterStr);
        }else {
            return powerLogManager.getByAuthFilter(filters, filterStr, PowerLog.class.getSimpleName(), "default");
        }

    }
    /**
     * RD app logs follow the same caller check, scoped to RdAppLog for non-admin users.
     */
    public List<RdAppLog> rdAppLogs(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        if(user.getUsername().compareToIgnoreCase("admin")==0) {
            return rdAppLogManager.getByFilter(filters, filterStr);
        }else {
            return rdAppLogManager.getByAuthFilter(filters, filterStr, RdAppLog.class.getSimpleName(), "default");
        }

    }

    public List<ShareModel> shareModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return shareModelManager.getByFilter(filters, filterStr);
    }

    public List<DownloadWaterBills> downloadWaterBills(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return downloadWaterBillsManager.getByFilter(filters, filterStr);
    }

    public List<ModelTree> modelTrees(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return modelTreeManager.getByFilter(filters, filterStr);
    }
    public List<DownloadUser> downloadUsers(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return downloadUserManager.getByFilter(filters, filterStr);
    }

    public List<DownloadList> downloadLists(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return downloadListManager.getByFilter(filters, filterStr);
    }

    public List<AutoDemo> autoDemos(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return autoDemoManager.getByFilter(filters, filterStr);
    }

    public List<AppLicenseModel> appLicenseModels(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return appLicenseModelManager.getByFilter(filters, filterStr);
    }

    public List<AppLicenseDisPrice> appLicenseDisPrices(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return appLicenseDisPriceManager.getByFilter(filters, filterStr);
    }

    public List<ThreeDEUser> threeDEUsers(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return threeDEUserManager.getByFilter(filters, filterStr);
    }

    public List<ThreeDEGroup> threeDEGroups(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return threeDEGroupManager.getByFilter(filters, filterStr);
    }

    public List<ThreeDEApproval> threeDEApprovals(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return threeDEApprovalManager.getByFilter(filters, filterStr);
    }

    public List<ThreeDEComponent> threeDEComponents(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return threeDEComponentManager.getByFilter(filters, filterStr);
    }

    public List<DutyCalendar> dutyCalendars(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return dutyCalendarManager.getByFilter(filters, filterStr);
    }
    public List<DataClassified> dataClassifieds(String filterStr, List<Filter> filters) {
        if (filters == null) filters = new ArrayList<>();
        return dataClassifiedManager.getByFilter(filters, filterStr);
    }
    /**
     * Returns every approval mapping whose userId equals the given id, with no null guard or extra
     * limits.
     */
    public List<FileDownloadApprovalMapping> downloadApprovalMapping(String userId) {
        return fileDownloadApprovalMappingManager.getByFilter("userId#EQUAL#"+userId);
    }
}
