/*
 * Provisions an application server for a paid order and records who holds it. processOrder
 * resolves the buyer and their group, then picks a server. If the order has no setting, its
 * resource id names a server directly. Otherwise the id names a server model, and the JSON
 * setting, parsed into Payload, narrows the search to a free private server of that model. A
 * UserAppServer binding and an order-history row are saved, then the order itself is marked paid
 * and saved. Any exception is logged and the order is returned without rethrowing.
 */
package com.norvalio.main.center.product.appServer.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增加应用服务器商品激活动作
 */
public class RequestAppServerAction extends ProductAction {
    private Logger logger = LoggerFactory.getLogger(RequestAppServerAction.class);

    /**
     * Returns the order saved by cloudOrderManager on success, or the order as passed in when no
     * server is found or a step throws; callers can't tell these cases apart from the return value
     * alone.
     */
    @Override
    public CloudOrder processOrder(CloudOrder order) {
        try {
            logger.info("对订单 {} 进行应用服务器配置中...", order.getName());
            ObjectMapper objectMapper = new ObjectMapper();

            // Managers are looked up from the Spring context on each call, so this action needs no
            // injection and a running application context.
            UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper.getBean(UserResourceOrderHistoryManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
            AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);

            User user = userManager.getById(order.getUserId());
            Group group = groupManager.getById(user.getGroupId());

            // Any group whose name differs from this literal, ignoring case, counts as enterprise,
            // and the resource is later billed to the group rather than the user.
            boolean isEnterprise = group.getName().compareToIgnoreCase("公有云域") != 0;

            AppServer appServer = null;
            if (order.getSetting() == null) {
                appServer = appServerManager.getById(order.getResourceId());

            } else {
                // With a setting present, the resource id is a model id, not a server id.
                AppServerModel appServerModel = appServerModelManager.getById(order.getResourceId());

                Payload payload = objectMapper.readValue(order.getSetting(), Payload.class);

                // Filter strings use the form field#OP#value, with conditions joined by "_&_";
                // this asks for private servers of the chosen model.
                List<AppServer> appServers = appServerManager.getByFilter("modelId#EQUAL#" + appServerModel.getId() + "_&_isPrivate#EQUAL#true");

                // Finds every existing user binding for those servers, so that taken servers can
                // be excluded.
                List<UserAppServer> userAppServers = userAppServerManager.getByFilter("appServerId#IN#" + StringUtil.join(appServers.stream().map(s -> s.getId()).collect(Collectors.toList())));

                List<String> usedIds = userAppServers.stream().map(ua -> ua.getAppServerId()).collect(Collectors.toList());
                // Wrapping each id in semicolons makes the later lookup match whole ids only: with
                // used ids 12 and 34 the string is ";12;34;", so server 1 searches for ";1;" and
                // is not mistaken for used.
                String usedIdStrs = ";" + StringUtil.join(usedIds, ";") + ";";

                // A server is a candidate only if unbound and matching each non-empty payload
                // field, ignoring case; an empty region, zone or wise server id places no
                // constraint on that field.
                List<AppServer> standys = appServers.stream().filter(server -> {
                    if (usedIdStrs.indexOf(";" + server.getId() + ";") > -1) return false;

                    if (!payload.getRegionId().isEmpty() && server.getRegionId().compareToIgnoreCase(payload.getRegionId()) != 0)
                        return false;

                    if (!payload.getZoneId().isEmpty() && server.getZoneId().compareToIgnoreCase(payload.getZoneId()) != 0)
                        return false;

                    if (!payload.getWiseServerId().isEmpty()&& server.getWiseServerId().compareToIgnoreCase(payload.getWiseServerId()) != 0)
                        return false;

                    return true;
                }).collect(Collectors.toList());

                // The first candidate in list order wins; with no candidates appServer stays null
                // and the warning branch runs.
                if (standys.size() > 0) {
                    appServer = standys.get(0);
                }

            }

            if (appServer != null) {
                // One timestamp drives both the resource expiry and the order start and end, so
                // they match exactly.
                DateTime dateTime = DateTime.now();

                UserAppServer userAppServer = new UserAppServer();
                userAppServer.setRegionId(appServer.getRegionId());
                userAppServer.setWiseServerId(appServer.getWiseServerId());
                userAppServer.setZoneId(appServer.getZoneId());
                userAppServer.setAppServerId(appServer.getId());

                userAppServer.setUserId(user.getId());
                // Enterprise users bill to their group id, others to their own id.
                userAppServer.setTargetId(isEnterprise ? user.getGroupId() : user.getId());
                userAppServer.setBillType(order.getCtype());
                userAppServer.setDiscount(1.0);
                userAppServer.setStartBill(false);
                userAppServer.setActive(true);
                userAppServer.setTrial(order.getTrail());
                userAppServer.setLastOrder(order.getId());
                // Trial orders get a trial status text, others a purchase-success text.
                userAppServer.setStatus(order.getTrail() ? "1小时试用时间" : "应用购买成功");

                // For a "package" order the period counts hours, e.g. period 720 expires 720 hours
                // (30 days) after now.
                if (order.getCtype().compareToIgnoreCase("package") == 0) {
                    userAppServer.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
                } else { //后付费, 使用100年
                    userAppServer.setExpireTime(dateTime.plusYears(100).toDate());
                }

                userAppServer.setUpdateTime(new Date());
                userAppServer.setCreateTime(new Date());

                // The saved entity is used afterwards because its id is needed for the history
                // row.
                userAppServer = userAppServerManager.saveOrUpdate(userAppServer);

                UserResourceOrderHistory history = new UserResourceOrderHistory();
                history.setCloudOrderId(order.getId());
                history.setUserResourceId(userAppServer.getId());
                history.setCreateTime(new Date());
                userResourceOrderHistoryManager.saveOrUpdate(history);

                logger.info("对订单 {} 进行应用服务器配置完成！", order.getName());


                //将订单状态，资源状态，使用截至时间都更新
                order.setStatus("succ_payment");
                order.setStartTime(dateTime.toDate());
                if (order.getCtype().compareToIgnoreCase("package") == 0) {
                    order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
                } else { //后付费, 使用100年
                    order.setEndTime(dateTime.plusYears(100).toDate());
                }
                // For model-based orders the order is rewritten to point at the concrete server
                // chosen, and its setting is cleared.
                if (order.getSetting() != null) {
                    order.setResourceId(appServer.getId());
                    order.setSetting(null);
                }

                order = cloudOrderManager.saveOrUpdate(order);
            } else {
                logger.warn("对订单 {} 进行应用服务器配置失败，没有查询到对应的资源！", order.getName());
            }
            return order;
        } catch (Exception e) {
            logger.error("对订单 {} 进行应用服务器配置失败，{}", order.getName(), e.getMessage());
            return order;
        }
    }


    /**
     * JSON shape of an order's setting; Jackson uses the no-argument constructor and the setters
     * when reading it.
     */
    public static class Payload {
        //用来定义需要的资源所在region与zone
        private String regionId;
        private String zoneId;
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

        public Payload() {

        }
    }

}
