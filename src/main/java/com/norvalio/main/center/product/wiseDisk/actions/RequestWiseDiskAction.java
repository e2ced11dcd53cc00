/*
 * Fulfils a storage quota order. It reads the disk size from the order's JSON setting and asks the
 * user's preferred server to apply that quota. On success it creates or renews the user's disk
 * record, logs the order in history and marks the order paid. If the server call fails, the order
 * is saved with its status unchanged, and if the setting cannot be parsed the order is returned
 * unsaved.
 */
package com.norvalio.main.center.product.wiseDisk.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseDiskHelper;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestWiseDiskAction extends ProductAction {
	
	/**
	 * JSON shape of an order setting: either a disk package id, whose package size wins, or a
	 * direct size. Jackson builds it through the no-argument constructor.
	 */
	public static class DiskConfig{
		private String diskPackageId;
		private Integer size;
		
		
		public String getDiskPackageId() {
			return diskPackageId;
		}
		public Integer getSize() {
			return size;
		}
		public void setDiskPackageId(String diskPackageId) {
			this.diskPackageId = diskPackageId;
		}
		public void setSize(Integer size) {
			this.size = size;
		}
		
		public DiskConfig(String diskPackageId, Integer size){
			this.diskPackageId = diskPackageId;
			this.size = size;
		}
		
		public DiskConfig(){}
		
	}
	
	private Logger logger = LoggerFactory.getLogger(RequestWiseDiskAction.class);

	@Override
	public CloudOrder processOrder(CloudOrder order) {
		logger.info("对订单 {} 进行区块链网盘配置中...", order.getName());
		
		ObjectMapper objectMapper = new ObjectMapper();
		
		UserDiskManager userDiskManager = SpringContextHelper.getBean(UserDiskManager.class);
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
		UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);
		WiseDiskHelper wiseDiskHelper = SpringContextHelper.getBean(WiseDiskHelper.class);
		DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
		
		try{
			DiskConfig diskConfig = objectMapper.readValue(order.getSetting(), DiskConfig.class);	
			// Both branches below overwrite this starting value.
			Integer size = 100;
			if(diskConfig.getDiskPackageId() != null)
			{
				DiskPackage diskPackage = diskPackageManager.getById(diskConfig.getDiskPackageId());
				size = diskPackage.getSize();
			}else{
				size = diskConfig.getSize();
			}
			
			User user = userManager.getById(order.getUserId());
		
			DateTime dateTime = DateTime.now();

			WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);
			// The quota is applied on the remote server before anything is stored locally, so
			// local records change only after it reports status 0.
			WiseDiskHelper.SetUserSizeResult result = wiseDiskHelper.setUserSizeInfo(wiseServer, user, size);
			if(result != null && result.getStatus() == 0){
				// Records are matched by user id only, and if several exist the first is renewed.
				List<UserDisk> userDisks = userDiskManager.getByFilter("userId#EQUAL#" + user.getId());
				UserDisk userDisk = null;
				if(userDisks.size() > 0){
					//续费
					userDisk = userDisks.get(0);
					
					// Switching to a direct size clears both package ids.
					if(diskConfig.getDiskPackageId() == null)
					{
						userDisk.setLastDiskPackageId(null);
						userDisk.setDiskPackageId(null);
					}
					else{
						// The previous package id moves into the last-package field only when it
						// changes, compared ignoring case. An existing "A" with a new "B" gives
						// last "A" and current "B", while a new "a" leaves last as it was.
						if(userDisk.getDiskPackageId() == null || userDisk.getDiskPackageId().compareToIgnoreCase(diskConfig.getDiskPackageId()) != 0)
						{
							userDisk.setLastDiskPackageId(userDisk.getDiskPackageId());
						}
						
						userDisk.setDiskPackageId(diskConfig.getDiskPackageId());
					}
					
					userDisk.setLastOrder(order.getId());
					userDisk.setSize(size);
					userDisk.setBillType(order.getCtype());
					// Renewal expiry counts from now, not from the old expiry, and trial, discount
					// and billing start stay as they were.
					userDisk.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
					userDisk.setUpdateTime(new Date());
					
					userDisk = userDiskManager.saveOrUpdate(userDisk);
					
				}else{
					userDisk = new UserDisk();

					userDisk.setDiskPackageId(diskConfig.getDiskPackageId());
					userDisk.setLastDiskPackageId(null);
					// A new record starts at full price (discount 1.0) and not yet billing, with
					// its trial flag and status text taken from the order's trial flag.
					userDisk.setDiscount(1.0);
					userDisk.setStartBill(false);
					userDisk.setSize(size);
					userDisk.setUserId(user.getId());
					userDisk.setTargetId(user.getGroupId());
					userDisk.setBillType(order.getCtype());
					userDisk.setActive(true);
					userDisk.setTrial(order.getTrail());
					userDisk.setLastOrder(order.getId());
					userDisk.setStatus(order.getTrail() ? "1小时试用时间" : "配额购买成功");
					userDisk.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
					userDisk.setUpdateTime(new Date());
					userDisk.setCreateTime(new Date());
					
					userDisk = userDiskManager.saveOrUpdate(userDisk);
				}
				
				UserResourceOrderHistory history =  new UserResourceOrderHistory();
				history.setCloudOrderId(order.getId());
				history.setUserResourceId(userDisk.getId());
				history.setCreateTime(new Date());
				userResourceOrderHistoryManager.saveOrUpdate(history);
				
				logger.info("对订单 {} 进行区块链网盘配置完成！", order.getName());
				order.setStatus("succ_payment");
				order.setStartTime(dateTime.toDate());
				// The end time is the start plus the period in hours, so a period of 24 ends one
				// day after the start.
				order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
			}else{
				logger.error("对订单 {} 进行区块链网盘配置失败!", order.getName());
			}
						
			return cloudOrderManager.saveOrUpdate(order);
		}catch(JsonProcessingException e){
			logger.error("对订单 {} 进行区块链网盘配置失败：{}", order.getName(), e.getMessage());
			return order;
		}
	}

}
