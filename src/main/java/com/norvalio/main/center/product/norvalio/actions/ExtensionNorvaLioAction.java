/*
 * Extends an existing group-to-server assignment when an extension order is paid, and falls back
 * to the create action if there is no assignment. It updates the assignment and records the order
 * in history. It then pushes the new expiry onto every app grant and desktop grant tied to that
 * server and asks the server to extend each desktop. Finally it marks the order paid and saves it.
 * Manager beans are pulled from the Spring context on each call rather than held in fields.
 */
package com.norvalio.main.center.product.norvalio.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionNorvaLioAction extends ProductAction {

	private Logger logger = LoggerFactory.getLogger(ExtensionNorvaLioAction.class);

	@Override
	public CloudOrder processOrder(CloudOrder order) {
		logger.info("对订单 {} 进行企业专有云延期配置中...", order.getName());
		
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		UserNorvaLioManager userNorvaLioManager = SpringContextHelper.getBean(UserNorvaLioManager.class);
		CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
		VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
		WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
		WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
		RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
		UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
		UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
		UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);
		
		User user = userManager.getById(order.getUserId());
		
		// The filter joins two conditions with "_&_": the ordering user's group as target and the
		// order's resource as server id.
		List<UserNorvaLio> existRel = userNorvaLioManager.getByFilter("targetId#EQUAL#" + user.getGroupId() + "_&_wiseServerId#EQUAL#" + order.getResourceId());
		//无关系，转为创建
		if(existRel.size() == 0){
			logger.info("对订单 {} 进行企业专有云延期配置中，沒有发现关联关系，转向创建！", order.getName());
			// The create action saves and returns the order itself, so this branch skips the final
			// save below.
			return new RequestNorvaLioAction().processOrder(order);
		}
		else
		{
			// Taken once, so the assignment, every grant, the remote request and the order window
			// share the same base time. The new expiry counts from now, not from the old expiry: a
			// period of 720 hours gives now plus 30 days.
			DateTime dateTime = DateTime.now();
			
			// Only the first match is updated, and any further matches are left as they were.
			UserNorvaLio userNorvaLio = existRel.get(0);
			userNorvaLio.setActive(true);
			userNorvaLio.setLastOrder(order.getId());
			userNorvaLio.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
			userNorvaLio.setUpdateTime(new Date());
			
			userNorvaLio = userNorvaLioManager.saveOrUpdate(userNorvaLio);
			
			UserResourceOrderHistory history =  new UserResourceOrderHistory();
			history.setCloudOrderId(order.getId());
			history.setUserResourceId(userNorvaLio.getId());
			history.setCreateTime(new Date());
			userResourceOrderHistoryManager.saveOrUpdate(history);
			
			
			//延期服务器应用
			List<RdApp> rdApps = rdAppManager.getByFilter("wiseServerId#EQUAL#" + userNorvaLio.getWiseServerId());
			// Grants are found by app id alone, so every UserApp row for any app on this server is
			// extended, whoever holds it.
			List<UserApp> userApps = userAppManager.getByFilter("appId#IN#" + StringUtil.join(rdApps.stream().map(r->r.getId()).collect(Collectors.toList()))); 
			
			for(UserApp ua : userApps){
				ua.setActive(true);
				ua.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
				userAppManager.saveOrUpdate(ua);
			}
			
			//延期云桌面
			List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("wiseServerId#EQUAL#" + userNorvaLio.getWiseServerId());
			List<UserVm> userVms = userVmManager.getByFilter("vmId#IN#" + StringUtil.join(virtualMachines.stream().map(r->r.getId()).collect(Collectors.toList()))); 
			for(UserVm uv : userVms){
				uv.setActive(true);
				uv.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
				userVmManager.saveOrUpdate(uv);
				
				// The login uses the desktop's own server id, which matches the assignment's
				// server because of the filter above.
				VirtualMachine virtualMachine = virtualMachineManager.getById(uv.getVmId());
				WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());
		
				// A fresh login is made for each desktop, using the server's stored credentials in
				// manage mode.
				WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, wiseServer, wiseServer.getUsername(), wiseServer.getPassword());
				// When login returns nothing, the remote extension is skipped, but the local grant
				// has already been saved with its new expiry.
				if(bean != null){
					wiseOSHelper.submitVmExtensionRequest(AccessMode.MANAGE, wiseServer, bean.getAtoken(), uv.getVmId(), dateTime.plusHours(order.getPeriod()).toDate());
				}
			}
			
			// Status and time window are set only on this path, and the save after the branch
			// persists them.
			order.setStatus("succ_payment");
			order.setStartTime(dateTime.toDate());
			order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
			
			logger.info("对订单 {} 进行企业专有云延期配置成功", order.getName());
		}
		
		return cloudOrderManager.saveOrUpdate(order);
	}

	

}
