package com.norvalio.main.graphql.root;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.lock.FencedLock;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.SettingType;
import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.account.DownloadUserManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.UserSettingManager;
import com.norvalio.main.module.account.UserSyncManager;
import com.norvalio.main.module.billing.price.AppLicenseDisPriceManager;
import com.norvalio.main.module.billing.price.AppLicensePriceManager;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.diskexplore.DataClassifiedManager;
import com.norvalio.main.module.diskexplore.WebdavLogManager;
import com.norvalio.main.module.external.DutyCalendarManager;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalMappingManager;
import com.norvalio.main.module.market.DownloadWaterBillsManager;
import com.norvalio.main.module.market.ModelTreeManager;
import com.norvalio.main.module.market.ShareModelManager;
import com.norvalio.main.module.online.OnlineAdminManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineServerModelManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.online.OnlineVmManager;
import com.norvalio.main.module.operation.ProfileManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.GroupAppManager;
import com.norvalio.main.module.resource.GroupCaeAppManager;
import com.norvalio.main.module.sales.AutoDemoManager;
import com.norvalio.main.module.service.MailAccountManager;
import com.norvalio.main.module.threede.ThreeDEApprovalManager;
import com.norvalio.main.module.threede.ThreeDEGroupManager;
import com.norvalio.main.module.threede.ThreeDEUserManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.service.OperationLogService;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.ActivitiUtils;
import com.norvalio.main.utils.BeanUtils;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseRouterHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.credential.PasswordService;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.DisWaterBills;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserAuthorize;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.mailserver.MailPayload;
import com.norvalio.main.module.billing.AccountBillsManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.billing.DisWaterBillsManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.points.AccountPointsManager;
import com.norvalio.main.module.resource.UserAppLicenseManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserAuthorizeManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.service.EmailService;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.WiseOSHelper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.RolePerm;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.center.user.UserService;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.PermManager;
import com.norvalio.main.module.account.RolePermManager;
import com.norvalio.main.module.account.dataperm.DataPermManager;
import com.norvalio.main.module.account.dataperm.QueryCriteriaManager;
import com.norvalio.main.module.console.AvaliableZoneManager;
import com.norvalio.main.module.console.RegionManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.utils.OrgUtil;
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
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserLocalDisk;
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
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.BindPackageManager;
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
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import java.util.stream.Collectors;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.center.infrastructure.InfrastructureService;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.utils.ParaOSHelper;
import org.joda.time.format.DateTimeFormat;
import com.norvalio.main.api.model.billing.account.AccountCharge;
import com.norvalio.main.api.model.billing.account.ApproveType;
import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.model.billing.account.CouponCharge;
import com.norvalio.main.api.model.billing.account.CouponModel;
import com.norvalio.main.api.model.billing.combo.Combo;
import com.norvalio.main.center.bill.BillService;
import com.norvalio.main.module.billing.AccountChargeManager;
import com.norvalio.main.module.billing.CouponChargeManager;
import com.norvalio.main.module.billing.CouponManager;
import com.norvalio.main.module.billing.CouponModelManager;
import com.norvalio.main.module.billing.combo.ComboManager;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.api.model.billing.combo.ComboCharge;
import com.norvalio.main.module.billing.combo.ComboChargeManager;
import com.norvalio.main.api.model.external.resDistribution.OrderCharge;
import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserApp;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserDisk;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLink;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserOptimize;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserPhysicsServerModel;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserVm;
import com.norvalio.main.module.external.resDistribution.OrderChargeDetailManager;
import com.norvalio.main.module.external.resDistribution.OrderChargeManager;
import com.norvalio.main.module.external.resDistribution.OrderUserManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserAppManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserDiskManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserLinkManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserOptimizeManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserPhysicsServerModelManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserVmManager;
import com.norvalio.main.api.model.billing.account.Income;
import com.norvalio.main.api.model.protal.Announcement;
import com.norvalio.main.api.model.protal.AnnouncementUsers;
import com.norvalio.main.api.model.protal.Case;
import com.norvalio.main.api.model.protal.News;
import com.norvalio.main.graphql.input.PurchaseInput;
import com.norvalio.main.module.billing.IncomeManager;
import com.norvalio.main.module.protal.AnnouncementManager;
import com.norvalio.main.module.protal.AnnouncementUsersManager;
import com.norvalio.main.module.protal.CaseManager;
import com.norvalio.main.module.protal.NewsManager;
import com.norvalio.main.utils.FileHelper;
import java.io.File;
import java.io.IOException;
import org.apache.commons.io.FileUtils;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.center.finance.AccountGenerater;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.api.model.resource.GroupDisk;
import com.norvalio.main.module.resource.GroupAccountManager;
import com.norvalio.main.module.resource.GroupDiskManager;
import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.module.external.resource.OrderCaeAppManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.center.product.wiseDisk.actions.RequestWiseDiskAction;
import com.norvalio.main.api.model.protal.Documents;
import com.norvalio.main.module.protal.DocumentsManager;
import com.norvalio.main.utils.DoucmentsUtil;
import com.norvalio.main.api.model.billing.template.BillTemplate;
import com.norvalio.main.api.model.billing.template.ServiceItem;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.resource.GroupCaeApp;
import com.norvalio.main.api.model.resource.OrgApp;
import com.norvalio.main.api.model.resource.OrgCaeApp;
import com.norvalio.main.module.billing.template.BillServiceManager;
import com.norvalio.main.module.billing.template.BillTemplateManager;
import com.norvalio.main.module.billing.template.ServiceItemManager;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.resource.OrgAppManager;
import com.norvalio.main.module.resource.OrgCaeAppManager;
import com.norvalio.main.api.model.external.ExternalOrderIssue;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.api.model.trail.TrailRequest;
import com.norvalio.main.module.external.ExternalOrderIssueManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.module.trail.TrailRequestManager;
import com.norvalio.main.api.model.billing.price.CaeAppDisPrice;
import com.norvalio.main.api.model.billing.price.CaeAppPrice;
import com.norvalio.main.module.billing.price.CaeAppDisPriceManager;
import com.norvalio.main.module.billing.price.CaeAppPriceManager;
import com.norvalio.main.api.model.billing.price.UserDisPrice;
import com.norvalio.main.api.model.billing.price.UserPrice;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.graphql.input.CreatePhysicsServerInput;
import com.norvalio.main.graphql.input.UpdatePhysicsServerInput;
import com.norvalio.main.module.billing.price.UserDisPriceManager;
import com.norvalio.main.module.billing.price.UserPriceManager;
import com.norvalio.main.module.console.ServerNetworkManager;
import com.norvalio.main.module.console.ServerSoftwareManager;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.SaleStrategy;
import com.norvalio.main.api.model.external.CommitFlowStateInput;
import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.api.model.external.card.CardStatus;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.model.external.points.PointsCharge;
import com.norvalio.main.api.model.operation.ScriptView;
import com.norvalio.main.api.model.workorder.Workorder;
import com.norvalio.main.api.model.workorder.WorkorderDetail;
import com.norvalio.main.center.external.ExternalService;
import com.norvalio.main.module.billing.RunStrategyManager;
import com.norvalio.main.module.billing.SaleStrategyManager;
import com.norvalio.main.module.external.card.CardManager;
import com.norvalio.main.module.external.points.PointsChargeManager;
import com.norvalio.main.module.external.points.PointsManager;
import com.norvalio.main.module.operation.ScriptViewManager;
import com.norvalio.main.module.process.ProcessManager;
import com.norvalio.main.module.workorder.WorkorderDetailManager;
import com.norvalio.main.module.workorder.WorkorderManager;
import java.util.Set;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.api.model.console.GroupNat;
import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineServerModel;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.module.console.CloudNatManager;
import com.norvalio.main.module.console.GroupNatManager;
import com.norvalio.main.module.online.OnlineOrderManager;
import com.norvalio.main.utils.SSHHelper;
import com.norvalio.main.api.model.account.DownloadUser;
import com.norvalio.main.api.model.external.resDistribution.OrderUserResource;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserBind;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLocalDisk;
import com.norvalio.main.api.model.market.ModelTree;
import com.norvalio.main.api.model.market.ShareModel;
import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.module.external.resDistribution.OrderUserResourceManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserBindManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserLocalDiskManager;
import com.norvalio.main.api.model.account.UserSetting;
import com.norvalio.main.api.model.billing.price.AppLicenseDisPrice;
import com.norvalio.main.api.model.billing.price.AppLicensePrice;
import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.api.model.diskexplore.WebdavLog;
import com.norvalio.main.api.model.external.DutyCalendar;
import com.norvalio.main.api.model.operation.Profile;
import com.norvalio.main.api.model.threede.ThreeDEApproval;
import com.norvalio.main.api.model.threede.ThreeDEGroup;
import com.norvalio.main.api.model.threede.ThreeDEUser;
import java.util.Arrays;

@Component
public class MutationResolver implements GraphQLMutationResolver {


    private static final Logger logger = LoggerFactory.getLogger(MutationResolver.class);
    @Autowired
    private MessageManager messageManager;
    @Autowired
    @Lazy
    private UserManager userManager;

    @Autowired
    private MailAccountManager mailAccountManager;

    @Autowired
    private PasswordService passwordService;

    @Autowired
    private OrgManager orgManager;

    @Autowired
    private RoleManager roleManager;

    @Autowired
    private UserRoleManager userRoleManager;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private DiskPackageManager diskPackageManager;

    @Autowired
    private UserSyncManager userSyncManager;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private WiseRouterHelper wiseRouterHelper;

    @Autowired
    private ParaCloudManager paraCloudManager;

    @Autowired
    private OnlineAdminManager onlineAdminManager;

    @Autowired
    private OnlineServerManager onlineServerManager;

    @Autowired
    private OnlineUserManager onlineUserManager;

    @Autowired
    private OnlineVmManager onlineVmManager;

    @Autowired
    private OnlineServerModelManager onlineServerModelManager;

    @Autowired
    private ShareModelManager shareModelManager;

    @Autowired
    private DownloadWaterBillsManager downloadWaterBillsManager;

    @Autowired
    private ModelTreeManager modelTreeManager;

    @Autowired
    private ShareGroupManager shareGroupManager;

    @Autowired
    private DownloadUserManager downloadUserManager;

    @Autowired
    private AutoDemoManager autoDemoManager;

    @Autowired
    private UserSettingManager userSettingManager;

    @Autowired
    private ProfileManager profileManager;

    @Autowired
    private AppLicenseModelManager appLicenseModelManager;

    @Autowired
    private AppLicensePriceManager appLicensePriceManager;

    @Autowired
    private AppLicenseDisPriceManager appLicenseDisPriceManager;

    @Autowired
    private WebdavLogManager webdavLogManager;

    @Autowired
    private ThreeDEGroupManager threeDEGroupManager;
    @Autowired
    private ThreeDEUserManager threeDEUserManager;
    @Autowired
    private ThreeDEApprovalManager threeDEApprovalManager;
    @Autowired
    private DutyCalendarManager dutyCalendarManager;

    @Autowired
    private DataClassifiedManager dataClassifiedManager;

    @Autowired
    private FileDownloadApprovalMappingManager fileDownloadApprovalMappingManager;

    @Autowired
    private GroupAppManager groupAppManager;

    @Autowired
    private GroupCaeAppManager groupCaeAppManager;

    @Autowired
    private HazelcastInstance hazelcastInstance;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Autowired
    private UserDiskManager userDiskManager;
    @Autowired
    private AccountManager accountManager;
    @Autowired
    private AccountBillsManager accountBillsManager;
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
    private UserAuthorizeManager userAuthorizeManager;
    @Autowired
    private UserCaeAppManager userCaeAppManager;
    @Autowired
    private EmailService emailService;
    @Autowired
    private ExternalOrderManager externalOrderManager;
    @Autowired
    private AccountPointsManager accountPointsManager;

    @Autowired
    private DataPermManager dataPermManager;

    @Autowired
    private QueryCriteriaManager queryCriteriaManager;

    @Autowired
    private RolePermManager rolePermManager;

    @Autowired
    private PermManager permManager;

    @Autowired
    private RegionManager regionManager;

    @Autowired
    private AvaliableZoneManager avaliableZoneManager;

    @Autowired
    private GroupBusManager groupBusManager;

    @Autowired
    private BusinessManager businessManager;

    @Autowired
    private UserNorvaLioManager userNorvaLioManager;

    @Autowired
    private OrderService orderService;

    @Autowired
    private UserService userService;
    @Autowired
    private LinkPackageManager linkPackageManager;
    @Autowired
    private GroupOptimizeManager groupOptimizeManager;
    @Autowired
    private VirtualMachineModelPriceManager virtualMachineModelPriceManager;
    @Autowired
    private VirtualMachineModelDisPriceManager virtualMachineModelDisPriceManager;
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
    private AppServerManager appServerManager;
    @Autowired
    private RdAppModelManager rdAppModelManager;
    @Autowired
    private WiseServerConfigManager wiseServerConfigManager;
    @Autowired
    private WiseServerNetworkManager wiseServerNetworkManager;
    @Autowired
    private WiseServerSoftwareManager wiseServerSoftwareManager;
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
    private RdAppManager rdAppManager;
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
private CaeAppManager caeAppManager;

@Autowired
private ParaOSHelper paraOSHelper;

@Autowired
private InfrastructureService infrastructureService;
    @Autowired
    private BillService billService;
    @Autowired
    private AccountChargeManager accountChargeManager;

    @Autowired
    private CouponManager couponManager;
    @Autowired
    private CouponChargeManager couponChargeManager;
    @Autowired
    private CouponModelManager couponModelManager;

    @Autowired
    private ComboManager comboManager;
    @Autowired
    private ComboChargeManager comboChargeManager;
    @Autowired
    private OrderUserManager orderUserManager;
    @Autowired
    private OrderChargeManager orderChargeManager;
    @Autowired
    private OrderChargeDetailManager orderChargeDetailManager;
    @Autowired
    private OrderUserAppManager orderUserAppManager;
    @Autowired
    private OrderUserDiskManager orderUserDiskManager;
    @Autowired
    private OrderUserLinkManager orderUserLinkManager;
    @Autowired
    private OrderUserOptimizeManager orderUserOptimizeManager;
    @Autowired
    private OrderUserPhysicsServerModelManager orderUserPhysicsServerModelManager;
    @Autowired
    private OrderUserVmManager orderUserVmManager;

    @Autowired
    private IncomeManager incomeManager;

    @Autowired
    private CloudOrderManager orderManager;

    @Autowired
    private AnnouncementManager announcementManager;

    @Autowired
    private AnnouncementUsersManager announcementUsersManager;

    @Autowired
    private CaseManager caseManager;

    @Autowired
    private NewsManager newsManager;

    @Autowired
    private UserParaCloudManager userParaCloudManager;
    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;
    @Autowired
    private AccountGenerater accountGenerater;
    @Autowired
    private GroupDiskManager groupDiskManager;

    @Autowired
    private GroupAccountManager groupAccountManager;

    @Autowired
    private OrderCaeAppManager orderCaeAppManager;

    @Autowired
    private DocumentsManager documentsManager;

    @Autowired
    private OrgAppManager orgAppManager;

    @Autowired
    private OrgCaeAppManager orgCaeAppManager;

    @Autowired
    private ServiceItemManager serviceItemManager;

    @Autowired
    private BillTemplateManager billTemplateManager;

    @Autowired
    private BillServiceManager billServiceManager;

    @Autowired
    private SettingManager settingManager;

    @Autowired
    private BusinessFlowManager businessFlowManager;
    @Autowired
    private TrailRequestManager trailRequestManager;
    @Autowired
    private ExternalOrderIssueManager externalOrderIssueManager;

    @Autowired
    private CaeAppPriceManager caeAppPriceManager;

    @Autowired
    private CaeAppDisPriceManager caeAppDisPriceManager;
    @Autowired
    private UserPackageManager userPackageManager;
    @Autowired
    private UserPriceManager userPriceManager;
    @Autowired
    private UserDisPriceManager userDisPriceManager;
    @Autowired
    private ServerNetworkManager serverNetworkManager;
    @Autowired
    private ServerSoftwareManager serverSoftwareManager;

	@Autowired
	private ExternalService externalService;

	@Autowired
	private RunStrategyManager runStrategyManager;

	@Autowired
	private SaleStrategyManager saleStrategyManager;

	@Autowired
	private ScriptViewManager scriptViewManager;

	@Autowired
	private WorkorderDetailManager workorderDetailManager;

	@Autowired
	private WorkorderManager workorderManager;

	@Autowired
    private PointsManager pointsManager;

	@Autowired
    private CardManager cardManager;
	
	@Autowired
	private PointsChargeManager pointsChargeManager;
	
	@Autowired
	private ProcessManager processManager;

    @Autowired
    private CloudNatManager cloudNatManager;

    @Autowired
    private GroupNatManager groupNatManager;

    @Autowired
    private OnlineOrderManager onlineOrderManager;
	@Autowired
	private OrderUserResourceManager orderUserResourceManager;
	@Autowired
	private OrderUserBindManager orderUserBindManager;
	@Autowired
	private OrderUserLocalDiskManager orderUserLocalDiskManager;

    @AuditLog(description = "创建推送消息", type = "update")
    public List<Message> createMessage(List<Message> inputs) {
        List<Message> result = new ArrayList<>();
        // saved for the message box, then pushed to the messageChannel subscribers
        for (Message input : inputs) {
            Message message = messageManager.save(input);
            SpringContextHelper.getBean(com.norvalio.main.center.message.MessageService.class).sendWebSocketMessage(message);
            result.add(message);
        }
        return result;
    }

    @AuditLog(description = "消息已读", type = "update")
    public User seenMessages(String userId) {
        if (userId == null || StringUtils.isEmpty(userId)) {
            return null;
        }
        messageManager.updateMessageCompleteByUserId(userId);
        return userManager.getById(userId);
    }

    @AuditLog(description = "更新用户信息", type = "update")
    public User updateUserInfo(User newUser) {

        User user = userManager.getById(newUser.getId());
        boolean preActive = user.isLocked();

        if (newUser.getActive() != null
                && newUser.getActive().compareTo(user.getActive()) != 0) {

            // JWT解析当前用户
            JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
            User loginUser = verifResult.getUser();

            newUser.setMsg(loginUser.getUsername() + (newUser.getActive() ? "激活用户" : "锁定用户"));
            if (newUser.getActive()) {
                newUser.setLoginTimes(0);
            }
            String msg = newUser.getActive() ? "激活用户 -> 锁定用户" : "锁定用户 -> 激活用户";
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.EDIT_OPE, "登录状态(" + msg + ")",true);

            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + newUser.getId());

            if (newUser.getActive() && userSyncs.size() == 0) {
                try {
                    logger.info("激活用户同步到wiseos:{}", newUser.getUsername());
                    syncUserAccount(newUser);
                } catch (InterruptedException ex) {
                    logger.error("激活用户同步wiseos出错，错误信息:{}", ex.getMessage());
                }
            }
        }
        Map<String, String> classifiedLevel = new HashMap<>();
        classifiedLevel.put("UNCLASSIFIED_LEVEL", "非涉密");
        classifiedLevel.put("GENERAL_LEVEL", "一般");
        classifiedLevel.put("IMPORTANT_LEVEL", "重要");
        classifiedLevel.put("CORE_LEVEL", "核心");
        if
        (newUser.getClassifiedLevel()!=null
                &&user.getClassifiedLevel()!=null
                && newUser.getClassifiedLevel().compareTo(user.getClassifiedLevel())==-1){
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.EDIT_OPE, "涉密等级(" + classifiedLevel.get(user.getClassifiedLevel().toString()) + " -> " + classifiedLevel.get(newUser.getClassifiedLevel().toString()) + ")",true);
        }


        BeanUtils.copyNotNullProperties(newUser, user);
        user = userManager.saveOrUpdate(user);

        boolean postActive = user.isLocked();
        if (preActive != postActive) {
            List<WiseServer> prefers = CloudUtils.getUserPreferWiseServers(user);
            controlUserAccount(user, prefers, postActive);
        }

        ActivitiUtils.updateActivitiUser(user);

        return user;
    }

    @AuditLog(description = "用户操作记录", type = "update")
    public String operationInfoRecord(String operation) {
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        verifResult.getUser();
        OperationLogService.createOperationLog("", OperationLogService.Action.RECORD_OPE, operation,true);

        return operation;
    }

    @AuditLog(description = "更新用户", type = "update")
    public User updateUser(User newUser, List<String> roleIds) throws InterruptedException {

        List<Property> properties = propertyManager.getByFilter("propType#EQUAL#" + User.class.getSimpleName() + "_&_targetId#EQUAL#" + newUser.getId());
        propertyManager.deleteAll(properties);
        User user = userManager.getById(newUser.getId());
        BeanUtils.copyNotNullProperties(newUser, user);
        user = userManager.saveOrUpdate(user);
        boolean isAlreadyCloudUser = CloudUtils.isCloudUser(user);
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
        userRoleManager.deleteAll(userRoles);
        for(String roleId:roleIds){
            UserRole userRole = new UserRole();
            userRole.setRoleId(roleId);
            userRole.setUserId(user.getId());
            userRoleManager.saveOrUpdate(userRole);
        }

        if (!isAlreadyCloudUser && CloudUtils.isCloudUser(user)) {
            syncUserAccount(userManager.getById(user.getId()));
            syncParaUserAccount(userManager.getById(user.getId()));
        }

        ActivitiUtils.updateActivitiUser(user);
        return userManager.getById(user.getId());
    }

    @AuditLog(description = "修改用户业务组织", type = "update")
    public User switchUser(User newUser, List<String> roleIds) throws InterruptedException {

        User user = userManager.getById(newUser.getId());
        String sourceGroupId = user.getGroupId();
        BeanUtils.copyNotNullProperties(newUser, user);
        if (StringUtil.isNotEmpty(newUser.getOrgId())) {
            if(!newUser.getOrgId().equals(user.getOrgId())){
                user.setOrgId(newUser.getOrgId());
            }
        }else{
            List<Org> orgs = orgManager.getByFilter("name#EQUAL#"+"根部门"+"_&_groupId#EQUAL#"+user.getGroupId());
            if(orgs.size()>0){
                user.setOrgId(orgs.get(0).getId());
            }
        }
        user = userManager.saveOrUpdate(user);
        boolean isAlreadyCloudUser = CloudUtils.isCloudUser(user);
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
        userRoleManager.deleteAll(userRoles);
        boolean isAdminRole=false;
        for(String roleId:roleIds){
            UserRole userRole = new UserRole();
            userRole.setRoleId(roleId);
            userRole.setUserId(user.getId());
            userRoleManager.saveOrUpdate(userRole);
            Role role = roleManager.getById(roleId);
            if(role.getName().contains("管理")){
                isAdminRole=true;
            }
        }
        if(isAdminRole){
            NewParaOSHelper newParaOSHelper = SpringContextHelper.getBean(NewParaOSHelper.class);
            ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
            List<ParaCloud> all = paraCloudManager.findAll();
            if(all!=null&&!all.isEmpty()){
                ParaCloud paraCloud = all.get(0);
                logger.info("创建新用户，模拟登入paracloud");
                NewParaOSHelper.LoginBean bean = newParaOSHelper.loginParaOS(paraCloud, paraCloud.getUsername(), paraCloud.getPassword());
                newParaOSHelper.assignUserRole(paraCloud,bean.getToken(),user.getUsername());
            }
        }

        if (!isAlreadyCloudUser && CloudUtils.isCloudUser(user)) {
            syncUserAccount(userManager.getById(user.getId()));
            syncParaUserAccount(userManager.getById(user.getId()));
        }

        ActivitiUtils.switchActivitiUserGroup(user, sourceGroupId);
        Group group = groupManager.getById(user.getGroupId());
        userManager.switchUserResourcesGroup(user.getId(), group.isPublicCloud() ? user.getId() : user.getGroupId());
        return userManager.getById(user.getId());
    }

    @AuditLog(description = "创建用户", type = "update")
    public User createUser(User newUser, List<String> roleIds, boolean sendMail, String accountId) throws InterruptedException {
        logger.info("创建新用户 {}", newUser.getUsername());
        newUser.setUsername(newUser.getUsername().trim());
        newUser.setPassword(newUser.getPassword().trim());
        Group group = groupManager.getById(newUser.getGroupId());
        List<User> existUsers = userManager.findUsersByNameAndDomain(newUser.getUsername(), group.getAddomain());
        if(existUsers.size()>0){
            OperationLogService.createOperationLog(newUser.getUsername(), OperationLogService.Action.CREATE_OPE, "用户",false);
            logger.info("创建新用户在数据库中发现新用户名 {} 已存在，无法创建", newUser.getUsername());
            return null;
        }
        newUser.setCreateTime(new Date());
        newUser.setUpdateTime(new Date());
        newUser.setSalt("");
        newUser.setDetail("");
        newUser.setSetting("");
        newUser.setFirstLogin(true);
        newUser.setDeleted(false);
        newUser.setLocked(false);
        newUser.setActive(false);
        newUser.setMsg("新建用户！");

        // 明文
        newUser.setPlatpwd(newUser.getPassword());
        newUser.setPasswordUpdateTime(System.currentTimeMillis());

        String password = passwordService.encryptPassword(newUser.getPassword());
        newUser.setPassword(password);

        newUser.setGidNumber(70002);

            FencedLock uidLock = hazelcastInstance.getCPSubsystem().getLock("uidLock");
            uidLock.lock();
            try {
                logger.info("创建新用户拿到锁");
                Integer minId = userManager.findMaxUid();
                if(minId==null){
                    minId = 70000;
                }
                newUser.setUidNumber(minId+1);
                newUser = userManager.saveOrUpdate(newUser);
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                uidLock.unlock();
            }


        boolean isAdminRole=false;
        for(String roleId:roleIds){
            UserRole userRole = new UserRole(newUser.getId(), roleId);
            userRoleManager.saveOrUpdate(userRole);
            Role role = roleManager.getById(roleId);
            if(role.getName().contains("管理")){
                isAdminRole=true;
            }
        }


        if (CloudUtils.isCloudUser(newUser) || this.systemConfig.privateCloud) {
            syncUserAccount(newUser);
            syncParaUserAccount(newUser);
            if (!group.getPropCloud()) {
                List<DiskPackage> diskPackages = this.diskPackageManager.findAll();
                if (diskPackages.size() > 0) {
                    DiskPackage select = null;
                    for(DiskPackage diskPackage: diskPackages) {
                        if (select == null) {
                            select = diskPackage;
                        } else {
                            if (select.getSize() - diskPackage.getSize() > 0) {
                                select = diskPackage;
                            }
                        }
                    }
                    if(null!=select) {
                        try {
                            adminAssignUserDisk(newUser.getId(), select.getId(), DateTime.now().plusYears(1).toDate(), "package");
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                            logger.error("自动为用户 {} 授权磁盘空间失败： {}", newUser.getUsername(), e.getMessage());
                        }
                    } else {
                        logger.debug("没有找到可用的DiskPackage, 无法为用户 {} 授权默认的区块链网盘", newUser.getUsername());
                    }
                }
            }

            List<ShareGroup> shareGroups = shareGroupManager.getByFilter("groupId#EQUAL#" + newUser.getGroupId());

            if (shareGroups.size() > 0) {
                WiseServer wiseServer = CloudUtils.getPreferWiseServer(newUser);

                shareGroupManager.addUserToShareGroup(wiseServer, shareGroups.get(0), newUser.getId());
            }
        }


        if (CloudUtils.is3DEUser(newUser)) {

            //用户已经创建完, 让router创建用户
            wiseRouterHelper.createUser(newUser.getUsername(), newUser.getEmail());
        }

        if (sendMail) {
            if (newUser.getEmail() != null && !newUser.getEmail().isEmpty()) {
                MailAccount mailAccount = mailAccountManager.getById(accountId);

                EmailTemplate.sendRegisterNotify(newUser, new HashSet<>(), new HashSet<>(), mailAccount);
            }
        }
        ActivitiUtils.createActivitiUser(newUser);
        userSettingManager.updateUserSetting("", newUser.getId(), SettingType.valueOf("SETTING_DISKEXPLORER"), false);


        NewParaOSHelper newParaOSHelper = SpringContextHelper.getBean(NewParaOSHelper.class);
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        List<ParaCloud> all = paraCloudManager.findAll();
        if(all!=null&&!all.isEmpty()){
            ParaCloud paraCloud = all.get(0);
            logger.info("创建新用户，模拟登入paracloud");
            newParaOSHelper.loginOPT(all.get(0),newUser);
            if(isAdminRole){
                NewParaOSHelper.LoginBean bean = newParaOSHelper.loginParaOS(paraCloud, paraCloud.getUsername(),paraCloud.getPassword());
                newParaOSHelper.assignUserRole(paraCloud,bean.getToken(),newUser.getUsername());
            }
        }
        OperationLogService.createOperationLog(newUser.getUsername(), OperationLogService.Action.CREATE_OPE, "用户",true);

        return newUser;
    }

    private void sendRegisterMail(User newUser){
        MailPayload payload = new MailPayload();
        Map<String, Object> params = new HashMap<>();
        params.put("alias", newUser.getAlias());
        params.put("username", newUser.getUsername());
        params.put("password", newUser.getPlatpwd());
        params.put("senddate", DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"));
        payload.setPayload(params);
        payload.setSubject("【星河平台】注册合作伙伴成功！");
        payload.setHtml(true);
        payload.setType("register.html");
        payload.setTo(newUser.getEmail());
        emailService.sendEmail(payload, newUser, null);
    }

    /**
     * 同步用户账号到WiseOS WiseServer
     * @param newUser
     * @throws InterruptedException
     */
    public static void syncUserAccount(User newUser) throws InterruptedException {
        List<WiseServer> servers = CloudUtils.getUserPreferWiseServers(newUser);
        MutationResolver.syncUserAccount(newUser, servers);
    }

    public static void syncUserAccount(User newUser, List<WiseServer> servers) throws InterruptedException {
        if(servers.size() == 0) return;
        UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
        CountDownLatch countDownLatch = new CountDownLatch(servers.size());
        ExecutorService executorService = Executors.newFixedThreadPool(servers.size() > 10 ? 10 : servers.size());
        for(WiseServer server : servers) {
            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + newUser.getId() + "_&_serverId#EQUAL#" + server.getId());
            if(userSyncs.size() > 0){
                userSyncs.get(0).setSync(false);
                userSyncs.get(0).setMessage("未进行同步");
                userSyncManager.saveOrUpdate(userSyncs.get(0));
            }else{
                UserSync userSync = new UserSync();
                userSync.setSync(false);
                userSync.setMessage("未进行同步");
                userSync.setServerId(server.getId());
                userSync.setServerName(server.getName());
                userSync.setServerType("wiseserver");
                userSync.setUserId(newUser.getId());
                userSyncManager.saveOrUpdate(userSync);
            }
            CreateUserRunnable runnable = new CreateUserRunnable(server, newUser, countDownLatch);
            executorService.submit(runnable);
        }
        countDownLatch.await();
        executorService.shutdown();
    }

    public static void controlUserAccount(User newUser, List<WiseServer> servers, boolean active){
        try{
            if(servers.size() == 0) return;
            CountDownLatch countDownLatch = new CountDownLatch(servers.size());
            ExecutorService executorService = Executors.newFixedThreadPool(servers.size() > 10 ? 10 : servers.size());
            for(WiseServer server : servers) {
                ControlUserRunnable runnable = new ControlUserRunnable(server, newUser, active, countDownLatch);
                executorService.submit(runnable);
            }
            countDownLatch.await();
            executorService.shutdown();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 同步ParaCloud用户
     * @param newUser
     * @throws InterruptedException
     */
    public static void syncParaUserAccount(User newUser) throws InterruptedException {
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
        List<ParaCloud> servers = paraCloudManager.findAll();
        if(servers.size() == 0) return;
        CountDownLatch countDownLatch = new CountDownLatch(servers.size());
        ExecutorService executorService = Executors.newFixedThreadPool(servers.size() > 10 ? 10 : servers.size());
        for(ParaCloud server : servers) {
            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + newUser.getId() + "_&_serverId#EQUAL#" + server.getId());
            if(userSyncs.size() > 0){
                userSyncs.get(0).setSync(false);
                userSyncs.get(0).setMessage("未进行同步");
                userSyncManager.saveOrUpdate(userSyncs.get(0));
            }else{
                UserSync userSync = new UserSync();
                userSync.setSync(false);
                userSync.setMessage("未进行同步");
                userSync.setServerId(server.getId());
                userSync.setServerName(server.getName());
                userSync.setServerType("paracloud");
                userSync.setUserId(newUser.getId());
                userSyncManager.saveOrUpdate(userSync);
            }
            CreateParaUserRunnable runnable = new CreateParaUserRunnable(server, newUser, countDownLatch);
            executorService.submit(runnable);
        }
        countDownLatch.await();
        executorService.shutdown();
    }

    /**
     * 同步ParaCloud用户
     * @param newUser
     * @throws InterruptedException
     */
    public static void syncParaUserAccount(User newUser, List<ParaCloud> servers) throws InterruptedException {
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
        if(servers.size() == 0) return;
        CountDownLatch countDownLatch = new CountDownLatch(servers.size());
        ExecutorService executorService = Executors.newFixedThreadPool(servers.size() > 10 ? 10 : servers.size());
        for(ParaCloud server : servers) {
            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + newUser.getId() + "_&_serverId#EQUAL#" + server.getId());
            if(userSyncs.size() > 0){
                userSyncs.get(0).setSync(false);
                userSyncs.get(0).setMessage("未进行同步");
                userSyncManager.saveOrUpdate(userSyncs.get(0));
            }else{
                UserSync userSync = new UserSync();
                userSync.setSync(false);
                userSync.setMessage("未进行同步");
                userSync.setServerId(server.getId());
                userSync.setServerName(server.getName());
                userSync.setServerType("paracloud");
                userSync.setUserId(newUser.getId());
                userSyncManager.saveOrUpdate(userSync);
            }
            CreateParaUserRunnable runnable = new CreateParaUserRunnable(server, newUser, countDownLatch);
            executorService.submit(runnable);
        }
        countDownLatch.await();
        executorService.shutdown();
    }

    @AuditLog(description = "删除用户", type = "update")
    public User deleteUser(String userId){
        User user = userManager.getById(userId);
        // checked before the cloud branch deletes the user's roles
        boolean is3DEUser = CloudUtils.is3DEUser(user);
        if(CloudUtils.isCloudUser(user)){
            List<WiseServer> wiseServers = wiseServerManager.findAll();
            for(WiseServer server : wiseServers){
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
                if(bean != null)
                    wiseOSHelper.deleteUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername());
            }

            List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + userId);
            userRoleManager.deleteAll(userRoles);

            List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + userId);
            userSyncManager.deleteAll(userSyncs);

            List<Account> userAccount = accountManager.getByFilter("targetId#EQUAL#" + userId);
            accountManager.deleteAll(userAccount);

            List<AccountBills> accountBills = accountBillsManager.getByFilter("accountId#EQUAL#" + userId);
            accountBillsManager.deleteAll(accountBills);

            List<AccountPoints> accountPoints = accountPointsManager.getByFilter("targetId#EQUAL#" + userId);
            accountPointsManager.deleteAll(accountPoints);

            List<CloudOrder> cloudOrders = cloudOrderManager.getByFilter("userId#EQUAL#" + userId);
            cloudOrderManager.deleteAll(cloudOrders);

            List<WaterBills> waterBills = waterBillsManager.getByFilter("userId#EQUAL#" + userId);
            waterBillsManager.deleteAll(waterBills);

            List<DisWaterBills> disWaterBills = disWaterBillsManager.getByFilter("userId#EQUAL#" + userId);
            disWaterBillsManager.deleteAll(disWaterBills);

            List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#" + userId);
            userVmManager.deleteAll(userVms);

            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId);
            userPhysicsServerManager.deleteAll(userPhysicsServers);

            List<UserDisk> userDisks = userDiskManager.getByFilter("userId#EQUAL#" + userId);
            userDiskManager.deleteAll(userDisks);

            List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("userId#EQUAL#" + userId);
            userCaeAppManager.deleteAll(userCaeApps);

            List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + userId);
            userAuthorizeManager.deleteAll(userAuthorizes);

            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("userId#EQUAL#" + userId);
            userAppServerManager.deleteAll(userAppServers);

            List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + userId);
            userAppManager.deleteAll(userApps);

            List<UserAppLicense> userAppLicenses = userAppLicenseManager.getByFilter("userId#EQUAL#" + userId);
            userAppLicenseManager.deleteAll(userAppLicenses);

            List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#" + userId);
            for (ExternalOrder order : externalOrders){
                order.setAccount(null);
                externalOrderManager.saveOrUpdate(order);
            }

            ActivitiUtils.deleteActivitiUser(user);

            List<ShareGroup> shareGroups = shareGroupManager.getByFilter("groupId#EQUAL#" + user.getGroupId());
            if (shareGroups.size() > 0) {
                WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);
                shareGroupManager.removeUserToShareGroup(wiseServer, shareGroups.get(0), user.getId());
            }
        }
        if (is3DEUser) {
            // 删除wiserouter用户
            wiseRouterHelper.delUser(user.getUsername());
        }
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.DELETE_OPE, "用户", true);
        return userManager.delete(userId);
    }

    @AuditLog(description = "升级为企业账户", type = "update")
    public Group upgradeEnterprise(String userId, String name) {
        // 1. 创建新团队
        Group group = new Group();
        group.setName(name);
        group.setCreateTime(new Date());
        group.setDescri(name + " 企业账户");
        group.setRsystem(false);
        group.setAddomain("cloud.com");
        group.setPropCloud(false);
        group.setPrivateLine(false);
        group.setPreferArrearage(false);
        group = groupManager.saveOrUpdate(group);
        // 2. 关联公有云业务
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#公有云业务");
        GroupBus groupBus = new GroupBus();
        groupBus.setGroupId(group.getId());
        groupBus.setBusId(businesses.get(0).getId());
        groupBus = groupBusManager.saveOrUpdate(groupBus);
        // 3. 创建根组织
        Org org = new Org();
        org.setCreateTime(new Date());
        org.setGroupId(group.getId());
        org.setManager("");
        org.setName("根部门");
        org.setOrgPath(OrgUtil.generateOrgPath(null));
        org.setParent(null);
        org.setRsystem(true);
        org.setUpdateTime(new Date());
        org = orgManager.saveOrUpdate(org);
        // 4. 升级用户属于团队并加入根组织
        User user = userManager.getById(userId);
        user.setGroupId(group.getId());
        user.setOrgId(org.getId());
        user.setUpdateTime(new Date());
        user = userManager.saveOrUpdate(user);
        // 5. 赋予用户企业管理员角色
        List<Role> roles = roleManager.getByFilter("name#EQUAL#企业管理员");
        UserRole userRole = new UserRole();
        userRole.setRoleId(roles.get(0).getId());
        userRole.setUserId(user.getId());
        userRole = userRoleManager.saveOrUpdate(userRole);
        // 6. 把资源从用户迁移到团队
        List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + userId);
        for (UserApp ua : userApps) {
            ua.setTargetId(group.getId());
            userAppManager.saveOrUpdate(ua);
        }
        List<UserAppLicense> userAppLicenses = userAppLicenseManager.getByFilter("userId#EQUAL#" + userId);
        for (UserAppLicense ua : userAppLicenses) {
            ua.setTargetId(group.getId());
            userAppLicenseManager.saveOrUpdate(ua);
        }
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#" + userId);
        for (UserVm uv : userVms) {
            uv.setTargetId(group.getId());
            userVmManager.saveOrUpdate(uv);
        }

        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId);
        for (UserPhysicsServer uh : userPhysicsServers) {
            uh.setTargetId(group.getId());
            userPhysicsServerManager.saveOrUpdate(uh);
        }

        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + userId);
        for (UserNorvaLio uw : userWiseClouds) {
            uw.setTargetId(group.getId());
            userNorvaLioManager.saveOrUpdate(uw);
        }
        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("targetId#EQUAL#" + userId);
        for (UserAppServer uh : userAppServers) {
            uh.setTargetId(group.getId());
            userAppServerManager.saveOrUpdate(uh);
        }
        //把订单也迁移到团队
        List<CloudOrder> cloudOrders = cloudOrderManager.getByFilter("userId#EQUAL#" + userId);
        for (CloudOrder co : cloudOrders) {
            co.setUserId(group.getId());
            cloudOrderManager.saveOrUpdate(co);
        }

        //为新团队创建分享组
        WiseServer wiseServer = CloudUtils.getPreferWiseServer(group);
        shareGroupManager.createShareGroup(wiseServer, group.getId(),group.getName()+"_分享组",group.getName()+"_分享组");
        return group;
    }

    @AuditLog(description = "重置密码", type = "update")
    public String resetPassword(String userId, String password) {
        User user = userManager.getById(userId);
        if (user.getPlatpwd() == null || user.getPlatpwd().isEmpty()) {
            return "当前用户没有登录过，不能重置！";
        }
        boolean isCloudMember = CloudUtils.isCloudUser(user);
        if (isCloudMember){
            UserService.ResetResult result = userService.syncUserNewPassword(user, password);
            if(!result.isSuccess()){
                return result.getMessage();
            }
        }
        String encryptPassword = passwordService.encryptPassword(password);
        user.setPassword(encryptPassword);
        user.setPlatpwd(password);
        user.setPasswordUpdateTime(System.currentTimeMillis());
        user.setToken(null);
        user.setExpireTime(null);
        user.setHeartBeat(null);
        user.setClientType(null);
        user = userManager.saveOrUpdate(user);
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UPDATE_PASSWORD_OPE, "密码", true);
        if (user.getEmail() != null && !user.getEmail().isEmpty()) {
            EmailTemplate.sendResetNotify(user, new HashSet<>(), new HashSet<>(), null);
        }
        return "重置密码成功";
    }

    @AuditLog(description = "更新用户组织", type = "update")
    public User updateUserOrg(String userId, String orgId) {
        User user = userManager.getById(userId);
        user.setOrgId(orgId);
        return userManager.saveOrUpdate(user);
    }

    @AuditLog(description = "给用户添加角色", type = "update")
    public User addUserRole(String userId, String roleId) {
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + userId + "_&_roleId#EQUAL#" + roleId);
        if (userRoles.size() == 0) {
            UserRole userRole = new UserRole();
            userRole.setRoleId(roleId);
            userRole.setUserId(userId);
            userRoleManager.saveOrUpdate(userRole);
        }
        return userManager.getById(userId);
    }

    @AuditLog(description = "给用户删除角色", type = "update")
    public User removeUserRole(String userId, String roleId) {
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + userId + "_&_roleId#EQUAL#" + roleId);
        if (userRoles.size() > 0) {
            UserRole userRole = userRoles.get(0);
            userRoleManager.delete(userRole.getId());
        }
        return userManager.getById(userId);
    }

    @AuditLog(description = "给用户重新设置角色", type = "update")
    public User updateUserRoles(String userId, List<String> roleIds) throws InterruptedException {
        User user = userManager.getById(userId);
        List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + userId);
        userRoleManager.deleteAll(userRoles);
        for (String roleId : roleIds) {
            UserRole userRole = new UserRole();
            userRole.setRoleId(roleId);
            userRole.setUserId(userId);
            userRoleManager.saveOrUpdate(userRole);
        }
        if(CloudUtils.isCloudUser(user)) {
            syncUserAccount(userManager.getById(userId));

            syncParaUserAccount(userManager.getById(userId));
        }
        return userManager.getById(userId);
    }

    @AuditLog(description = "创建组织", type = "update")
    public Org createOrg(Org org) {
        return orgManager.saveOrUpdate(org);
    }

    @AuditLog(description = "删除组织", type = "update")
    public Org deleteOrg(String orgId) {
        return orgManager.delete(orgId);
    }

    @AuditLog(description = "更新组织", type = "update")
    public Org updateOrg(Org org) {
        Org newOrg = orgManager.copyUpdateProps(org);
        return orgManager.saveOrUpdate(newOrg);
    }

    @AuditLog(description = "创建角色", type = "update")
    public Role createRole(Role role) {
        return roleManager.saveOrUpdate(role);
    }

    @AuditLog(description = "删除角色", type = "update")
    public Role deleteRole(String roleId) {
        return roleManager.delete(roleId);
    }

    @AuditLog(description = "更新角色", type = "update")
    public Role updateRole(Role role) {
        Role newRole = roleManager.copyUpdateProps(role);
        return roleManager.saveOrUpdate(newRole);
    }

    @AuditLog(description = "给角色增加权限", type = "update")
    public List<Perm> addRolePerms(String roleId, List<String> permIds) {
        List<Perm> permList = new ArrayList<>();
        for (String input : permIds) {
            RolePerm rolePerm = new RolePerm();
            rolePerm.setPermId(input);
            rolePerm.setRoleId(roleId);
            rolePermManager.saveOrUpdate(rolePerm);
            permList.add(permManager.getById(input));
        }
        return permList;
    }

    @AuditLog(description = "删除角色权限", type = "update")
    public List<Perm> removeRolePerms(String roleId, List<String> permIds) {
        List<Perm> permList = new ArrayList<>();
        List<RolePerm> rolePerms = rolePermManager.getByFilter("roleId#EQUAL#" + roleId + "_&_permId#IN#" + StringUtil.join(permIds));
        for (RolePerm rolePerm : rolePerms) {
            rolePermManager.delete(rolePerm.getId());
            permList.add(permManager.getById(rolePerm.getPermId()));
        }
        return permList;
    }

    @AuditLog(description = "给角色增加数据权限", type = "update")
    public DataPerm addRoleDataPerm(String roleId, DataPerm dataPerm) {
        dataPerm.setRoleId(roleId);
        DataPerm saved = dataPermManager.saveOrUpdate(dataPerm);
        // the criteria are linked to the data permission by its id, known only once it is saved
        for (QueryCriteria queryCriteria : dataPerm.getQueryCriterias()) {
            queryCriteria.setDataPermId(saved.getId());
            queryCriteriaManager.saveOrUpdate(queryCriteria);
        }
        return saved;
    }

    @AuditLog(description = "删除角色数据权限", type = "update")
    public DataPerm removeRoleDataPerm(String roleId, String dataPermId) {
        List<QueryCriteria> queryCriteriaList = queryCriteriaManager.getByFilter("dataPermId#EQUAL#" + dataPermId);
        queryCriteriaManager.deleteAll(queryCriteriaList);
        return dataPermManager.delete(dataPermId);
    }

    @AuditLog(description = "给DataPerm增加数据权限", type = "update")
    public QueryCriteria addDataPermQueryCriteria(String dataPermId, QueryCriteria queryCriteria) {
        queryCriteria.setDataPermId(dataPermId);
        return queryCriteriaManager.saveOrUpdate(queryCriteria);
    }

    @AuditLog(description = "给DataPerm更新数据权限", type = "update")
    public QueryCriteria updateDataPermQueryCriteria(String dataPermId, QueryCriteria queryCriteria) {
        QueryCriteria newQueryCriteria = queryCriteriaManager.copyUpdateProps(queryCriteria);
        newQueryCriteria.setDataPermId(dataPermId);
        return queryCriteriaManager.saveOrUpdate(newQueryCriteria);
    }

    @AuditLog(description = "删除DataPerm数据权限", type = "update")
    public QueryCriteria removeDataPermQueryCriteria(String dataPermId, String queryCriteriaId) {
        return queryCriteriaManager.delete(queryCriteriaId);
    }

    @AuditLog(description = "创建Region", type = "update")
    public Region createRegion(Region region) {
        return regionManager.saveOrUpdate(region);
    }

    @AuditLog(description = "删除Region", type = "update")
    public Region deleteRegion(String regionId) {
        return regionManager.delete(regionId);
    }

    @AuditLog(description = "更新Region", type = "update")
    public Region updateRegion(Region region) {
        Region newRegion = regionManager.copyUpdateProps(region);
        return regionManager.saveOrUpdate(newRegion);
    }

    @AuditLog(description = "创建AvaliableZone", type = "update")
    public AvaliableZone createAvaliableZone(AvaliableZone zone) {
        return avaliableZoneManager.saveOrUpdate(zone);
    }

    @AuditLog(description = "删除AvaliableZone", type = "update")
    public AvaliableZone deleteAvaliableZone(String zoneId) {
        return avaliableZoneManager.delete(zoneId);
    }

    @AuditLog(description = "更新AvaliableZone", type = "update")
    public AvaliableZone updateAvaliableZone(AvaliableZone zone) {
        AvaliableZone newZone = avaliableZoneManager.copyUpdateProps(zone);
        return avaliableZoneManager.saveOrUpdate(newZone);
    }

    @AuditLog(description = "创建WiseServer", type = "update")
    public WiseServer createWiseServer(WiseServer server) {
        WiseServer newServer = wiseServerManager.saveOrUpdate(server);
        if (server.getGroupId() != null && server.getGroupId().compareToIgnoreCase("-1") != 0){
            // 一年的小时数
            Integer hours = Math.toIntExact((DateTime.now().plusYears(1).getMillis() - System.currentTimeMillis()) / 3600000L);
            User user = new User();
            user.setId("");
            user.setGroupId(server.getGroupId());
            CloudOrder order = orderService.createOrder("PRO05", "request", user, "package", hours, newServer.getId(), null, 0D, false, false);
            order = cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }
        syncWiseServerConfigs(newServer.getId());
        return newServer;
    }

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

