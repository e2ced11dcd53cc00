/*
 * Handles a paid order for a WiseServer. For package orders it creates an active assignment of the
 * server to the ordering group, records the order in history and stamps the server with the
 * group's id and name. For every order type it then marks the order paid, sets a start-to-end
 * window of the order's period in hours and saves it. The extension action also calls it when no
 * assignment exists yet.
 */
package com.norvalio.main.center.product.norvalio.actions;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestNorvaLioAction extends ProductAction {

	private Logger logger = LoggerFactory.getLogger(RequestNorvaLioAction.class);

	@Override
	public CloudOrder processOrder(CloudOrder order) {
		logger.info("对订单 {} 进行企业专有云配置中...", order.getName());
		
		UserNorvaLioManager userNorvaLioManager = SpringContextHelper.getBean(UserNorvaLioManager.class);
		CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
		WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
		UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		
		// The order's resource id is read as the server id.
		WiseServer wiseServer = wiseServerManager.getById(order.getResourceId());
		DateTime dateTime = DateTime.now();
	
		//套餐
		if(order.getCtype().compareToIgnoreCase("package") == 0){
			Group group = groupManager.getById(order.getGroupId());
			
			UserNorvaLio userNorvaLio = new UserNorvaLio();
			
			userNorvaLio.setRegionId(wiseServer.getRegionId());
			userNorvaLio.setWiseServerId(wiseServer.getId());
			userNorvaLio.setZoneId(wiseServer.getZoneId());
			userNorvaLio.setTargetId(order.getGroupId());
			userNorvaLio.setBillType("package");
			userNorvaLio.setActive(true);
			userNorvaLio.setLastOrder(order.getId());
			userNorvaLio.setStatus("专有云购买成功");
			// Expiry is now plus the period in hours, so 24 gives one day, and the same base time
			// feeds the order window below.
			userNorvaLio.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
			userNorvaLio.setUpdateTime(new Date());
			userNorvaLio.setCreateTime(new Date());
			
			userNorvaLio = userNorvaLioManager.saveOrUpdate(userNorvaLio);
			
			UserResourceOrderHistory history =  new UserResourceOrderHistory();
			history.setCloudOrderId(order.getId());
			// Uses the id from the saved object, which is why the save's result replaces the local
			// one.
			history.setUserResourceId(userNorvaLio.getId());
			history.setCreateTime(new Date());
			userResourceOrderHistoryManager.saveOrUpdate(history);
			
			
			//服务器设置组织信息
			wiseServer.setGroupId(order.getGroupId());
			// The group's display name is copied onto the server alongside its id.
			wiseServer.setEnterprise(group.getName());
			
			wiseServer = wiseServerManager.saveOrUpdate(wiseServer);
		}
		
		logger.info("对订单 {} 进行应用服务器配置完成！", order.getName());
		
		order.setStatus("succ_payment");
		order.setStartTime(dateTime.toDate());
		order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
		
		return cloudOrderManager.saveOrUpdate(order);
	}

	

}
