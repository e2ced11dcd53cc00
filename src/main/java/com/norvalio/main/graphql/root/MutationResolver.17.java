package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderIssue;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.external.resource.OrderAppLicense;
import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.api.model.trail.TrailRequest;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.user.UserService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.module.external.ExternalOrderIssueManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.module.external.resource.OrderAppLicenseManager;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.module.external.resource.OrderAppServerModelManager;
import com.norvalio.main.module.external.resource.OrderBindManager;
import com.norvalio.main.module.external.resource.OrderCaeAppManager;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.module.external.resource.OrderLinkManager;
import com.norvalio.main.module.external.resource.OrderLocalDiskManager;
import com.norvalio.main.module.external.resource.OrderOptimizeManager;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.module.trail.TrailRequestManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.JWTHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    @Autowired
    private BusinessFlowManager businessFlowManager;
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;
    @Autowired
    private UserService userService;
    @Autowired
    private TrailRequestManager trailRequestManager;
    @Autowired
    private ExternalOrderManager externalOrderManager;
    @Autowired
    private ExternalOrderIssueManager externalOrderIssueManager;
    @Autowired
    private OrderAppManager orderAppManager;
    @Autowired
    private OrderAppLicenseManager orderAppLicenseManager;
    @Autowired
    private OrderCaeAppManager orderCaeAppManager;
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

}
