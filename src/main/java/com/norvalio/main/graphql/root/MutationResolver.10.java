package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.infrastructure.InfrastructureService;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserAppLicenseManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    /**
     * Injected as a lazy proxy, so the UserManager bean is resolved on first use rather than when
     * this resolver is constructed.
     */
    @Lazy
    @Autowired
    private UserManager userManager;
    
    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private AppServerManager appServerManager;
    
    @Autowired
    private GroupManager groupManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    
    @Autowired
    private UserAppManager userAppManager;

    @Autowired
    private UserAppLicenseManager userAppLicenseManager;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private UserVmManager userVmManager;

    @Autowired
    private UserNorvaLioManager userNorvaLioManager;

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Autowired
    private CloudOrderManager cloudOrderManager;

    @Autowired
    private OrderService orderService;

    @Autowired
    private ParaCloudManager paraCloudManager;

    @Autowired
    private CaeAppManager caeAppManager;

    @Autowired
    private UserCaeAppManager userCaeAppManager;
 

    @Autowired
    private InfrastructureService infrastructureService;

    @Autowired
    private UserParaCloudManager userParaCloudManager;

    @Autowired
    private AppLicenseModelManager appLicenseModelManager;
    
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

}
