/*
 * Provisions a physical server for an order. It takes the server straight from the order's
 * resource id, or picks an unbound server of a model that fits the order's JSON setting. It then
 * logs into that server's WiseServer and adds the user to the server's pool there. On success it
 * stores a new binding and an order-history row, and saves the order as "succ_payment". If no
 * server qualifies, login fails or the pool call reports failure, nothing is saved and the order
 * comes back as given. Any exception is logged and the order is returned.
 * ExtensionPhysicsServerAction delegates here when a renewal finds no binding.
 */
package com.norvalio.main.center.product.physicsServer.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.PhysicsServerPoolManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestPhysicsServerAction extends ProductAction {

    private Logger logger = LoggerFactory.getLogger(RequestPhysicsServerAction.class);

    /**
     * Shape of the order's JSON setting. Each field narrows the server choice, and an empty string
     * means no constraint on that field.
     */
    public static class Payload{
        /**
         * 指定大区ID
         */
        private String regionId;

        /**
         * 指定所属可用区ID
         */
        private String zoneId;

        /**
         * 指定所属 WiseServer ID
         */
        private String wiseServerId;

        public String getRegionId() {
            return regionId;
        }

        public String getZoneId() {
            return zoneId;
        }

        public String getWiseServerId() {
            return wiseServerId;
        }

        public void setRegionId(String regionId) {
            this.regionId = regionId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setWiseServerId(String wiseServerId) {
            this.wiseServerId = wiseServerId;
        }

        public Payload(String regionId, String zoneId, String wiseServerId) {
            this.regionId = regionId;
            this.zoneId = zoneId;
            this.wiseServerId = wiseServerId;
        }

        /**
         * Jackson's readValue builds Payload through this no-argument constructor and the setters.
         */
        public Payload() {
        }
    }

    @Override
    public CloudOrder processOrder(CloudOrder order) {
        try{
            logger.info("对订单 {} 进行物理工作站配置中...", order.getName());

            // A fresh mapper per call, used only to parse the order's setting.
            ObjectMapper objectMapper = new ObjectMapper();

            UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);

            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

            PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
            PhysicsServerPoolManager physicsServerPoolManager = SpringContextHelper.getBean(PhysicsServerPoolManager.class);
            AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);

            User user = userManager.getById(order.getUserId());

            Group group = groupManager.getById(user.getGroupId());

            // True for any group whose name differs, ignoring case, from 公有云域. It decides whether
            // the new binding targets the user's group or the user.
            boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;


            PhysicsServer physicsServer = null;
            // Without a setting, resourceId is taken as a physical server id. With one, resourceId
            // is a model id, and a server of that model is chosen below.
            if (order.getSetting() == null){
                physicsServer = physicsServerManager.getById(order.getResourceId());
            }
            else{
                AppServerModel appServerModel = appServerModelManager.getById(order.getResourceId());

                Payload payload = objectMapper.readValue(order.getSetting(), Payload.class);

                List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("modelId#EQUAL#" + appServerModel.getId());

                // Collects every binding to any server of the model, so servers already held by
                // someone can be excluded.
                List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#IN#" + StringUtil.join(physicsServers.stream().map(s -> s.getId()).collect(Collectors.toList())));

                List<String> usedIds = userPhysicsServers.stream().map(ua -> ua.getAppServerId()).collect(Collectors.toList());

                // Wrapping each id in ';' makes indexOf match whole ids only. With used ids "12"
                // and "3" the string is ";12;3;", so server "1" searches for ";1;" and is not
                // counted as used.
                String usedIdStrs = ";" + StringUtil.join(usedIds, ";") + ";";

                // A server survives only if it is unbound and agrees, ignoring case, with each
                // non-empty payload field. For example, region "r1" with empty zone and WiseServer
                // keeps any unbound server in region r1.
                List<PhysicsServer> standys = physicsServers.stream().filter(server -> {
                    if (usedIdStrs.indexOf(";" + server.getId() + ";") > -1) {
                        return false;
                    }
                    if (!payload.getRegionId().isEmpty() && server.getRegionId().compareToIgnoreCase(payload.getRegionId()) != 0){
                        return false;
                    }
                    if (!payload.getZoneId().isEmpty() && server.getZoneId().compareToIgnoreCase(payload.getZoneId()) != 0){
                        return false;
                    }
                    if (!payload.getWiseServerId().isEmpty() && server.getWiseServerId().compareToIgnoreCase(payload.getWiseServerId()) != 0){
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());

                // The first remaining server in list order is taken. If none remain, physicsServer
                // stays null and the warning branch runs.
                if (standys.size() > 0){
                    physicsServer = standys.get(0);
                }
            }

            if(physicsServer != null) {
                WiseServer server = wiseServerManager.getById(physicsServer.getWiseServerId());
                PhysicsServerPool physicsServerPool = physicsServerPoolManager.getById(physicsServer.getPoolId());
                // Logs in with the WiseServer's stored credentials. A null bean means login
                // failed, and the order is returned before anything is saved.
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
                if(bean == null){
                    logger.error("WiseServer {} 登录失败，不能进行用户的同步！", server.getManagement());
                    return order;
                }
                // Adds the user's username to the server's pool using the login token. The
                // binding, history and order are written only if this call reports success.
                WiseOSHelper.NomalResult result = wiseOSHelper.mantainPoolUser(AccessMode.MANAGE, server, bean.getAtoken(), physicsServerPool, user.getUsername(), true);
                if(result.isSuccess()){
                    DateTime dateTime = DateTime.now();

                    // A server already having a master binding makes this one a non-master. The
                    // first binding to a server becomes its master.
                    List<UserPhysicsServer> exsitPhysicsServers = userPhysicsServerManager.getByFilter("appServerId#EQUAL#" + physicsServer.getId() + "_&_master#EQUAL#true");

                    UserPhysicsServer userPhysicsServer = new UserPhysicsServer();
                    userPhysicsServer.setDiscount(1.0);
                    userPhysicsServer.setStartBill(false);
                    userPhysicsServer.setRegionId(physicsServer.getRegionId());
                    userPhysicsServer.setWiseServerId(physicsServer.getWiseServerId());
                    userPhysicsServer.setZoneId(physicsServer.getZoneId());
                    userPhysicsServer.setAppServerId(physicsServer.getId());
                    userPhysicsServer.setUserId(user.getId());
                    // Enterprise users' bindings point at their group, public-domain users' at
                    // themselves.
                    userPhysicsServer.setTargetId(isEnterprise ? user.getGroupId() : user.getId());
                    userPhysicsServer.setBillType(order.getCtype());
                    userPhysicsServer.setActive(true);
                    userPhysicsServer.setMaster(exsitPhysicsServers.size() <= 0);
                    userPhysicsServer.setTrial(order.getTrail());
                    userPhysicsServer.setLastOrder(order.getId());
                    // The trial flag from the order picks the status text.
                    userPhysicsServer.setStatus(order.getTrail() ? "1小时试用时间" : "应用购买成功");
                    // Same expiry rule as renewal: a "package" order with period 24 expires 24
                    // hours from now. Other ctypes expire 100 years out.
                    if (order.getCtype().compareToIgnoreCase("package") == 0) {
                        userPhysicsServer.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
                    } else {
                        userPhysicsServer.setExpireTime(dateTime.plusYears(100).toDate());
                    }
                    userPhysicsServer.setUpdateTime(new Date());
                    userPhysicsServer.setCreateTime(new Date());

                    // Saved before the history row, since the row needs the id assigned here.
                    userPhysicsServer = userPhysicsServerManager.saveOrUpdate(userPhysicsServer);

                    UserResourceOrderHistory history = new UserResourceOrderHistory();
                    history.setCloudOrderId(order.getId());
                    history.setUserResourceId(userPhysicsServer.getId());
                    history.setCreateTime(new Date());

                    userResourceOrderHistoryManager.saveOrUpdate(history);

                    logger.info("对订单 {} 进行物理工作站配置完成！", order.getName());
                    order.setStatus("succ_payment");
                    order.setStartTime(dateTime.toDate());
                    if (order.getCtype().compareToIgnoreCase("package") == 0) {
                        order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
                    } else {
                        order.setEndTime(dateTime.plusYears(100).toDate());
                    }
                    // For setting-based orders, the saved order now names the chosen server
                    // instead of the model, and the setting is dropped. Processing it again would
                    // take the direct-id branch.
                    if(order.getSetting() != null){
                        order.setResourceId(physicsServer.getId());
                        order.setSetting(null);
                    }
                    order = cloudOrderManager.saveOrUpdate(order);
                }
            }
            else{
                // No server was found; the order is returned without a save.
                logger.warn("对订单 {} 进行物理工作站配置失败，没有查询到对应的资源！", order.getName());
            }
            return order;
        }
        catch (Exception e){
            logger.error("对订单 {} 进行物理工作站配置失败，{}", order.getName(), e.getMessage());
            return order;
        }
    }
}
