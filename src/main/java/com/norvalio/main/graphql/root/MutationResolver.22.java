package com.norvalio.main.graphql.root;

import com.norvalio.main.api.model.account.DownloadUser;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.console.WiseServerConfig;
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
import com.norvalio.main.api.model.market.ModelTree;
import com.norvalio.main.api.model.market.ShareModel;
import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.account.DownloadUserManager;
import com.norvalio.main.module.console.WiseServerConfigManager;
import com.norvalio.main.module.console.WiseServerManager;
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
import com.norvalio.main.module.market.ModelTreeManager;
import com.norvalio.main.module.market.ShareModelManager;
import com.norvalio.main.module.sales.AutoDemoManager;
import com.norvalio.main.utils.WiseOSHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.List;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

	@Autowired
	private WiseServerManager wiseServerManager;
	@Autowired
	private WiseServerConfigManager wiseServerConfigManager;
	@Autowired
	private WiseOSHelper wiseOSHelper;

	@Autowired
	private OrderUserManager orderUserManager;
	@Autowired
	private OrderChargeManager orderChargeManager;
	@Autowired
	private OrderChargeDetailManager orderChargeDetailManager;
	@Autowired
	private OrderUserResourceManager orderUserResourceManager;
	@Autowired
	private OrderUserAppManager orderUserAppManager;
	@Autowired
	private OrderUserBindManager orderUserBindManager;
	@Autowired
	private OrderUserDiskManager orderUserDiskManager;
	@Autowired
	private OrderUserLinkManager orderUserLinkManager;
	@Autowired
	private OrderUserLocalDiskManager orderUserLocalDiskManager;
	@Autowired
	private OrderUserOptimizeManager orderUserOptimizeManager;
	@Autowired
	private OrderUserPhysicsServerModelManager orderUserPhysicsServerModelManager;
	@Autowired
	private OrderUserVmManager orderUserVmManager;

	@Autowired
	private ShareModelManager shareModelManager;
	@Autowired
	private ModelTreeManager modelTreeManager;

	@Autowired
	private DownloadUserManager downloadUserManager;
	@Autowired
	private AutoDemoManager autoDemoManager;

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

}