@AuditLog(description = "同步WiseServer", type = "update")
public WiseServer syncWiseServer(String serverId) {
    WiseServer server = wiseServerManager.getById(serverId);
    Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
            infrastructureService.getWiseOSContext().syncWiseServer(server);
        }
    });

    thread.start();
    return server;
}

@AuditLog(description = "同步虚拟机模板", type = "update")
public List<VmTemplate> syncVmTemplate() {
    Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
            List<WiseServer> wiseServers = wiseServerManager.findAll();
            for (WiseServer server : wiseServers) {
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
                if (bean != null) {
                    infrastructureService.getWiseOSContext().syncVmTemplate(server, bean);
                }
            }
        }
    });

    thread.start();
    return vmTemplateManager.findAll();
}

@AuditLog(description = "更新WiseServer", type = "update")
public WiseServer updateWiseServer(WiseServer server) {
    WiseServer oldServer = wiseServerManager.getById(server.getId());
    if (oldServer.getGroupId() != null) {
        List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + oldServer.getGroupId());
        userNorvaLioManager.deleteAll(userWiseClouds);
    }

    BeanUtils.copyNotNullProperties(server, oldServer);

    WiseServer newServer = wiseServerManager.saveOrUpdate(oldServer);
    if (newServer.getGroupId() != null && newServer.getGroupId().compareToIgnoreCase("-1") != 0) {
        Integer hours = Math.toIntExact((DateTime.now().plusYears(1).getMillis() - System.currentTimeMillis()) / 3600000L);
        User user = new User();
        user.setId("");
        user.setGroupId(newServer.getGroupId());
        CloudOrder order = orderService.createOrder("PRO05", "request", user, "package", hours, newServer.getId(), null, 0.0, false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
    }

    return newServer;
}

@AuditLog(description = "创建ParaCloud", type = "update")
public ParaCloud createParaCloud(ParaCloud server) {
    return paraCloudManager.saveOrUpdate(server);
}

@AuditLog(description = "删除ParaCloud", type = "update")
public ParaCloud deleteParaCloud(String serverId) {
    List<UserSync> userSyncs = userSyncManager.getByFilter("serverId#EQUAL#" + serverId);
    userSyncManager.deleteAll(userSyncs);
    return paraCloudManager.delete(serverId);
}

@AuditLog(description = "同步ParaCloud", type = "update")
public ParaCloud syncParaCloud(String serverId) {
    ParaCloud server = paraCloudManager.getById(serverId);
    Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
            infrastructureService.getParaOSContext().syncParaCloud(server);
        }
    });

    thread.start();
    return server;
}

@AuditLog(description = "更新ParaCloud", type = "update")
public ParaCloud updateParaCloud(ParaCloud server) {
    ParaCloud newServer = paraCloudManager.copyUpdateProps(server);
    return paraCloudManager.saveOrUpdate(newServer);
}

@AuditLog(description = "为用户授权APP", type = "update")
@Deprecated
public Boolean assignUserApp(String userid, String wiseServerId, Integer appId) {
    WiseServer server = wiseServerManager.getById(wiseServerId);
    User user = userManager.getById(userid);
    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
    if (bean != null) {
        WiseOSHelper.NomalResult result = wiseOSHelper.assignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(appId), "0");
        return result.isSuccess();
    }
    return false;
}

@AuditLog(description = "为用户去除授权APP", type = "update")
@Deprecated
public Boolean unassignUserApp(String userid, String wiseServerId, Integer appId) {
    WiseServer server = wiseServerManager.getById(wiseServerId);
    User user = userManager.getById(userid);
    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
    if (bean != null) {
        WiseOSHelper.NomalResult result = wiseOSHelper.unassignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(appId), "0");
        return result.isSuccess();
    }
    return false;
}

@AuditLog(description = "为用户授权APP", type = "update")
@Deprecated
public Boolean assignUserCaeApp(String userid, String paraCloudId, String appId) {
    ParaCloud server = paraCloudManager.getById(paraCloudId);
    CaeApp caeApp = caeAppManager.getById(appId);
    User user = userManager.getById(userid);
    ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
    if (bean != null) {
        ParaOSHelper.NomalResult result = paraOSHelper.assignApp(server, bean.getAtoken(), caeApp.getRemoteId(), user.getUsername());
        return result.isSuccess();
    }
    return false;
}

@AuditLog(description = "为用户去除授权APP", type = "update")
@Deprecated
public Boolean unassignUserCaeApp(String userid, String paraCloudId, String appId) {
    ParaCloud server = paraCloudManager.getById(paraCloudId);
    CaeApp caeApp = caeAppManager.getById(appId);
    User user = userManager.getById(userid);
    ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
    if (bean != null) {
        ParaOSHelper.NomalResult result = paraOSHelper.unassignApp(server, bean.getAtoken(), caeApp.getRemoteId(), user.getUsername());
        return result.isSuccess();
    }
    return false;
}

@AuditLog(description = "为用户授权APP", type = "update")
public UserApp reassignApp(String userAppId, String userId) {
    // 首先去除先去授权
    UserApp userApp = userAppManager.getById(userAppId);
    RdApp rdApp = rdAppManager.getById(userApp.getAppId());
    WiseServer server = wiseServerManager.getById(userApp.getWiseServerId());

    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());

    if (!userApp.getUserId().isEmpty()) {
        User user = userManager.getById(userApp.getUserId());
        if (bean != null) {
            WiseOSHelper.NomalResult result = wiseOSHelper.unassignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(rdApp.getRemoteId()), "0");
            if (result.isSuccess()) {
                userApp.setUserId("");
                userApp = userAppManager.saveOrUpdate(userApp);
                if (!userId.isEmpty()) {
                    // 再进行授权
                    User user0 = userManager.getById(userId);
                    WiseOSHelper.NomalResult result0 = wiseOSHelper.assignUserApp(AccessMode.MANAGE, server, bean.getAtoken(), user0.getUsername(), String.valueOf(rdApp.getRemoteId()),
                            "0");
                    if (result0.isSuccess()) {
                        userApp.setUserId(user0.getId());
                        userApp = userAppManager.saveOrUpdate(userApp);
                    }
                }
            }
        }
    }
    return userApp;
}

@AuditLog(description = "为用户授权VM", type = "update")
public UserVm reassignVm(String userVmId, String userId) {
    UserVm userVm = userVmManager.getById(userVmId);
    VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
    WiseServer server = wiseServerManager.getById(userVm.getWiseServerId());
    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
    if (!userVm.getUserId().isEmpty() && bean != null) {
        WiseOSHelper.NomalResult result = wiseOSHelper.assignUserVm(AccessMode.MANAGE, server, bean.getAtoken(), "", String.valueOf(virtualMachine.getRemoteId()));
        if (result.isSuccess()) {
            userVm.setUserId("");
            userVm = userVmManager.saveOrUpdate(userVm);
            if (!userId.isEmpty()) {
                // 再进行授权
                User user = userManager.getById(userId);
                WiseOSHelper.NomalResult result0 = wiseOSHelper.assignUserVm(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), String.valueOf(virtualMachine.getRemoteId()));
                if (result0.isSuccess()) {
                    userVm.setUserId(user.getId());
                    userVm = userVmManager.saveOrUpdate(userVm);
                }
            }
        }
    }

    return userVm;
}

@AuditLog(description = "同步WiseServer账户", type = "update")
public User syncWiseServersAccount(String userId, List<String> serverIds) {
    User user = userManager.getById(userId);
    if (!user.getPlatpwd().isEmpty() && !user.getPassword().isEmpty()) {
        for (String serverId : serverIds) {
            WiseServer server = wiseServerManager.getById(serverId);
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if (bean != null) {
                Org org = orgManager.getById(user.getOrgId());
                Group group = groupManager.getById(user.getGroupId());
                WiseOSHelper.UserIns result = wiseOSHelper.createUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername(), user.getPlatpwd(), group.getGroupOu(), user.getEmail(),
                        user.getAlias(), user.getPhone());
                boolean success = result.isSuccess();
                // 用户已存在时也视为同步成功
                if (!result.isSuccess() && result.getMsg().indexOf("已存在") > -1) {
                    success = true;
                }
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                UserSync userSync = null;
                if (userSyncs.size() == 0) {
                    userSync = new UserSync();
                    userSync.setSync(false);
                    userSync.setUserId(user.getId());
                    userSync.setServerId(server.getId());
                    userSync.setServerName(server.getName());
                    userSync.setServerType("wiseserver");
                    userSync = userSyncManager.saveOrUpdate(userSync);
                } else {
                    userSync = userSyncs.get(0);
                }
                userSync.setSync(success);
                userSync.setMessage(success ? "用户同步成功！" : result.getMsg());
                userSyncManager.saveOrUpdate(userSync);
            }
        }
        return user;
    }
    return null;
}

@AuditLog(description = "同步ParaCloud账户", type = "update")
public User syncParaCloudAccount(String userId, List<String> serverIds) {
    User user = userManager.getById(userId);

    if (!user.getPlatpwd().isEmpty() && !user.getPassword().isEmpty()) {
        for (String serverId : serverIds) {
            ParaCloud server = paraCloudManager.getById(serverId);
            ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
            if (bean != null) {
                Org org = orgManager.getById(user.getOrgId());
                ParaOSHelper.UserIns result = paraOSHelper.createUser(server, bean.getAtoken(), user.getUsername(), user.getPlatpwd());
                boolean success = result != null;
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                UserSync userSync = null;
                if (userSyncs.size() == 0) {
                    userSync = new UserSync();
                    userSync.setSync(false);
                    userSync.setUserId(user.getId());
                    userSync.setServerId(server.getId());
                    userSync.setServerName(server.getName());
                    userSync.setServerType("paracloud");
                    userSync = userSyncManager.saveOrUpdate(userSync);
                } else {
                    userSync = userSyncs.get(0);
                }
                userSync.setSync(success);
                userSync.setMessage(success ? "创建账户成功" : "创建账户失败");
                userSyncManager.saveOrUpdate(userSync);
            }
        }
        return user;
    }
    return null;
}

@AuditLog(description = "创建Group", type = "update")
public Group createGroup(Group group, List<String> busIds, List<String> serverIds) {
    // 首先，创建分组
    group.setName(group.getName().trim());
    group.setAddomain("cloud.com");
    group.setPropCloud(false);
    group = groupManager.saveOrUpdate(group);

    List<Property> properties = group.getExtendProps();
    for (Property property : properties) {
        property.setTargetId(group.getId());
    }
    groupManager.saveOrUpdateRefreshProps(group);

    //创建业务信息
    for (String busId : busIds) {
        GroupBus groupBus = new GroupBus(group.getId(), busId);
        groupBusManager.saveOrUpdate(groupBus);
    }

    // 判读该分组，是否已经存在根部门
    List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#" + group.getId());
    if (orgs.size() == 0) {
        Org org = new Org();
        org.setCreateTime(new Date());
        org.setGroupId(group.getId());
        org.setManager("");
        org.setName("根部门");
        org.setOrgPath(OrgUtil.generateOrgPath(null));
        org.setParent(null);
        org.setRsystem(true);
        org.setUpdateTime(new Date());
        org = orgManager.saveOrUpdate(org);
    }

    //群同步
    ActivitiUtils.createActivitiGroup(group);

    // 创建分享组
    WiseServer wiseServer = CloudUtils.getPreferWiseServer(group);
    shareGroupManager.createShareGroup(wiseServer, group.getId(), group.getName() + "_分享组", group.getName() + "_分享组");

    //新建组的时候，为新建组默认分配所选云资源，有效时间为2099-12-31 00:00:00
    for (String serverId : serverIds) {
        adminAssignGroupNorvaLio(group.getId(), serverId, DateTime.parse("2099-12-31 00:00:00", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).toDate(), "package");
    }
    return group;
}

@AuditLog(description = "更新Group", type = "update")
public Group updateGroup(Group group, List<String> busIds) {
    List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#EQUAL#" + group.getId());
    groupBusManager.deleteAll(groupBuses);
    Group newGroup = groupManager.copyUpdateProps(group);
    groupManager.saveOrUpdateRefreshProps(newGroup);
    group = groupManager.saveOrUpdate(newGroup);
    //创建业务信息
    for (String busId : busIds) {
        GroupBus groupBus = new GroupBus(group.getId(), busId);
        groupBusManager.saveOrUpdate(groupBus);
    }
    //群同步
    ActivitiUtils.updateActivitiGroup(group);
    return group;
}

