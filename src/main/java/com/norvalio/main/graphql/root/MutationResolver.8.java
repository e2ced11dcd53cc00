package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.billing.combo.ComboCharge;
import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.resDistribution.OrderCharge;
import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserApp;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserDisk;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLink;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserOptimize;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserPhysicsServerModel;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserVm;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.billing.combo.ComboChargeManager;
import com.norvalio.main.module.billing.combo.resource.ComboAppManager;
import com.norvalio.main.module.billing.combo.resource.ComboAppServerModelManager;
import com.norvalio.main.module.billing.combo.resource.ComboBindManager;
import com.norvalio.main.module.billing.combo.resource.ComboDiskManager;
import com.norvalio.main.module.billing.combo.resource.ComboLinkManager;
import com.norvalio.main.module.billing.combo.resource.ComboLocalDiskManager;
import com.norvalio.main.module.billing.combo.resource.ComboOptimizeManager;
import com.norvalio.main.module.billing.combo.resource.ComboPhysicsServerModelManager;
import com.norvalio.main.module.billing.combo.resource.ComboVmManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.resDistribution.OrderChargeDetailManager;
import com.norvalio.main.module.external.resDistribution.OrderChargeManager;
import com.norvalio.main.module.external.resDistribution.OrderUserManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserAppManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserDiskManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserLinkManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserOptimizeManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserPhysicsServerModelManager;
import com.norvalio.main.module.external.resDistribution.orderUserResource.OrderUserVmManager;
import com.norvalio.main.module.external.resource.OrderAppManager;
import com.norvalio.main.module.external.resource.OrderBindManager;
import com.norvalio.main.module.external.resource.OrderDiskManager;
import com.norvalio.main.module.external.resource.OrderLinkManager;
import com.norvalio.main.module.external.resource.OrderLocalDiskManager;
import com.norvalio.main.module.external.resource.OrderOptimizeManager;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.module.external.resource.OrderVmManager;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {
    @Autowired
    private ComboChargeManager comboChargeManager;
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
    private ExternalOrderManager externalOrderManager;
    @Autowired
    private OrderAppManager orderAppManager;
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
}
