/*
 * Builds, stores and dispatches cloud orders for app trials and installs. createOrder fills an
 * unsaved CloudOrder in state due_payment from a product code, an action and a user. The trail and
 * install methods save that order through CloudOrderManager and hand it to processOrder.
 * processOrder finds the product by the order's type and runs the ProductAction registered for the
 * order's action. The install methods also turn an expiry time into a whole number of hours, which
 * becomes the order period.
 */
package com.norvalio.main.center.order;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.ProductService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class OrderService implements ApplicationRunner, ApplicationContextAware {

    private Logger logger = LoggerFactory.getLogger(OrderService.class);

    private ApplicationContext context;
    @Autowired
    private ProductService productService;
    @Autowired
    private CaeAppManager caeAppManager;
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private CloudOrderManager cloudOrderManager;

    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private ParaCloudManager paraCloudManager;
    @Autowired
    private AppServerManager appServerManager;
    @Autowired
    private UserNorvaLioManager userNorvaLioManager;
    @Autowired
    private UserAppServerManager userAppServerManager;
    @Autowired
    private UserParaCloudManager userParaCloudManager;

    //启动函数
    @Override
    public void run(ApplicationArguments args) {
        // Runs once after the application has started; it only logs a start message and a finish
        // message.
        logger.info("OrderService 启动中...");

        logger.info("OrderService 启动完成！");
    }

    public CloudOrder processOrder(CloudOrder cloudOrder) {
        logger.info("对订单 {} 进行处理中...", cloudOrder.getName());
        // The order's type is the product code; a null from findProduct is treated as a bad code.
        Product product = productService.findProduct(cloudOrder.getOrderType());
        if (product != null) {
            // getOrDefault with null behaves as a plain get: an action the product does not list
            // yields null and an error log.
            ProductAction action = product.getProductActions().getOrDefault(cloudOrder.getOrderAction(), null);
            if (action != null) {
                // The action may return a different instance, so this return value is the one to
                // use.
                cloudOrder = action.processOrder(cloudOrder);
                logger.info("对订单 {} 进行处理完成", cloudOrder.getName());
                return cloudOrder;
            } else {
                logger.error("对订单 {} 进行处理失败，未支持的订单操作！", cloudOrder.getName());
            }
        } else {
            logger.error("对订单 {} 进行处理失败，产品编号错误！", cloudOrder.getName());
        }
        // On either failure the order is returned as it was passed in, and only a log line records
        // the error.
        return cloudOrder;
    }

    public CloudOrder createOrder(String productCode, String productAction, User user, String chargeType, Integer period, String resourceId, String payload, Double money, Boolean preOrder, Boolean trail) {
        // The product must exist; a null here fails on the name lookup below, before the order is
        // filled.
        Product product = productService.findProduct(productCode);

        CloudOrder cloudOrder = new CloudOrder();
        cloudOrder.setOrderType(productCode);
        cloudOrder.setOrderAction(productAction);
        // Name and description come from the product, given the resource id and payload, so they
        // can differ per resource.
        cloudOrder.setName(product.getRealProductName(resourceId, payload));
        cloudOrder.setDescri(product.getRealProductDetail(resourceId, payload));
        cloudOrder.setUserId(user.getId());
        cloudOrder.setGroupId(user.getGroupId());
        cloudOrder.setCtype(chargeType);
        cloudOrder.setPeriod(period);
        cloudOrder.setSetting(payload);
        // Every new order starts as due_payment with no start or end time; it is not saved here.
        cloudOrder.setStatus("due_payment");
        cloudOrder.setMoney(money);
        cloudOrder.setResourceId(resourceId);
        cloudOrder.setPreOrder(preOrder);
        cloudOrder.setTrail(trail);
        cloudOrder.setEndTime(null);
        cloudOrder.setStartTime(null);
        cloudOrder.setUpdateTime(new Date());
        cloudOrder.setCreateTime(new Date());

        return cloudOrder;
    }

    public CaeApp trailCaeAppOrders(String appId, String userId) {

        CaeApp rdApp = caeAppManager.getById(appId);
        User user = userManager.getById(userId);
        // A trial order: charge type package, period 1, money 0, not a pre-order, with trail set.
        CloudOrder cloudOrder = createOrder("PRO02", "request", user, "package", 1, rdApp.getId(), null, 0d, false, true);
        cloudOrder = cloudOrderManager.saveOrUpdate(cloudOrder);

        // The processed order is not kept; the method returns the app it looked up.
        processOrder(cloudOrder);

        return rdApp;
    }

    public RdApp trailAppOrders(String appId, String userId) {

        RdApp rdApp = rdAppManager.getById(appId);
        User user = userManager.getById(userId);
        // The same trial order as for CAE apps, but under product code PRO01 and for an RdApp id.
        CloudOrder cloudOrder = createOrder("PRO01", "request", user, "package", 1, rdApp.getId(), null, 0d, false, true);
        cloudOrder = cloudOrderManager.saveOrUpdate(cloudOrder);

        processOrder(cloudOrder);

        return rdApp;
    }

    public RdApp installAppOrders(String appId, String userId) {

        RdApp rdApp = rdAppManager.getById(appId);
        User user = userManager.getById(userId);

        Date expireTime = null;
        WiseServer wiseServer = wiseServerManager.getById(rdApp.getWiseServerId());
        AppServer appServer = appServerManager.getById(rdApp.getAppServerId());
        // A private wise server takes its expiry from the first user record of that server;
        // otherwise, a private app server takes it from its own first user record.
        if (wiseServer.getIsPrivate()) {
            List<UserNorvaLio> wiseClouds = userNorvaLioManager.getByFilter("wiseServerId#EQUAL#" + rdApp.getWiseServerId());
            if (wiseClouds.size() > 0) {
                expireTime = wiseClouds.get(0).getExpireTime();
            }
        } else if (appServerManager.getById(rdApp.getAppServerId()).getIsPrivate()) {
            List<UserAppServer> appServers = userAppServerManager.getByFilter("appServerId#EQUAL#" + rdApp.getAppServerId());
            if (appServers.size() > 0)
                expireTime = appServers.get(0).getExpireTime();
        }

        DateTime dateTime = new DateTime();
        dateTime = dateTime.plusYears(100);
        expireTime = dateTime.toDate();

        // Converts milliseconds to whole hours, truncating. 100 years ahead is about 876,600
        // hours, well within int; a span past the int range makes toIntExact throw
        // ArithmeticException, and an expiry already passed gives zero or negative hours.
        Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000l * 3600l));

        // Install orders carry the computed hours as the period, with money 0 and trail false.
        CloudOrder cloudOrder = createOrder("PRO01", "install", user, "package", hours, rdApp.getId(), null, 0d, false, false);
        cloudOrder = cloudOrderManager.saveOrUpdate(cloudOrder);

        processOrder(cloudOrder);

        return rdApp;
    }

    public CaeApp installCaeAppOrders(String appId, String userId) {

        CaeApp caeApp = caeAppManager.getById(appId);
        User user = userManager.getById(userId);

        Date expireTime = null;
        ParaCloud paraCloud = paraCloudManager.getById(caeApp.getParaCloudId());
        // For a private para cloud, the expiry comes from its first user record; with none,
        // expireTime stays null and the hour count below throws NullPointerException.
        if (paraCloud.getIsPrivate()) {
            List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("paraCloudId#EQUAL#" + paraCloud.getId());
            if (userParaClouds.size() > 0) {
                expireTime = userParaClouds.get(0).getExpireTime();
            }
        } else {
            // Public para clouds get an expiry 100 years from now.
            DateTime dateTime = new DateTime();
            dateTime = dateTime.plusYears(100);
            expireTime = dateTime.toDate();
        }
        // The same truncating hour count as for app installs; for example, an expiry 36.5 hours
        // away gives period 36.
        Integer hours = Math.toIntExact((expireTime.getTime() - System.currentTimeMillis()) / (1000l * 3600l));

        CloudOrder cloudOrder = createOrder("PRO02", "install", user, "package", hours, caeApp.getId(), null, 0d, false, false);
        cloudOrder = cloudOrderManager.saveOrUpdate(cloudOrder);

        processOrder(cloudOrder);

        return caeApp;
    }

    //设置ApplicationContext
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this during bean initialization, before run executes at startup.
        this.context = applicationContext;
    }
}