@AuditLog(description = "更新Group信息", type = "update")
public Group updateGroupInfo(Group group) {
    Group newGroup = groupManager.copyUpdateProps(group);
    group = groupManager.saveOrUpdate(newGroup);
    //群同步
    ActivitiUtils.updateActivitiGroup(group);
    return group;
}

    @AuditLog(description = "创建Group",type = "update")
    public Group deleteGroup(String groupId){
        List<Role> roles = roleManager.getByFilter("groupId#EQUAL#" + groupId);
        for(Role role : roles){
            List<RolePerm> rolePerms = rolePermManager.getByFilter("roleId#EQUAL#" + role.getId());
            rolePermManager.deleteAll(rolePerms);

            List<DataPerm> dataPerms = dataPermManager.getByFilter("roleId#EQUAL#" + role.getId());
            for(DataPerm dp : dataPerms){
                List<QueryCriteria> queryCriteria = queryCriteriaManager.getByFilter("dataPermId#EQUAL#" + dp.getId());
                queryCriteriaManager.deleteAll(queryCriteria);
            }
            dataPermManager.deleteAll(dataPerms);
        }
        roleManager.deleteAll(roles);

        List<Org> orgs = orgManager.getByFilter("groupId#EQUAL#" + groupId);
        orgManager.deleteAll(orgs);

        List<User> users = userManager.getByFilter("groupId#EQUAL#" + groupId);
        userManager.deleteAll(users);

        List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#EQUAL#" + groupId);
        groupBusManager.deleteAll(groupBuses);


        List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#" + groupId);
        for (ExternalOrder order : externalOrders) {
            order.setAccount(null);
            externalOrderManager.saveOrUpdate(order);
        }

        Group group = groupManager.delete(groupId);
        ActivitiUtils.deleteActivitiGroup(group);

        WiseServer wiseServer = CloudUtils.getPreferWiseServer(group);
        this.shareGroupManager.deleteShareGroup(wiseServer, group.getId());

        return group;
    }

    @AuditLog(description = "为Group开通业务",type = "update")
    public Group addGroupBus(String groupId,String busId){
        List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#EQUAL#" + groupId + "_&_busId#EQUAL#" + busId);
        if(groupBuses.size() == 0){
            GroupBus groupBus = new GroupBus(groupId,busId);
            groupBusManager.saveOrUpdate(groupBus);
        }
        return groupManager.getById(groupId);
    }

    @AuditLog(description = "为Group关闭业务",type = "update")
    public Group deleteGroupBus(String groupId,String busId){
        List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#EQUAL#" + groupId + "_&_busId#EQUAL#" + busId);
        groupBusManager.deleteAll(groupBuses);
        return groupManager.getById(groupId);
    }

    @AuditLog(description = "创建Account",type = "update")
    public Account createAccount(Account account){
        return accountManager.saveOrUpdate(account);
    }

    @AuditLog(description = "删除Account",type = "update")
    public Account updateAccount(Account account){

        Account newAccount = accountManager.copyUpdateProps(account);
        newAccount = accountManager.saveOrUpdate(newAccount);

        return newAccount;
    }

    @AuditLog(description = "更新Account",type = "update")
    public Account deleteAccount(String userid){
        List<Account> accounts = accountManager.getByFilter("targetId#EQUAL#" + userid);
        accountManager.deleteAll(accounts);

        return accounts.size() > 0 ? accounts.get(0) : null;
    }

    @AuditLog(description = "创建AccountCharge",type = "update")
    public AccountCharge createAccountCharge(AccountCharge accountCharge){
        String today = DateUtil.formatDate(new Date() , "yyyyMMdd");
        List<AccountCharge> accountCharges = accountChargeManager.getByFilter("code#LIKE#AC-" + DateUtil.formatDate(new Date() , "yyyyMMdd") + "%");
        accountCharge.setCode("AC-" + today + StringUtils.leftPad(String.valueOf(accountCharges.size() + 1),4,"0"));


        try {
            String accountName = "";
            List<User> users = userManager.getByFilter("id#EQUAL#" + accountCharge.getTargetId());
            List<Group> groups = groupManager.getByFilter("id#EQUAL#" + accountCharge.getTargetId());
            if(users.size() > 0) {
                accountName = users.get(0).getUsername();
            }
            if(groups.size() > 0){
                accountName = groups.get(0).getName();
            }

            List<User> approvalUsers = CloudUtils.getUsersWithRole("运营经理");
            List<User> reportUsers = new ArrayList<>();
            reportUsers.addAll(approvalUsers);

            MessageBuilder.MESSAGE("charge.accountCharge").setTitleFormat(accountName)
                    .setMessageFormat(accountName,accountCharge.getBalance(),accountCharge.getCode())
                    .report(reportUsers);

            for (User report : users) {
                if(report.getEmail() != null && !report.getEmail().isEmpty()) {
                    EmailTemplate.sendChargeNotify(report,accountName,"账户",accountCharge.getBalance(),accountCharge.getCode(),new HashSet<>(),new HashSet<>(),null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accountChargeManager.saveOrUpdate(accountCharge);
    }

    @AuditLog(description = "更新AccountCharge",type = "update")
    public AccountCharge updateAccountCharge(AccountCharge accountCharge){
        AccountCharge newAccountCharge = accountChargeManager.copyUpdateProps(accountCharge);
        return accountChargeManager.saveOrUpdate(newAccountCharge);
    }

    @AuditLog(description = "删除AccountCharge",type = "update")
    public AccountCharge deleteAccountCharge(String accountChargeId){
        return accountChargeManager.delete(accountChargeId);
    }

    @AuditLog(description = "审批AccountCharge",type = "update")
    public AccountCharge approveAccountCharge(String accountChargeId,ApproveType approveType){
        return accountChargeManager.approveAccountCharge(accountChargeId,approveType);
    }

    @AuditLog(description = "创建账单",type = "update")
    public List<AccountBills> createAccountBill(String accountId,String period){
        billService.directGenerateBill(accountId,period);

        return accountBillsManager.getByFilter("accountId#EQUAL#" + accountId + "_&_period#EQUAL#" + period);
    }

    @AuditLog(description = "创建Coupon",type = "update")
    public Coupon createCoupon(Coupon coupon){
        return couponManager.saveOrUpdate(coupon);
    }

    @AuditLog(description = "删除Coupon",type = "update")
    public Coupon updateCoupon(Coupon coupon){
        Coupon newCoupon = couponManager.copyUpdateProps(coupon);

        return couponManager.saveOrUpdate(newCoupon);
    }

    @AuditLog(description = "更新Coupon",type = "update")
    public Coupon deleteCoupon(String couponId){
        return couponManager.delete(couponId);
    }

    @AuditLog(description = "创建CouponCharge",type = "update")
    public CouponCharge createCouponCharge(CouponCharge couponCharge){

        String today = DateUtil.formatDate(new Date() , "yyyyMMdd");
        List<CouponCharge> couponCharges = couponChargeManager.getByFilter("code#LIKE#CC-" + DateUtil.formatDate(new Date() , "yyyyMMdd") + "%");
        couponCharge.setCode("CC-" + today + StringUtils.leftPad(String.valueOf(couponCharges.size() + 1),4,"0"));

        try {
            String accountName = "";
            List<User> users = userManager.getByFilter("id#EQUAL#" + couponCharge.getTargetId());
            List<Group> groups = groupManager.getByFilter("id#EQUAL#" + couponCharge.getTargetId());
            if(users.size() > 0) {
                accountName = users.get(0).getUsername();
            }
            if(groups.size() > 0){
                accountName = groups.get(0).getName();
            }

            List<User> approvalUsers = CloudUtils.getUsersWithRole("运营经理");
            List<User> reportUsers = new ArrayList<>();
            reportUsers.addAll(approvalUsers);

            MessageBuilder.MESSAGE("charge.accountCharge").setTitleFormat(accountName)
                    .setMessageFormat(accountName,couponCharge.getFace(),couponCharge.getCode())
                    .report(reportUsers);

            for (User report : users) {
                if(report.getEmail() != null && !report.getEmail().isEmpty()) {
                    EmailTemplate.sendChargeNotify(report,accountName,"代金券",couponCharge.getFace(),couponCharge.getCode(),new HashSet<>(),new HashSet<>(),null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return couponChargeManager.saveOrUpdate(couponCharge);
    }

    @AuditLog(description = "删除CouponCharge",type = "update")
    public CouponCharge updateCouponCharge(CouponCharge couponCharge){
        CouponCharge newCouponCharge = couponChargeManager.copyUpdateProps(couponCharge);
        return couponChargeManager.saveOrUpdate(newCouponCharge);
    }

    @AuditLog(description = "更K新CouponCharge",type = "update")
    public CouponCharge deleteCouponCharge(String couponChargeId){
        return couponChargeManager.delete(couponChargeId);
    }

    @AuditLog(description = "审批CouponCharge",type = "update")
    public CouponCharge approveCouponCharge(String aouponChargeId,ApproveType approveType){
        return couponChargeManager.approveCouponCharge(aouponChargeId,approveType);
    }

    @AuditLog(description = "创建CouponModel",type = "update")
    public CouponModel createCouponModel(CouponModel couponModel){
        return couponModelManager.saveOrUpdate(couponModel);
    }

    @AuditLog(description = "更新CouponModel",type = "update")
    public CouponModel updateCouponModel(CouponModel couponModel){
        CouponModel newCouponModel = couponModelManager.copyUpdateProps(couponModel);
        return couponModelManager.saveOrUpdate(newCouponModel);
    }

    @AuditLog(description = "删除CouponModel",type = "update")
    public CouponModel deleteCouponModel(String couponModelId){
        return couponModelManager.delete(couponModelId);
    }

    @AuditLog(description = "创建Combo",type = "update")
    public Combo createCombo(Combo combo){
        return comboManager.saveOrUpdate(combo);
    }

    /**
     * Replaces a combo's resource rows with the ones in the request, then saves the combo itself.
     * Every list must be non-null, because each is iterated directly. An empty list leaves that
     * resource type with no rows. A null combo throws on the first getId() call.
     */
    @AuditLog(description = "更新Combo", type = "update")
    public Combo updateCombo(Combo combo,
                             List<ComboPhysicsServerModel> comboPhysicsServerModels,
                             List<ComboApp> comboApps,
                             List<ComboDisk> comboDisks,
                             List<ComboLink> comboLinks,
                             List<ComboOptimize> comboOptimizes,
                             List<ComboVm> comboVms,
                             List<ComboBind> comboBinds,
                             List<ComboLocalDisk> comboLocalDisks) {

        // Existing rows are cleared first, so the request is the full new set rather than a patch.
        // Otherwise old and new rows would both remain. The filter string is
        // "field#OPERATOR#value", so a combo id of 42 gives "comboId#EQUAL#42".
        List<ComboApp> comboApps_d = comboAppManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboAppManager.deleteAll(comboApps_d);
        List<ComboDisk> comboDisks_d = comboDiskManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboDiskManager.deleteAll(comboDisks_d);
        List<ComboPhysicsServerModel> comboPhysicsServerModels_d = comboPhysicsServerModelManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboPhysicsServerModelManager.deleteAll(comboPhysicsServerModels_d);
        List<ComboAppServerModel> comboAppServerModels_d = comboAppServerModelManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboAppServerModelManager.deleteAll(comboAppServerModels_d);
        List<ComboVm> comboVms_d = comboVmManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboVmManager.deleteAll(comboVms_d);
        List<ComboLink> comboLinks_d = comboLinkManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboLinkManager.deleteAll(comboLinks_d);
        List<ComboOptimize> comboOptimizes_d = comboOptimizeManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboOptimizeManager.deleteAll(comboOptimizes_d);

        // Each saved row is a fresh object holding only comboId, the reference id, billType,
        // counts and month, with remark forced to "". Ids from the request are never copied onto
        // saved rows. They serve only to pair binds and local disks with their parent.
        for (ComboPhysicsServerModel comboPhysicsServerModel : comboPhysicsServerModels) {
            ComboPhysicsServerModel comboPhysicsServerModel1 = new ComboPhysicsServerModel();
            comboPhysicsServerModel1.setComboId(combo.getId());
            comboPhysicsServerModel1.setAppServerModelId(comboPhysicsServerModel.getAppServerModelId());
            comboPhysicsServerModel1.setBillType(comboPhysicsServerModel.getBillType());
            comboPhysicsServerModel1.setCounts(comboPhysicsServerModel.getCounts());
            comboPhysicsServerModel1.setMonth(comboPhysicsServerModel.getMonth());
            comboPhysicsServerModel1.setRemark("");
            // The parent is saved before its binds and local disks are built. Their
            // parentResourceId is read from comboPhysicsServerModel1 after this save, not taken
            // from the request.
            comboPhysicsServerModelManager.saveOrUpdate(comboPhysicsServerModel1);
            // A bind belongs to this server when its parentResourceId equals the server's id in
            // the request. A bind matching no server or VM id is not saved. One matching both a
            // server and a VM is saved twice. A null parentResourceId throws NullPointerException.
            for (ComboBind comboBind : comboBinds) {
                if (comboBind.getParentResourceId().equals(comboPhysicsServerModel.getId())) {
                    ComboBind comboBind1 = new ComboBind();
                    comboBind1.setComboId(combo.getId());
                    comboBind1.setParentResourceId(comboPhysicsServerModel1.getId());
                    comboBind1.setBindId(comboBind.getBindId());
                    comboBind1.setBillType(comboBind.getBillType());
                    comboBind1.setCounts(comboBind.getCounts());
                    comboBind1.setMonth(comboBind.getMonth());
                    comboBind1.setRemark("");
                    comboBindManager.saveOrUpdate(comboBind1);
                }

            }
            // Local disks are paired the same way as binds. They are re-parented to the newly
            // saved server's id.
            for (ComboLocalDisk comboLocalDisk : comboLocalDisks) {
                if (comboLocalDisk.getParentResourceId().equals(comboPhysicsServerModel.getId())) {
                    ComboLocalDisk comboLocalDisk1 = new ComboLocalDisk();
                    comboLocalDisk1.setComboId(combo.getId());
                    comboLocalDisk1.setParentResourceId(comboPhysicsServerModel1.getId());
                    comboLocalDisk1.setDiskId(comboLocalDisk.getDiskId());
                    comboLocalDisk1.setBillType(comboLocalDisk.getBillType());
                    comboLocalDisk1.setCounts(comboLocalDisk.getCounts());
                    comboLocalDisk1.setMonth(comboLocalDisk.getMonth());
                    comboLocalDisk1.setRemark("");
                    comboLocalDiskManager.saveOrUpdate(comboLocalDisk1);
                }
            }

        }
        // VMs repeat the server logic: save first, then attach binds and local disks whose
        // parentResourceId equals the VM's id in the request. The same comboBinds and
        // comboLocalDisks lists are scanned for both servers and VMs. That is why one list can
        // carry children of either parent type.
        for (ComboVm comboVm : comboVms) {
            ComboVm comboVm1 = new ComboVm();
            comboVm1.setComboId(combo.getId());
            comboVm1.setTemplateId(comboVm.getTemplateId());
            comboVm1.setBillType(comboVm.getBillType());
            comboVm1.setCounts(comboVm.getCounts());
            comboVm1.setMonth(comboVm.getMonth());
            comboVm1.setRemark("");
            comboVmManager.saveOrUpdate(comboVm1);
            for (ComboBind comboBind : comboBinds) {
                if (comboBind.getParentResourceId().equals(comboVm.getId())) {
                    ComboBind comboBind1 = new ComboBind();
                    comboBind1.setComboId(combo.getId());
                    comboBind1.setParentResourceId(comboVm1.getId());
                    comboBind1.setBindId(comboBind.getBindId());
                    comboBind1.setBillType(comboBind.getBillType());
                    comboBind1.setCounts(comboBind.getCounts());
                    comboBind1.setMonth(comboBind.getMonth());
                    comboBind1.setRemark("");
                    comboBindManager.saveOrUpdate(comboBind1);
                }

            }
            for (ComboLocalDisk comboLocalDisk : comboLocalDisks) {
                if (comboLocalDisk.getParentResourceId().equals(comboVm.getId())) {
                    ComboLocalDisk comboLocalDisk1 = new ComboLocalDisk();
                    comboLocalDisk1.setComboId(combo.getId());
                    comboLocalDisk1.setParentResourceId(comboVm1.getId());
                    comboLocalDisk1.setDiskId(comboLocalDisk.getDiskId());
                    comboLocalDisk1.setBillType(comboLocalDisk.getBillType());
                    comboLocalDisk1.setCounts(comboLocalDisk.getCounts());
                    comboLocalDisk1.setMonth(comboLocalDisk.getMonth());
                    comboLocalDisk1.setRemark("");
                    comboLocalDiskManager.saveOrUpdate(comboLocalDisk1);
                }
            }
        }
        // Apps, disks, links and optimizes have no children, so each is rebuilt and saved on its
        // own.
        for (ComboApp comboApp : comboApps) {
            ComboApp comboApp1 = new ComboApp();
            comboApp1.setComboId(combo.getId());
            comboApp1.setAppId(comboApp.getAppId());
            comboApp1.setBillType(comboApp.getBillType());
            comboApp1.setCounts(comboApp.getCounts());
            comboApp1.setMonth(comboApp.getMonth());
            comboApp1.setRemark("");
            comboAppManager.saveOrUpdate(comboApp1);
        }
        for (ComboDisk comboDisk : comboDisks) {
            ComboDisk comboDisk1 = new ComboDisk();
            comboDisk1.setComboId(combo.getId());
            comboDisk1.setDiskId(comboDisk.getDiskId());
            comboDisk1.setBillType(comboDisk.getBillType());
            comboDisk1.setCounts(comboDisk.getCounts());
            comboDisk1.setMonth(comboDisk.getMonth());
            comboDisk1.setRemark("");
            comboDiskManager.saveOrUpdate(comboDisk1);
        }
        for (ComboLink comboLink : comboLinks) {
            ComboLink comboLink1 = new ComboLink();
            comboLink1.setComboId(combo.getId());
            comboLink1.setLinkId(comboLink.getLinkId());
            comboLink1.setBillType(comboLink.getBillType());
            comboLink1.setCounts(comboLink.getCounts());
            comboLink1.setMonth(comboLink.getMonth());
            comboLink1.setRemark("");
            comboLinkManager.saveOrUpdate(comboLink1);
        }
        for (ComboOptimize comboOptimize : comboOptimizes) {
            ComboOptimize comboOptimize1 = new ComboOptimize();
            comboOptimize1.setComboId(combo.getId());
            comboOptimize1.setOptimizeId(comboOptimize.getOptimizeId());
            comboOptimize1.setBillType(comboOptimize.getBillType());
            comboOptimize1.setCounts(comboOptimize.getCounts());
            comboOptimize1.setMonth(comboOptimize.getMonth());
            comboOptimize1.setRemark("");
            comboOptimizeManager.saveOrUpdate(comboOptimize1);
        }
        // The combo record is written last, after all its resource rows have been replaced. Its
        // fields go through copyUpdateProps before the save.
        Combo newCombo = comboManager.copyUpdateProps(combo);
        return comboManager.saveOrUpdate(newCombo);
    }

    /**
     * Removes a combo's app, charge, disk, physics server model, app server model, VM, link and
     * optimize rows, then the combo itself. The result of that final delete is returned.
     */
    @AuditLog(description = "删除Combo", type = "update")
    public Combo deleteCombo(String comboId) {
        List<ComboApp> comboApps = comboAppManager.getByFilter("comboId#EQUAL#" + comboId);
        comboAppManager.deleteAll(comboApps);
        // Charges are cleared here but not in updateCombo. Updating a combo keeps its charges, and
        // deleting it removes them.
        List<ComboCharge> comboCharges = comboChargeManager.getByFilter("comboId#EQUAL#" + comboId);
        comboChargeManager.deleteAll(comboCharges);
        List<ComboDisk> comboDisks = comboDiskManager.getByFilter("comboId#EQUAL#" + comboId);
        comboDiskManager.deleteAll(comboDisks);
        List<ComboPhysicsServerModel> comboPhysicsServerModels = comboPhysicsServerModelManager.getByFilter("comboId#EQUAL#" + comboId);
        comboPhysicsServerModelManager.deleteAll(comboPhysicsServerModels);
        List<ComboAppServerModel> comboAppServerModels = comboAppServerModelManager.getByFilter("comboId#EQUAL#" + comboId);
        comboAppServerModelManager.deleteAll(comboAppServerModels);
        List<ComboVm> comboVms = comboVmManager.getByFilter("comboId#EQUAL#" + comboId);
        comboVmManager.deleteAll(comboVms);
        List<ComboLink> comboLinks = comboLinkManager.getByFilter("comboId#EQUAL#" + comboId);
        comboLinkManager.deleteAll(comboLinks);
        List<ComboOptimize> comboOptimizes = comboOptimizeManager.getByFilter("comboId#EQUAL#" + comboId);
        comboOptimizeManager.deleteAll(comboOptimizes);
        return comboManager.delete(comboId);
    }


    /**
     * Create methods save the input object as given. Any comboId or parent id it carries is kept.
     */
    @AuditLog(description = "创建ComboCharge", type = "update")
    public ComboCharge createComboCharge(ComboCharge comboCharge) {
        return comboChargeManager.saveOrUpdate(comboCharge);
    }

    /**
     * Update methods pass the input through the manager's copyUpdateProps before saving. Create
     * methods skip that step.
     */
    @AuditLog(description = "更新ComboCharge", type = "update")
    public ComboCharge updateComboCharge(ComboCharge comboCharge) {
        ComboCharge newComboCharge = comboChargeManager.copyUpdateProps(comboCharge);
        return comboChargeManager.saveOrUpdate(newComboCharge);
    }

    @AuditLog(description = "删除ComboCharge", type = "update")
    public ComboCharge deleteComboCharge(String comboChargeId) {
        return comboChargeManager.delete(comboChargeId);
    }

    @AuditLog(description = "updateComboApp", type = "update")
    public ComboApp updateComboApp(ComboApp comboApp) {
        ComboApp newComboApp = comboAppManager.copyUpdateProps(comboApp);
        return comboAppManager.saveOrUpdate(newComboApp);
    }

    @AuditLog(description = "createComboApp", type = "update")
    public ComboApp createComboApp(ComboApp comboApp) {
        return comboAppManager.saveOrUpdate(comboApp);
    }

    @AuditLog(description = "deleteComboApp", type = "update")
    public ComboApp deleteComboApp(String comboAppId) {
        return comboAppManager.delete(comboAppId);
    }

    @AuditLog(description = "updateComboAppServerModel", type = "update")
    public ComboAppServerModel updateComboAppServerModel(ComboAppServerModel comboAppServerModel) {
        ComboAppServerModel newComboAppServerModel = comboAppServerModelManager.copyUpdateProps(comboAppServerModel);
        return comboAppServerModelManager.saveOrUpdate(newComboAppServerModel);
    }

    @AuditLog(description = "createComboAppServerModel", type = "update")
    public ComboAppServerModel createComboAppServerModel(ComboAppServerModel comboAppServerModel) {
        return comboAppServerModelManager.saveOrUpdate(comboAppServerModel);
    }

    @AuditLog(description = "deleteComboAppServerModel", type = "update")
    public ComboAppServerModel deleteComboAppServerModel(String comboAppServerModelId) {
        return comboAppServerModelManager.delete(comboAppServerModelId);
    }

    @AuditLog(description = "updateComboPhysicsServerModel", type = "update")
    public ComboPhysicsServerModel updateComboPhysicsServerModel(ComboPhysicsServerModel comboPhysicsServerModel) {
        ComboPhysicsServerModel newComboPhysicsServerModel = comboPhysicsServerModelManager.copyUpdateProps(comboPhysicsServerModel);
        return comboPhysicsServerModelManager.saveOrUpdate(newComboPhysicsServerModel);
    }

    @AuditLog(description = "createComboPhysicsServerModel", type = "update")
    public ComboPhysicsServerModel createComboPhysicsServerModel(ComboPhysicsServerModel comboPhysicsServerModel) {
        return comboPhysicsServerModelManager.saveOrUpdate(comboPhysicsServerModel);
    }

    @AuditLog(description = "deleteComboPhysicsServerModel", type = "update")
    public ComboPhysicsServerModel deleteComboPhysicsServerModel(String comboPhysicsServerModelId) {
        return comboPhysicsServerModelManager.delete(comboPhysicsServerModelId);
    }

    @AuditLog(description = "updateComboDisk", type = "update")
    public ComboDisk updateComboDisk(ComboDisk comboDisk) {
        ComboDisk newComboDisk = comboDiskManager.copyUpdateProps(comboDisk);
        return comboDiskManager.saveOrUpdate(newComboDisk);
    }

    @AuditLog(description = "updateComboLink", type = "update")
    public ComboLink updateComboLink(ComboLink comboLink) {
        ComboLink newComboLink = comboLinkManager.copyUpdateProps(comboLink);
        return comboLinkManager.saveOrUpdate(newComboLink);
    }

    @AuditLog(description = "updateComboOptimize", type = "update")
    public ComboOptimize updateComboOptimize(ComboOptimize comboOptimize) {
        ComboOptimize newComboOptimize = comboOptimizeManager.copyUpdateProps(comboOptimize);
        return comboOptimizeManager.saveOrUpdate(newComboOptimize);
    }

    @AuditLog(description = "createComboDisk", type = "update")
    public ComboDisk createComboDisk(ComboDisk comboDisk) {
        return comboDiskManager.saveOrUpdate(comboDisk);
    }

    @AuditLog(description = "createComboLocalDisk", type = "update")
    public ComboLocalDisk createComboLocalDisk(ComboLocalDisk comboLocalDisk) {
        return comboLocalDiskManager.saveOrUpdate(comboLocalDisk);
    }

    @AuditLog(description = "createComboBind", type = "update")
    public ComboBind createComboBind(ComboBind comboBind) {
        return comboBindManager.saveOrUpdate(comboBind);
    }

    @AuditLog(description = "createComboLink", type = "update")
    public ComboLink createComboLink(ComboLink comboLink) {
        return comboLinkManager.saveOrUpdate(comboLink);
    }

    @AuditLog(description = "createComboOptimize", type = "update")
    public ComboOptimize createComboOptimize(ComboOptimize comboOptimize) {
        return comboOptimizeManager.saveOrUpdate(comboOptimize);
    }

    @AuditLog(description = "deleteComboLocalDisk", type = "update")
    public ComboLocalDisk deleteComboLocalDisk(String comboLocalDiskId) {
        return comboLocalDiskManager.delete(comboLocalDiskId);
    }

    @AuditLog(description = "deleteComboBind", type = "update")
    public ComboLocalDisk deleteComboBind(String comboBindId) {
        return comboLocalDiskManager.delete(comboBindId);
    }

    @AuditLog(description = "deleteComboLink", type = "update")
    public ComboLink deleteComboLink(String comboLinkId) {
        return comboLinkManager.delete(comboLinkId);
    }

    @AuditLog(description = "deleteComboOptimize", type = "update")
    public ComboOptimize deleteComboOptimize(String comboOptimizeId) {
        return comboOptimizeManager.delete(comboOptimizeId);
    }

    @AuditLog(description = "deleteComboDisk", type = "update")
    public ComboDisk deleteComboDisk(String comboDiskId) {
        return comboDiskManager.delete(comboDiskId);
    }

    @AuditLog(description = "updateComboVm", type = "update")
    public ComboVm updateComboVm(ComboVm comboVm) {
        ComboVm newComboVm = comboVmManager.copyUpdateProps(comboVm);
        return comboVmManager.saveOrUpdate(newComboVm);
    }

    @AuditLog(description = "createComboVm", type = "update")
    public ComboVm createComboVm(ComboVm comboVm) {
        return comboVmManager.saveOrUpdate(comboVm);
    }

    @AuditLog(description = "deleteComboVm", type = "update")
    public ComboVm deleteComboVm(String comboVmId) {
        return comboVmManager.delete(comboVmId);
    }


    @AuditLog(description = "外部订单创建套餐资源",type = "update")
    public ExternalOrder createComboAsOrder(Integer userCounts,String orderId,String comboId){
        //套餐转订单
        //为集团订单生产集团计费
        ExternalOrder externalOrder=externalOrderManager.getById(orderId);
        ComboCharge comboCharge=comboChargeManager.getByFilter("comboId#EQUAL#"+comboId).get(0);
        OrderCharge orderCharge=new OrderCharge();
        orderCharge.setMoney(comboCharge.getMoney());
        orderCharge.setCreateTime(new Date());
        orderCharge.setBillType(comboCharge.getBillType());
        orderCharge.setExternalOrderId(orderId);
        orderCharge.setCouponId(comboCharge.getCouponId());
        orderChargeManager.saveOrUpdate(orderCharge);
        if (orderCharge.getBillType().equals("global")) {
            OrderChargeDetail orderChargeDetail=new OrderChargeDetail();
            orderChargeDetail.setOrderChargeId(orderCharge.getId());
            orderChargeDetail.setChargeDate(new Date());
            orderChargeDetail.setTargetId(orderId);
            orderChargeDetail.setMoney(orderCharge.getMoney());
            orderChargeDetail.setTargetName(externalOrder.getCompany());
            orderChargeDetailManager.saveOrUpdate(orderChargeDetail);
        }
        List<OrderUser> orderUsers =new ArrayList<>();
        for (Integer i=0;i<userCounts;i++) {
            OrderUser orderUser = new OrderUser();
            orderUser.setUsername("demo_user"+i);
            orderUser.setPassword("P@ssw0rd1234");
            orderUser.setExternalOrderId(orderId);
            orderUser.setUserId("");
            orderUserManager.saveOrUpdate(orderUser);
            orderUsers.add(orderUser);
            //为用户生成用户计费
            if (orderCharge.getBillType().equals("single")) {
                OrderChargeDetail orderChargeDetail=new OrderChargeDetail();
                orderChargeDetail.setOrderChargeId(orderCharge.getId());
                orderChargeDetail.setChargeDate(new Date());
                orderChargeDetail.setTargetId(orderUser.getId());
                orderChargeDetail.setMoney(orderCharge.getMoney()/userCounts);
                orderChargeDetail.setTargetName(orderUser.getUsername());
                orderChargeDetailManager.saveOrUpdate(orderChargeDetail);
            }
        }
        //为订单生成应用套餐
        List <ComboApp> comboApps =comboAppManager.getByFilter("comboId#EQUAL#"+comboId);
        List <OrderApp> orderApps=new ArrayList<>();
        for (ComboApp comboApp:comboApps){
            OrderApp orderApp=new OrderApp();
            orderApp.setAppId(comboApp.getAppId());
            orderApp.setCounts(comboApp.getCounts());
            orderApp.setBillType(comboApp.getBillType());
            orderApp.setExternalOrderId(orderId);
            orderApp.setMonth(comboApp.getMonth());
            orderApp.setDeploy(0);
            orderApp.setStatus("未部署");
            orderApp.setRemark("");
            orderApp.setCreateTime(new Date());
            orderAppManager.saveOrUpdate(orderApp);
            orderApps.add(orderApp);
        }
        //按需为用户分配应用
        Integer orderAppsCounts=0;
        for (OrderApp orderApp:orderApps){
            orderAppsCounts+=orderApp.getCounts();
        }
        for (OrderApp orderApp:orderApps){
            Integer userIndex=orderAppsCounts%userCounts;
            OrderUserApp orderUserApp=new OrderUserApp();
            orderUserApp.setOrderUserId(orderUsers.get(userIndex).getId());
            orderUserApp.setResourceId(orderApp.getId());
            orderUserAppManager.saveOrUpdate(orderUserApp);
            orderAppsCounts=orderAppsCounts-1;
        }
        //为订单生成硬盘套餐
        List <ComboDisk> comboDisks =comboDiskManager.getByFilter("comboId#EQUAL#"+comboId);
        List <OrderDisk> orderDisks=new ArrayList<>();
        for (ComboDisk comboDisk:comboDisks){
            OrderDisk orderDisk=new OrderDisk();
            orderDisk.setDiskId(comboDisk.getDiskId());
            orderDisk.setCounts(comboDisk.getCounts());
            orderDisk.setBillType(comboDisk.getBillType());
            orderDisk.setExternalOrderId(orderId);
            orderDisk.setMonth(comboDisk.getMonth());
            orderDisk.setDeploy(0);
            orderDisk.setStatus("未部署");
            orderDisk.setRemark("");
            orderDisk.setCreateTime(new Date());
            orderDiskManager.saveOrUpdate(orderDisk);
            orderDisks.add(orderDisk);
        }
        //按需为用户分配外挂硬盘
        Integer orderDisksCounts=0;
        for (OrderDisk orderDisk:orderDisks){
            orderDisksCounts+=orderDisk.getCounts();
        }
        for (OrderDisk orderDisk:orderDisks){
            Integer userIndex=orderDisksCounts%userCounts;
            OrderUserDisk orderUserDisk=new OrderUserDisk();
            orderUserDisk.setOrderUserId(orderUsers.get(userIndex).getId());
            orderUserDisk.setResourceId(orderDisk.getId());
            orderUserDiskManager.saveOrUpdate(orderUserDisk);
            orderDisksCounts=orderDisksCounts-1;
        }
        //为订单生成实例套餐
        List <ComboPhysicsServerModel> comboPhysicsServerModels =comboPhysicsServerModelManager.getByFilter("comboId#EQUAL#"+comboId);
        List <OrderPhysicsServerModel> orderPhysicsServerModels=new ArrayList<>();
        for (ComboPhysicsServerModel comboPhysicsServerModel:comboPhysicsServerModels){
            OrderPhysicsServerModel orderPhysicsServerModel=new OrderPhysicsServerModel();
            orderPhysicsServerModel.setAppServerModelId(comboPhysicsServerModel.getAppServerModelId());
            orderPhysicsServerModel.setCounts(comboPhysicsServerModel.getCounts());
            orderPhysicsServerModel.setBillType(comboPhysicsServerModel.getBillType());
            orderPhysicsServerModel.setExternalOrderId(orderId);
            orderPhysicsServerModel.setMonth(comboPhysicsServerModel.getMonth());
            orderPhysicsServerModel.setDeploy(0);
            orderPhysicsServerModel.setStatus("未部署");
            orderPhysicsServerModel.setRemark("");
            orderPhysicsServerModel.setCreateTime(new Date());
            orderPhysicsServerModelManager.saveOrUpdate(orderPhysicsServerModel);
            orderPhysicsServerModels.add(orderPhysicsServerModel);
            //按需为实例生成内挂硬盘
            List <ComboLocalDisk> comboLocalDisks =comboLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+comboPhysicsServerModel.getId());
            if (comboLocalDisks.size()>0){
                OrderLocalDisk orderLocalDisk=new OrderLocalDisk();
                orderLocalDisk.setExternalOrderId(orderId);
                orderLocalDisk.setDiskId(comboLocalDisks.get(0).getDiskId());
                orderLocalDisk.setBillType(comboLocalDisks.get(0).getBillType());
                orderLocalDisk.setDeploy(0);
                orderLocalDisk.setParentResourceId(orderPhysicsServerModel.getId());
                orderLocalDisk.setCounts(comboLocalDisks.get(0).getCounts());
                orderLocalDisk.setMonth(comboLocalDisks.get(0).getMonth());
                orderLocalDisk.setStatus("未部署");
                orderLocalDisk.setRemark("");
                orderLocalDisk.setCreateTime(new Date());
                orderLocalDiskManager.saveOrUpdate(orderLocalDisk);
            }
            //按需为实例生成带宽
            List <ComboBind> comboBinds =comboBindManager.getByFilter("parentResourceId#EQUAL#"+comboPhysicsServerModel.getId());
            if (comboBinds.size()>0){
                OrderBind orderBind=new OrderBind();
                orderBind.setExternalOrderId(orderId);
                orderBind.setBindId(comboBinds.get(0).getBindId());
                orderBind.setBillType(comboBinds.get(0).getBillType());
                orderBind.setDeploy(0);
                orderBind.setParentResourceId(orderPhysicsServerModel.getId());
                orderBind.setCounts(comboBinds.get(0).getCounts());
                orderBind.setMonth(comboBinds.get(0).getMonth());
                orderBind.setStatus("未部署");
                orderBind.setRemark("");
                orderBind.setCreateTime(new Date());
                orderBindManager.saveOrUpdate(orderBind);
            }
        }
        //将订单中的实例分配给用户
        Integer orderPhysicsServerModelsCounts=0;
        for (OrderPhysicsServerModel orderPhysicsServerModel:orderPhysicsServerModels){
            orderPhysicsServerModelsCounts+=orderPhysicsServerModel.getCounts();
        }
        for (OrderPhysicsServerModel orderPhysicsServerModel:orderPhysicsServerModels){
            Integer userIndex=orderPhysicsServerModelsCounts%userCounts;
            OrderUserPhysicsServerModel orderUserPhysicsServerModel=new OrderUserPhysicsServerModel();
            orderUserPhysicsServerModel.setOrderUserId(orderUsers.get(userIndex).getId());
            orderUserPhysicsServerModel.setResourceId(orderPhysicsServerModel.getId());
            orderUserPhysicsServerModelManager.saveOrUpdate(orderUserPhysicsServerModel);
            orderPhysicsServerModelsCounts-=1;
        }
        //查询应用实例套餐，结果未使用
        comboAppServerModelManager.getByFilter("comboId#EQUAL#"+comboId);
        //为订单生成虚拟机套餐
        List <ComboVm> comboVms =comboVmManager.getByFilter("comboId#EQUAL#"+comboId);
        List <OrderVm> orderVms=new ArrayList<>();
        for (ComboVm comboVm:comboVms){
            OrderVm orderVm=new OrderVm();
            orderVm.setTemplateId(comboVm.getTemplateId());
            orderVm.setCounts(comboVm.getCounts());
            orderVm.setBillType(comboVm.getBillType());
            orderVm.setExternalOrderId(orderId);
            orderVm.setMonth(comboVm.getMonth());
            orderVm.setDeploy(0);
            orderVm.setStatus("未部署");
            orderVm.setRemark("");
            orderVm.setCreateTime(new Date());
            orderVmManager.saveOrUpdate(orderVm);
            orderVms.add(orderVm);
            //按需为虚拟机生成内挂硬盘
            List <ComboLocalDisk> comboLocalDisks =comboLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+comboVm.getId());
            if (comboLocalDisks.size()>0){
                OrderLocalDisk orderLocalDisk=new OrderLocalDisk();
                orderLocalDisk.setExternalOrderId(orderId);
                orderLocalDisk.setDiskId(comboLocalDisks.get(0).getDiskId());
                orderLocalDisk.setBillType(comboLocalDisks.get(0).getBillType());
                orderLocalDisk.setDeploy(0);
                orderLocalDisk.setParentResourceId(orderVm.getId());
                orderLocalDisk.setCounts(comboLocalDisks.get(0).getCounts());
                orderLocalDisk.setMonth(comboLocalDisks.get(0).getMonth());
                orderLocalDisk.setStatus("未部署");
                orderLocalDisk.setRemark("");
                orderLocalDisk.setCreateTime(new Date());
                orderLocalDiskManager.saveOrUpdate(orderLocalDisk);
            }
            //按需为虚拟机生成带宽
            List <ComboBind> comboBinds =comboBindManager.getByFilter("parentResourceId#EQUAL#"+comboVm.getId());
            if (comboBinds.size()>0){
                OrderBind orderBind=new OrderBind();
                orderBind.setExternalOrderId(orderId);
                orderBind.setBindId(comboBinds.get(0).getBindId());
                orderBind.setBillType(comboBinds.get(0).getBillType());
                orderBind.setDeploy(0);
                orderBind.setParentResourceId(orderVm.getId());
                orderBind.setCounts(comboBinds.get(0).getCounts());
                orderBind.setMonth(comboBinds.get(0).getMonth());
                orderBind.setStatus("未部署");
                orderBind.setRemark("");
                orderBind.setCreateTime(new Date());
                orderBindManager.saveOrUpdate(orderBind);
            }
        }
        //将订单中的虚拟机分配给用户
        Integer orderVmsCounts=0;
        for (OrderVm orderVm:orderVms){
            orderVmsCounts+=orderVm.getCounts();
        }
        for (OrderVm orderVm:orderVms){
            Integer userIndex=orderVmsCounts%userCounts;
            OrderUserVm orderUserVm=new OrderUserVm();
            orderUserVm.setOrderUserId(orderUsers.get(userIndex).getId());
            orderUserVm.setResourceId(orderVm.getId());
            orderUserVmManager.saveOrUpdate(orderUserVm);
            orderVmsCounts-=1;
        }
        //为订单生成公网套餐
        List <ComboLink> comboLinks =comboLinkManager.getByFilter("comboId#EQUAL#"+comboId);
        List <OrderLink> orderLinks=new ArrayList<>();
        for (ComboLink comboLink:comboLinks){
            OrderLink orderLink=new OrderLink();
            orderLink.setLinkId(comboLink.getLinkId());
            orderLink.setCounts(comboLink.getCounts());
            orderLink.setBillType(comboLink.getBillType());
            orderLink.setExternalOrderId(orderId);
            orderLink.setMonth(comboLink.getMonth());
            orderLink.setDeploy(0);
            orderLink.setStatus("未部署");
            orderLink.setRemark("");
            orderLink.setCreateTime(new Date());
            orderLinkManager.saveOrUpdate(orderLink);
            orderLinks.add(orderLink);
        }
        //按需为用户分配公网
        Integer orderLinksCounts=0;
        for (OrderLink orderLink:orderLinks){
            orderLinksCounts+=orderLink.getCounts();
        }
        for (OrderLink orderLink:orderLinks){
            Integer userIndex=orderLinksCounts%userCounts;
            OrderUserLink orderUserLink=new OrderUserLink();
            orderUserLink.setOrderUserId(orderUsers.get(userIndex).getId());
            orderUserLink.setResourceId(orderLink.getId());
            orderUserLinkManager.saveOrUpdate(orderUserLink);
            orderLinksCounts-=1;
        }
        //为订单生成优化套餐
        List <ComboOptimize> comboOptimizes =comboOptimizeManager.getByFilter("comboId#EQUAL#"+comboId);
        List <OrderOptimize> orderOptimizes=new ArrayList<>();
        for (ComboOptimize comboOptimize:comboOptimizes){
            OrderOptimize orderOptimize=new OrderOptimize();
            orderOptimize.setOptimizeId(comboOptimize.getOptimizeId());
            orderOptimize.setCounts(comboOptimize.getCounts());
            orderOptimize.setBillType(comboOptimize.getBillType());
            orderOptimize.setExternalOrderId(orderId);
            orderOptimize.setMonth(comboOptimize.getMonth());
            orderOptimize.setDeploy(0);
            orderOptimize.setStatus("未部署");
            orderOptimize.setRemark("");
            orderOptimize.setCreateTime(new Date());
            orderOptimizeManager.saveOrUpdate(orderOptimize);
            orderOptimizes.add(orderOptimize);
        }
        //按需为用户分配优化资源
        Integer orderOptimizesCounts=0;
        for (OrderOptimize orderOptimize:orderOptimizes){
            orderOptimizesCounts+=orderOptimize.getCounts();
        }
        for (OrderOptimize orderOptimize:orderOptimizes){
            Integer userIndex=orderOptimizesCounts%userCounts;
            OrderUserOptimize orderUserOptimize=new OrderUserOptimize();
            orderUserOptimize.setOrderUserId(orderUsers.get(userIndex).getId());
            orderUserOptimize.setResourceId(orderOptimize.getId());
            orderUserOptimizeManager.saveOrUpdate(orderUserOptimize);
            orderOptimizesCounts-=1;
        }
        return externalOrder;
    }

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
            File templateFile = new File(templateFilePath);
            File pageFile = new File(FileHelper.join(desPath, fileName + ".html"));
            FileUtils.copyFile(templateFile, pageFile);
            String command = "chmod 777 -R " + pageFile.getPath();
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
    
    @AuditLog(description="更新应用服务器", type="update")
    public ParaCloud updateParaCloudPrivate(String paraCloudId, Boolean isPrivate) {
    	// The entity is loaded, one flag is set, and the whole entity is saved back.
    	ParaCloud paraCloud = paraCloudManager.getById(paraCloudId);
    	paraCloud.setIsPrivate(isPrivate);

        return paraCloudManager.saveOrUpdate(paraCloud);
    }

    @AuditLog(description="更新应用服务器", type="update")
    public ParaCloud updateParaCloudAvaliable(String paraCloudId, Boolean avaliable) {
    	ParaCloud paraCloud = paraCloudManager.getById(paraCloudId);
    	paraCloud.setAvaliable(avaliable);

        return paraCloudManager.saveOrUpdate(paraCloud);
    }

    @AuditLog(description="添加新的应用服务器列表并同步", type="update")
    public AppServer addAppServer(String wiseServerId , WiseOSHelper.AddAppServerPayload payload) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        // A null login bean skips the remote add and makes the method return null.
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,wiseServer.getUsername(),wiseServer.getPassword());
        if (bean != null) {
            WiseOSHelper.AddAppServerToWiseOSResult result = wiseOSHelper.addAppServerToWiseOS(AccessMode.MANAGE, wiseServer, bean.getAtoken(), payload);
            if (!result.isSuccess()) {
                return null;
            }
            // The sync has to run before the lookup below, since it is what brings the new remote
            // server into the local AppServer records.
            infrastructureService.getWiseOSContext().syncWiseServerAppServer(wiseServer, bean);
            if (result.isSuccess()) {
            	List<AppServer> appServers = appServerManager.getByFilter("wiseServerId#EQUAL#" + wiseServerId + "_&_remoteId#EQUAL#" + result.getData().getId());
            	// The record is only updated when exactly one local AppServer matches. With zero
            	// or several matches, null is returned even though the remote add and the sync
            	// have already happened.
            	if (appServers.size() - 1 == 0) {
                    AppServer target = appServers.get(0);
                    target.setIsPrivate(payload.getIsPrivate());
            		target = appServerManager.saveOrUpdate(target);
            		return target;
            	}
            }
        }
        return null;

    }

    @AuditLog(description="删除应用服务器列表并同步", type="update")
    public WiseServer delAppServer(String wiseServerId, String appServerId) {
        WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
        AppServer appServer = appServerManager.getById(appServerId);
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,wiseServer.getUsername(),wiseServer.getPassword());
        // If login fails, nothing is deleted remotely, yet the server is still returned as on
        // success.
        if (bean != null) {
        	WiseOSHelper.NomalResult result = wiseOSHelper.deleteAppServerToWiseOS(AccessMode.MANAGE, wiseServer, bean.getAtoken(), appServer);
            // A null result and an unsuccessful one both end with null, and in either case no sync
            // is run.
            if (result == null) {
            	return null;
            }
            if (!result.isSuccess()) {
                return null;
            }
            infrastructureService.getWiseOSContext().syncWiseServerAppServer(wiseServer, bean);

        }
        return wiseServer;

    }
    
    @AuditLog(description="更新应用状态", type="update")
    public RdApp updateRdApp(RdApp rdApp) {
    	// What gets saved is the object returned by copyUpdateProps, not the incoming argument.
    	RdApp newRdApp = rdAppManager.copyUpdateProps(rdApp);
        return rdAppManager.saveOrUpdate(newRdApp);
    }

    @AuditLog(description="更新应用状态", type="update")
    public CaeApp updateCaeApp(CaeApp caeApp) {
    	CaeApp newCaeApp = caeAppManager.copyUpdateProps(caeApp);
        return caeAppManager.saveOrUpdate(newCaeApp);
    }

    @AuditLog(description="同步应用服务器的应用列表", type="update")
    public AppServer syncRdApps(String appServerId) {
        AppServer appServer = appServerManager.getById(appServerId);
        WiseServer wiseServer = wiseServerManager.getById(appServer.getWiseServerId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,wiseServer.getUsername(),wiseServer.getPassword());
        // If login fails, the sync is skipped and the AppServer is returned unchanged.
        if (bean != null) {
            infrastructureService.getWiseOSContext().syncAppServerRdApps(appServer, bean);

        }

        return appServer;
    }

    @AuditLog(description="发布新的应用", type="update")
    public AppServer addRdApp(String appServerId, WiseOSHelper.PublishAppPayload payload) {
        AppServer appServer = appServerManager.getById(appServerId);
    	WiseServer wiseServer = wiseServerManager.getById(appServer.getWiseServerId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,wiseServer.getUsername(),wiseServer.getPassword());
        // A failed login returns the AppServer without publishing, while a failed publish returns
        // null.
        if (bean != null) {
            WiseOSHelper.PublishRdAppResult result = wiseOSHelper.publishRdApp(AccessMode.MANAGE, wiseServer, bean.getAtoken(), payload);
            if (!result.isSuccess()) {
                return null;
            }
            infrastructureService.getWiseOSContext().syncAppServerRdApps(appServer, bean);

        }
        return appServer;
    }

    @AuditLog(description="删除发布的应用", type="update")
    public AppServer delRdApp(String appServerId, String appId) {
        AppServer appServer = appServerManager.getById(appServerId);
    	WiseServer wiseServer = wiseServerManager.getById(appServer.getWiseServerId());
        RdApp rdApp = rdAppManager.getById(appId);
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer,wiseServer.getUsername(),wiseServer.getPassword());
        if (bean != null) {
            WiseOSHelper.NomalResult result = wiseOSHelper.deletePublishRdApp(AccessMode.MANAGE, wiseServer, bean.getAtoken(), rdApp);
            if (result == null) {
            	return null;
            }
            if (!result.isSuccess()) {
                return null;
            }
            infrastructureService.getWiseOSContext().syncAppServerRdApps(appServer, bean);

        }

        return appServer;
    }
    
    private CloudOrder getRealtiveOrder(String productCode, String resourceId, Date expireTime) {
        // The filter syntax is field#OP#value, with clauses joined by _&_. The end time is
        // compared as a yyyy-MM-dd day, so any order of this product and resource ending that day
        // matches. When several match, the first returned is used.
        List<CloudOrder> cloudOrders=cloudOrderManager.getByFilter("orderType#EQUAL#"+productCode+"_&_endTime#EQUAL#"+ DateUtil.formatDate(expireTime, "yyyy-MM-dd") +"_&_resourceId#EQUAL#"+resourceId);
        if (cloudOrders.size()>=1){
        	return cloudOrders.get(0);
        }
        return null;
    }

    /**
     * Either loads the order named by lastOrder or finds one by product, resource and end day. It
     * moves that order's end to expireTime and changes its period by the whole hours between the
     * old expiry (rexpireTime) and the new one. For example, an old expiry of day 1 10:00 and a
     * new one of day 3 10:00 adds 48 hours, while the reverse subtracts 48. Partial hours are
     * truncated. Math.toIntExact throws ArithmeticException if the hour count does not fit in an
     * int. With no order found, a new zero-priced order is created for the hours between startTime
     * and expireTime.
     */
    private CloudOrder updateCloudOrderTime(String productCode, String productAction,
    		User user, String chargeType, String payload, String lastOrder, String resourceId,
    		Date startTime, Date rexpireTime, Date expireTime
    		)
    {
    	CloudOrder order = null;
    	if(lastOrder != null && !lastOrder.isEmpty()) {
    		order = cloudOrderManager.getById(lastOrder);
    	}else {
    		order = getRealtiveOrder(productCode, resourceId, expireTime);
    	}

    	if(order != null) {
    		Integer hours = 0;
    		if(rexpireTime.getTime() > expireTime.getTime()){
    			hours = Math.toIntExact((rexpireTime.getTime() - expireTime.getTime()) / (1000 * 60 * 60));
        		order.setPeriod(order.getPeriod() - hours);
        	}
    		else {
    			hours = Math.toIntExact((expireTime.getTime() - rexpireTime.getTime()) / (1000 * 60 * 60));
        		order.setPeriod(order.getPeriod() + hours);
    		}
    		order.setEndTime(expireTime);
			order = cloudOrderManager.saveOrUpdate(order);
    	}else {
    		Integer hours = Math.toIntExact((expireTime.getTime() - startTime.getTime()) / (1000 * 60 * 60));
    		order = orderService.createOrder(productCode, productAction, user, chargeType, hours, resourceId, payload, 0D, false, false);
    		order.setStartTime(startTime);
    		order.setEndTime(expireTime);
			order = cloudOrderManager.saveOrUpdate(order);
    	}

        return order;
    }

    @AuditLog(description="为用户组分配WiseCloud", type="update")
    public Group adminAssignGroupNorvaLio(String groupId, String norvaLioId, Date expireTime, String billType) {
    	Group group = groupManager.getById(groupId);
    	WiseServer server = wiseServerManager.getById(norvaLioId);

        UserNorvaLio userNorvaLio = null;
    	List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + groupId + "_&_wiseServerId#EQUAL#" + norvaLioId);
    	// An existing assignment is extended in place. This needs an enterprise manager in the
    	// group; without one, nothing changes and the group is returned.
    	if(userWiseClouds.size() > 0) {

    		User user = null;
        	List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#"+groupId);
    		for(User gu : groupUsers) {
    			if(CloudUtils.isEnterpriseManager(gu)) {
    				user = gu;
    				break;
    			}
    		}
    		if(user == null) {
    			return group;
    		}

    		userNorvaLio = userWiseClouds.get(0);

    		// Every user app, license and VM tied to this server is reactivated and given the new
    		// expiry. These lookups are by server, not filtered to this group.
    		List<RdApp> rdApps = rdAppManager.getByFilter("wiseServerId#EQUAL#" + norvaLioId);
    		List<UserApp> userApps = userAppManager.getByFilter("appId#IN#" + StringUtil.join(rdApps.stream().map(r -> r.getId()).collect(Collectors.toList())));
    		for(UserApp ua : userApps) {
    			ua.setActive(true);
    			ua.setExpireTime(expireTime);
    			userAppManager.saveOrUpdate(ua);
    		}

    		List<AppLicenseModel> appLicenseModels = appLicenseModelManager.getByFilter("wiseServerId#EQUAL#" + norvaLioId);
    		List<UserAppLicense> userAppLicenses = userAppLicenseManager.getByFilter("appId#IN#" + StringUtil.join(appLicenseModels.stream().map(r -> r.getId()).collect(Collectors.toList())));
    		for(UserAppLicense ua : userAppLicenses) {
    			ua.setActive(true);
    			ua.setExpireTime(expireTime);
    			userAppLicenseManager.saveOrUpdate(ua);
    		}

    		List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("wiseServerId#EQUAL#" + norvaLioId);
    		List<UserVm> userVms = userVmManager.getByFilter("vmId#IN#" + StringUtil.join(virtualMachines.stream().map(r -> r.getId()).collect(Collectors.toList())));
    		for(UserVm uv : userVms) {
    			uv.setActive(true);
				uv.setExpireTime(expireTime);
    			userVmManager.saveOrUpdate(uv);
    		}

    		//延期
    		CloudOrder order = updateCloudOrderTime("PRO05", "request", user, billType, null, userNorvaLio.getLastOrder(), userNorvaLio.getWiseServerId(), userNorvaLio.getCreateTime(), userNorvaLio.getExpireTime(), expireTime);

    		userNorvaLio.setExpireTime(expireTime);
    		userNorvaLio.setUpdateTime(new Date());
    		// Storing the order id lets the next call load this order directly by id instead of
    		// matching it by date.
    		userNorvaLio.setLastOrder(order.getId());
    		userNorvaLioManager.saveOrUpdate(userNorvaLio);
    		return group;
    	}

		User user = null;
    	List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#"+groupId);
		for(User gu : groupUsers) {
			if(CloudUtils.isEnterpriseManager(gu)) {
				user = gu;
				break;
			}
		}
		// When the group has no enterprise manager, the order is still created, for a transient
		// user that carries only the groupId and has a null id.
		if(user == null) {
			user = new User();
			user.setId(null);
			user.setGroupId(groupId);
		}
		//新建
		Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
        CloudOrder order = orderService.createOrder("PRO05", "request", user, billType, hours, server.getId(), null, 0D,false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        // This branch creates no UserNorvaLio itself. It saves the order first and passes the
        // saved instance to processOrder.
        orderService.processOrder(order);

    	return group;
    }

    @AuditLog(description="为用户组移出分配WiseCloud", type="update")
    public Group adminUnassignGroupNorvaLio(String groupId, String norvaLioId) {
    	List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + groupId + "_&_wiseServerId#EQUAL#" + norvaLioId);
    	if(userWiseClouds.size() > 0) {
    		// This removes only the assignment rows. Orders and the user app, license and VM
    		// records set during assignment are left as they are.
    		userNorvaLioManager.deleteAll(userWiseClouds);
    	}
    	return groupManager.getById(groupId);
    }

    @AuditLog(description="为用户组延期分配WiseCloud", type="update")
    public Group adminExtensionGroupNorvaLio(String groupId, String norvaLioId, Date expireTime, String billType) {
    	List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + groupId + "_&_wiseServerId#EQUAL#" + norvaLioId);
    	Integer hours = 0;
    	if(userWiseClouds.size() > 0) {
        	// The extension length is the whole hours from the first assignment's current expiry
        	// to the new one, or from now when there is no assignment. For example, a new expiry
        	// 72 hours past the current one gives 72.
        	hours = Math.toIntExact((expireTime.getTime() - userWiseClouds.get(0).getExpireTime().getTime()) / (1000 * 60 * 60));
    	}else {
    		hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
    	}

    	Group group = groupManager.getById(groupId);

		User user = null;
    	List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#"+groupId);
		for(User gu : groupUsers) {
			if(CloudUtils.isEnterpriseManager(gu)) {
				user = gu;
				break;
			}
		}
		// Without an enterprise manager, no extension order is placed.
		if(user == null) {
			return group;
		}

        // Only an order is created here. The UserNorvaLio expiry is not changed in this method.
        CloudOrder order = orderService.createOrder("PRO05", "extension",user, billType, hours, norvaLioId, null, 0D,false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);

    	return group;
    }

    @AuditLog(description="为用户组分配ParaCloud", type="update")
    public Group adminAssignGroupParaCloud(String groupId, String paraCloudId, Date expireTime, String billType) {
    	Group group = groupManager.getById(groupId);
    	ParaCloud server = paraCloudManager.getById(paraCloudId);
        UserParaCloud userParaCloud = null;
    	List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("targetId#EQUAL#" + groupId + "_&_paraCloudId#EQUAL#" + paraCloudId);
    	// This mirrors the NorvaLio assignment but uses product PRO07 and only reactivates CAE
    	// apps.
    	if(userParaClouds.size() > 0) {

    		User user = null;
        	List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#"+groupId);
    		for(User gu : groupUsers) {
    			if(CloudUtils.isEnterpriseManager(gu)) {
    				user = gu;
    				break;
    			}
    		}
    		if(user == null) {
    			return group;
    		}

    		userParaCloud = userParaClouds.get(0);

    		List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + paraCloudId);
    		List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("appId#IN#" + StringUtil.join(caeApps.stream().map(r -> r.getId()).collect(Collectors.toList())));
    		for(UserCaeApp ua : userCaeApps) {
    			ua.setActive(true);
    			ua.setExpireTime(expireTime);
    			userCaeAppManager.saveOrUpdate(ua);
    		}

    		//延期
    		CloudOrder order = updateCloudOrderTime("PRO07", "request",  user, billType, null, userParaCloud.getLastOrder(), userParaCloud.getParaCloudId(), userParaCloud.getCreateTime(), userParaCloud.getExpireTime(), expireTime);

    		userParaCloud.setExpireTime(expireTime);
    		userParaCloud.setUpdateTime(new Date());
    		userParaCloud.setLastOrder(order.getId());
    		userParaCloudManager.saveOrUpdate(userParaCloud);
    		return group;
    	}

		User user = null;
    	List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#"+groupId);
		for(User gu : groupUsers) {
			if(CloudUtils.isEnterpriseManager(gu)) {
				user = gu;
				break;
			}
		}
		// Unlike the NorvaLio case, a group with no enterprise manager gets no order at all.
		if(user == null) {
			return group;
		}

		Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
		//新建
        CloudOrder order = orderService.createOrder("PRO07", "request", user, billType, hours, server.getId(), null, 0D,false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);

    	return group;
    }

    @AuditLog(description="为用户组移出分配ParaCloud", type="update")
    public Group adminUnassignGroupParaCloud(String groupId, String paraCloudId) {
    	List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("targetId#EQUAL#" + groupId + "_&_paraCloudId#EQUAL#" + paraCloudId);
    	if(userParaClouds.size() > 0) {
    		userParaCloudManager.deleteAll(userParaClouds);
    	}
    	return groupManager.getById(groupId);
    }

    @AuditLog(description="为用户组延期分配ParaCloud",type = "update")
    public Group adminExtensionGroupParaCloud(String groupId, String paraCloudId, Date expireTime,String billType) {

        List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("targetId#EQUAL#" + groupId + "_&_paraCloudId#EQUAL#" + paraCloudId);
        Integer hours=0;
        if(userParaClouds.size()>0) {
            hours = Math.toIntExact((expireTime.getTime() - userParaClouds.get(0).getExpireTime().getTime()) / (60 * 60 * 1000));
        }else{
            hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (60 * 60 * 1000));
        }
        Group group = groupManager.getById(groupId);

        User user = null;
        List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#" + groupId);
        for (User gu : groupUsers) {
            if (CloudUtils.isEnterpriseManager(gu)) {
                user = gu;
                break;
            }
        }
        if(user==null){
            return group;
        }
        CloudOrder order = orderService.createOrder("PRO07", "extension", user, billType, hours, paraCloudId, null, 0.0, false, false);

        order=cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return group;
    }

    @AuditLog(description="为用户分配应用",type = "update")
    public User adminAssignUserApp(String userId, String appId, Date expireTime,String billType) {
        User user = userManager.getById(userId);
        RdApp rdApp = rdAppManager.getById(appId);
        UserApp userApp=null;
        List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + userId + "_&_appId#EQUAL#" + appId);
        if(userApps.size()>0) {
            userApp = userApps.get(0);
            CloudOrder order = updateCloudOrderTime("PRO01", "request", user, billType, null, userApp.getLastOrder(), appId, userApp.getCreateTime(), userApp.getExpireTime(), expireTime);
            userApp.setBillType(billType);
            userApp.setExpireTime(expireTime);
            userApp.setUpdateTime(new Date());
            userApp.setLastOrder(order.getId());
            userApp=userAppManager.saveOrUpdate(userApp);
        }else{ //未延期
            Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (60 * 60 * 1000));

            CloudOrder order = orderService.createOrder("PRO01", "request", user, billType, hours, appId, null, 0.0, false, false);
            order=cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);

        }

        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE,
                "应用(" + rdApp.getName() + ")", true);
        return user;
    }

    @AuditLog(description="为用户组分配应用",type = "update")
    public Group adminAssignGroupApp(String groupId, String appId, Date expireTime, String billType) {
        Group group=groupManager.getById(groupId);
        RdApp rdApp=rdAppManager.getById(appId);

        GroupApp groupApp=null;
        List<GroupApp> groupApps=groupAppManager.getByFilter("groupId#EQUAL#" + groupId +"_&_appId#EQUAL#" + appId);
        if(groupApps.size()>0){
            groupApp=groupApps.get(0);
            groupApp.setBillType(billType);
            groupApp.setExpireTime(expireTime);
            groupApp.setUpdateTime(new Date());
            groupApp=groupAppManager.saveOrUpdate(groupApp);
        }else{
            groupApp=new GroupApp();
            groupApp.setRegionId(rdApp.getRegionId());
            groupApp.setWiseServerId(rdApp.getWiseServerId());
            groupApp.setZoneId(rdApp.getZoneId());
            groupApp.setAppId(rdApp.getId());
            groupApp.setGroupId(group.getId());
            groupApp.setTargetId(group.getId());
            groupApp.setBillType("package");
            groupApp.setActive(true);
            groupApp.setDiscount(1.0);
            groupApp.setStartBill(false);
            groupApp.setTrial(false);
            groupApp.setStatus("应用安装成功");
            groupApp.setUpdateTime(new Date());
            groupApp.setCreateTime(new Date());
            groupApp=groupAppManager.saveOrUpdate(groupApp);

        }
        OperationLogService.createOperationLog(group.getName(), OperationLogService.Action.AUTH_OPE,
                "应用(" + rdApp.getName() + ")", true);
        return group;
    }

    @AuditLog(description = "为用户组延期分配应用",type = "update")
    public User adminExtensionUserApp(String userId, String appId, Date expireTime,String billType) {
        List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#" + userId + "_&_appId#EQUAL#" + appId);

        Integer hours=0;
        if(userApps.size()>0) {
            hours = Math.toIntExact((expireTime.getTime() - userApps.get(0).getExpireTime().getTime()) / (60 * 60 * 1000));
        }else{
            hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (60 * 60 * 1000));
        }


        User user = userManager.getById(userId);
        CloudOrder order = orderService.createOrder("PRO01", "extension", user, billType, hours, appId, null, 0.0, false, false);
        order=cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return user;
    }

    @AuditLog(description = "为用户祛除应用",type = "update")
    public User adminUnassignUserApp(String userId, String appId) {
        User user = userManager.getById(userId);
        RdApp rdApp = rdAppManager.getById(appId);
        WiseServer server=wiseServerManager.getById(rdApp.getWiseServerId());

        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());

        if (bean != null) {
            WiseOSHelper.NomalResult result =wiseOSHelper.unassignUserApp(AccessMode.MANAGE,server,bean.getAtoken(),user.getUsername(),String.valueOf(rdApp.getRemoteId()),"0");
            if(result==null)
                return null;
            if(!result.isSuccess())
                return null;
            List<UserApp> userApps=userAppManager.getByFilter("userId#EQUAL#"+userId+"_&_appId#EQUAL#"+appId);
            for(UserApp userApp:userApps){
                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userApp.getId());
                externalOrderResourceManager.deleteAll(externalOrderResources);
            }
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE,
                    "应用(" + rdApp.getName() + ")", true);
            userAppManager.deleteAll(userApps);
        }

        return user;
    }

    @AuditLog(description = "为用户组祛除应用",type = "update")
    public Group adminUnassignedGroupApp(String groupId, String appId) {
        Group group = groupManager.getById(groupId);
        List<GroupApp> groupApps =groupAppManager.getByFilter("groupId#EQUAL#"+groupId+"_&_appId#EQUAL#"+appId);
        groupAppManager.deleteAll(groupApps);
        return group;
    }

    @AuditLog(description = "为资源关联订单",type = "update")
    public ExternalOrder connectOrderApp(String userAppId, String orderAppId) {
        ExternalOrderResource externalOrderResource;
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userAppId);
        if (externalOrderResources.size() > 0) {
            externalOrderResource = externalOrderResources.get(0);

        } else {
            externalOrderResource = new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderAppId);
        externalOrderResource.setUserResourceId(userAppId);
        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);

        OrderApp orderApp = orderAppManager.getById(orderAppId);
        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderAppId);
        orderApp.setDeploy(orderResources.size());
        if (orderApp.getDeploy().intValue() == 0) {
            orderApp.setStatus("未部署");
        } else if (orderApp.getDeploy().intValue() == orderApp.getCounts().intValue()) {
            orderApp.setStatus("部署完成");
        } else if (orderApp.getDeploy().intValue() < orderApp.getCounts().intValue()) {
            orderApp.setStatus("部分部署");
        }
        orderApp = orderAppManager.saveOrUpdate(orderApp);
        return externalOrderManager.getById(orderApp.getExternalOrderId());
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserApp markBillingUserApp(String userAppId, boolean billing) {
        UserApp userApp = userAppManager.getById(userAppId);
        userApp.setStartBill(billing);
        if(!billing){
            //结束
            userApp.setBillTime(null);
            userApp.setActive(true);
        }
        userApp = userAppManager.saveOrUpdate(userApp);
        if(billing)
            accountGenerater.runUserAppAccount( userAppId, userApp.getBillType());
        return userApp;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserCaeApp markBillingUserCaeApp(String userCaeAppId, boolean billing) {
        UserCaeApp userCaeApp = userCaeAppManager.getById(userCaeAppId);
        userCaeApp.setStartBill(billing);
        if(!billing){
            userCaeApp.setBillTime(null);
            userCaeApp.setActive(true);
        }
        userCaeApp = userCaeAppManager.saveOrUpdate(userCaeApp);
        if(billing)
            accountGenerater.runUserCaeAppAccount( userCaeAppId, userCaeApp.getBillType());
        return userCaeApp;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserAppServer markBillingUserAppServer(String userAppServerId, boolean billing) {
        UserAppServer userAppServer = userAppServerManager.getById(userAppServerId);
        userAppServer.setStartBill(billing);
        if(!billing){

            userAppServer.setBillTime(null);
            userAppServer.setActive(true);
        }
        userAppServer = userAppServerManager.saveOrUpdate(userAppServer);
        if(billing)
            accountGenerater.runUserAppServerAccount( userAppServerId, userAppServer.getBillType());

        List<UserLocalDisk> userLocalDisks=userLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+userAppServerId);
        for(UserLocalDisk userLocalDisk:userLocalDisks){
            userLocalDisk.setStartBill(billing);
            userLocalDiskManager.saveOrUpdate(userLocalDisk);
        }

        List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+userAppServerId);
        for(UserBind userBind:userBinds){
            userBind.setStartBill(billing);
            userBindManager.saveOrUpdate(userBind);
        }


        return userAppServer;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserPhysicsServer markBillingUserPhysicsServer(String userPhysicsServerId, boolean billing) {
        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userPhysicsServerId);
        userPhysicsServer.setStartBill(billing);
        if(!billing){
            userPhysicsServer.setBillTime(null);
            userPhysicsServer.setActive(true);
        }
        userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
        if(billing)
            accountGenerater.runUserPhysicsServerAccount( userPhysicsServerId, userPhysicsServer.getBillType());

        List<UserLocalDisk> userLocalDisks=userLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+userPhysicsServerId);
        for(UserLocalDisk userLocalDisk:userLocalDisks){
            userLocalDisk.setStartBill(billing);
            userLocalDiskManager.saveOrUpdate(userLocalDisk);
        }

        List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+userPhysicsServerId);
        for(UserBind userBind:userBinds){
            userBind.setStartBill(billing);
            userBindManager.saveOrUpdate(userBind);
        }

        return userPhysicsServer;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserVm markBillingUserVm(String userVmId, boolean billing) {
        UserVm userVm = userVmManager.getById(userVmId);
        userVm.setStartBill(billing);
        if(!billing){
            userVm.setBillTime(null);
            userVm.setActive(true);
        }
        userVm = userVmManager.saveOrUpdate(userVm);

        if(billing)
            accountGenerater.runUserVmAccount( userVmId, userVm.getBillType());

        List<UserLocalDisk> userLocalDisks=userLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+userVmId);
        for(UserLocalDisk userLocalDisk:userLocalDisks){
            userLocalDisk.setStartBill(billing);
            userLocalDiskManager.saveOrUpdate(userLocalDisk);
        }

        List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+userVmId);
        for(UserBind userBind:userBinds){
            userBind.setStartBill(billing);
            userBindManager.saveOrUpdate(userBind);
        }

        return userVm;
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserDisk markBillingUserDisk(String userDiskId, boolean billing) {
        UserDisk userDisk = userDiskManager.getById(userDiskId);
        userDisk.setStartBill(billing);
        if(!billing){
            userDisk.setBillTime(null);
            userDisk.setActive(true);
        }
        userDisk = userDiskManager.saveOrUpdate(userDisk);
        if(billing)
            accountGenerater.runUserDiskAccount( userDiskId, userDisk.getBillType());
        return userDisk;
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserApp updateDiscountUserApp(String userAppId, double discount) {
        UserApp userApp = userAppManager.getById(userAppId);
        userApp.setDiscount(discount);
        return userAppManager.saveOrUpdate(userApp);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserCaeApp updateDiscountUserCaeApp(String userCaeAppId, double discount) {
        UserCaeApp userCaeApp = userCaeAppManager.getById(userCaeAppId);
        userCaeApp.setDiscount(discount);
        return userCaeAppManager.saveOrUpdate(userCaeApp);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserAppServer updateDiscountUserAppServer(String userAppServerId, double discount) {
        UserAppServer userAppServer = userAppServerManager.getById(userAppServerId);
        userAppServer.setDiscount(discount);
        return userAppServerManager.saveOrUpdate(userAppServer);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserPhysicsServer updateDiscountUserPhysicsServer(String userPhysicsServerId, double discount) {
        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userPhysicsServerId);
        userPhysicsServer.setDiscount(discount);
        return userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserVm updateDiscountUserVm(String userVmId, double discount) {
        UserVm userVm = userVmManager.getById(userVmId);
        userVm.setDiscount(discount);
        return userVmManager.saveOrUpdate(userVm);
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserDisk updateDiscountUserDisk(String userDiskId, double discount) {
        UserDisk userDisk = userDiskManager.getById(userDiskId);
        userDisk.setDiscount(discount);
        return userDiskManager.saveOrUpdate(userDisk);
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserApp updateBillTimeUserApp(String userAppId, Long billTime) {
        UserApp userApp = userAppManager.getById(userAppId);
        userApp.setBillTime(billTime);
        return userAppManager.saveOrUpdate(userApp);
    }

    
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
        userLocalDisk.setDiscount(1.0);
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
        userLocalDisk.setDiscount(1.0);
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

    @AuditLog(description = "为资源关联订单",type = "update")
    public ExternalOrder connectGroupOrderDisk(String groupDiskId, String orderDiskId) {
        List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+groupDiskId);
        ExternalOrderResource externalOrderResource=null;
        if(externalOrderResources.size()>0){
            externalOrderResource=externalOrderResources.get(0);
        }else{
            externalOrderResource=new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderDiskId);
        externalOrderResource.setUserResourceId(groupDiskId);
        externalOrderResource=externalOrderResourceManager.saveOrUpdate(externalOrderResource);
        OrderDisk orderDisk=orderDiskManager.getById(orderDiskId);
        List<ExternalOrderResource> orderResources=externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#"+orderDiskId);
        orderDisk.setDeploy(orderResources.size());
        if(orderDisk.getDeploy()==0){
            orderDisk.setStatus("未部署");
        }else if(orderDisk.getDeploy().equals(orderDisk.getCounts())){
            orderDisk.setStatus("部署完成");
        }else if(orderDisk.getDeploy()<orderDisk.getCounts()){
            orderDisk.setStatus("部分部署");
        }
        orderDisk=orderDiskManager.saveOrUpdate(orderDisk);
        return externalOrderManager.getById(orderDisk.getExternalOrderId());
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserBind createUserBind(String userId,String parentResourceId, String bindPackageId, String billType) {
        User user=userManager.getById(userId);
        UserBind userLocalDisk=new UserBind();
        userLocalDisk.setBindPackageId(bindPackageId);
        userLocalDisk.setActive(true);
        userLocalDisk.setUserId(userId);
        userLocalDisk.setCreateTime(new Date());
        userLocalDisk.setDiscount(1.0);
        userLocalDisk.setBillTime(null);
        userLocalDisk.setBillType(billType);
        userLocalDisk.setParentResourceId(parentResourceId);
        userLocalDisk.setStartBill(false);
        userLocalDisk.setUpdateTime(new Date());
        userLocalDisk.setLastOrder(null);
        userLocalDisk.setTargetId(CloudUtils.isPublicCloudUser(user)?user.getId():user.getGroupId());
        return userBindManager.saveOrUpdate(userLocalDisk);
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserBind updateUserBind(String userId,String parentResourceId, String bindPackageId, String billType) {
        UserBind userLocalDisk=new UserBind();
        List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+parentResourceId+"_&_bindPackageId#EQUAL#"+bindPackageId);
        if(userBinds.size()>0){
            userLocalDisk.setId(userBinds.get(0).getId());
        }
        User user=userManager.getById(userId);
        userLocalDisk.setBindPackageId(bindPackageId);
        userLocalDisk.setActive(true);
        userLocalDisk.setUserId(userId);
        userLocalDisk.setCreateTime(new Date());
        userLocalDisk.setDiscount(1.0);
        userLocalDisk.setBillTime(null);
        userLocalDisk.setBillType(billType);
        userLocalDisk.setParentResourceId(parentResourceId);
        userLocalDisk.setStartBill(false);
        userLocalDisk.setUpdateTime(new Date());
        userLocalDisk.setLastOrder(null);
        userLocalDisk.setTargetId(CloudUtils.isPublicCloudUser(user)?user.getId():user.getGroupId());
        userLocalDisk=userBindManager.saveOrUpdate(userLocalDisk);
        return userLocalDisk;
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserBind deleteUserBind(String userBindId) {
        return userBindManager.delete(userBindId);
    }

    @AuditLog(description = "设置计费开始与结束",type = "update")
    public UserBind markBillingUserBind(String userBindId,boolean billing) {
        UserBind userBind=userBindManager.getById(userBindId);
        userBind.setStartBill(billing);
        if(!billing){
            userBind.setBillTime(null);
            userBind.setActive(true);
        }
        userBind=userBindManager.saveOrUpdate(userBind);
        if(billing){
            accountGenerater.runUserBindAccount(userBindId,userBind.getBillType());

        }
        return userBind;
    }

    @AuditLog(description = "设置计费折扣",type = "update")
    public UserBind updateDiscountUserBind(String userBindId,double discount) {
        UserBind userBind=userBindManager.getById(userBindId);
        userBind.setDiscount(discount);
        return userBindManager.saveOrUpdate(userBind);
    }

    @AuditLog(description = "设置计费时间",type = "update")
    public UserBind updateBillTimeUserBind(String userBindId,Long billTime) {
        UserBind userBind=userBindManager.getById(userBindId);
        userBind.setBillTime(billTime);
        return userBindManager.saveOrUpdate(userBind);
    }

    @AuditLog(description = "为用户分配CAE应用",type = "update")
    public User adminAssignUserCaeApp(String userId,String appId,Date expireTime,String billType) {
        User user=userManager.getById(userId);
        CaeApp caeApp=caeAppManager.getById(appId);
        UserCaeApp userCaeApp=null;
        List<UserCaeApp> userCaeApps=userCaeAppManager.getByFilter("userId#EQUAL#"+userId+"_&_appId#EQUAL#"+appId);
        if(userCaeApps.size()>0){
            userCaeApp=userCaeApps.get(0);
            CloudOrder order=updateCloudOrderTime("PRO02","request",user,billType,null,userCaeApp.getLastOrder(),appId,userCaeApp.getCreateTime(),userCaeApp.getExpireTime(),expireTime);
            userCaeApp.setBillType(billType);
            userCaeApp.setExpireTime(expireTime);
            userCaeApp.setUpdateTime(new Date());
            userCaeApp.setLastOrder(order.getId());
            userCaeApp=userCaeAppManager.saveOrUpdate(userCaeApp);
        }else{
            Integer hours=Math.toIntExact((expireTime.getTime()-System.currentTimeMillis())/3600000L);
            CloudOrder order=orderService.createOrder("PRO02","request",user,billType,hours,appId,null,0d,false,false);
            order=cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }

        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE,"应用("+caeApp.getName()+")",true);
        return  user;
    }

    @AuditLog(description = "为用户组延期分配CAE应用",type = "update")
    public User adminExtensionUserCaeApp(String userId,String appId,Date expireTime,String billType) {
        List<UserCaeApp> userCaeApps=userCaeAppManager.getByFilter("userId#EQUAL#"+userId+"_&_appId#EQUAL#"+appId);
        Integer hours=0;
        if(userCaeApps.size()>0){
            hours=Math.toIntExact((expireTime.getTime()-userCaeApps.get(0).getExpireTime().getTime())/3600000L);
        }else{
            hours=Math.toIntExact((expireTime.getTime()-System.currentTimeMillis())/3600000L);
        }
        User user=userManager.getById(userId);
        CloudOrder order=orderService.createOrder("PRO02","extension",user,billType,hours,appId,null,0d,false,false);
        order=cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return  user;
    }

    @AuditLog(description = "为用户祛除应用",type = "update")
    public User adminUnassignUserCaeApp(String userId,String appId) {
        User user=userManager.getById(userId);
        CaeApp caeApp=caeAppManager.getById(appId);
        ParaCloud server=paraCloudManager.getById(caeApp.getParaCloudId());//参数云
        ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
        if (bean != null) {
            ParaOSHelper.NomalResult result = paraOSHelper.unassignApp(server, bean.getAtoken(), caeApp.getRemoteId(), user.getUsername());
            if (result == null) {
                return null;
            }
            if (!result.isSuccess()) {

                return null;
            }
            List<UserCaeApp> userCaeApps=userCaeAppManager.getByFilter("userId#EQUAL#"+userId+"_&_appId#EQUAL#"+appId);
            for (UserCaeApp userCaeApp:
                    userCaeApps) {
                List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userCaeApp.getId());
                externalOrderResourceManager.deleteAll(externalOrderResources);
            }
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE,"应用("+caeApp.getName()+")",true);
            userCaeAppManager.deleteAll(userCaeApps);
        }
        return  user;
    }

    @AuditLog(description = "为资源关联订单",type = "update")
    public ExternalOrder connectOrderCaeApp(String userCaeAppId, String orderCaeAppId) {
        List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userCaeAppId);
        ExternalOrderResource externalOrderResource=null;
        if(externalOrderResources.size()>0){
            externalOrderResource=externalOrderResources.get(0);
        }else{
            externalOrderResource=new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderCaeAppId);
        externalOrderResource.setUserResourceId(userCaeAppId);
        externalOrderResource=externalOrderResourceManager.saveOrUpdate(externalOrderResource);
        OrderCaeApp orderCaeApp=orderCaeAppManager.getById(orderCaeAppId);
        List<ExternalOrderResource> orderResources=externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#"+orderCaeAppId);
        orderCaeApp.setDeploy(orderResources.size());
        if(orderCaeApp.getDeploy()==0){
            orderCaeApp.setStatus("未部署");
        }else if(orderCaeApp.getDeploy().equals(orderCaeApp.getCounts())){
            orderCaeApp.setStatus("部署完成");
        }else if(orderCaeApp.getDeploy()<orderCaeApp.getCounts()){
            orderCaeApp.setStatus("部分部署");
        }
        orderCaeApp=orderCaeAppManager.saveOrUpdate(orderCaeApp);
        return externalOrderManager.getById(orderCaeApp.getExternalOrderId());
    }

    @AuditLog(description = "为用户分配应用服务器",type = "update")
    public User adminAssignUserAppServer(String userId,String appServerId,Date expireTime,String billType) {
        User user=userManager.getById(userId);
        UserAppServer userAppServer=null;
        List<UserAppServer> userAppServers=userAppServerManager.getByFilter("userId#EQUAL#"+userId+"_&_appServerId#EQUAL#"+appServerId);
        if(userAppServers.size()>0){
            userAppServer=userAppServers.get(0);
            CloudOrder order=updateCloudOrderTime("PRO04","request",user,billType,null,userAppServer.getLastOrder(),appServerId,userAppServer.getCreateTime(),userAppServer.getExpireTime(),expireTime);

            userAppServer.setBillType(billType);
            userAppServer.setExpireTime(expireTime);
            userAppServer.setUpdateTime(new Date());
            userAppServer.setLastOrder(order.getId());
            userAppServer=userAppServerManager.saveOrUpdate(userAppServer);
            List<RdApp> rdApps=rdAppManager.getByFilter("appServerId#EQUAL#"+appServerId);
            List<UserApp> userApps=userAppManager.getByFilter("appId#IN#"+ StringUtil.join(rdApps.stream().map(m->m.getId()).collect(Collectors.toList())));
            for (UserApp ua:
                    userApps) {
                ua.setActive(true);
                ua.setExpireTime(expireTime);

                userAppManager.saveOrUpdate(ua);
            }
        }else{
            Integer hours=Math.toIntExact((expireTime.getTime()-System.currentTimeMillis())/3600000L);
            CloudOrder order=orderService.createOrder("PRO04","request",user,billType,hours,appServerId,null,0d,false,false);
            order=cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }
        AppServer appServer=appServerManager.getById(appServerId);
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE,"应用服务器("+appServer.getName()+")",true);

        return  user;
    }

    @AuditLog(description = "为用户组延期分配应用服务器",type = "update")
    public User adminExtensionUserAppServer(String userId,String appServerId,Date expireTime,String billType) {
        List<UserAppServer> userAppServers=userAppServerManager.getByFilter("userId#EQUAL#"+userId+"_&_appServerId#EQUAL#"+appServerId);
        Integer hours=0;
        if(userAppServers.size()>0){
            hours=Math.toIntExact((expireTime.getTime()-userAppServers.get(0).getExpireTime().getTime())/3600000L);
        }else{
            hours=Math.toIntExact((expireTime.getTime()-System.currentTimeMillis())/3600000L);
        }
        User user=userManager.getById(userId);
        CloudOrder order=orderService.createOrder("PRO04","extension",user,billType,hours,appServerId,null,0d,false,false);
        order=cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return  user;
    }

    @AuditLog(description = "为用户祛除应用服务器",type = "update")
    public User adminUnassignUserAppServer(String userId,String appServerId) {
        User user=userManager.getById(userId);
        List<UserAppServer> userAppServers=userAppServerManager.getByFilter("userId#EQUAL#"+userId+"_&_appServerId#EQUAL#"+appServerId);
        for (UserAppServer userAppServer:
                userAppServers) {
            List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userAppServer.getId());
            externalOrderResourceManager.deleteAll(externalOrderResources);

            List<UserLocalDisk> userLocalDisks=userLocalDiskManager.getByFilter("parentResourceId#EQUAL#"+userAppServer.getId());
            userLocalDiskManager.deleteAll(userLocalDisks);

            List<UserBind> userBinds=userBindManager.getByFilter("parentResourceId#EQUAL#"+userAppServer.getId());
            userBindManager.deleteAll(userBinds);
        }

        AppServer appServer=appServerManager.getById(appServerId);
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE,"应用服务器("+appServer.getName()+")",true);
        userAppServerManager.deleteAll(userAppServers);
        return  user;
    }

    @AuditLog(description = "为资源关联订单",type = "update")
    public ExternalOrder connectOrderAppServer(String userAppServerId, String orderAppServerId) {
        List<ExternalOrderResource> externalOrderResources=externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userAppServerId);
        ExternalOrderResource externalOrderResource=null;
        if(externalOrderResources.size()>0){
            externalOrderResource=externalOrderResources.get(0);
        }else{
            externalOrderResource=new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderAppServerId);
        externalOrderResource.setUserResourceId(userAppServerId);
        externalOrderResource=externalOrderResourceManager.saveOrUpdate(externalOrderResource);
        OrderAppServerModel orderAppServerModel=orderAppServerModelManager.getById(orderAppServerId);
        List<ExternalOrderResource> orderResources=externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#"+orderAppServerId);
        orderAppServerModel.setDeploy(orderResources.size());
        if(orderAppServerModel.getDeploy()==0){
            orderAppServerModel.setStatus("未部署");
        }else if(orderAppServerModel.getDeploy().equals(orderAppServerModel.getCounts())){
            orderAppServerModel.setStatus("部署完成");
        }else if(orderAppServerModel.getDeploy()<orderAppServerModel.getCounts()){
            orderAppServerModel.setStatus("部分部署");
        }
        orderAppServerModel=orderAppServerModelManager.saveOrUpdate(orderAppServerModel);
        return externalOrderManager.getById(orderAppServerModel.getExternalOrderId());
    }

    @AuditLog(description = "为用户分配物理服务器", type = "update")
    public User adminAssignUserPhysicsServer(String userId, String appServerId, Date expireTime, String billType) {
        User user = userManager.getById(userId);
        UserPhysicsServer userPhysicsServer = null;
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId + "_&_appServerId#EQUAL#" + appServerId);
        if (userPhysicsServers.size() > 0) {
            // 重新来修改用户的物理服务器
            userPhysicsServer = userPhysicsServers.get(0);
            CloudOrder order = updateCloudOrderTime("PRO08", "request", user, billType, null, userPhysicsServer.getLastOrder(), appServerId, userPhysicsServer.getCreateTime(), userPhysicsServer.getExpireTime(), expireTime);
            userPhysicsServer.setBillType(billType);
            userPhysicsServer.setExpireTime(expireTime);
            userPhysicsServer.setUpdateTime(new Date());
            userPhysicsServer.setLastOrder(order.getId());
            userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
        } else {
            // 代表为是首次申请
            Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
            CloudOrder order = orderService.createOrder("PRO08", "request", user, billType, hours, appServerId, null, 0.0, false, false);
            order = cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }

        PhysicsServer physicsServer = physicsServerManager.getById(appServerId);
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "物理服务器(" + physicsServer.getHostName() + ")", true);
        return user;
    }

    @AuditLog(description = "为用户组延期分配物理服务器", type = "update")
    public User adminExtensionUserPhysicsServer(String userId, String appServerId, Date expireTime, String billType) {
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId + "_&_appServerId#EQUAL#" + appServerId);
        Integer hours = 0;
        if (userPhysicsServers.size() > 0) {
            hours = Math.toIntExact((expireTime.getTime() - userPhysicsServers.get(0).getExpireTime().getTime()) / (1000 * 60 * 60));
        } else {
            hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
        }
        User user = userManager.getById(userId);
        CloudOrder order = orderService.createOrder("PRO08", "extension", user, billType, hours, appServerId, null, 0.0, false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);
        return user;
    }

    @AuditLog(description = "为用户祛除物理服务器", type = "update")
    public User adminUnassignUserPhysicsServer(String userId, String appServerId) {
        /**
         * 1.  先把所有用户对这个appServerid进行does的删除
         * 2.  调用wiseos去除用户权限
         */

        User user = userManager.getById(userId);
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId + "_&_appServerId#EQUAL#" + appServerId);
        for(UserPhysicsServer userPhysicsServer:userPhysicsServers) {
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userPhysicsServer.getId());
            externalOrderResourceManager.deleteAll(externalOrderResources);
            List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + userPhysicsServer.getId());
            userLocalDiskManager.deleteAll(userLocalDisks);
            List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#EQUAL#" + userPhysicsServer.getId());
            userBindManager.deleteAll(userBinds);
        }
        userPhysicsServerManager.deleteAll(userPhysicsServers);
        PhysicsServer physicsServer = physicsServerManager.getById(appServerId);
        WiseServer server = wiseServerManager.getById(physicsServer.getWiseServerId());
        PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean == null) {
            logger.error("WiseServer {} 登录失败，不能进行用户的同步！", server.getManagement());
        } else {
            wiseOSHelper.mantainPoolUser(AccessMode.MANAGE, server, bean.getAtoken(), physicsServerPool, user.getUsername(), false);
        }
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "物理服务器(" + physicsServer.getHostName() + ")", true);

        return user;
    }

    @AuditLog(description = "为用户分配物理服务器", type = "update")
    public User assignUserPhysicsServer(String userId, String appServerId) {
        /**
         * 1.  成功为用户分配了云桌面服务器则需要进行相应的处理
         * 2.  首先判断当前用户是否已经有当前的物理云桌面服务器则直接跳过
         */
        User user = userManager.getById(userId);
        List<UserPhysicsServer> checkUserPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + appServerId + "_&_userId#EQUAL#" + userId);
        if (checkUserPhysicsServers.size() > 0) {
            return user;
        }

        PhysicsServer physicsServer = physicsServerManager.getById(appServerId);
        WiseServer server = wiseServerManager.getById(physicsServer.getWiseServerId());
        PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean != null) {
            // 登录成功的话把用户加入资源池
            WiseOSHelper.NomalResult result = wiseOSHelper.mantainPoolUser(AccessMode.MANAGE, server, bean.getAtoken(), physicsServerPool, user.getUsername(), true);
            if (result != null && result.isSuccess()) {
                // 然后把这台物理服务器分配给当前的用户
                List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + appServerId + "_&_targetId#EQUAL#" + user.getGroupId());
                UserPhysicsServer master = null;
                for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                    if (userPhysicsServer.getMaster()) {
                        master = userPhysicsServer;
                    }
                }
                UserPhysicsServer userPhysicsServer = null;
                if (master != null) {
                    userPhysicsServer = master;
                    userPhysicsServer.setId(null);
                    userPhysicsServer.setUserId(userId);
                    userPhysicsServer.setCreateTime(new Date());
                    userPhysicsServer.setMaster(false);
                } else if (userPhysicsServers.size() > 0) {
                    //随便找到一个，创建一个新的对象给当前用户
                    userPhysicsServer = userPhysicsServers.get(0);
                    userPhysicsServer.setId(null);
                    userPhysicsServer.setUserId(userId);
                    userPhysicsServer.setCreateTime(new Date());
                    userPhysicsServer.setMaster(true);
                } else {
                    // 创建一个新的订单给用户
                    DateTime exTime = DateTime.now().plusYears(1);
                    Integer hours = Math.toIntExact((exTime.getMillis() - System.currentTimeMillis()) / (1000 * 60 * 60));
                    CloudOrder order = orderService.createOrder("PRO08", "request", user, "month", hours, physicsServer.getId(), null, 0.0, false, false);
                    // 手动设置订单的状态和时间
                    DateTime dateTime = DateTime.now();
                    order.setStatus("succ_payment");
                    order.setStartTime(dateTime.toDate());
                    order.setEndTime(exTime.toDate());
                    order = cloudOrderManager.saveOrUpdate(order);
                    // 创建一个新的UserPhyisicsServer
                    userPhysicsServer = new UserPhysicsServer();
                    userPhysicsServer.setDiscount(1.0);
                    userPhysicsServer.setStartBill(false);
                    userPhysicsServer.setRegionId(physicsServer.getRegionId());
                    userPhysicsServer.setWiseServerId(physicsServer.getWiseServerId());
                    userPhysicsServer.setZoneId(physicsServer.getZoneId());
                    userPhysicsServer.setAppServerId(physicsServer.getId());
                    userPhysicsServer.setUserId(userId);
                    userPhysicsServer.setTargetId(user.getGroupId());
                    userPhysicsServer.setBillType("month");
                    userPhysicsServer.setActive(true);
                    userPhysicsServer.setMaster(true);
                    userPhysicsServer.setTrial(order.getTrail());
                    userPhysicsServer.setLastOrder(order.getId());
                    userPhysicsServer.setStatus("初始设置");
                    userPhysicsServer.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
                    userPhysicsServer.setUpdateTime(new Date());
                    userPhysicsServer.setCreateTime(new Date());
                }
                userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);
            }
        }
        return user;
    }

    @AuditLog(description = "为用户解除分配物理服务器", type = "update")
    public User unassignUserPhysicsServer(String userId, String appServerId) {
        User user = userManager.getById(userId);
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#" + userId + "_&_appServerId#EQUAL#" + appServerId);
        if (userPhysicsServers.size() == 0) {
            return user;
        }
        PhysicsServer physicsServer = physicsServerManager.getById(appServerId);
        WiseServer server = wiseServerManager.getById(physicsServer.getWiseServerId());
        PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
        if (bean != null) {
            // 登录成功的话把用户移出资源池
            WiseOSHelper.NomalResult result = wiseOSHelper.mantainPoolUser(AccessMode.MANAGE, server, bean.getAtoken(), physicsServerPool, user.getUsername(), false);
            if (result != null && result.isSuccess()) {
                // 然后删除这些订阅信息
                userPhysicsServerManager.deleteAll(userPhysicsServers);
            }
        }
        return user;
    }

    @AuditLog(description = "为资源关联订单", type = "update")
    public ExternalOrder connectOrderPhysicsServer(String userPhysicsServerId, String orderPhysicsServerId) {

        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userPhysicsServerId);
        ExternalOrderResource externalOrderResource = null;
        if (externalOrderResources.size() > 0) {
            externalOrderResource = externalOrderResources.get(0);
        } else {
            externalOrderResource = new ExternalOrderResource();
        }

        externalOrderResource.setOrderDetailId(orderPhysicsServerId);
        externalOrderResource.setUserResourceId(userPhysicsServerId);
        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);

        OrderPhysicsServerModel orderPhysicsServerModel = orderPhysicsServerModelManager.getById(orderPhysicsServerId);
        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderPhysicsServerId);
        orderPhysicsServerModel.setDeploy(orderResources.size());

        if (orderPhysicsServerModel.getDeploy() == 0) {
            orderPhysicsServerModel.setStatus("未部署");
        } else if (orderPhysicsServerModel.getDeploy().equals(orderPhysicsServerModel.getCounts())) {
            orderPhysicsServerModel.setStatus("部署完成");
        } else if (orderPhysicsServerModel.getDeploy() < orderPhysicsServerModel.getCounts()) {
            orderPhysicsServerModel.setStatus("部分部署");
        }
        orderPhysicsServerModel = orderPhysicsServerModelManager.saveOrUpdate(orderPhysicsServerModel);

        return externalOrderManager.getById(orderPhysicsServerModel.getExternalOrderId());
    }

    @AuditLog(description = "为用户分配磁盘容量", type = "update")
    public User customAssignUserDisk(String userId, Integer size) throws com.fasterxml.jackson.core.JsonProcessingException {
        User user = userManager.getById(userId);
        RequestWiseDiskAction.DiskConfig config = new RequestWiseDiskAction.DiskConfig();
        config.setDiskPackageId(null);
        config.setSize(size);
        ObjectMapper objectMapper = new ObjectMapper();
        Integer hours = 876000;
        CloudOrder order = orderService.createOrder("PRO06", "request", user, "package", hours, "", objectMapper.writeValueAsString(config), 0.0, false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);

        return user;
    }

    @AuditLog(description = "为用户分配磁盘容量", type = "update")
    public List<User> customAssignUserDiskBatch(String userIds, Integer size) throws com.fasterxml.jackson.core.JsonProcessingException {
        String[] userIdList = userIds.split(";");
        List<User> result = new ArrayList<>();
        for (String userId : userIdList) {
            result.add(customAssignUserDisk(userId, size));
        }
        return result;
    }

    @AuditLog(description = "为用户分配磁盘容量", type = "update")
    public User adminAssignUserDisk(String userId, String diskPackageId, Date expireTime, String billType) throws com.fasterxml.jackson.core.JsonProcessingException {
        User user = userManager.getById(userId);
        RequestWiseDiskAction.DiskConfig config = new RequestWiseDiskAction.DiskConfig();
        config.setDiskPackageId(diskPackageId);
        ObjectMapper objectMapper = new ObjectMapper();
        Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
        CloudOrder order = orderService.createOrder("PRO06", "request", user, billType, hours, "", objectMapper.writeValueAsString(config), 0.0, false, false);
        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);

        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "存储包", true);

        return user;
    }

    @AuditLog(description = "为用户分配磁盘容量", type = "update")
    public List<User> adminAssignUserDiskBatch(String userIds, String diskPackageId, Date expireTime, String billType) throws com.fasterxml.jackson.core.JsonProcessingException {
        String[] userIdList = userIds.split(";");
        List<User> result = new ArrayList<>();
        for (String userId : userIdList) {
            result.add(adminAssignUserDisk(userId, diskPackageId, expireTime, billType));
        }
        List<String> usernames = userManager.getByFilter("id#IN#" + userIds).stream().map(i -> i.getUsername()).collect(Collectors.toList());
        OperationLogService.createOperationLog(StringUtil.join(usernames), OperationLogService.Action.AUTH_OPE, "存储包", true);
        return result;
    }

    @AuditLog(description = "为资源关联订单", type = "update")
    public ExternalOrder connectOrderDisk(String userDiskId, String orderDiskId) {

        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userDiskId);
        ExternalOrderResource externalOrderResource = null;
        if (externalOrderResources.size() > 0) {
            externalOrderResource = externalOrderResources.get(0);
        } else {
            externalOrderResource = new ExternalOrderResource();
        }

        externalOrderResource.setOrderDetailId(orderDiskId);
        externalOrderResource.setUserResourceId(userDiskId);
        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);

        OrderDisk orderDisk = orderDiskManager.getById(orderDiskId);
        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderDiskId);
        orderDisk.setDeploy(orderResources.size());

        if (orderDisk.getDeploy() == 0) {
            orderDisk.setStatus("未部署");
        } else if (orderDisk.getDeploy().equals(orderDisk.getCounts())) {
            orderDisk.setStatus("部署完成");
        } else if (orderDisk.getDeploy() < orderDisk.getCounts()) {
            orderDisk.setStatus("部分部署");
        }
        orderDisk = orderDiskManager.saveOrUpdate(orderDisk);

        return externalOrderManager.getById(orderDisk.getExternalOrderId());
    }

    @AuditLog(description = "为用户分配虚拟机", type = "update")
    public User adminAssignUserVm(String userId, String vmId, Date expireTime, String billType){
        User user = userManager.getById(userId);
        UserVm userVm = null;
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#"+userId+"_&_vmId#EQUAL#"+vmId);
        if(userVms.size() > 0){    //更新时间
            userVm = userVms.get(0);

            CloudOrder order = updateCloudOrderTime("PRO03",
                    "request",
                    user,
                    billType,
                    null,
                    userVm.getLastOrder(),
                    userVm.getVmId(),
                    userVm.getCreateTime(),
                    userVm.getExpireTime(),
                    expireTime);

            userVm.setExpireTime(expireTime);

            userVm.setUpdateTime(new Date());
            userVm.setBillType(billType);
            userVm.setLastOrder(order.getId());
            userVm = userVmManager.saveOrUpdate(userVm);

            VirtualMachine virtualMachine = virtualMachineManager.getById(vmId);
            WiseServer  wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());
            //登录主控
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
            //创建任务
            if(bean != null){
                wiseOSHelper.submitVmExtensionRequest(AccessMode.MANAGE,wiseServer,bean.getAtoken(),vmId,expireTime);
            }
            OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "虚拟机(" + virtualMachine.getName() + ")", true);
        }else{
            //根据过期时间来取小时数
            Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
            //创建订单
            CloudOrder order = orderService.createOrder(
                    "PRO03",
                    "reassign",
                    user,
                    billType,
                    hours,
                    vmId,
                    null,
                    0d,
                    false,
                    false);
            order = cloudOrderManager.saveOrUpdate(order);
            orderService.processOrder(order);
        }
        return user;
    }

    @AuditLog(description = "为用户组延期分配应用服务器", type = "update")
    public User adminExtensionUserVm(String userId, String vmId, Date expireTime, String billType){
        //根据过期时间来取小时数
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#"+userId+"_&_vmId#EQUAL#"+vmId);
        Integer hours = 0;
        if (userVms.size()>0){
            hours = Math.toIntExact((expireTime.getTime() - userVms.get(0).getExpireTime().getTime()) / (1000 * 60 * 60));
        }else {
            hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60));
        }

        User user = userManager.getById(userId);
        //创建订单
        CloudOrder order = orderService.createOrder(
                "PRO03",
                "extension",
                user,
                billType,
                hours,
                vmId,
                null,
                0d,
                false,
                false);

        order = cloudOrderManager.saveOrUpdate(order);
        orderService.processOrder(order);

        return user;
    }

    @AuditLog(description = "为用户移除桌面", type = "update")
    public User adminUnassignUserVm(String userId, String vmId){
        User user = userManager.getById(userId);
        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#"+userId+"_&_vmId#EQUAL#"+vmId);
        for (UserVm userVm:userVms){
            List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#" + userVm.getId());
            externalOrderResourceManager.deleteAll(externalOrderResources);
            List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("parentResourceId#EQUAL#" + userVm.getId());
            userLocalDiskManager.deleteAll(userLocalDisks);
            List<UserBind> userBinds = userBindManager.getByFilter("parentResourceId#EQUAL#" + userVm.getId());
            userBindManager.deleteAll(userBinds);
        }
        userVmManager.deleteAll(userVms);
        // 删除本地虚拟机
        VirtualMachine machine = virtualMachineManager.getById(vmId);
        WiseServer server =wiseServerManager.getById(machine.getWiseServerId());
        WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, user.getUsername(), user.getPlatpwd());
        if (bean!=null) {
            WiseOSHelper.VmOfflineRequestResult result = wiseOSHelper.submitVmOfflineRequest(AccessMode.MANAGE, server, bean.getAtoken(), vmId);
            if (result==null){
                logger.error("尽力移除用户 {} 桌面 {}，提交失败", user.getUsername(), machine.getName());
            } else {
                if (!result.isSuccess()) {
                    logger.error("尽力移除用户 {} 桌面 {}，提交失败", user.getUsername(), machine.getName());
                } else {
                    virtualMachineManager.delete(vmId);
                    logger.info("尽力移除用户 {} 桌面 {} 成功！", user.getUsername(), machine.getName());
                }
            }
        }
        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "桌面(" + machine.getName() + ")", true);
        return user;
    }

    @AuditLog(description = "为资源关联订单", type = "update")
    public ExternalOrder connectOrderVm(String userVmId, String orderVmId){
        //通过userVmId找到对应的关联数据，然后进行订单的修复
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("userResourceId#EQUAL#"+userVmId);
        ExternalOrderResource externalOrderResource = null;
        if(externalOrderResources.size() > 0){
            externalOrderResource = externalOrderResources.get(0);
        }else {
            externalOrderResource = new ExternalOrderResource();
        }
        externalOrderResource.setOrderDetailId(orderVmId);
        externalOrderResource.setUserResourceId(userVmId);
        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);

        //OrderVm修改相关内容
        OrderVm orderVm = orderVmManager.getById(orderVmId);
        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#"+orderVmId);
        orderVm.setDeploy(orderResources.size());
        if(orderVm.getDeploy() == 0){
            orderVm.setStatus("未部署");
        }else if(orderVm.getDeploy().equals(orderVm.getCounts())){
            orderVm.setStatus("部署完成");
        }else if(orderVm.getDeploy() < orderVm.getCounts()){
            orderVm.setStatus("部分部署");
        }
        orderVm = orderVmManager.saveOrUpdate(orderVm);

        ExternalOrder externalOrder = externalOrderManager.getById(orderVm.getExternalOrderId());

        //关联的虚拟机修改模板
        UserVm userVm = userVmManager.getById(userVmId);
        VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
        virtualMachine.setTemplateId(orderVm.getTemplateId());
        virtualMachine = virtualMachineManager.saveOrUpdate(virtualMachine);
        return externalOrder;
    }

    @AuditLog(description = "为虚拟机设置模板", type = "update")
    public VirtualMachine setVmTemplate(String vmId, String templateId){
        VirtualMachine virtualMachine = virtualMachineManager.getById(vmId);
        virtualMachine.setTemplateId(templateId);
        virtualMachine = virtualMachineManager.saveOrUpdate(virtualMachine);
        return virtualMachine;
    }

    @AuditLog(description = "创建documents", type = "update")
    public synchronized Documents createDocuments(Documents documents){
        if (documents.getParentId().equals("0")) {
            String documentsPath = DoucmentsUtil.generateDocumentsPath(null);
            documents.setDocumentsPath(documentsPath);
        }else {
            Documents parentDoc = documentsManager.getById(documents.getParentId());
            String documentsPath = DoucmentsUtil.generateDocumentsPath(parentDoc);
            documents.setDocumentsPath(documentsPath);
        }
        return documentsManager.saveOrUpdate(documents);
    }

    @AuditLog(description = "删除documents", type = "update")
    public List<Documents> deleteDocuments(String documentsId){
        Documents documents = documentsManager.getById(documentsId);
        List<Documents> documentsList = documentsManager.getByFilter("documentsPath#LIKE#%"+documents.getDocumentsPath()+"%");
        documentsManager.deleteAll(documentsList);
        return documentsManager.findAll();
    }

    @AuditLog(description = "更新documents", type = "update")
    public Documents updateDocuments(Documents documents){
        Documents newDocuments = documentsManager.copyUpdateProps(documents);
        return documentsManager.saveOrUpdate(newDocuments);
    }

    @AuditLog(description = "更改信息读取状态", type = "update")
    public Message markMessageAsRead(String msgId){
        return messageManager.updateMessageComplete(msgId);
    }

    @AuditLog(description = "更改信息读取状态", type = "update")
    public List<Message> markAllMessageAsRead(List<String> msgIds){
        List<Message> result = new ArrayList<>();
        for (String msgId : msgIds) {
            result.add(messageManager.updateMessageComplete(msgId));
        }
        return result;
    }

    @AuditLog(description = "创建用户授权", type = "update")
    public UserAuthorize createUserAuthorize(UserAuthorize userAuthorize) {
        return userAuthorizeManager.saveOrUpdate(userAuthorize);
    }


    @AuditLog(description = "删除用户授权", type = "update")
    public UserAuthorize deleteUserAuthorize(String userAuthorizeId) {
        return userAuthorizeManager.delete(userAuthorizeId);
    }

    @AuditLog(description = "更新用户授权", type = "update")
    public List<UserAuthorize> updateUserAuthorizes(List<String> resourceIds, String userId, String platType, Boolean isPrivate){
        List<UserAuthorize> userAuthorizes = userAuthorizeManager.getByFilter("userId#EQUAL#" + userId + "_&_isPrivate#EQUAL#" + isPrivate + "_&_platType#EQUAL#"+platType);
        List<String> resourceIdsBefore = userAuthorizes.stream().map(i->(i.getResId())).collect(Collectors.toList());
        String resourceIdsStrBefore = StringUtil.join(resourceIdsBefore);
        User user = userManager.getById(userId);
        for (String resourceId : resourceIds){
            if (resourceId.startsWith("WISEOS") && resourceIdsStrBefore.indexOf(resourceId.substring(7)) == -1){
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "WISEOS", true);
            }
            if (resourceId.startsWith("PARAOS") && resourceIdsStrBefore.indexOf(resourceId.substring(7)) == -1){
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "PARAOS", true);
            }
            if (resourceId.startsWith("APPSERVER") && resourceIdsStrBefore.indexOf(resourceId.substring(10)) == -1){
                AppServer appServer = appServerManager.getById(resourceId.substring(10));
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "应用服务器(" + appServer.getName() + ")", true);
            }
            if (resourceId.startsWith("CADAPP") && resourceIdsStrBefore.indexOf(resourceId.substring(7)) == -1){
                RdApp rdApp = rdAppManager.getById(resourceId.substring(7));
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "应用(" + rdApp.getName() + ")", true);
            }
            if (resourceId.startsWith("CAEAPP") && resourceIdsStrBefore.indexOf(resourceId.substring(7)) == -1){
                CaeApp caeApp = caeAppManager.getById(resourceId.substring(7));
                OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.AUTH_OPE, "应用(" + caeApp.getName() + ")", true);
            }
        }
        for (UserAuthorize userAuthorize : userAuthorizes){
            String resId  = userAuthorize.getResId();
            String resType = userAuthorize.getResType();
            String newResIds = StringUtil.join(resourceIds);
            if (newResIds.indexOf(resId) == -1){
                if (resType.compareToIgnoreCase("wiseos") == 0){
                    OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "WISEOS", true);
                }
                if (resType.compareToIgnoreCase("paraos") == 0){
                    OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "PARAOS", true);
                }
                if (resType.compareToIgnoreCase("appServer") == 0){
                    AppServer appServer = appServerManager.getById(resId);
                    if (appServer != null) {
                        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "应用服务器(" + appServer.getName() + ")", true);
                    }
                }
                if (resType.compareToIgnoreCase("cadApp") == 0){
                    RdApp rdApp = rdAppManager.getById(resId);
                    if (rdApp != null) {
                        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "应用(" + rdApp.getName() + ")", true);
                    }
                }
                if (resType.compareToIgnoreCase("caeApp") == 0){
                    CaeApp caeApp = caeAppManager.getById(resId);
                    if (caeApp != null) {
                        OperationLogService.createOperationLog(user.getUsername(), OperationLogService.Action.UNAUTH_OPE, "应用(" + caeApp.getName() + ")", true);
                    }
                }
            }
        }
        userAuthorizeManager.deleteAll(userAuthorizes);
        for (String resourceId : resourceIds){
            UserAuthorize userAuthorize = new UserAuthorize();
            userAuthorize.setUserId(userId);
            userAuthorize.setIsPrivate(isPrivate);
            userAuthorize.setCreateTime(new Date());
            userAuthorize.setUpdateTime(new Date());
            if (resourceId.startsWith("WISEOS")){
                userAuthorize.setResId(resourceId.substring(7));
                userAuthorize.setPlatType("wiseos");
                userAuthorize.setResType("wiseos");
            }
            if (resourceId.startsWith("APPSERVER")){
                userAuthorize.setResId(resourceId.substring(10));
                userAuthorize.setPlatType("wiseos");
                userAuthorize.setResType("appServer");
            }
            if (resourceId.startsWith("CADAPP")){
                userAuthorize.setResId(resourceId.substring(7));
                userAuthorize.setPlatType("wiseos");
                userAuthorize.setResType("cadApp");
            }
            if (resourceId.startsWith("PARAOS")){
                userAuthorize.setResId(resourceId.substring(7));
                userAuthorize.setPlatType("paraos");
                userAuthorize.setResType("paraos");
            }
            if (resourceId.startsWith("CAEAPP")){
                userAuthorize.setResId(resourceId.substring(7));
                userAuthorize.setPlatType("paraos");
                userAuthorize.setResType("caeApp");
            }
            userAuthorizeManager.saveOrUpdate(userAuthorize);
        }
        return userAuthorizeManager.getByFilter("userId#EQUAL#" + userId);
    }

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


    @AuditLog(description = "createTrailAccount", type = "update")
    public TrailRequest createTrailAccount(String trailRequestId, String groupid, String groupname, String mail,
                                           String salesId, String username, String password) {
        return userService.createTrailAccount(trailRequestId,groupid, groupname, mail,salesId,username,password);
    }

    @AuditLog(description = "updateTrailRequest", type = "update")
    public TrailRequest updateTrailRequest(TrailRequest trailRequest) {
        TrailRequest newTrailRequest =   trailRequestManager.copyUpdateProps(trailRequest);

        return trailRequestManager.saveOrUpdate(newTrailRequest);
    }

    @AuditLog(description = "deleteTrailRequest", type = "update")
    public TrailRequest deleteTrailRequest(String trailRequestId) {
        return trailRequestManager.delete(trailRequestId);
    }

    @AuditLog(description = "updateExternalOrder", type = "update")
    public ExternalOrder updateExternalOrder(ExternalOrder externalOrder) {
        ExternalOrder sourceOrder = externalOrderManager.getById(externalOrder.getId());
        // Collect the users newly assigned to one of the order's roles
        List<User> reportUsers = new ArrayList<>();
        if (externalOrder.getService() != null && !externalOrder.getService().equalsIgnoreCase(sourceOrder.getService())) {
            reportUsers.add(userManager.getById(externalOrder.getService()));
        }
        if (externalOrder.getOperationer() != null && !externalOrder.getOperationer().equalsIgnoreCase(sourceOrder.getOperationer())) {
            reportUsers.add(userManager.getById(externalOrder.getOperationer()));
        }
        if (externalOrder.getBusinesser() != null && !externalOrder.getBusinesser().equalsIgnoreCase(sourceOrder.getBusinesser())) {
            reportUsers.add(userManager.getById(externalOrder.getBusinesser()));
        }
        if (externalOrder.getDeployer() != null && !externalOrder.getDeployer().equalsIgnoreCase(sourceOrder.getDeployer())) {
            reportUsers.add(userManager.getById(externalOrder.getDeployer()));
        }
        List<BusinessFlow> businessFlows = businessFlowManager.getByFilter("externalOrderId#EQUAL#" + externalOrder.getId()+"_&_state#NOT_EQUAL#"+State.CLOSED);
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        User user = verifResult.getUser();
        if(businessFlows.size()>0) {
            for (User report : reportUsers) {
                if (report.getEmail() != null && !report.getEmail().isEmpty()) {
                    HashSet<String> cc = new HashSet<>();
                    cc.add(user.getEmail());
                    EmailTemplate.sendExternalOrderNotify(report, sourceOrder, report.getUsername(), businessFlows.get(0), cc, new HashSet<>(), null);
                }
            }
        }
        ExternalOrder newExternalOrder =   externalOrderManager.copyUpdateProps(externalOrder);
        return externalOrderManager.saveOrUpdate(newExternalOrder);
    }

    @AuditLog(description = "createExternalOrder", type = "update")
    public ExternalOrder createExternalOrder(ExternalOrder externalOrder) {

        String today = DateUtil.formatDate(new Date(), "yyyyMMdd");

        List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("code#LIKE#EO-" + DateUtil.formatDate(new Date(), "yyyyMMdd") + "%");

        // Code is "EO-" + date + a 4-digit sequence number within that day
        externalOrder.setCode("EO-" + today + StringUtils.leftPad(String.valueOf(externalOrders.size() + 1), 4, "0"));
        externalOrder = externalOrderManager.saveOrUpdate(externalOrder);
        return externalOrder;
    }

    @AuditLog(description = "deleteExternalOrder", type = "update")
    public ExternalOrder deleteExternalOrder(String externalOrderId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        List<OrderApp> orderApps = orderAppManager.getByFilter("externalOrderId#EQUAL#" + externalOrderId);
        orderAppManager.deleteAll(orderApps);
        List<OrderAppLicense> orderAppLicenses = orderAppLicenseManager.getByFilter("externalOrderId#EQUAL#" + externalOrderId);
        orderAppLicenseManager.deleteAll(orderAppLicenses);
        List<OrderCaeApp> orderCaeApps = orderCaeAppManager.getByFilter("externalOrderId#EQUAL#" + externalOrderId);
        orderCaeAppManager.deleteAll(orderCaeApps);
        List<OrderDisk> orderDisks = orderDiskManager.getByFilter("externalOrderId#EQUAL#" + externalOrderId);
        orderDiskManager.deleteAll(orderDisks);

        List<OrderPhysicsServerModel> orderPhysicsServerModels = orderPhysicsServerModelManager.getByFilter("externalOrderId#EQUAL#" + externalOrderId);

        orderPhysicsServerModelManager.deleteAll(orderPhysicsServerModels);

        List<OrderAppServerModel> orderAppServerModels = orderAppServerModelManager.getByFilter("externalOrderId#EQUAL#" + externalOrderId);

        orderAppServerModelManager.deleteAll(orderAppServerModels);

        List<OrderVm> orderVms = orderVmManager.getByFilter("externalOrderId#EQUAL#" + externalOrderId);

        orderVmManager.deleteAll(orderVms);

        return externalOrderManager.delete(externalOrderId);
    }

    @AuditLog(description = "updateExternalOrderApp", type = "update")
    public OrderApp updateExternalOrderApp(OrderApp externalOrderApp) {
        OrderApp newOrderApp =  orderAppManager.copyUpdateProps(externalOrderApp);
        return orderAppManager.saveOrUpdate(newOrderApp);
    }

    @AuditLog(description = "updateExternalOrderAppLicense", type = "update")
    public OrderAppLicense updateExternalOrderAppLicense(OrderAppLicense externalOrderAppLicense) {
        OrderAppLicense newOrderAppLicense =   orderAppLicenseManager.copyUpdateProps(externalOrderAppLicense);
        return orderAppLicenseManager.saveOrUpdate(newOrderAppLicense);
    }

    @AuditLog(description = "createExternalOrderIssue", type = "update")
    public ExternalOrderIssue createExternalOrderIssue(ExternalOrderIssue externalOrderIssue) {

        return externalOrderIssueManager.saveOrUpdate(externalOrderIssue);
    }

    @AuditLog(description = "deleteExternalOrderIssue", type = "update")
    public ExternalOrderIssue deleteExternalOrderIssue(String externalOrderIssueId) {
        return externalOrderIssueManager.delete(externalOrderIssueId);
    }

    @AuditLog(description = "updateExternalOrderIssue", type = "update")
    public ExternalOrderIssue updateExternalOrderIssue(ExternalOrderIssue externalOrderIssue) {
        ExternalOrderIssue newExternalOrderIssue =  externalOrderIssueManager.copyUpdateProps(externalOrderIssue);
        return externalOrderIssueManager.saveOrUpdate(newExternalOrderIssue);
    }

    @AuditLog(description = "createExternalOrderApp", type = "update")
    public OrderApp createExternalOrderApp(OrderApp externalOrderApp) {

        return orderAppManager.saveOrUpdate(externalOrderApp);
    }

    @AuditLog(description = "createExternalOrderAppLicense", type = "update")
    public OrderAppLicense createExternalOrderAppLicense(OrderAppLicense externalOrderAppLicense) {

        return orderAppLicenseManager.saveOrUpdate(externalOrderAppLicense);
    }

    @AuditLog(description = "deleteExternalOrderApp", type = "update")
    public OrderApp deleteExternalOrderApp(String externalOrderAppId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderAppId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderAppManager.delete(externalOrderAppId);
    }

    @AuditLog(description = "deleteExternalOrderAppLicense", type = "update")
    public OrderAppLicense deleteExternalOrderAppLicense(String externalOrderAppId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderAppId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderAppLicenseManager.delete(externalOrderAppId);
    }

    @AuditLog(description = "updateExternalOrderApp", type = "update")
    public OrderCaeApp updateExternalOrderCaeApp(OrderCaeApp externalOrderCaeApp) {
        OrderCaeApp newOrderCaeApp =  orderCaeAppManager.copyUpdateProps(externalOrderCaeApp);
        return orderCaeAppManager.saveOrUpdate(newOrderCaeApp);
    }

    @AuditLog(description = "createExternalOrderApp", type = "update")
    public OrderCaeApp createExternalOrderCaeApp(OrderCaeApp externalOrderCaeApp) {

        return orderCaeAppManager.saveOrUpdate(externalOrderCaeApp);
    }

    @AuditLog(description = "deleteExternalOrderApp", type = "update")
    public OrderCaeApp deleteExternalOrderCaeApp(String externalOrderCaeAppId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderCaeAppId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderCaeAppManager.delete(externalOrderCaeAppId);
    }


    @AuditLog(description = "updateExternalOrderAppServerModel", type = "update")
    public OrderAppServerModel updateExternalOrderAppServerModel(OrderAppServerModel externalOrderAppServerModel) {
        OrderAppServerModel newOrderAppServerModel =   orderAppServerModelManager.copyUpdateProps(externalOrderAppServerModel);
        return orderAppServerModelManager.saveOrUpdate(newOrderAppServerModel);
    }

    @AuditLog(description = "createExternalOrderAppServerModel", type = "update")
    public OrderAppServerModel createExternalOrderAppServerModel(OrderAppServerModel externalOrderAppServerModel) {
        return orderAppServerModelManager.saveOrUpdate(externalOrderAppServerModel);
    }

    @AuditLog(description = "deleteExternalOrderAppServerModel", type = "update")
    public OrderAppServerModel deleteExternalOrderAppServerModel(String externalOrderAppServerModelId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderAppServerModelId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderAppServerModelManager.delete(externalOrderAppServerModelId);
    }


    @AuditLog(description = "updateExternalOrderPhysicsServerModel", type = "update")
    public OrderPhysicsServerModel updateExternalOrderPhysicsServerModel(OrderPhysicsServerModel externalOrderPhysicsServerModel) {
        OrderPhysicsServerModel newOrderPhysicsServerModel =   orderPhysicsServerModelManager.copyUpdateProps(externalOrderPhysicsServerModel);
        return orderPhysicsServerModelManager.saveOrUpdate(newOrderPhysicsServerModel);
    }

    @AuditLog(description = "createExternalOrderPhysicsServerModel", type = "update")
    public OrderPhysicsServerModel createExternalOrderPhysicsServerModel(OrderPhysicsServerModel externalOrderPhysicsServerModel) {
        return orderPhysicsServerModelManager.saveOrUpdate(externalOrderPhysicsServerModel);
    }

    @AuditLog(description = "deleteExternalOrderPhysicsServerModel", type = "update")
    public OrderPhysicsServerModel deleteExternalOrderPhysicsServerModel(String externalOrderPhysicsServerModelId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderPhysicsServerModelId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderPhysicsServerModelManager.delete(externalOrderPhysicsServerModelId);
    }

    @AuditLog(description = "updateExternalOrderDisk", type = "update")
    public OrderDisk updateExternalOrderDisk(OrderDisk externalOrderDisk) {
        OrderDisk newOrderDisk =   orderDiskManager.copyUpdateProps(externalOrderDisk);
        return orderDiskManager.saveOrUpdate(newOrderDisk);
    }

    @AuditLog(description = "updateExternalOrderLink", type = "update")
    public OrderLink updateExternalOrderLink(OrderLink externalOrderLink) {
        OrderLink newOrderLink =    orderLinkManager.copyUpdateProps(externalOrderLink);
        return orderLinkManager.saveOrUpdate(newOrderLink);
    }

    @AuditLog(description = "updateExternalOrderOptimize", type = "update")
    public OrderOptimize updateExternalOrderOptimize(OrderOptimize orderOptimize) {
        OrderOptimize newOrderOptimize =    orderOptimizeManager.copyUpdateProps(orderOptimize);
        return orderOptimizeManager.saveOrUpdate(newOrderOptimize);
    }

    @AuditLog(description = "createExternalOrderAppServerModel", type = "update")
    public OrderDisk createExternalOrderDisk(OrderDisk externalOrderDisk) {
        return orderDiskManager.saveOrUpdate(externalOrderDisk);
    }


    @AuditLog(description = "createExternalOrderLocalDisk", type = "update")
    public OrderLocalDisk createExternalOrderLocalDisk(OrderLocalDisk externalOrderLocalDisk) {
        return orderLocalDiskManager.saveOrUpdate(externalOrderLocalDisk);
    }

    @AuditLog(description = "createExternalOrderBind", type = "update")
    public OrderBind createExternalOrderBind(OrderBind externalOrderBind) {
        return orderBindManager.saveOrUpdate(externalOrderBind);
    }

    @AuditLog(description = "createExternalOrderLink", type = "update")
    public OrderLink createExternalOrderLink(OrderLink externalOrderLink) {
        return orderLinkManager.saveOrUpdate(externalOrderLink);
    }

    @AuditLog(description = "createExternalOrderOptimize", type = "update")
    public OrderOptimize createExternalOrderOptimize(OrderOptimize externalOrderOptimize) {
        return orderOptimizeManager.saveOrUpdate(externalOrderOptimize);
    }

    @AuditLog(description = "deleteExternalOrderLocalDisk", type = "update")
    public OrderLocalDisk deleteExternalOrderLocalDisk(String externalOrderLocalDiskId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderLocalDiskId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderLocalDiskManager.delete(externalOrderLocalDiskId);
    }

    @AuditLog(description = "deleteExternalOrderBind", type = "update")
    public OrderLocalDisk deleteExternalOrderBind(String externalOrderBindId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderBindId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderLocalDiskManager.delete(externalOrderBindId);
    }

    @AuditLog(description = "deleteExternalOrderLink", type = "update")
    public OrderLink deleteExternalOrderLink(String externalOrderLinkId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderLinkId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderLinkManager.delete(externalOrderLinkId);
    }

    @AuditLog(description = "deleteExternalOrderOptimize", type = "update")
    public OrderOptimize deleteExternalOrderOptimize(String externalOrderOptimizeId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderOptimizeId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderOptimizeManager.delete(externalOrderOptimizeId);
    }


    @AuditLog(description = "deleteExternalOrderDisk", type = "update")
    public OrderDisk deleteExternalOrderDisk(String externalOrderDiskId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderDiskId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderDiskManager.delete(externalOrderDiskId);
    }

    @AuditLog(description = "updateExternalOrderVm", type = "update")
    public OrderVm updateExternalOrderVm(OrderVm externalOrderVm) {
        OrderVm newOrderVm =    orderVmManager.copyUpdateProps(externalOrderVm);
        return orderVmManager.saveOrUpdate(newOrderVm);
    }

    @AuditLog(description = "createExternalOrderVm", type = "update")
    public OrderVm createExternalOrderVm(OrderVm externalOrderVm) {
        return orderVmManager.saveOrUpdate(externalOrderVm);
    }

    @AuditLog(description = "deleteExternalOrderVm", type = "update")
    public OrderVm deleteExternalOrderVm(String externalOrderVmId) {
        List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + externalOrderVmId);
        externalOrderResourceManager.deleteAll(externalOrderResources);
        return orderVmManager.delete(externalOrderVmId);
    }

    @AuditLog(description = "createRdAppPrice", type = "update")
    public RdAppPrice createRdAppPrice(RdAppPrice rdAppPrice) {
        return rdAppPriceManager.saveOrUpdate(rdAppPrice);
    }


    /**
     * Acts as an upsert keyed on (appId, groupId) when no id is given. A non-empty id skips the
     * lookup and is used as is.
     */
    @AuditLog(description = "updateRdAppPrice",type = "update")
    public RdAppPrice updateRdAppPrice(RdAppPrice rdAppPrice){
        // A null or empty id means the caller named the price by its (appId, groupId) pair
        // instead. StringUtils.isEmpty is true for both null and "", so either form starts the
        // lookup.
        if(rdAppPrice.getId()==null || StringUtils.isEmpty(rdAppPrice.getId())){
            // The filter joins field#EQUAL#value terms with "_&_". For appId "a1" and groupId "g2"
            // it reads "appId#EQUAL#a1_&_groupId#EQUAL#g2". A null appId or groupId is
            // concatenated as the text "null".
            List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + rdAppPrice.getAppId() + "_&_" +
                    "groupId#EQUAL#" + rdAppPrice.getGroupId());
            // If several records match, only the first returned id is taken. If none match, the id
            // stays unset and the object reaches saveOrUpdate without one.
            if(rdAppPrices.size()>0){
                // This writes the id into the caller's argument object itself.
                rdAppPrice.setId(rdAppPrices.get(0).getId());
            }
        }

        // The id has to be resolved before copyUpdateProps runs, so that call and the save both
        // work with the stored record's id.
        RdAppPrice newRdAppPrice = rdAppPriceManager.copyUpdateProps(rdAppPrice);
        return rdAppPriceManager.saveOrUpdate(newRdAppPrice);
    }

    /**
     * Same id resolution as updateRdAppPrice, applied to RdAppDisPrice records and their own
     * manager.
     */
    @AuditLog(description = "updateRdAppDisPrice",type = "update")
    public RdAppDisPrice updateRdAppDisPrice(RdAppDisPrice rdAppDisPrice){
        if(rdAppDisPrice.getId()==null || StringUtils.isEmpty(rdAppDisPrice.getId())){
            List<RdAppDisPrice> rdAppDisPrices = rdAppDisPriceManager.getByFilter("appId#EQUAL#" + rdAppDisPrice.getAppId() + "_&_" +
                    "groupId#EQUAL#" + rdAppDisPrice.getGroupId());
            if(rdAppDisPrices.size()>0){
                rdAppDisPrice.setId(rdAppDisPrices.get(0).getId());
            }
        }

        RdAppDisPrice newRdAppDisPrice = rdAppDisPriceManager.copyUpdateProps(rdAppDisPrice);
        return rdAppDisPriceManager.saveOrUpdate(newRdAppDisPrice);
    }

    /**
     * Batch form of updateRdAppPrice: the (appId, groupId) id resolution is repeated for each
     * element.
     */
    @AuditLog(description = "batchUpdateRdAppPrice",type = "update")
    public List<RdAppPrice> batchUpdateRdAppPrice(List<RdAppPrice> rdAppPrices){

        List<RdAppPrice> result = new ArrayList<>();
        // Elements are looked up and saved one at a time in list order, and result holds the saved
        // objects in that same order. An empty list gives an empty result. A null list throws
        // NullPointerException.
        for(RdAppPrice rdAppPrice: rdAppPrices){
            if(rdAppPrice.getId()==null || StringUtils.isEmpty(rdAppPrice.getId())){
                List<RdAppPrice> target = rdAppPriceManager.getByFilter("appId#EQUAL#" + rdAppPrice.getAppId() + "_&_" +
                        "groupId#EQUAL#" + rdAppPrice.getGroupId());
                if(target.size()>0){
                    rdAppPrice.setId(target.get(0).getId());
                }
            }

            RdAppPrice newRdAppPrice = rdAppPriceManager.copyUpdateProps(rdAppPrice);
            result.add(rdAppPriceManager.saveOrUpdate(newRdAppPrice));
        }
        return result;
    }

    /**
     * Batch form of updateRdAppDisPrice, with the same per-element resolution and ordering.
     */
    @AuditLog(description = "batchUpdateRdAppDisPrice",type = "update")
    public List<RdAppDisPrice> batchUpdateRdAppDisPrice(List<RdAppDisPrice> rdAppDisPrices){

        List<RdAppDisPrice> result = new ArrayList<>();
        for(RdAppDisPrice rdAppDisPrice: rdAppDisPrices){
            if(rdAppDisPrice.getId()==null || StringUtils.isEmpty(rdAppDisPrice.getId())){
                List<RdAppDisPrice> target = rdAppDisPriceManager.getByFilter("appId#EQUAL#" + rdAppDisPrice.getAppId() + "_&_" +
                        "groupId#EQUAL#" + rdAppDisPrice.getGroupId());
                if(target.size()>0){
                    rdAppDisPrice.setId(target.get(0).getId());
                }
            }

            RdAppDisPrice newRdAppDisPrice = rdAppDisPriceManager.copyUpdateProps(rdAppDisPrice);
            result.add(rdAppDisPriceManager.saveOrUpdate(newRdAppDisPrice));
        }
        return result;
    }

    /**
     * Deletes by id through the manager and returns whatever the manager returns.
     */
    @AuditLog(description = "deleteRdAppPrice",type = "update")
    public RdAppPrice deleteRdAppPrice(String rdAppPriceId){
        return rdAppPriceManager.delete(rdAppPriceId);
    }

    /**
     * Saves the argument as given, with no (appId, groupId) lookup and no copyUpdateProps. An
     * object without an id is therefore not matched to an existing record here.
     */
    @AuditLog(description = "createCaeAppPrice",type = "update")
    public CaeAppPrice createCaeAppPrice(CaeAppPrice caeAppPrice){
        return caeAppPriceManager.saveOrUpdate(caeAppPrice);
    }


    /**
     * Same upsert pattern as updateRdAppPrice, keyed on (appId, groupId).
     */
    @AuditLog(description = "updateCaeAppPrice",type = "update")
    public CaeAppPrice updateCaeAppPrice(CaeAppPrice caeAppPrice){
        if(caeAppPrice.getId()==null || StringUtils.isEmpty(caeAppPrice.getId())){
            List<CaeAppPrice> caeAppPrices = caeAppPriceManager.getByFilter("appId#EQUAL#" + caeAppPrice.getAppId() + "_&_" +
                    "groupId#EQUAL#" + caeAppPrice.getGroupId());
            if(caeAppPrices.size()>0){
                caeAppPrice.setId(caeAppPrices.get(0).getId());
            }
        }

        CaeAppPrice newCaeAppPrice = caeAppPriceManager.copyUpdateProps(caeAppPrice);
        return caeAppPriceManager.saveOrUpdate(newCaeAppPrice);
    }

    /**
     * Same upsert pattern, against CaeAppDisPrice records.
     */
    @AuditLog(description = "updateCaeAppDisPrice",type = "update")
    public CaeAppDisPrice updateCaeAppDisPrice(CaeAppDisPrice caeAppDisPrice){
        if(caeAppDisPrice.getId()==null || StringUtils.isEmpty(caeAppDisPrice.getId())){
            List<CaeAppDisPrice> caeAppDisPrices = caeAppDisPriceManager.getByFilter("appId#EQUAL#" + caeAppDisPrice.getAppId() + "_&_" +
                    "groupId#EQUAL#" + caeAppDisPrice.getGroupId());
            if(caeAppDisPrices.size()>0){
                caeAppDisPrice.setId(caeAppDisPrices.get(0).getId());
            }
        }

        CaeAppDisPrice newCaeAppDisPrice = caeAppDisPriceManager.copyUpdateProps(caeAppDisPrice);
        return caeAppDisPriceManager.saveOrUpdate(newCaeAppDisPrice);
    }

    /**
     * Batch form of updateCaeAppPrice. Elements are saved in list order and the results are
     * returned in that order.
     */
    @AuditLog(description = "batchUpdateCaeAppPrice",type = "update")
    public List<CaeAppPrice> batchUpdateCaeAppPrice(List<CaeAppPrice> caeAppPrices){

        List<CaeAppPrice> result = new ArrayList<>();
        for(CaeAppPrice caeAppPrice: caeAppPrices){
            if(caeAppPrice.getId()==null || StringUtils.isEmpty(caeAppPrice.getId())){
                List<CaeAppPrice> target = caeAppPriceManager.getByFilter("appId#EQUAL#" + caeAppPrice.getAppId() + "_&_" +
                        "groupId#EQUAL#" + caeAppPrice.getGroupId());
                if(target.size()>0){
                    caeAppPrice.setId(target.get(0).getId());
                }
            }

            CaeAppPrice newCaeAppPrice = caeAppPriceManager.copyUpdateProps(caeAppPrice);
            result.add(caeAppPriceManager.saveOrUpdate(newCaeAppPrice));
        }
        return result;
    }

    /**
     * Batch form of updateCaeAppDisPrice.
     */
    @AuditLog(description = "batchUpdateCaeAppDisPrice",type = "update")
    public List<CaeAppDisPrice> batchUpdateCaeAppDisPrice(List<CaeAppDisPrice> caeAppDisPrices){

        List<CaeAppDisPrice> result = new ArrayList<>();
        for(CaeAppDisPrice caeAppDisPrice: caeAppDisPrices){
            if(caeAppDisPrice.getId()==null || StringUtils.isEmpty(caeAppDisPrice.getId())){
                List<CaeAppDisPrice> target = caeAppDisPriceManager.getByFilter("appId#EQUAL#" + caeAppDisPrice.getAppId() + "_&_" +
                        "groupId#EQUAL#" + caeAppDisPrice.getGroupId());
                if(target.size()>0){
                    caeAppDisPrice.setId(target.get(0).getId());
                }
            }

            CaeAppDisPrice newCaeAppDisPrice = caeAppDisPriceManager.copyUpdateProps(caeAppDisPrice);
            result.add(caeAppDisPriceManager.saveOrUpdate(newCaeAppDisPrice));
        }
        return result;
    }

    /**
     * Deletes by id and returns the manager's result.
     */
    @AuditLog(description = "deleteCaeAppPrice",type = "update")
    public CaeAppPrice deleteCaeAppPrice(String caeAppPriceId){
        return caeAppPriceManager.delete(caeAppPriceId);
    }


    /**
     * Like createCaeAppPrice, this saves the argument without the lookup or copy step.
     */
    @AuditLog(description = "createAppServerModelPrice",type = "update")
    public AppServerModelPrice createAppServerModelPrice(AppServerModelPrice appServerModelPrice){
        return appServerModelPriceManager.saveOrUpdate(appServerModelPrice);
    }


    /**
     * Upsert keyed on (appServerModelId, groupId) rather than appId.
     */
    @AuditLog(description = "updateAppServerModelPrice",type = "update")
    public AppServerModelPrice updateAppServerModelPrice(AppServerModelPrice appServerModelPrice){
        if(appServerModelPrice.getId()==null || StringUtils.isEmpty(appServerModelPrice.getId())){
            // For appServerModelId "m1" and groupId "g2" the filter is
            // "appServerModelId#EQUAL#m1_&_groupId#EQUAL#g2".
            List<AppServerModelPrice> appServerModelPrices = appServerModelPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModelPrice.getAppServerModelId()
                    + "_&_" +"groupId#EQUAL#" + appServerModelPrice.getGroupId());
            if(appServerModelPrices.size()>0){
                appServerModelPrice.setId(appServerModelPrices.get(0).getId());
            }
        }

        AppServerModelPrice newPrice = appServerModelPriceManager.copyUpdateProps(appServerModelPrice);
        return appServerModelPriceManager.saveOrUpdate(newPrice);
    }

    /**
     * Same (appServerModelId, groupId) resolution, against AppServerModelDisPrice records.
     */
    @AuditLog(description = "updateAppServerModelDisPrice",type = "update")
    public AppServerModelDisPrice updateAppServerModelDisPrice(AppServerModelDisPrice appServerModelDisPrice){
        if(appServerModelDisPrice.getId()==null || StringUtils.isEmpty(appServerModelDisPrice.getId())){
            List<AppServerModelDisPrice> appServerModelDisPrices = appServerModelDisPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModelDisPrice.getAppServerModelId()
                    + "_&_" +"groupId#EQUAL#" + appServerModelDisPrice.getGroupId());
            if(appServerModelDisPrices.size()>0){
                appServerModelDisPrice.setId(appServerModelDisPrices.get(0).getId());
            }
        }

        AppServerModelDisPrice newPrice = appServerModelDisPriceManager.copyUpdateProps(appServerModelDisPrice);
        return appServerModelDisPriceManager.saveOrUpdate(newPrice);
    }

    /**
     * Batch form of updateAppServerModelPrice. Each element gets its own lookup and save.
     */
    @AuditLog(description = "batchUpdateAppServerModelPrice",type = "update")
    public List<AppServerModelPrice> batchUpdateAppServerModelPrice(List<AppServerModelPrice> appServerModelPrices){

        List<AppServerModelPrice> result = new ArrayList<AppServerModelPrice>();
        for(AppServerModelPrice appServerModelPrice: appServerModelPrices){
            if(appServerModelPrice.getId()==null || StringUtils.isEmpty(appServerModelPrice.getId())){
                List<AppServerModelPrice> target = appServerModelPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModelPrice.getAppServerModelId()
                        + "_&_" +"groupId#EQUAL#" + appServerModelPrice.getGroupId());
                if(target.size()>0){
                    appServerModelPrice.setId(target.get(0).getId());
                }
            }

            AppServerModelPrice newPrice = appServerModelPriceManager.copyUpdateProps(appServerModelPrice);
            result.add(appServerModelPriceManager.saveOrUpdate(newPrice));
        }
        return result;
    }

    /**
     * Batch form of updateAppServerModelDisPrice.
     */
    @AuditLog(description = "batchUpdateAppServerModelDisPrice",type = "update")
    public List<AppServerModelDisPrice> batchUpdateAppServerModelDisPrice(List<AppServerModelDisPrice> appServerModelDisPrices){

        List<AppServerModelDisPrice> result = new ArrayList<AppServerModelDisPrice>();
        for(AppServerModelDisPrice appServerModelDisPrice: appServerModelDisPrices){
            if(appServerModelDisPrice.getId()==null || StringUtils.isEmpty(appServerModelDisPrice.getId())){
                List<AppServerModelDisPrice> target = appServerModelDisPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModelDisPrice.getAppServerModelId()
                        + "_&_" +"groupId#EQUAL#" + appServerModelDisPrice.getGroupId());
                if(target.size()>0){
                    appServerModelDisPrice.setId(target.get(0).getId());
                }
            }

            AppServerModelDisPrice newPrice = appServerModelDisPriceManager.copyUpdateProps(appServerModelDisPrice);
            result.add(appServerModelDisPriceManager.saveOrUpdate(newPrice));
        }
        return result;
    }

    /**
     * Deletes by id and returns the manager's result.
     */
    @AuditLog(description = "deleteAppServerModelPrice",type = "update")
    public AppServerModelPrice deleteAppServerModelPrice(String appServerModelPriceId){
        return appServerModelPriceManager.delete(appServerModelPriceId);
    }


    /**
     * Saves the argument directly. Unlike the update method, there is no (virtualMachineModelId,
     * groupId) lookup.
     */
    @AuditLog(description = "createVirtualMachineModelPrice",type = "update")
    public VirtualMachineModelPrice createVirtualMachineModelPrice(VirtualMachineModelPrice virtualMachineModelPrice){
        return virtualMachineModelPriceManager.saveOrUpdate(virtualMachineModelPrice);
    }



    /**
     * Upsert keyed on (virtualMachineModelId, groupId). The first matching record supplies the id
     * when none is given.
     */
    @AuditLog(description = "updateVirtualMachineModelPrice",type = "update")
    public VirtualMachineModelPrice updateVirtualMachineModelPrice(VirtualMachineModelPrice virtualMachineModelPrice){
        if(virtualMachineModelPrice.getId()==null || StringUtils.isEmpty(virtualMachineModelPrice.getId())){
            // For virtualMachineModelId "v1" and groupId "g2" the filter is
            // "virtualMachineModelId#EQUAL#v1_&_groupId#EQUAL#g2".
            List<VirtualMachineModelPrice> vmPrices = virtualMachineModelPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + virtualMachineModelPrice.getVirtualMachineModelId()
                    + "_&_" +"groupId#EQUAL#" + virtualMachineModelPrice.getGroupId());
            if(vmPrices.size()>0){
                virtualMachineModelPrice.setId(vmPrices.get(0).getId());
            }
        }

        VirtualMachineModelPrice newVirtualMachineModelPrice = virtualMachineModelPriceManager.copyUpdateProps(virtualMachineModelPrice);
        return virtualMachineModelPriceManager.saveOrUpdate(newVirtualMachineModelPrice);
    }


    /**
     * Same (virtualMachineModelId, groupId) resolution, against VirtualMachineModelDisPrice
     * records.
     */
    @AuditLog(description = "updateVirtualMachineModelDisPrice",type = "update")
    public VirtualMachineModelDisPrice updateVirtualMachineModelDisPrice(VirtualMachineModelDisPrice virtualMachineModelDisPrice){
        if(virtualMachineModelDisPrice.getId()==null || StringUtils.isEmpty(virtualMachineModelDisPrice.getId())){
            List<VirtualMachineModelDisPrice> vmDisPrices = virtualMachineModelDisPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + virtualMachineModelDisPrice.getVirtualMachineModelId()
                    + "_&_" +"groupId#EQUAL#" + virtualMachineModelDisPrice.getGroupId());
            if(vmDisPrices.size()>0){
                virtualMachineModelDisPrice.setId(vmDisPrices.get(0).getId());
            }
        }

        VirtualMachineModelDisPrice newVirtualMachineModelDisPrice = virtualMachineModelDisPriceManager.copyUpdateProps(virtualMachineModelDisPrice);
        return virtualMachineModelDisPriceManager.saveOrUpdate(newVirtualMachineModelDisPrice);
    }


    /**
     * Batch form of updateVirtualMachineModelPrice. Saves happen one element at a time in list
     * order.
     */
    @AuditLog(description = "batchUpdateVirtualMachineModelPrice",type = "update")
    public List<VirtualMachineModelPrice> batchUpdateVirtualMachineModelPrice(List<VirtualMachineModelPrice> virtualMachineModelPrices){
        List<VirtualMachineModelPrice> result = new ArrayList<>();

        for(VirtualMachineModelPrice vmPrice: virtualMachineModelPrices){
            if(vmPrice.getId()==null || StringUtils.isEmpty(vmPrice.getId())){
                List<VirtualMachineModelPrice> target = virtualMachineModelPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + vmPrice.getVirtualMachineModelId()
                        + "_&_" +"groupId#EQUAL#" + vmPrice.getGroupId());
                if(target.size()>0){
                    vmPrice.setId(target.get(0).getId());
                }
            }

            VirtualMachineModelPrice newVmPrice = virtualMachineModelPriceManager.copyUpdateProps(vmPrice);
            result.add(virtualMachineModelPriceManager.saveOrUpdate(newVmPrice));
        }

        return result;
    }

    /**
     * Batch form of updateVirtualMachineModelDisPrice.
     */
    @AuditLog(description = "batchUpdateVirtualMachineModelDisPrice",type = "update")
    public List<VirtualMachineModelDisPrice> batchUpdateVirtualMachineModelDisPrice(List<VirtualMachineModelDisPrice> virtualMachineModelDisPrices){
        List<VirtualMachineModelDisPrice> result = new ArrayList<VirtualMachineModelDisPrice>();

        for(VirtualMachineModelDisPrice vmDisPrice: virtualMachineModelDisPrices){
            if(vmDisPrice.getId()==null || StringUtils.isEmpty(vmDisPrice.getId())){
                List<VirtualMachineModelDisPrice> target = virtualMachineModelDisPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + vmDisPrice.getVirtualMachineModelId()
                        + "_&_" +"groupId#EQUAL#" + vmDisPrice.getGroupId());
                if(target.size()>0){
                    vmDisPrice.setId(target.get(0).getId());
                }
            }

            VirtualMachineModelDisPrice newVmDisPrice = virtualMachineModelDisPriceManager.copyUpdateProps(vmDisPrice);
            result.add(virtualMachineModelDisPriceManager.saveOrUpdate(newVmDisPrice));
        }

        return result;
    }

    /**
     * Deletes by id and returns the manager's result.
     */
    @AuditLog(description = "deleteVirtualMachineModelPrice",type = "update")
    public VirtualMachineModelPrice deleteVirtualMachineModelPrice(String virtualMachineModelPriceId){
        return virtualMachineModelPriceManager.delete(virtualMachineModelPriceId);
    }


    /**
     * Saves the argument directly, with no (diskId, groupId) lookup and no copyUpdateProps.
     */
    @AuditLog(description = "createDiskPrice",type = "update")
    public DiskPrice createDiskPrice(DiskPrice diskPrice){
        return diskPriceManager.saveOrUpdate(diskPrice);
    }


    /**
     * Upsert keyed on (diskId, groupId). With no id, the first record matching both values
     * supplies it.
     */
    @AuditLog(description = "updateDiskPrice",type = "update")
    public DiskPrice updateDiskPrice(DiskPrice diskPrice){
        if(diskPrice.getId()==null || StringUtils.isEmpty(diskPrice.getId())){
            // For diskId "d1" and groupId "g2" the filter is "diskId#EQUAL#d1_&_groupId#EQUAL#g2".
            List<DiskPrice> vmPrices = diskPriceManager.getByFilter("diskId#EQUAL#" + diskPrice.getDiskId()
                    + "_&_" +"groupId#EQUAL#" + diskPrice.getGroupId());
            if(vmPrices.size()>0){
                diskPrice.setId(vmPrices.get(0).getId());
            }
        }

        DiskPrice newDiskPrice = diskPriceManager.copyUpdateProps(diskPrice);
        return diskPriceManager.saveOrUpdate(newDiskPrice);
    }


    /**
     * Same (diskId, groupId) resolution, against DiskDisPrice records.
     */
    @AuditLog(description = "updateDiskDisPrice",type = "update")
    public DiskDisPrice updateDiskDisPrice(DiskDisPrice diskDisPrice){
        if(diskDisPrice.getId()==null || StringUtils.isEmpty(diskDisPrice.getId())){
            List<DiskDisPrice> vmDisPrices = diskDisPriceManager.getByFilter("diskId#EQUAL#" + diskDisPrice.getDiskId()
                    + "_&_" +"groupId#EQUAL#" + diskDisPrice.getGroupId());
            if(vmDisPrices.size()>0){
                diskDisPrice.setId(vmDisPrices.get(0).getId());
            }
        }

        DiskDisPrice newDiskDisPrice = diskDisPriceManager.copyUpdateProps(diskDisPrice);
        return diskDisPriceManager.saveOrUpdate(newDiskDisPrice);
    }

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

	@AuditLog(description = "创建PhysicsServerPool", type = "update")
	public PhysicsServerPool createPhysicsServerPool(PhysicsServerPool pool)
	{
		return physicsServerPoolManager.saveOrUpdate(pool);
	}

	@AuditLog(description = "删除PhysicsServerPool", type = "update")
	public PhysicsServerPool deletePhysicsServerPool(String id)
	{
		return physicsServerPoolManager.delete(id);
	}

	@AuditLog(description = "编辑PhysicsServerPool", type = "update")
	public PhysicsServerPool updatePhysicsServerPool(PhysicsServerPool pool)
	{
		PhysicsServerPool newPool = physicsServerPoolManager.copyUpdateProps(pool);
		return physicsServerPoolManager.saveOrUpdate(newPool);
	}

	@AuditLog(description = "创建新的流程", type = "update")
	public BusinessFlow createBusinessFlow(BusinessFlow flow)
	{
		flow = businessFlowManager.saveOrUpdate(flow);
		try {
			ExternalOrder externalOrder = externalOrderManager.getById(flow.getExternalOrderId());
			User sale = userManager.getById(externalOrder.getSales());

			// 确定某个销售对应的服务团队
			// 1)	如果订单中没有选择服务人员，则为销售所在组中的所有服务管理员
			// 2)	如果订单中有选择服务人员，则为订单中选择的服务人员。
			List<User> serviceUsers = new ArrayList<User>();
			if(externalOrder.getService() != null && !externalOrder.getService().isEmpty()) {
				User serviceUser = userManager.getById(externalOrder.getService());
				serviceUsers.add(serviceUser);
			} else {
				serviceUsers = CloudUtils.getUsersWithRole("服务管理员", sale.getGroupId());
			}

			// 相关的邮件提醒
			// 提醒对象（抄送）：运营经理、以及订单的运营人员
			Set<String> operationEmails = new HashSet<String>();
			if(externalOrder.getOperationer() != null && !externalOrder.getOperationer().isEmpty()) {
				User operationUser = userManager.getById(externalOrder.getOperationer());
				if(operationUser.getEmail() != null && !operationUser.getEmail().isEmpty()) {
					operationEmails.add(operationUser.getEmail());
				}
			}
			List<User> operationUsers = CloudUtils.getUsersWithRole("运营经理");
			for(User operationUser : operationUsers){
				if(operationUser.getEmail() != null && !operationUser.getEmail().isEmpty()) {
					operationEmails.add(operationUser.getEmail());
				}
			}

			for(User report : serviceUsers) {
				if(report.getEmail() != null && !report.getEmail().isEmpty()){
					EmailTemplate.sendNewOrderNotify(
							report,
							sale,
							externalOrder,
							flow,
							operationEmails,
							new HashSet<String>(),
							null
					);
				}
			}
			MessageBuilder
					.MESSAGE("externalOrder.newOrder")
					.setTitleFormat(externalOrder.getCode())
					.setMessageFormat(externalOrder.getCode())
					.report(serviceUsers);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return flow;
	}

	@AuditLog(description = "编辑流程", type = "update")
	public BusinessFlow updateBusinessFlow(BusinessFlow flow)
	{
		BusinessFlow sourceFlow = businessFlowManager.getById(flow.getId());
		if((sourceFlow.getDeployer() == null && flow.getDeployer() != null) ||
				(flow.getDeployer() != null && flow.getDeployer().compareToIgnoreCase(sourceFlow.getDeployer()) != 0)) {
			//deployer 有变化
			ExternalOrder sourceOrder = externalOrderManager.getById(sourceFlow.getExternalOrderId());
			//通知服务人员、运营人员和部署人员
			List<User> reportUsers = new ArrayList<User>();
			reportUsers.add(userManager.getById(sourceOrder.getService()));
			reportUsers.add(userManager.getById(sourceOrder.getOperationer()));
			reportUsers.add(userManager.getById(flow.getDeployer()));
			JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
			User user = verifResult.getUser();
			//Email
			//1)    提醒对象（收件人）：	业务流程中相关人员
			//2)    提醒对象（抄送）：	操作人
			for(User report : reportUsers){
				if(report.getEmail() != null && !report.getEmail().isEmpty()) {
					HashSet<String> cc = new HashSet<String>();
					cc.add(user.getEmail());
					EmailTemplate.sendExternalOrderNotify(report, sourceOrder, report.getUsername(), flow, cc, new HashSet<String>(), null);
				}
			}
		}
		return businessFlowManager.saveOrUpdate(flow);
	}

	@AuditLog(description = "删除流程", type = "update")
	public BusinessFlow deleteBusinessFlow(String id)
	{
		return businessFlowManager.delete(id);
	}

	@AuditLog(description = "提交流程状态", type = "update")
	public BusinessFlow commitBusinessFlow(CommitFlowStateInput commit)
	{
		BusinessFlow flow = businessFlowManager.getById(commit.getFlowId());
		ExternalOrder order = externalOrderManager.getById(flow.getExternalOrderId());
		if(order.getService() == null || order.getService().isEmpty()){
			JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
			order.setService(verifResult.getUser().getId());
			order = externalOrderManager.saveOrUpdate(order);
		}
		return externalService.commitSyncState(commit.getFlowId(), commit.getUserId(), commit.getMessage(), commit.getExtra(), commit.getEvent());
	}

	@AuditLog(description = "创建Points", type = "update")
    public List<Points> createPoints(List<Points> points)
    {
    		List<Points> result = new ArrayList<>();
     		for (Points pointsBill: points) {
       			pointsManager.saveOrUpdate(pointsBill);
       			result.add(pointsBill);
       		}
    		return result;
    }

	@AuditLog(description = "更新Points", type = "update")
    public Points updatePoints(Points points)
    {
        Points newPoints = pointsManager.copyUpdateProps(points);
        return pointsManager.saveOrUpdate(newPoints);
    }

	@AuditLog(description = "删除Points", type = "update")
    public Points deletePoints(String id)
    {
		return pointsManager.delete(id);
    }

    @AuditLog(description = "创建Card", type = "update")
    public Card createCard(Card card)
    {
		return cardManager.saveOrUpdate(card);
    }

    @AuditLog(description = "更新Card", type = "update")
    public Card updateCard(Card card)
    {
    		if(card.getStatus().compareTo(CardStatus.REFUSE) == 0) {
    			String[] pointsIds = card.getPointsId().split(",");
    			for(String pointsId: pointsIds) {
    				Points points = pointsManager.getById(pointsId);
    				ExternalOrder order = externalOrderManager.getById(points.getOrderId());
        			Points rebackPoints = new Points();
        			rebackPoints.setPoints(points.getPoints());
        			rebackPoints.setDescri("订单" + order.getCode() + "积分提取失败，返回积分！");
        			rebackPoints.setRemark(card.getReason());
        			rebackPoints.setCreateTime(new Date());
        			rebackPoints.setAccount(points.getAccount());
        			
        			pointsManager.saveOrUpdate(rebackPoints);
        			
        			List<AccountPoints> accountPoints = accountPointsManager.getByFilter("targetId#EQUAL#"+points.getAccount());
        			AccountPoints account = accountPoints.get(0);
        			account.setPoints(account.getPoints()+points.getPoints());
        			accountPointsManager.saveOrUpdate(account);
    			}
     		}
    		Card newCard = cardManager.copyUpdateProps(card);
        return cardManager.saveOrUpdate(newCard);
    }

    @AuditLog(description = "创建账户积分", type = "update")
    public AccountPoints createAccountPoints(AccountPoints accountPoints)
    {
		List<AccountPoints> accounts = accountPointsManager.getByFilter("targetId#EQUAL#"+accountPoints.getTargetId());
		if(accounts.isEmpty()) {
			return accountPointsManager.saveOrUpdate(accountPoints);
		}else {
			AccountPoints account = accounts.get(0);
			account.setPoints(account.getPoints()+accountPoints.getPoints());
			return accountPointsManager.saveOrUpdate(account);
		}
    }
    
    @AuditLog(description = "更新账户积分", type = "update")
    public AccountPoints updateAccountPoints(String accountId, Double points){

        List<AccountPoints> accounts = accountPointsManager.getByFilter("targetId#EQUAL#"+accountId);
        AccountPoints account = accounts.get(0);
        account.setPoints(account.getPoints()-points);
        return accountPointsManager.saveOrUpdate(account);
    }

    @AuditLog(description = "创建PointsCharge", type = "update")
	public PointsCharge createPointsCharge(PointsCharge pointsCharge) {
		String today = DateUtil.formatDate(new Date(), "yyyyMMdd");
  		List<PointsCharge> pointsCharges = pointsChargeManager.getByFilter("code#LIKE#PC-" + DateUtil.formatDate(new Date(), "yyyyMMdd") + "%");
		pointsCharge.setCode("PC-" + today + StringUtils.leftPad(String.valueOf(pointsCharges.size() + 1), 4, "0"));

		try {
			String accountName = "";
			List<User> users = userManager.getByFilter("id#EQUAL#"+pointsCharge.getTargetId());
			List<Group> groups = groupManager.getByFilter("id#EQUAL#"+pointsCharge.getTargetId());


			if(users.size() > 0){
				accountName = users.get(0).getUsername();
			}
			if(groups.size() > 0 ){
				accountName = groups.get(0).getName();
			}
			//消息通知运营经理有新的积分充值申请。
			List<User> approvalUsers = CloudUtils.getUsersWithRole("运营经理");
			List<User> reportUsers = new ArrayList<>();
			reportUsers.addAll(approvalUsers);
			MessageBuilder
					.MESSAGE("charge.accountCharge")
					.setTitleFormat(accountName)
					.setMessageFormat(accountName, pointsCharge.getPoint(),pointsCharge.getCode())
					.report(reportUsers);

			for(User report : users){
				if(report.getEmail() != null && !report.getEmail().isEmpty()){
					EmailTemplate.sendChargeNotify(report, accountName, "积分", pointsCharge.getPoint(), pointsCharge.getCode(), new HashSet<>(), new HashSet<>() ,null);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return pointsChargeManager.saveOrUpdate(pointsCharge);
	}

	@AuditLog(description = "更新PointsCharge", type = "update")
	public PointsCharge updatePointsCharge(PointsCharge pointsCharge) {
		PointsCharge newPointsCharge = pointsChargeManager.copyUpdateProps(pointsCharge);
		return pointsChargeManager.saveOrUpdate(newPointsCharge);
	}

	@AuditLog(description = "删除PointsCharge", type = "update")
	public PointsCharge deletePointsCharge(String pointsChargeId) {
		return pointsChargeManager.delete(pointsChargeId);
	}

	@AuditLog(description = "审批PointsCharge", type = "update")
	public PointsCharge approvePointsCharge(String pointsChargeId, ApproveType approveType) {
		return pointsChargeManager.approvePointsCharge(pointsChargeId, approveType);
	}

	@AuditLog(description = "updateScriptView", type = "update")
	public ScriptView updateScriptView(ScriptView scriptView)
	{
		ScriptView newScriptView = scriptViewManager.copyUpdateProps(scriptView);
		return scriptViewManager.saveOrUpdate(newScriptView);
	}

	@AuditLog(description = "createScriptView", type = "update")
	public ScriptView createScriptView(ScriptView scriptView)
	{
		return scriptViewManager.saveOrUpdate(scriptView);
	}

	@AuditLog(description = "deleteScriptView", type = "update")
	public ScriptView deleteScriptView(String id)
	{
		return scriptViewManager.delete(id);
	}

	@AuditLog(description = "创建MailAccount", type = "update")
	public MailAccount createMailAccount(MailAccount mailAccount)
	{
		return mailAccountManager.saveOrUpdate(mailAccount);
	}

	@AuditLog(description = "删除MailAccount", type = "update")
	public MailAccount deleteMailAccount(String mailAccountId){
		return mailAccountManager.delete(mailAccountId);
	}

	@AuditLog(description = "更新MailAccount", type = "update")
	public MailAccount updateMailAccount(MailAccount mailAccount){
		MailAccount  newMailAccount = mailAccountManager.copyUpdateProps(mailAccount);
		return mailAccountManager.saveOrUpdate(newMailAccount);
	}

	@AuditLog(description = "创建RunStrategy", type = "update")
	public RunStrategy createRunStrategy(RunStrategy runStrategy)
	{
		return runStrategyManager.saveOrUpdate(runStrategy);
	}

	@AuditLog(description = "删除RunStrategy", type = "update")
	public RunStrategy deleteRunStrategy(String runStrategyId){
		return runStrategyManager.delete(runStrategyId);
	}

	@AuditLog(description = "更新RunStrategy", type = "update")
	public RunStrategy updateRunStrategy(RunStrategy runStrategy){
		RunStrategy  newRunStrategy= runStrategyManager.copyUpdateProps(runStrategy);
		return runStrategyManager.saveOrUpdate(newRunStrategy);
	}

	@AuditLog(description = "创建SaleStrategy", type = "update")
	public SaleStrategy createSaleStrategy(SaleStrategy saleStrategy)
	{
		return saleStrategyManager.saveOrUpdate(saleStrategy);
	}

	@AuditLog(description = "删除SaleStrategy", type = "update")
	public SaleStrategy deleteSaleStrategy(String saleStrategyId){
		return saleStrategyManager.delete(saleStrategyId);
	}

	@AuditLog(description = "更新SaleStrategy", type = "update")
	public SaleStrategy updateSaleStrategy(SaleStrategy saleStrategy){
		SaleStrategy newSaleStrategy = saleStrategyManager.copyUpdateProps(saleStrategy);
		return saleStrategyManager.saveOrUpdate(newSaleStrategy);
	}

	@AuditLog(description="创建workorder", type="update")
	public Workorder createWorkOrder(Workorder workorder){
		workorder.setNum(DateUtil.formatDate(new Date(), "yyyyMMddHHmmssSSS"));
		workorderManager.saveOrUpdate(workorder);
		return workorder;
	}

	@AuditLog(description="删除workorder", type="update")
	public Workorder deleteWorkOrder(String workorderId){
		return workorderManager.delete(workorderId);
	}

	@AuditLog(description="更新workorder", type="update")
	public Workorder updateWorkOrder(Workorder workorder){
		Workorder workorder_old = workorderManager.getById(workorder.getId());
		List<User> reportSolvers = new ArrayList<>();
		String solverStr = workorder.getSolver();
		if(!solverStr.isEmpty() && workorder_old.getSolver() != workorder.getSolver()){
			String[] solverArr = solverStr.split(",");
			for(String solver: solverArr){
				if(workorder_old.getSolver().indexOf(solver) == -1){
					User user = userManager.getById(solver);
					reportSolvers.add(user);
				}
			}
		}
		if(!reportSolvers.isEmpty()){
			MessageBuilder
					.MESSAGE("workorder.appoint")
					.setTitleFormat()
					.setMessageFormat(workorder.getNum())
					.report(reportSolvers);
			logger.info("工单 {} 已指派，已发送指派消息！", workorder.getNum());
		}

		List<User> reportCCs = new ArrayList<>();
		String ccStr = workorder.getCc();
		if(!ccStr.isEmpty() && workorder_old.getCc() != workorder.getCc()){
			String[] ccArr = ccStr.split(",");
			for(String cc: ccArr){
				if(workorder_old.getCc().indexOf(cc) == -1){
					User user = userManager.getById(cc);
					reportCCs.add(user);
				}
			}
		}
		if(!reportCCs.isEmpty()){
			MessageBuilder
					.MESSAGE("workorder.cc")
					.setTitleFormat()
					.setMessageFormat(workorder.getNum())
					.report(reportCCs);
			logger.info("工单 {} 已抄送，已发送抄送消息！", workorder.getNum());
		}
		Workorder newWorkorder = workorderManager.copyUpdateProps(workorder);
		return workorderManager.saveOrUpdate(newWorkorder);
	}

	@AuditLog(description="创建workorderdetail", type="update")
	public WorkorderDetail createWorkorderDetail(WorkorderDetail workorderDetail){
		workorderDetailManager.saveOrUpdate(workorderDetail);
		Workorder workorder = workorderManager.getById(workorderDetail.getWorkorderId());
		List<User> reportUsers = new ArrayList<>();
		String ccStr = workorder.getCc();
		if(!ccStr.isEmpty()){
			String[] ccArr = ccStr.split(",");
			for(String cc: ccArr){
				User user = userManager.getById(cc);
				reportUsers.add(user);
			}
		}
		String solverStr = workorder.getSolver();
		if(!solverStr.isEmpty()){
			String[] solverArr = solverStr.split(",");
			for(String solver: solverArr){
				User user = userManager.getById(solver);
				reportUsers.add(user);
			}
		}
		if(!reportUsers.isEmpty()){
			MessageBuilder
					.MESSAGE("workorder.replay")
					.setTitleFormat()
					.setMessageFormat(workorder.getNum())
					.report(reportUsers);
			logger.info("工单 {} 有新的回复信息，已发送收到回复消息！", workorder.getNum());
		}
		return workorderDetail;
	}

	@AuditLog(description="创建Process", type="update")
	public com.norvalio.main.api.model.process.Process createProcess(com.norvalio.main.api.model.process.Process process) {
		return processManager.saveOrUpdate(process);
	}

	@AuditLog(description="删除Process", type="update")
	public com.norvalio.main.api.model.process.Process deleteProcess(String processId) {
		return processManager.delete(processId);
	}

    @AuditLog(description = "更新Process", type = "update")
    public com.norvalio.main.api.model.process.Process updateProcess(com.norvalio.main.api.model.process.Process process) {
        com.norvalio.main.api.model.process.Process newProcess = processManager.copyUpdateProps(process);

        return processManager.saveOrUpdate(newProcess);
    }

    @AuditLog(description = "创建CloudNat", type = "update")
    public CloudNat createCloudNat(CloudNat cloudNat) {
        return cloudNatManager.saveOrUpdate(cloudNat);
    }

    @AuditLog(description = "部署CloudNat", type = "update")
    public CloudNat deployCloudNat(String cloudNatId) {
        CloudNat cloudNat = cloudNatManager.getById(cloudNatId);
        List<GroupNat> groupNats = groupNatManager.getByFilter("groupId#EQUAL#" + cloudNat.getGroupId());
        if (groupNats.size() > 0) {
            String cmd = systemConfig.getNatScript() + " add " + shellQuote(groupNats.get(0).getAddress()) + " " + shellQuote(cloudNat.getNatAddress()) + " " + shellQuote(cloudNat.getInnerAddress());
            try {
                SSHHelper.execCmd(cmd, groupNats.get(0).getUsername(), groupNats.get(0).getPassword(), groupNats.get(0).getAddress(), groupNats.get(0).getPort());
                cloudNat.setSyncTime(new Date());
                cloudNat = cloudNatManager.saveOrUpdate(cloudNat);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (cloudNat.getWiseServerId() != null && !cloudNat.getWiseServerId().isEmpty()) {
                WiseServer wiseServer = wiseServerManager.getById(cloudNat.getWiseServerId());
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
                if (bean != null) {
                    WiseOSHelper.CreateNatResult createNatResult = wiseOSHelper.createNat(AccessMode.MANAGE, wiseServer, bean.getAtoken(), cloudNat);
                    if (createNatResult != null) {
                        cloudNat.setRemoteNatId(createNatResult.getData().getId());
                        cloudNat = cloudNatManager.saveOrUpdate(cloudNat);
                    }
                }
            }
        }
        return cloudNat;
    }

    @AuditLog(description = "部署CloudNat", type = "update")
    public List<CloudNat> deployCloudNats(String groupId) {
        List<CloudNat> result = new ArrayList<>();
        List<GroupNat> groupNats = groupNatManager.getByFilter("groupId#EQUAL#" + groupId);
        if (groupNats.size() > 0) {
            List<CloudNat> cloudNats = cloudNatManager.getByFilter("groupId#EQUAL#" + groupId);
            for (CloudNat cloudNat : cloudNats) {
                if (cloudNat.getSyncTime() != null) {
                    //已经同步，跳过
                    continue;
                }
                String cmd = systemConfig.getNatScript() + " add " + shellQuote(groupNats.get(0).getAddress()) + " " + shellQuote(cloudNat.getNatAddress()) + " " + shellQuote(cloudNat.getInnerAddress());
                try {
                    SSHHelper.execCmd(cmd, groupNats.get(0).getUsername(), groupNats.get(0).getPassword(), groupNats.get(0).getAddress(), groupNats.get(0).getPort());
                    cloudNat.setSyncTime(new Date());
                    cloudNat = cloudNatManager.saveOrUpdate(cloudNat);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                if (cloudNat.getWiseServerId() != null && !cloudNat.getWiseServerId().isEmpty()) {
                    WiseServer wiseServer = wiseServerManager.getById(cloudNat.getWiseServerId());
                    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
                    if (bean != null) {
                        WiseOSHelper.CreateNatResult createNatResult = wiseOSHelper.createNat(AccessMode.MANAGE, wiseServer, bean.getAtoken(), cloudNat);
                        if (createNatResult != null) {
                            cloudNat.setRemoteNatId(createNatResult.getData().getId());
                            cloudNat = cloudNatManager.saveOrUpdate(cloudNat);
                        }
                    }
                }
                result.add(cloudNat);
            }
        }
        return result;
    }

    @AuditLog(description = "删除CloudNat", type = "update")
    public CloudNat deleteCloudNat(String cloudNatId) {
        CloudNat cloudNat = cloudNatManager.getById(cloudNatId);
        List<GroupNat> groupNats = groupNatManager.getByFilter("groupId#EQUAL#" + cloudNat.getGroupId());
        if (groupNats.size() > 0) {
            if (cloudNat.getSyncTime() != null) {
                String cmd = systemConfig.getNatScript() + " del " + shellQuote(groupNats.get(0).getAddress()) + " " + shellQuote(cloudNat.getNatAddress()) + " " + shellQuote(cloudNat.getInnerAddress());
                try {
                    SSHHelper.execCmd(cmd, groupNats.get(0).getUsername(), groupNats.get(0).getPassword(), groupNats.get(0).getAddress(), groupNats.get(0).getPort());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (cloudNat.getWiseServerId() != null && !cloudNat.getWiseServerId().isEmpty() && cloudNat.getRemoteNatId() != null) {
                    WiseServer wiseServer = wiseServerManager.getById(cloudNat.getWiseServerId());
                    WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
                    if (bean != null) {
                        wiseOSHelper.deleteNat(AccessMode.MANAGE, wiseServer, bean.getAtoken(), cloudNat.getRemoteNatId());
                    }
                }
            }
        }
        return cloudNatManager.delete(cloudNatId);
    }

    @AuditLog(description = "更新CloudNat", type = "update")
    public CloudNat updateCloudNat(CloudNat cloudNat) {
        CloudNat newCloudNat = cloudNatManager.copyUpdateProps(cloudNat);

        return cloudNatManager.saveOrUpdate(newCloudNat);
    }

    @AuditLog(description = "创建GroupNat", type = "update")
    public GroupNat createGroupNat(GroupNat groupNat) {
        return groupNatManager.saveOrUpdate(groupNat);
    }

    @AuditLog(description = "删除GroupNat", type = "update")
    public GroupNat deleteGroupNat(String groupNatId) {
        return groupNatManager.delete(groupNatId);
    }

    @AuditLog(description = "更新GroupNat", type = "update")
    public GroupNat updateGroupNat(GroupNat groupNat) {
        GroupNat newGroupNat = groupNatManager.copyUpdateProps(groupNat);

        return groupNatManager.saveOrUpdate(newGroupNat);
    }

    @AuditLog(description = "创建onlineOrder", type = "update")
    public OnlineOrder createOnlineOrder(OnlineOrder onlineOrder) {
        String today = DateUtil.formatDate(new Date(), "yyyyMMdd");
        List<OnlineOrder> onlineOrders = onlineOrderManager.getByFilter("orderNo#LIKE#SO-" + DateUtil.formatDate(new Date(), "yyyyMMdd") + "%");
        onlineOrder.setOrderNo("SO-" + today + StringUtils.leftPad(String.valueOf(onlineOrders.size() + 1), 4, "0"));
        return onlineOrderManager.saveOrUpdate(onlineOrder);
    }

    @AuditLog(description = "删除OnlineOrder", type = "update")
    public OnlineOrder deleteOnlineOrder(String onlineOrderId) {
        return onlineOrderManager.delete(onlineOrderId);
    }

    @AuditLog(description = "更新OnlineOrder", type = "update")
    public OnlineOrder updateOnlineOrder(OnlineOrder onlineOrder) {
        OnlineOrder newOnlineOrder = onlineOrderManager.copyUpdateProps(onlineOrder);

        return onlineOrderManager.saveOrUpdate(newOnlineOrder);
    }

    @AuditLog(description = "创建onlineAdmin", type = "update")
    public OnlineAdmin createOnlineAdmin(OnlineAdmin onlineAdmin) {
        List<OnlineAdmin> existAdmins = onlineAdminManager.getByFilter("username#EQUAL#" + onlineAdmin.getUsername());
        if (existAdmins.size() > 0) {
            return null;
        }
        onlineAdmin.setPlatpwd(onlineAdmin.getPassword());

        String password = passwordService.encryptPassword(onlineAdmin.getPassword());
        onlineAdmin.setPassword(password);
        onlineAdmin = onlineAdminManager.saveOrUpdate(onlineAdmin);

        List<Group> groups = groupManager.getByFilter("name#EQUAL#在线管理域");
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#在线设备业务");

        Group group = null;
        Org org = null;
        if (groups.size() >= 1) {
            group = groups.get(0);
            List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门" + "_&_" + "groupId#EQUAL#" + group.getId());
            org = orgs.get(0);
        } else {
            //生成group
            group = new Group();
            group.setName("在线管理域");
            group.setPreferArrearage(false);
            group.setAddomain("cloud.com");
            group.setPropCloud(false);
            group.setPrivateLine(false);
            group.setAccountType("global");
            group.setDescri("");
            group.setRsystem(true);
            group.setCreateTime(new Date());
            group = groupManager.saveOrUpdate(group);

            //添加在线设备业务至在线管理域
            if (businesses.size() == 1) {
                GroupBus groupBus = new GroupBus(group.getId(), businesses.get(0).getId());
                groupBusManager.saveOrUpdate(groupBus);
            }

            //创建组织根目录
            List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门" + "_&_" + "groupId#EQUAL#" + group.getId());
            if (orgs.size() == 0) {
                org = new Org();
                org.setCreateTime(new Date());
                //设置groupid
                org.setGroupId(group.getId());
                org.setManager("");
                org.setName("根部门");
                org.setOrgPath(OrgUtil.generateOrgPath(null));
                org.setParent(null);
                org.setRsystem(true);
                org.setUpdateTime(new Date());
                org = orgManager.saveOrUpdate(org);
            }
        }

        //生成用户
        User user = new User();
        user.setId(onlineAdmin.getId());
        user.setUsername(onlineAdmin.getUsername());
        user.setAlias(onlineAdmin.getUsername());
        user.setEmail("");
        user.setFirstLogin(true);
        user.setDeleted(false);
        user.setCreateTime(new Date());
        user.setLocked(false);
        user.setPhone("");
        user.setOrgId(org.getId());
        user.setGroupId(group.getId());
        user.setPassword(passwordService.encryptPassword(onlineAdmin.getPlatpwd()));
        user.setPlatpwd(onlineAdmin.getPlatpwd());
        user.setPasswordUpdateTime(System.currentTimeMillis());
        user.setSalt("");
        user.setSetting("");
        user.setUpdateTime(new Date());
        user = userManager.saveOrUpdate(user);

        //分配管理权限
        List<Role> roles = roleManager.getByFilter("businessId#EQUAL#" + businesses.get(0).getId() + "_&_" + "name#EQUAL#" + "在线设备管理员");
        UserRole userRole = new UserRole(user.getId(), roles.get(0).getId());
        userRole = userRoleManager.saveOrUpdate(userRole);

        return onlineAdmin;
    }

    @AuditLog(description = "删除OnlineAdmin", type = "update")
    public OnlineAdmin deleteOnlineAdmin(String onlineAdminId) {
        User user = userManager.getById(onlineAdminId);
        if (user != null) {
            List<UserRole> userRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
            userRoleManager.deleteAll(userRoles);
            userManager.delete(onlineAdminId);
        }
        return onlineAdminManager.delete(onlineAdminId);
    }

    @AuditLog(description = "更新OnlineAdmin", type = "update")
    public OnlineAdmin updateOnlineAdmin(OnlineAdmin onlineAdmin) {
        onlineAdmin.setPlatpwd(onlineAdmin.getPassword());

        String password = passwordService.encryptPassword(onlineAdmin.getPassword());
        onlineAdmin.setPassword(password);

        //更新平台用户account对应的用户名和密码
        User user = userManager.getById(onlineAdmin.getId());
        if (user != null) {
            user.setUsername(onlineAdmin.getUsername());
            user.setAlias(onlineAdmin.getUsername());
            user.setPassword(password);
            user.setPlatpwd(onlineAdmin.getPlatpwd());
            user = userManager.saveOrUpdate(user);
        }

        OnlineAdmin newOnlineAdmin = onlineAdminManager.copyUpdateProps(onlineAdmin);

        return onlineAdminManager.saveOrUpdate(newOnlineAdmin);
    }

    @AuditLog(description = "创建onlineServer", type = "update")
    public OnlineServer createOnlineServer(OnlineServer onlineServer) {
        return onlineServerManager.saveOrUpdate(onlineServer);
    }

    @AuditLog(description = "删除OnlineServer", type = "update")
    public OnlineServer deleteOnlineServer(String onlineServerId) {
        return onlineServerManager.delete(onlineServerId);
    }

    @AuditLog(description = "更新OnlineServer", type = "update")
    public OnlineServer updateOnlineServer(OnlineServer onlineServer) {
        OnlineServer newOnlineServer = onlineServerManager.copyUpdateProps(onlineServer);

        return onlineServerManager.saveOrUpdate(newOnlineServer);
    }

    @AuditLog(description = "创建onlineUser", type = "update")
    public OnlineUser createOnlineUser(OnlineUser onlineUser) {
        onlineUser.setPlatpwd(onlineUser.getPassword());

        String password = passwordService.encryptPassword(onlineUser.getPassword());
        onlineUser.setPassword(password);
        onlineUser = onlineUserManager.saveOrUpdate(onlineUser);

        OnlineServer server = onlineServerManager.getById(onlineUser.getOnlineServerId());
        OnlineServerModel serverModel = onlineServerModelManager.getById(server.getModelId());

        OnlineVm onlineVm = new OnlineVm();
        onlineVm.setOnlineUserId(onlineUser.getId());
        onlineVm.setVmname(onlineUser.getUsername() + "-vm");
        onlineVm.setCpucore(serverModel.getVcpu());
        onlineVm.setMemory(serverModel.getVmem());
        onlineVm.setDisk(serverModel.getVdisk());
        onlineVm.setDisk(serverModel.getVdisk());
        onlineVm.setGpupv(serverModel.getVgpu());
        onlineVm.setOnlineServerId(onlineUser.getOnlineServerId());
        onlineVm.setOrderId(server.getOrderId());
        onlineVm.setDeployPercent(onlineUser.getDeployPercent());
        onlineVm.setDeployState(onlineUser.getDeployState());
        onlineVm.setDeployMsg(onlineUser.getDeployMsg());
        onlineVm.setAction("create");
        onlineVm = onlineVmManager.saveOrUpdate(onlineVm);

        return onlineUser;
    }

    @AuditLog(description = "删除OnlineUser", type = "update")
    public OnlineUser deleteOnlineUser(String onlineUserId) {
        return onlineUserManager.delete(onlineUserId);
    }

    @AuditLog(description = "更新OnlineUser", type = "update")
    public OnlineUser updateOnlineUser(OnlineUser onlineUser) {
        if (onlineUser.getPassword() != null) {
            onlineUser.setPlatpwd(onlineUser.getPassword());

            String password = passwordService.encryptPassword(onlineUser.getPassword());
            onlineUser.setPassword(password);
        }

        if ("delete".equalsIgnoreCase(onlineUser.getAction())) {
            List<OnlineVm> onlineVms = onlineVmManager.getByFilter("onlineUserId#EQUAL#" + onlineUser.getId());
            for (OnlineVm vm : onlineVms) {
                vm.setAction("delete");
                onlineVmManager.saveOrUpdate(vm);
            }
        }

        OnlineUser newOnlineUser = onlineUserManager.copyUpdateProps(onlineUser);

        return onlineUserManager.saveOrUpdate(newOnlineUser);
    }

    @AuditLog(description = "创建onlineServerModel", type = "update")
    public OnlineServerModel createOnlineServerModel(OnlineServerModel onlineServerModel) {
        return onlineServerModelManager.saveOrUpdate(onlineServerModel);
    }

    @AuditLog(description = "删除OnlineServerModel", type = "update")
    public OnlineServerModel deleteOnlineServerModel(String onlineServerModelId) {
        return onlineServerModelManager.delete(onlineServerModelId);
    }

    @AuditLog(description = "更新OnlineServerModel", type = "update")
    public OnlineServerModel updateOnlineServerModel(OnlineServerModel onlineServerModel) {
        OnlineServerModel newOnlineServerModel = onlineServerModelManager.copyUpdateProps(onlineServerModel);

        return onlineServerModelManager.saveOrUpdate(newOnlineServerModel);
    }

    @AuditLog(description = "创建OrderUser", type = "update")
    public OrderUser createOrderUser(OrderUser orderUser) {
        return orderUserManager.saveOrUpdate(orderUser);
    }

    @AuditLog(description = "更新OrderUser", type = "update")
    public OrderUser updateOrderUser(OrderUser orderUser) {
        OrderUser newOrderUser = orderUserManager.copyUpdateProps(orderUser);

        return orderUserManager.saveOrUpdate(newOrderUser);
    }

    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

	@AuditLog(description = "删除OrderUser", type = "update")
	public OrderUser deleteOrderUser(String orderUserId) {
		// 删除关联app
		List<OrderUserApp> orderUserApps = orderUserAppManager.getByFilter("orderUserId#EQUAL#" + orderUserId);
		orderUserAppManager.deleteAll(orderUserApps);

		// 删除关联bind
		List<OrderUserBind> orderUserBinds = orderUserBindManager.getByFilter("orderUserId#EQUAL#" + orderUserId);
		orderUserBindManager.deleteAll(orderUserBinds);

		// 删除关联disk
		List<OrderUserDisk> orderUserDisks = orderUserDiskManager.getByFilter("orderUserId#EQUAL#" + orderUserId);
		orderUserDiskManager.deleteAll(orderUserDisks);

		// 删除关联localDisk
		List<OrderUserLocalDisk> orderUserLocalDisks = orderUserLocalDiskManager.getByFilter("orderUserId#EQUAL#" + orderUserId);
		orderUserLocalDiskManager.deleteAll(orderUserLocalDisks);

		// 删除关联Optimize
		List<OrderUserOptimize> orderUserOptimizes = orderUserOptimizeManager.getByFilter("orderUserId#EQUAL#" + orderUserId);
		orderUserOptimizeManager.deleteAll(orderUserOptimizes);

		// 删除关联PhysicsServerModel
		List<OrderUserPhysicsServerModel> orderUserPhysicsServerModels = orderUserPhysicsServerModelManager.getByFilter("orderUserId#EQUAL#" + orderUserId);
		orderUserPhysicsServerModelManager.deleteAll(orderUserPhysicsServerModels);

		// 删除关联orderUserVm
		List<OrderUserVm> orderUserVms = orderUserVmManager.getByFilter("orderUserId#EQUAL#" + orderUserId);
		orderUserVmManager.deleteAll(orderUserVms);

		// 删除关联link
		List<OrderUserLink> orderUserLinks = orderUserLinkManager.getByFilter("orderUserId#EQUAL#" + orderUserId);
		orderUserLinkManager.deleteAll(orderUserLinks);

		return orderUserManager.delete(orderUserId);
	}

	@AuditLog(description = "创建OrderCharge", type = "update")
	public OrderCharge createOrderCharge(OrderCharge orderCharge){
		return orderChargeManager.saveOrUpdate(orderCharge);
	}

	@AuditLog(description = "更新OrderCharge", type = "update")
	public OrderCharge updateOrderCharge(OrderCharge orderCharge){
		OrderCharge newOrderCharge = orderChargeManager.copyUpdateProps(orderCharge);
		return orderChargeManager.saveOrUpdate(newOrderCharge);
	}

	@AuditLog(description = "删除OrderCharge", type = "update")
	public OrderCharge deleteOrderCharge(String orderChargeId){
		return orderChargeManager.delete(orderChargeId);
	}

	@AuditLog(description = "创建OrderChargeDetail", type = "update")
	public OrderChargeDetail createOrderChargeDetail(OrderChargeDetail orderChargeDetail){
		return orderChargeDetailManager.saveOrUpdate(orderChargeDetail);
	}

	@AuditLog(description = "更新OrderChargeDetail", type = "update")
	public OrderChargeDetail updateOrderChargeDetail(OrderChargeDetail orderChargeDetail){
		OrderChargeDetail newOrderChargeDetail = orderChargeDetailManager.copyUpdateProps(orderChargeDetail);
		return orderChargeDetailManager.saveOrUpdate(newOrderChargeDetail);
	}

	@AuditLog(description = "删除OrderChargeDetail", type = "update")
	public OrderChargeDetail deleteOrderChargeDetail(String orderChargeDetailId){
		return orderChargeDetailManager.delete(orderChargeDetailId);
	}

	@AuditLog(description = "创建OrderUserResource", type = "update")
	public OrderUserResource createOrderUserResource(OrderUserResource orderUserResource){
		return orderUserResourceManager.saveOrUpdate(orderUserResource);
	}

	@AuditLog(description = "更新OrderUserResource", type = "update")
	public OrderUserResource updateOrderUserResource(OrderUserResource orderUserResource){
		OrderUserResource newOrderUserResource = orderUserResourceManager.copyUpdateProps(orderUserResource);
		return orderUserResourceManager.saveOrUpdate(newOrderUserResource);
	}

	@AuditLog(description = "删除OrderUserResource", type = "update")
	public OrderUserResource deleteOrderUserResource(String orderUserResourceId){
		return orderUserResourceManager.delete(orderUserResourceId);
	}

	@AuditLog(description = "创建OrderUserApp", type = "update")
	public OrderUserApp createOrderUserApp(OrderUserApp orderUserApp){
		return orderUserAppManager.saveOrUpdate(orderUserApp);
	}

	@AuditLog(description = "更新OrderUserApp", type = "update")
	public OrderUserApp updateOrderUserApp(OrderUserApp orderUserApp){
		OrderUserApp newOrderUserApp = orderUserAppManager.copyUpdateProps(orderUserApp);
		return orderUserAppManager.saveOrUpdate(newOrderUserApp);
	}

	@AuditLog(description = "删除OrderUserApp", type = "update")
	public OrderUserApp deleteOrderUserApp(String orderUserAppId){
		return orderUserAppManager.delete(orderUserAppId);
	}

	@AuditLog(description = "创建OrderUserBind", type = "update")
	public OrderUserBind createOrderUserBind(OrderUserBind orderUserBind){
		return orderUserBindManager.saveOrUpdate(orderUserBind);
	}

	@AuditLog(description = "更新OrderUserBind", type = "update")
	public OrderUserBind updateOrderUserBind(OrderUserBind orderUserBind){
		OrderUserBind newOrderUserBind = orderUserBindManager.copyUpdateProps(orderUserBind);
		return orderUserBindManager.saveOrUpdate(newOrderUserBind);
	}

	@AuditLog(description = "删除OrderUserBind", type = "update")
	public OrderUserBind deleteOrderUserBind(String orderUserBindId){
		return orderUserBindManager.delete(orderUserBindId);
	}

	@AuditLog(description = "创建OrderUserDisk", type = "update")
	public OrderUserDisk createOrderUserDisk(OrderUserDisk orderUserDisk){
		return orderUserDiskManager.saveOrUpdate(orderUserDisk);
	}

	@AuditLog(description = "更新OrderUserDisk", type = "update")
	public OrderUserDisk updateOrderUserDisk(OrderUserDisk orderUserDisk){
		OrderUserDisk newOrderUserDisk = orderUserDiskManager.copyUpdateProps(orderUserDisk);
		return orderUserDiskManager.saveOrUpdate(newOrderUserDisk);
	}

	@AuditLog(description = "删除OrderUserDisk", type = "update")
	public OrderUserDisk deleteOrderUserDisk(String orderUserDiskId){
		return orderUserDiskManager.delete(orderUserDiskId);
	}

	@AuditLog(description = "创建OrderUserLocalDisk", type = "update")
	public OrderUserLocalDisk createOrderUserLocalDisk(OrderUserLocalDisk orderUserLocalDisk){
		return orderUserLocalDiskManager.saveOrUpdate(orderUserLocalDisk);
	}

	@AuditLog(description = "更新OrderUserLocalDisk", type = "update")
	public OrderUserLocalDisk updateOrderUserLocalDisk(OrderUserLocalDisk orderUserLocalDisk){
		OrderUserLocalDisk newOrderUserLocalDisk = orderUserLocalDiskManager.copyUpdateProps(orderUserLocalDisk);
		return orderUserLocalDiskManager.saveOrUpdate(newOrderUserLocalDisk);
	}

	@AuditLog(description = "删除OrderUserLocalDisk", type = "update")
	public OrderUserLocalDisk deleteOrderUserLocalDisk(String orderUserLocalDiskId){
		return orderUserLocalDiskManager.delete(orderUserLocalDiskId);
	}

	@AuditLog(description = "创建OrderUserOptimize", type = "update")
	public OrderUserOptimize createOrderUserOptimize(OrderUserOptimize orderUserOptimize){
		return orderUserOptimizeManager.saveOrUpdate(orderUserOptimize);
	}

	@AuditLog(description = "更新OrderUserOptimize", type = "update")
	public OrderUserOptimize updateOrderUserOptimize(OrderUserOptimize orderUserOptimize){
		OrderUserOptimize newOrderUserOptimize = orderUserOptimizeManager.copyUpdateProps(orderUserOptimize);
		return orderUserOptimizeManager.saveOrUpdate(newOrderUserOptimize);
	}

	@AuditLog(description = "删除OrderUserOptimize", type = "update")
	public OrderUserOptimize deleteOrderUserOptimize(String orderUserOptimizeId){
		return orderUserOptimizeManager.delete(orderUserOptimizeId);
	}

	@AuditLog(description = "创建OrderUserPhysicsServerModel", type = "update")
	public OrderUserPhysicsServerModel createOrderUserPhysicsServerModel(OrderUserPhysicsServerModel orderUserPhysicsServerModel){
		return orderUserPhysicsServerModelManager.saveOrUpdate(orderUserPhysicsServerModel);
	}

	@AuditLog(description = "更新OrderUserPhysicsServerModel", type = "update")
	public OrderUserPhysicsServerModel updateOrderUserPhysicsServerModel(OrderUserPhysicsServerModel orderUserPhysicsServerModel){
		OrderUserPhysicsServerModel newOrderUserPhysicsServerModel = orderUserPhysicsServerModelManager.copyUpdateProps(orderUserPhysicsServerModel);
		return orderUserPhysicsServerModelManager.saveOrUpdate(newOrderUserPhysicsServerModel);
	}

	@AuditLog(description = "删除OrderUserPhysicsServerModel", type = "update")
	public OrderUserPhysicsServerModel deleteOrderUserPhysicsServerModel(String orderUserPhysicsServerModelId){
		return orderUserPhysicsServerModelManager.delete(orderUserPhysicsServerModelId);
	}

	@AuditLog(description = "创建OrderUserVm", type = "update")
	public OrderUserVm createOrderUserVm(OrderUserVm orderUserVm){
		return orderUserVmManager.saveOrUpdate(orderUserVm);
	}

	@AuditLog(description = "更新OrderUserVm", type = "update")
	public OrderUserVm updateOrderUserVm(OrderUserVm orderUserVm){
		OrderUserVm newOrderUserVm = orderUserVmManager.copyUpdateProps(orderUserVm);
		return orderUserVmManager.saveOrUpdate(newOrderUserVm);
	}

	@AuditLog(description = "删除OrderUserVm", type = "update")
	public OrderUserVm deleteOrderUserVm(String orderUserVmId){
		return orderUserVmManager.delete(orderUserVmId);
	}

	@AuditLog(description = "创建ShareModel", type = "update")
	public ShareModel createShareModel(ShareModel shareModel){
		return shareModelManager.saveOrUpdate(shareModel);
	}

	@AuditLog(description = "更新ShareModel", type = "update")
	public ShareModel updateShareModel(ShareModel shareModel){
		ShareModel newShareModel =  shareModelManager.copyUpdateProps(shareModel);
		return shareModelManager.saveOrUpdate(newShareModel);
	}

	@AuditLog(description = "删除ShareModel", type = "update")
	public ShareModel deleteShareModel(String shareModelId){
		ShareModel shareModel = shareModelManager.getById(shareModelId);
		return shareModelManager.delete(shareModelId);
	}

	@AuditLog(description = "创建ModelTree", type = "update")
	public ModelTree createModelTree(ModelTree modelTree){
		return modelTreeManager.saveOrUpdate(modelTree);
	}

	@AuditLog(description = "更新ModelTree", type = "update")
	public ModelTree updateModelTree(ModelTree modelTree){
		ModelTree newModelTree =  modelTreeManager.copyUpdateProps(modelTree);
		return modelTreeManager.saveOrUpdate(newModelTree);
	}

	@AuditLog(description = "删除ModelTree", type = "update")
	public ModelTree deleteModelTree(String modelTreeId){
		List<ShareModel> shareModels = shareModelManager.getByFilter("globalTreeId#EQUAL#"+modelTreeId);
		if(shareModels.size() > 0){
			return null;
		}
		shareModels = shareModelManager.getByFilter("groupTreeId#EQUAL#"+modelTreeId);
		if(shareModels.size() > 0){
			return null;
		}
		List<ModelTree> modelTrees = modelTreeManager.getByFilter("parentId#EQUAL#"+modelTreeId);
		if(modelTrees.size() > 0){
			return null;
		}
		return modelTreeManager.delete(modelTreeId);
	}

	@AuditLog(description = "设置需审批组用户", type = "update")
	public DownloadUser setDownloadUsers(DownloadUser downloadUser){
		List<DownloadUser> downloadUsers = downloadUserManager.getByFilter("groupId#EQUAL#"+downloadUser.getGroupId());
		if(downloadUsers.size() > 0){
			DownloadUser downloadUser1 = downloadUsers.get(0);
			downloadUser1.setUserNames(downloadUser.getUserNames());
			return downloadUserManager.saveOrUpdate(downloadUser1);
		}else {
			return downloadUserManager.saveOrUpdate(downloadUser);
		}
	}

	@AuditLog(description = "创建AutoDemo", type = "update")
	public AutoDemo createAutoDemo(AutoDemo autoDemo){
		return autoDemoManager.saveOrUpdate(autoDemo);
	}

	@AuditLog(description = "更新AutoDemo", type = "update")
	public AutoDemo updateAutoDemo(AutoDemo autoDemo){
		if(DateTime.now().getMillis() < autoDemo.getEndTime().getTime()){
			autoDemo.setHasDestroy(false);
		}
		AutoDemo newAutoDemo = autoDemoManager.copyUpdateProps(autoDemo);
		autoDemo = autoDemoManager.saveOrUpdate(newAutoDemo);
		return autoDemo;
	}

	@AuditLog(description = "删除AutoDemo", type = "update")
	public AutoDemo deleteAutoDemo(String autoDemoId){
		AutoDemo autoDemo = autoDemoManager.getById(autoDemoId);
		autoDemoManager.ensureAccountRelease(autoDemo);
		return autoDemoManager.delete(autoDemoId);
	}

	@AuditLog(description = "同步WiseServer配置", type = "update")
	public List<WiseServerConfig> syncWiseServerConfigs(String wiseServerId){
		WiseServer server = wiseServerManager.getById(wiseServerId);
		WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,server, server.getUsername(), server.getPassword());
		if(bean != null){
			WiseOSHelper.WiseServerConfigResult result = wiseOSHelper.getWiseServerConfigs(AccessMode.MANAGE,server,bean.getAtoken());
			if(result.isSuccess()){
				List<WiseOSHelper.WiseServerConfigItem> wiseServerConfigItems = result.getData();
				List<WiseServerConfig> wiseServerConfigs = wiseServerConfigManager.getWiseServerConfigs(server.getId());
				wiseServerConfigManager.deleteAll(wiseServerConfigs);
				for (WiseOSHelper.WiseServerConfigItem configItem : wiseServerConfigItems) {
					WiseServerConfig wiseServerConfig = new WiseServerConfig();
					wiseServerConfig.setCategory(configItem.getCategory());
					wiseServerConfig.setLeaf(configItem.getLeaf());
					wiseServerConfig.setEditable(configItem.getEditable());
					wiseServerConfig.setName(configItem.getName());
					wiseServerConfig.setTag(configItem.getTag());
					wiseServerConfig.setDescription(configItem.getDescription());
					wiseServerConfig.setParentid(null);
					wiseServerConfig.setValue(configItem.getValue().toString());
					wiseServerConfig.setWiseServerId(wiseServerId);
					wiseServerConfig =wiseServerConfigManager.saveOrUpdate(wiseServerConfig);
					for (WiseOSHelper.WiseServerConfigItem subConfigItem : configItem.getChildren()) {
						WiseServerConfig subWiseServerConfig = new WiseServerConfig();
						subWiseServerConfig.setCategory(subConfigItem.getCategory());
						subWiseServerConfig.setLeaf(subConfigItem.getLeaf());
						subWiseServerConfig.setEditable(subConfigItem.getEditable());
						subWiseServerConfig.setName(subConfigItem.getName());
						subWiseServerConfig.setTag(subConfigItem.getTag());
						subWiseServerConfig.setDescription(subConfigItem.getDescription());
						subWiseServerConfig.setParentid(wiseServerConfig.getId());
						subWiseServerConfig.setValue(subConfigItem.getValue().toString());
						subWiseServerConfig.setWiseServerId(wiseServerId);
						subWiseServerConfig =wiseServerConfigManager.saveOrUpdate(subWiseServerConfig);
					}
				}
			}
		}
		return wiseServerConfigManager.getWiseServerConfigs(server.getId());
	}

    @AuditLog(description = "更新用户个性化设置", type = "update")
    public UserSetting updateUserSetting(UserSetting userSetting) {
        if (userSetting.getId() != null && !StringUtils.isEmpty(userSetting.getId())) {
            return this.userSettingManager.saveOrUpdate(userSetting);
        } else {
            UserSetting userSettingNew = new UserSetting();
            userSettingNew.setSetting(userSetting.getSetting());
            userSettingNew.setUserId(userSetting.getUserId());
            userSettingNew.setOpen(userSetting.getOpen());
            userSettingManager.saveOrUpdate(userSettingNew);
            return userSettingNew;
        }
    }

    @AuditLog(description = "批量更新用户个性化设置", type = "update")
    public String updateUserSettingBatch(String groupId, String setting, Boolean open) {
        List<User> users = userManager.getByFilter("groupId#EQUAL#" + groupId);
        users.forEach(user -> {
            List<UserSetting> userSettings = userSettingManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_setting#EQUAL#" + setting);
            if (userSettings.size() > 0) {
                UserSetting userSetting = userSettings.get(0);
                userSetting.setOpen(open);
                userSettingManager.saveOrUpdate(userSetting);
            } else {
                UserSetting userSettingNew = new UserSetting();
                userSettingNew.setSetting(SettingType.valueOf(setting));
                userSettingNew.setOpen(open);
                userSettingNew.setUserId(user.getId());
                userSettingManager.saveOrUpdate(userSettingNew);
            }
        });
        return groupId;
    }

    @AuditLog(description = "创建Profile", type = "update")
    public Profile createProfile(Profile profile) {
        return this.profileManager.saveOrUpdate(profile);
    }

    @AuditLog(description = "更新Profile", type = "update")
    public Profile updateProfile(Profile profile) {
        Profile newProfile = this.profileManager.copyUpdateProps(profile);
        profile = profileManager.saveOrUpdate(newProfile);
        return profile;
    }

    @AuditLog(description = "删除Profile", type = "update")
    public Profile deleteProfile(String profileId) {
        return this.profileManager.delete(profileId);
    }

    @AuditLog(description = "创建AppLicenseModel", type = "update")
    public AppLicenseModel createAppLicenseModel(AppLicenseModel appLicenseModel) {
        return this.appLicenseModelManager.saveOrUpdate(appLicenseModel);
    }

    @AuditLog(description = "更新AppLicenseModel", type = "update")
    public AppLicenseModel updateAppLicenseModel(AppLicenseModel appLicenseModel) {
        AppLicenseModel newAppLicenseModel = this.appLicenseModelManager.copyUpdateProps(appLicenseModel);
        appLicenseModel = appLicenseModelManager.saveOrUpdate(newAppLicenseModel);
        return appLicenseModel;
    }

    @AuditLog(description = "删除AppLicenseModel", type = "update")
    public AppLicenseModel deleteAppLicenseModel(String appLicenseModelId) {
        return this.appLicenseModelManager.delete(appLicenseModelId);
    }

    @AuditLog(description = "createAppLicensePrice", type = "update")
    public AppLicensePrice createAppLicensePrice(AppLicensePrice appLicensePrice) {
        return this.appLicensePriceManager.saveOrUpdate(appLicensePrice);
    }

    @AuditLog(description = "updateAppLicensePrice", type = "update")
    public AppLicensePrice updateAppLicensePrice(AppLicensePrice appLicensePrice) {
        if (appLicensePrice.getId() == null || StringUtils.isEmpty(appLicensePrice.getId())) {
            List<AppLicensePrice> appLicensePrices = this.appLicensePriceManager.getByFilter("appLicenseModelId#EQUAL#"
                    + appLicensePrice.getAppLicenseModelId() + "_&_groupId#EQUAL#" + appLicensePrice.getGroupId());
            if (appLicensePrices.size() > 0) {
                appLicensePrice.setId(appLicensePrices.get(0).getId());
            }
        }
        AppLicensePrice newAppLicensePrice = this.appLicensePriceManager.copyUpdateProps(appLicensePrice);
        return this.appLicensePriceManager.saveOrUpdate(newAppLicensePrice);
    }

    @AuditLog(description = "updateAppLicenseDisPrice", type = "update")
    public AppLicenseDisPrice updateAppLicenseDisPrice(AppLicenseDisPrice appLicenseDisPrice) {
        if (appLicenseDisPrice.getId() == null || StringUtils.isEmpty(appLicenseDisPrice.getId())) {
            List<AppLicenseDisPrice> appLicenseDisPrices = this.appLicenseDisPriceManager.getByFilter("appLicenseModelId#EQUAL#"
                    + appLicenseDisPrice.getAppLicenseModelId() + "_&_groupId#EQUAL#" + appLicenseDisPrice.getGroupId());
            if (appLicenseDisPrices.size() > 0) {
                appLicenseDisPrice.setId(appLicenseDisPrices.get(0).getId());
                AppLicenseDisPrice newAppLicenseDisPrice = this.appLicenseDisPriceManager.copyUpdateProps(appLicenseDisPrice);
                return this.appLicenseDisPriceManager.saveOrUpdate(newAppLicenseDisPrice);
            }
        }
        return this.appLicenseDisPriceManager.saveOrUpdate(appLicenseDisPrice);
    }

    @AuditLog(description = "batchUpdateAppLicensePrice", type = "update")
    public List<AppLicensePrice> batchUpdateAppLicensePrice(List<AppLicensePrice> appLicensePrices) {
        List<AppLicensePrice> result = new ArrayList<>();
        for (AppLicensePrice appLicensePrice : appLicensePrices) {
            if (appLicensePrice.getId() == null || StringUtils.isEmpty(appLicensePrice.getId())) {
                List<AppLicensePrice> target = this.appLicensePriceManager.getByFilter("appLicenseModelId#EQUAL#"
                        + appLicensePrice.getAppLicenseModelId() + "_&_groupId#EQUAL#" + appLicensePrice.getGroupId());
                if (target.size() > 0) {
                    appLicensePrice.setId(target.get(0).getId());
                    AppLicensePrice newAppLicensePrice = this.appLicensePriceManager.copyUpdateProps(appLicensePrice);
                    result.add(this.appLicensePriceManager.saveOrUpdate(newAppLicensePrice));
                } else {
                    result.add(this.appLicensePriceManager.saveOrUpdate(appLicensePrice));
                }
            } else {
                result.add(this.appLicensePriceManager.saveOrUpdate(appLicensePrice));
            }
        }
        return result;
    }

    @AuditLog(description = "batchUpdateAppLicenseDisPrice", type = "update")
    public List<AppLicenseDisPrice> batchUpdateAppLicenseDisPrice(List<AppLicenseDisPrice> appLicenseDisPrices) {
        List<AppLicenseDisPrice> result = new ArrayList<>();
        for (AppLicenseDisPrice appLicenseDisPrice : appLicenseDisPrices) {
            if (appLicenseDisPrice.getId() == null || StringUtils.isEmpty(appLicenseDisPrice.getId())) {
                List<AppLicenseDisPrice> target = this.appLicenseDisPriceManager.getByFilter("appLicenseModelId#EQUAL#"
                        + appLicenseDisPrice.getAppLicenseModelId() + "_&_groupId#EQUAL#" + appLicenseDisPrice.getGroupId());
                if (target.size() > 0) {
                    appLicenseDisPrice.setId(target.get(0).getId());
                    AppLicenseDisPrice newAppLicenseDisPrice = this.appLicenseDisPriceManager.copyUpdateProps(appLicenseDisPrice);
                    result.add(this.appLicenseDisPriceManager.saveOrUpdate(newAppLicenseDisPrice));
                } else {
                    result.add(this.appLicenseDisPriceManager.saveOrUpdate(appLicenseDisPrice));
                }
            } else {
                result.add(this.appLicenseDisPriceManager.saveOrUpdate(appLicenseDisPrice));
            }
        }
        return result;
    }

    @AuditLog(description = "deleteAppLicensePrice", type = "update")
    public AppLicensePrice deleteAppLicensePrice(String appLicensePriceId) {
        return appLicensePriceManager.delete(appLicensePriceId);
    }

    @AuditLog(description = "创建webdavlog", type = "update")
    public WebdavLog createWebdavLog(WebdavLog webdavLog) {
        return this.webdavLogManager.saveOrUpdate(webdavLog);
    }

    @AuditLog(description = "创建3de用户组", type = "update")
    public ThreeDEGroup createThreeDEGroup(ThreeDEGroup threeDEGroup) {
        return this.threeDEGroupManager.saveOrUpdate(threeDEGroup);
    }

    @AuditLog(description = "更新3de用户组", type = "update")
    public ThreeDEGroup updateThreeDEGroup(ThreeDEGroup threeDEGroup) {
        ThreeDEGroup newThreeDEGroup = this.threeDEGroupManager.copyUpdateProps(threeDEGroup);
        threeDEGroup = threeDEGroupManager.saveOrUpdate(newThreeDEGroup);
        return threeDEGroup;
    }

    @AuditLog(description = "删除3de用户组", type = "update")
    public ThreeDEGroup deleteThreeDEGroup(String threeDEGrouplId) {
        return this.threeDEGroupManager.delete(threeDEGrouplId);
    }

    @AuditLog(description = "创建3de用户", type = "update")
    public ThreeDEUser createThreeDEUser(ThreeDEUser threeDEUser) {
        return this.threeDEUserManager.saveOrUpdate(threeDEUser);
    }

    @AuditLog(description = "更新3de用户", type = "update")
    public ThreeDEUser updateThreeDEUser(ThreeDEUser threeDEUser) {
        ThreeDEUser newThreeDEUser = this.threeDEUserManager.copyUpdateProps(threeDEUser);
        threeDEUser = threeDEUserManager.saveOrUpdate(newThreeDEUser);
        return threeDEUser;
    }

    @AuditLog(description = "删除3de用户", type = "update")
    public ThreeDEUser deleteThreeDEUser(String threeDEUserlId) {
        return this.threeDEUserManager.delete(threeDEUserlId);
    }

    @AuditLog(description = "批量授权3de用户", type = "update")
    public String batchUpdateThreeDEUsers(String threeDEGroupId, String authorization) {
        List<User> users = this.userManager.getByFilter("groupId#EQUAL#" + threeDEGroupId);
        for (User user : users) {
            List<Property> properties = propertyManager.getByFilter("targetId#EQUAL#" + user.getId());
            if (properties.size() > 0) {
                Property property = properties.get(0);
                property.setPropValue(authorization);
                propertyManager.saveOrUpdate(property);
            } else {
                List<Business> businesses = businessManager.getByFilter("name#EQUAL#3de租赁业务");
                Property property = new Property();
                property.setPropValue(authorization);
                property.setTargetId(user.getId());
                property.setPropDescri("3de用户授权");
                property.setPropKey("threede_authorization");
                property.setPropType(User.class.getSimpleName());
                property.setBusinessId(businesses.get(0).getId());
                this.propertyManager.saveOrUpdate(property);
            }
        }
        return threeDEGroupId;
    }

    @AuditLog(description = "授权3de用户", type = "update")
    public String authorizeThreeDEUser(String threeDEUserId, String authorization) {
        User user = this.userManager.getById(threeDEUserId);
        List<Property> properties = propertyManager.getByFilter("propKey#EQUAL#threede_authorization_&_targetId#EQUAL#"
                + threeDEUserId);
        List<String> oldAuths = properties.stream().flatMap(property -> Arrays.stream(property.getPropValue().split(","))
        ).collect(Collectors.toList());
        if (properties.size() > 0) {
            Property property = properties.get(0);
            property.setPropValue(authorization);
            propertyManager.saveOrUpdate(property);
        } else {
            List<Business> businesses = businessManager.getByFilter("name#EQUAL#3de租赁业务");
            Property property = new Property();
            property.setPropValue(authorization);
            property.setTargetId(threeDEUserId);
            property.setPropDescri("3de用户授权");
            property.setPropKey("threede_authorization");
            property.setPropType(User.class.getSimpleName());
            property.setBusinessId(businesses.get(0).getId());
            this.propertyManager.saveOrUpdate(property);
        }
        List<String> mods = Arrays.asList(authorization.split(","));
        for (String mod : mods) {
            if (!oldAuths.contains(mod)) {
                wiseRouterHelper.authorizeUser(user.getUsername(), mod);
            }
        }
        for (String mod : oldAuths) {
            if (!mods.contains(mod)) {
                wiseRouterHelper.dAuthorizeUser(user.getUsername(), mod);
            }
        }
        return threeDEUserId;
    }

    @AuditLog(description = "创建3de用户申请", type = "update")
    public ThreeDEApproval createThreeDEApproval(ThreeDEApproval threeDEApproval) {
        return this.threeDEApprovalManager.saveOrUpdate(threeDEApproval);
    }

    @AuditLog(description = "3de用户审批", type = "update")
    public ThreeDEApproval updateThreeDEApproval(ThreeDEApproval threeDEApproval) {
        return this.threeDEApprovalManager.saveOrUpdate(threeDEApproval);
    }

    @AuditLog(description = "删除用户申请", type = "update")
    public ThreeDEApproval deleteThreeDEApproval(String id) {
        return this.threeDEApprovalManager.delete(id);
    }

    @AuditLog(description = "创建值班日历数据", type = "update")
    public DutyCalendar createDutyCalendar(DutyCalendar dutyCalendar) {
        return this.dutyCalendarManager.saveOrUpdate(dutyCalendar);
    }

    @AuditLog(description = "编辑值班日历数据", type = "update")
    public DutyCalendar updateDutyCalendar(DutyCalendar dutyCalendar) {
        List<DutyCalendar> dutyCalendars = this.dutyCalendarManager.getByFilter("date#EQUAL#" + dutyCalendar.getDate());
        if (dutyCalendars.size() > 0) {
            DutyCalendar dutyCalendarNew = dutyCalendars.get(0);
            dutyCalendarNew.setUserId(dutyCalendar.getUserId());
            dutyCalendarNew.setAlias(dutyCalendar.getAlias());
            return this.dutyCalendarManager.saveOrUpdate(dutyCalendarNew);
        } else {
            return this.dutyCalendarManager.saveOrUpdate(dutyCalendar);
        }
    }

    @AuditLog(description = "删除值班日历数据", type = "update")
    public DutyCalendar deleteDutyCalendar(String id) {
        return this.dutyCalendarManager.delete(id);
    }

    @AuditLog(description = "编辑值班日历数据", type = "update")
    public String updateDownloadApprover(String userId, String type, List<String> approverIds) {
        if (approverIds.size() > 0) {
            if ("user".equals(type)) {
                User user = this.userManager.getById(userId);
                List<FileDownloadApprovalMapping> list = this.fileDownloadApprovalMappingManager.getByFilter("userId#EQUAL#" + userId);
                this.fileDownloadApprovalMappingManager.deleteAll(list);
                for (String approverId : approverIds) {
                    User byId = this.userManager.getById(approverId);
                    if (byId.getClassifiedLevel() != null && byId.getClassifiedLevel().compareTo(user.getClassifiedLevel()) >= 0) {
                        FileDownloadApprovalMapping model = new FileDownloadApprovalMapping();
                        model.setType(type);
                        model.setUserId(userId);
                        model.setApprovedUserId(approverId);
                        this.fileDownloadApprovalMappingManager.saveOrUpdate(model);
                    } else {
                        return "无法设置比当前人员密级低的人员作为审批人";
                    }
                }
            } else {
                boolean allReady = true;
                List<User> userList = this.userManager.getByFilter("groupId#EQUAL#" + userId);
                for (String approverId : approverIds) {
                    User approverUser = this.userManager.getById(approverId);
                    // 更改类型为user
                    for (User user : userList) {
                        List<FileDownloadApprovalMapping> allReadySetUsers = this.fileDownloadApprovalMappingManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_approvedUserId#EQUAL#" + approverId);
                        if (allReadySetUsers.size() > 0) {
                            continue;
                        }
                        if (user.getClassifiedLevel() != null && approverUser.getClassifiedLevel() != null) {
                            if (approverUser.getClassifiedLevel().compareTo(user.getClassifiedLevel()) >= 0) {
                                FileDownloadApprovalMapping model = new FileDownloadApprovalMapping();
                                model.setType("user");
                                model.setUserId(user.getId());
                                model.setApprovedUserId(approverId);
                                this.fileDownloadApprovalMappingManager.saveOrUpdate(model);
                            } else {
                                allReady = false;
                            }
                        } else {
                            allReady = false;
                        }
                    }
                }
                if (!allReady) {
                    return "设置部分失败：部分人员密级高于设置的审批人的密级";
                }
            }
        }
        return "true";
    }

    public static class CreateUserRunnable implements Runnable {
        private final WiseServer server;
        private final User user;
        private Org org;
        private final CountDownLatch countDownLatch;

        public CreateUserRunnable(WiseServer server, User user, CountDownLatch countDownLatch){
            OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
            this.server = server;
            this.user = user;
            this.org = orgManager.getById(user.getOrgId());
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run(){
            try {
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if(bean != null){
                Group group = groupManager.getById(user.getGroupId());
                StringBuilder orgOu = new StringBuilder();
                while (StringUtil.isNotEmpty(org.getParent())) {
                    orgOu.insert(0, "/" + org.getName());
                    org = orgManager.getById(org.getParent());
                }
                String groupOu = group.getGroupOu() + orgOu;

                WiseOSHelper.UserIns result = wiseOSHelper.createUser(AccessMode.MANAGE,
                        server,
                        bean.getAtoken(),
                        user.getUsername(),
                        user.getPlatpwd(),
                        groupOu,
                        user.getEmail(),
                        user.getAlias(),
                        user.getPhone(),
                        user.getUidNumber(),
                        user.getGidNumber());
                boolean success = result.isSuccess();
                if(!result.isSuccess()){
                    if(result.getMsg().indexOf("已存在") > -1){
                        success = true;
                    }
                }
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                if(userSyncs.size() > 0){
                    userSyncs.get(0).setSync(success);
                    userSyncs.get(0).setMessage(success ? "用户同步成功！" : result.getMsg());
                    userSyncManager.saveOrUpdate(userSyncs.get(0));
                }
            }
            } finally {
            countDownLatch.countDown();
            }
        }
    }

    public static class ControlUserRunnable implements Runnable {
        private final WiseServer server;
        private final User user;
        private final boolean active;
        private final CountDownLatch countDownLatch;

        public ControlUserRunnable(WiseServer server, User user, boolean active, CountDownLatch countDownLatch){
            this.server = server;
            this.user = user;
            this.active = active;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run(){
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if(bean != null){
                WiseOSHelper.NomalResult result = null;
                if(active){
                    result = wiseOSHelper.disableUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername());
                }else{
                    result = wiseOSHelper.activeUser(AccessMode.MANAGE, server, bean.getAtoken(), user.getUsername());
                }
                if(result == null || !result.isSuccess()){
                    System.out.println((active ? "启用" : "禁用") + "用户" + user.getUsername() + " 失败！ " + "WiseServer:" + server.getName());
                }
            }
            countDownLatch.countDown();
        }
    }

    public static class CreateParaUserRunnable implements Runnable {
        private final ParaCloud server;
        private final User user;
        private final Org org;
        private final CountDownLatch countDownLatch;

        public CreateParaUserRunnable(ParaCloud server, User user, CountDownLatch countDownLatch){
            OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
            this.server = server;
            this.user = user;
            this.org = orgManager.getById(user.getOrgId());
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run(){
            try {
            NewParaOSHelper paraOSHelper = SpringContextHelper.getBean(NewParaOSHelper.class);
            UserSyncManager userSyncManager = SpringContextHelper.getBean(UserSyncManager.class);
            NewParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
            if(bean != null){
                NewParaOSHelper.UserIns result = paraOSHelper.createUser(server, bean.getToken(), user.getUsername(), user.getPlatpwd());
                boolean success = result != null;
                List<UserSync> userSyncs = userSyncManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_serverId#EQUAL#" + server.getId());
                if(userSyncs.size() > 0){
                    userSyncs.get(0).setSync(success);
                    userSyncs.get(0).setMessage(success ? "用户创建成功" : "用户创建失败");
                    userSyncManager.saveOrUpdate(userSyncs.get(0));
                }
            }
            } finally {
            countDownLatch.countDown();
            }
        }
    }

}
