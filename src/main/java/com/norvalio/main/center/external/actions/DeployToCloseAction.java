/*
 * Reconciles which user resources are linked to the physical-desktop and shared-desktop lines of
 * an order, then mails each user who gained a resource and picks who handles the step. runAction
 * reads a JSON array from the "extra" message header and passes it to associateOrderRes. For each
 * order line, that method adds links for newly listed resource ids, deletes links that are no
 * longer listed, recounts the deploy figure and status, and collects mail entries per owning user.
 * Once every line is processed, sendUserRes sends one mail per user. getWorkUsers addresses the
 * order's service user, copies the operations user, and may save a service user onto the order.
 */
package com.norvalio.main.center.external.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.module.external.resource.OrderPhysicsServerModelManager;
import com.norvalio.main.module.external.resource.OrderVmManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.rest.ResponseBean;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.statemachine.StateContext;

public class DeployToCloseAction extends BaseAction {

    @Override
    public void runAction(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) throws Exception {
        // The header is absent or empty when there is nothing to link, and then this action
        // changes no data.
        String orderReses = (String) context.getMessageHeader("extra");
        if (orderReses != null && !orderReses.isEmpty()){
            associateOrderRes(orderReses);
        }
    }

    /**
     * Expects params as a JSON array of objects, each with orderResId (an order line id),
     * userResIds (the full wanted list of user resource ids for that line) and type; "phyServer"
     * in any letter case selects the physical branch, and any other type is handled as a VM line.
     * Returns a 200 response that echoes the parsed array. Example: a line linked to A and B
     * receives the list [B, C]; C is linked, B is kept, A's links are deleted, and deploy ends at
     * 2.
     */
    public ResponseBean associateOrderRes(String params) throws Exception {
        ExternalOrderResourceManager externalOrderResourceManager = SpringContextHelper.getBean(ExternalOrderResourceManager.class);
        OrderPhysicsServerModelManager orderPhysicsServerModelManager = SpringContextHelper.getBean(OrderPhysicsServerModelManager.class);
        AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);
        OrderVmManager orderVmManager = SpringContextHelper.getBean(OrderVmManager.class);
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
        UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);

        JSONArray array = JSONArray.fromObject(params);
        // Holds the order fetched for the most recent new link and is later used for every user's
        // mail; it is only set in the same branches that fill sendMailDetail.
        ExternalOrder externalOrder = null;
        // Mail entries are grouped by owning user id, so each user gets one mail covering every
        // resource newly linked to them across all lines in the request.
        Map<String, List<EmailTemplate.AccountResource>> sendMailDetail = new HashMap<>();
        for (Object object : array) {
            JSONObject orderRes = JSONObject.fromObject(object);
            String orderResId = (String) orderRes.get("orderResId");
            JSONArray userResIds = JSONArray.fromObject(orderRes.get("userResIds"));
            Integer counts = (Integer) orderRes.get("counts");

            if (orderRes.get("type").toString().compareToIgnoreCase("phyServer") == 0) { //物理云桌面
                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderResId);
                // Existing links of this line, keyed by user resource id; ids that are still
                // requested are removed from this map as the loop runs, so whatever remains
                // afterwards is a link to delete.
                Map<String, List<ExternalOrderResource>> userResId2Order = externalOrderResources.stream().collect(Collectors.groupingBy(ExternalOrderResource::getUserResourceId));
                OrderPhysicsServerModel orderPhysicsServerModel = orderPhysicsServerModelManager.getById(orderResId);
                for (int i = 0; i < userResIds.size(); i++){
                    String userResId = (String) userResIds.get(i);
                    // Already linked: keep the link and take it off the deletion map so it
                    // survives the cleanup below.
                    if (userResId2Order.containsKey(userResId)){
                        userResId2Order.remove(userResId);
                    } else {
                        ExternalOrderResource externalOrderResource = new ExternalOrderResource();
                        externalOrderResource.setOrderDetailId(orderResId);
                        externalOrderResource.setUserResourceId(userResId);

                        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);
                        externalOrder = externalOrderManager.getById(orderPhysicsServerModel.getExternalOrderId());

                        // The deploy figure is recounted from storage rather than incremented, so
                        // it equals the link rows saved so far, which may still include stale
                        // links that are deleted later. A count of 0 gives "未部署", equality with
                        // counts gives "部署完成", and fewer gives "部分部署"; a count above counts leaves
                        // the status unchanged. Example: with counts 3, the second saved link
                        // gives deploy 2 and "部分部署".
                        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderResId);
                        orderPhysicsServerModel.setDeploy(orderResources.size());
                        if (orderPhysicsServerModel.getDeploy() == 0){
                            orderPhysicsServerModel.setStatus("未部署");
                        } else if (orderPhysicsServerModel.getDeploy().equals(orderPhysicsServerModel.getCounts())){
                            orderPhysicsServerModel.setStatus("部署完成");
                        } else if (orderPhysicsServerModel.getDeploy() < orderPhysicsServerModel.getCounts()){
                            orderPhysicsServerModel.setStatus("部分部署");
                        }
                        orderPhysicsServerModel = orderPhysicsServerModelManager.saveOrUpdate(orderPhysicsServerModel);
                        // The physical server behind the user record is pointed at the model
                        // ordered on this line.
                        UserPhysicsServer userPhysicsServer = userPhysicsServerManager.getById(userResId);
                        PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
                        physicsServer.setModelId(orderPhysicsServerModel.getAppServerModelId());
                        physicsServer = physicsServerManager.saveOrUpdate(physicsServer);

                        if (!sendMailDetail.containsKey(userPhysicsServer.getUserId())) {
                            sendMailDetail.put(userPhysicsServer.getUserId(), new ArrayList<>());
                        }

                        // One mail entry per new link. Lock and expiry times are written as
                        // yyyy-MM-dd HH:mm:ss, or as empty text when unset, and the model name is
                        // filled only when the server's model record is found.
                        EmailTemplate.AccountResource accountResource = new EmailTemplate.AccountResource();
                        accountResource.setResourceName(physicsServer.getHostName());
                        accountResource.setResourceType("物理云桌面");
                        accountResource.setResourceModel("");
                        accountResource.setBillType(EmailTemplate.getBillType(userPhysicsServer.getBillType()));
                        accountResource.setLockTime(userPhysicsServer.getLockTime() != null ? DateUtil.formatDate(userPhysicsServer.getLockTime(), "yyyy-MM-dd HH:mm:ss") : "");
                        accountResource.setEndTime(userPhysicsServer.getExpireTime() != null ? DateUtil.formatDate(userPhysicsServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss") : "");
                        AppServerModel appServerModel = appServerModelManager.getById(physicsServer.getModelId());
                        if(appServerModel != null){
                            accountResource.setResourceModel(appServerModel.getName());
                        }

                        sendMailDetail.get(userPhysicsServer.getUserId()).add(accountResource);
                    }
                }

                // Stale links are deleted only after all requested ids are handled, and then
                // deploy and status are recomputed from the remaining rows. When nothing was
                // stale, the figures saved with the last new link stand.
                if (userResId2Order.keySet().size() > 0){
                    for (String key : userResId2Order.keySet() ){
                        List<ExternalOrderResource> removes = userResId2Order.get(key);
                        externalOrderResourceManager.deleteAll(removes);
                    }
                    orderPhysicsServerModel.setDeploy(externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderResId).size());
                    if (orderPhysicsServerModel.getDeploy() == 0){
                        orderPhysicsServerModel.setStatus("未部署");
                    } else if (orderPhysicsServerModel.getDeploy().equals(orderPhysicsServerModel.getCounts())){
                        orderPhysicsServerModel.setStatus("部署完成");
                    } else if (orderPhysicsServerModel.getDeploy() < orderPhysicsServerModel.getCounts()){
                        orderPhysicsServerModel.setStatus("部分部署");
                    }
                    orderPhysicsServerModel = orderPhysicsServerModelManager.saveOrUpdate(orderPhysicsServerModel);
                }
            } else {
                // Shared-desktop (VM) line: the reconciliation, recount and status rules match the
                // physical branch, but the VM receives the line's template instead of a model, and
                // the mail entry leaves the model name empty.
                List<ExternalOrderResource> externalOrderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderResId);
                Map<String, List<ExternalOrderResource>> userResId2Order = externalOrderResources.stream().collect(Collectors.groupingBy(ExternalOrderResource::getUserResourceId));
                OrderVm orderVm = orderVmManager.getById(orderResId);

                for (int i = 0; i < userResIds.size(); i++){
                    String userResId = (String) userResIds.get(i);
                    if (userResId2Order.containsKey(userResId)){
                        userResId2Order.remove(userResId);
                    } else {
                        ExternalOrderResource externalOrderResource = new ExternalOrderResource();
                        externalOrderResource.setOrderDetailId(orderResId);
                        externalOrderResource.setUserResourceId(userResId);

                        externalOrderResource = externalOrderResourceManager.saveOrUpdate(externalOrderResource);
                        externalOrder = externalOrderManager.getById(orderVm.getExternalOrderId());

                        List<ExternalOrderResource> orderResources = externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderResId);
                        orderVm.setDeploy(orderResources.size());
                        if (orderVm.getDeploy() == 0){
                            orderVm.setStatus("未部署");
                        } else if (orderVm.getDeploy().equals(orderVm.getCounts())){
                            orderVm.setStatus("部署完成");
                        } else if (orderVm.getDeploy() < orderVm.getCounts()){
                            orderVm.setStatus("部分部署");
                        }
                        orderVm = orderVmManager.saveOrUpdate(orderVm);

                        UserVm userVm = userVmManager.getById(userResId);
                        // Copies the ordered template onto the virtual machine referenced by the
                        // user VM record.
                        VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
                        virtualMachine.setTemplateId(orderVm.getTemplateId());
                        virtualMachine = virtualMachineManager.saveOrUpdate(virtualMachine);

                        if (!sendMailDetail.containsKey(userVm.getUserId())) {
                            sendMailDetail.put(userVm.getUserId(), new ArrayList<>());
                        }

                        EmailTemplate.AccountResource accountResource = new EmailTemplate.AccountResource();
                        accountResource.setResourceName(virtualMachine.getName());
                        accountResource.setResourceType("共享云桌面");
                        accountResource.setResourceModel("");
                        accountResource.setBillType(EmailTemplate.getBillType(userVm.getBillType()));
                        accountResource.setLockTime(userVm.getLockTime() != null ? DateUtil.formatDate(userVm.getLockTime(), "yyyy-MM-dd HH:mm:ss") : "");
                        accountResource.setEndTime(userVm.getExpireTime() != null ? DateUtil.formatDate(userVm.getExpireTime(), "yyyy-MM-dd HH:mm:ss") : "");

                        sendMailDetail.get(userVm.getUserId()).add(accountResource);
                    }
                }

                // Same cleanup as the physical branch: delete the leftover links, then recount
                // from storage so deploy and status reflect only the ids in the request.
                if (userResId2Order.keySet().size() > 0) {
                    for (String key : userResId2Order.keySet()) {
                        List<ExternalOrderResource> removes = userResId2Order.get(key);
                        externalOrderResourceManager.deleteAll(removes);
                    }
                    orderVm.setDeploy(externalOrderResourceManager.getByFilter("orderDetailId#EQUAL#" + orderResId).size());
                    if (orderVm.getDeploy() == 0){
                        orderVm.setStatus("未部署");
                    } else if (orderVm.getDeploy().equals(orderVm.getCounts())){
                        orderVm.setStatus("部署完成");
                    } else if (orderVm.getDeploy() < orderVm.getCounts()){
                        orderVm.setStatus("部分部署");
                    }
                    orderVm = orderVmManager.saveOrUpdate(orderVm);
                }
            }
        }

        // Mails go out only after every line is processed: one call per user, all using the id of
        // the order fetched last.
        if (sendMailDetail.keySet().size() > 0){
            for (String userId : sendMailDetail.keySet()){
                sendUserRes(userId, externalOrder.getId(), sendMailDetail.get(userId));
            }
        }

        return new ResponseBean(200, true, "complete", array);
    }

    /**
     * Builds the recipients for one user's resource mail. The order's sales and service users,
     * plus every user with the "服务管理员" role in the sales user's group, go to cc; the operations
     * user goes to bcc. Sets drop repeated addresses, for example when the service user also holds
     * that role, and users without an email are skipped.
     */
    public void sendUserRes(String userId, String orderId, List<EmailTemplate.AccountResource> accountResources){
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);

        ExternalOrder externalOrder = externalOrderManager.getById(orderId);
        Set<String> closeCcMailes = new HashSet<>();
        Set<String> closeBccMailes = new HashSet<>();
        User user = userManager.getById(userId);
        if (externalOrder.getSales() != null && !externalOrder.getSales().isEmpty()){
            User sales = userManager.getById(externalOrder.getSales());
            if (sales.getEmail() != null && !sales.getEmail().isEmpty()){
                closeCcMailes.add(sales.getEmail());
            }
        }
        if (externalOrder.getService() != null && !externalOrder.getService().isEmpty()){
            User service = userManager.getById(externalOrder.getService());
            if (service != null && service.getEmail() != null && !service.getEmail().isEmpty()){
                closeCcMailes.add(service.getEmail());
            }
        }

        // The administrator search is scoped to the sales user's group; without a sales user no
        // administrator is copied.
        User sales = userManager.getById(externalOrder.getSales());
        List<User> serivceAdmins = sales != null ? CloudUtils.getUsersWithRole("服务管理员", sales.getGroupId()) : new ArrayList<>();
        for (User reportUser : serivceAdmins) {
            if (reportUser.getEmail() != null && !reportUser.getEmail().isEmpty()){
                closeCcMailes.add(reportUser.getEmail());
            }
        }

        if(externalOrder.getOperationer() != null && !externalOrder.getOperationer().isEmpty()){
            User operationer = userManager.getById(externalOrder.getOperationer());
            if (operationer.getEmail() != null && !operationer.getEmail().isEmpty()){
                closeBccMailes.add(operationer.getEmail());
            }
        }

        // The user named by userId is the main recipient, and accountResources lists the resources
        // in the mail.
        EmailTemplate.sendUserResNotify(user, closeCcMailes, closeBccMailes, null, accountResources);
    }

    @Override
    public ReportUsers getWorkUsers(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);

        List<User> ccUsers = new ArrayList<>();
        if(order.getOperationer() != null && !order.getOperationer().isEmpty()){
            User operationer = userManager.getById(order.getOperationer());
            if (operationer.getEmail() != null && !operationer.getEmail().isEmpty()){
                ccUsers.add(operationer);
            }
        }

        User target = null;
        if(order.getService() != null && !order.getService().isEmpty()){
            target = userManager.getById(order.getService());
        } else {
            // With no service user on the order, a random service administrator is picked and
            // saved on it, so later steps address the same person. If no user has the role, no
            // one is addressed.
            List<User> adminUsers = CloudUtils.getUsersWithRole("服务管理员");
            if (!adminUsers.isEmpty()) {
                target = adminUsers.get(new Random().nextInt(adminUsers.size()));
                order.setService(target.getId());
                order = externalOrderManager.saveOrUpdate(order);
            }
        }

        List<User> toUsers = new ArrayList<>();
        if (target != null) {
            toUsers.add(target);
        }
        return new ReportUsers(toUsers, ccUsers, new ArrayList<>());
    }
}
