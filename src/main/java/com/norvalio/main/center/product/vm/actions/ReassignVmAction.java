/*
 * Assigns a virtual machine to the ordering user and records the resulting binding. When the order
 * has no setting, its resourceId names the machine directly. Otherwise resourceId names a machine
 * model, and the setting JSON becomes a Payload of region, zone and server filters; the first
 * machine of that model that has no binding and passes every non-empty filter is chosen. The
 * machine is assigned to the user on its hosting server. Only if that succeeds are the machine's
 * old bindings deleted, a new binding and history row saved, and the order marked paid and saved.
 * Any exception is logged and the order is returned as it stands.
 */
package com.norvalio.main.center.product.vm.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.CloudOrderManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.resource.UserResourceOrderHistoryManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReassignVmAction extends ProductAction {
    private Logger logger = LoggerFactory.getLogger(ReassignVmAction.class);

    /**
     * Filters read from the order setting; an empty string turns a filter off, while a missing
     * field makes the filter throw, which ends at the outer catch.
     */
    public static class Payload {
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

        /**
         * Jackson uses this no-argument constructor and the setters when it reads the setting.
         */
        public Payload() {
        }
    }

    @Override
    public CloudOrder processOrder(CloudOrder order) {
        try {
            logger.info("对订单 {} 进行共享工作站配置中...", order.getName());
            ObjectMapper objectMapper = new ObjectMapper();


            UserResourceOrderHistoryManager userResourceOrderHistoryManager = SpringContextHelper
                    .getBean(UserResourceOrderHistoryManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            WiseOSHelper wiseOSHelper = SpringContextHelper.getBean(WiseOSHelper.class);
            CloudOrderManager cloudOrderManager = SpringContextHelper.getBean(CloudOrderManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
            VirtualMachineModelManager virtualMachineModelManager = SpringContextHelper.getBean
                    (VirtualMachineModelManager.class);


            User user = userManager.getById(order.getUserId());
            Group group = groupManager.getById(user.getGroupId());

            // Every group whose name differs from the fixed name, ignoring case, counts as
            // enterprise; this picks the binding's targetId below.
            boolean isEnterprise = !(group.getName().compareToIgnoreCase("公有云域") == 0);


            // Stays null when no machine is found, which leads to the warning at the end.
            VirtualMachine virtualMachine = null;
            // 如果没有setting字段，说明从一个可视化的资源中购买。
            if (order.getSetting() == null) {
                virtualMachine = virtualMachineManager.getById(order.getResourceId());
            } else {
                // On this path resourceId is read as a model id, not a machine id.
                VirtualMachineModel virtualMachineModel =
                        virtualMachineModelManager.getById(order.getResourceId());
                Payload payload = objectMapper.readValue(order.getSetting(),
                        ReassignVmAction.Payload.class);
                List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter(
                        "modelId#EQUAL#" + virtualMachineModel.getId());
                // Loads bindings for all machines of the model so the ones already bound can be
                // left out.
                List<UserVm> userVms = userVmManager.getByFilter("vmId#IN#" + StringUtil.join
                        (virtualMachines.stream().map(s -> s.getId()).collect(Collectors.toList())));

                List<String> usedIds = userVms.stream().map(ua -> ua.getVmId()).collect(Collectors
                        .toList());
                // Wrapping each id in ';' makes indexOf match whole ids: with only "a12" in use
                // the text is ";a12;", so candidate "a1" searches ";a1;", finds nothing and stays
                // eligible.
                String usedIdStrs = ';' + StringUtil.join(usedIds, ";") + ';';
                List<VirtualMachine> standys = virtualMachines.stream().filter(server -> {
                    if (usedIdStrs.indexOf(";" + server.getId() + ";") > -1)
                        return false;
                    // Region, zone and server checks compare ignoring case and apply only when the
                    // payload value is non-empty.
                    if (!payload.getRegionId().isEmpty() && server.getRegionId().compareToIgnoreCase
                            (payload.getRegionId()) != 0) {
                        return false;
                    }
                    if (!payload.getZoneId().isEmpty() && server.getZoneId().compareToIgnoreCase(payload
                            .getZoneId()) != 0) {
                        return false;
                    }
                    if (!payload.getWiseServerId().isEmpty() && server.getWiseServerId()
                            .compareToIgnoreCase(payload.getWiseServerId()) != 0) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());

                if (standys.size() > 0) {
                    // The first candidate in the order getByFilter returned is taken.
                    virtualMachine = standys.get(0);
                }

            }
            if (virtualMachine != null) {
                WiseServer server = wiseServerManager.getById(virtualMachine.getWiseServerId());
                WiseOSHelper.LoginBean loginBean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server,
                        server.getUsername(), server.getPassword());
                // On a failed login the order is returned without any change being saved.
                if (loginBean == null) {
                    logger.error("WiseServer {} 登录失败，不能进行用户的同步！", server.getManagement());
                    return order;
                }
                // The platform is given the username and the machine's remote id as a string.
                WiseOSHelper.NomalResult result = wiseOSHelper.assignUserVm(AccessMode.MANAGE,
                        server, loginBean.getAtoken(), user.getUsername(), String.valueOf(virtualMachine
                                .getRemoteId()));
                // If the assignment is not successful nothing is saved, and the order falls
                // through unchanged to the final return.
                if (result.isSuccess()) {
                    DateTime dateTime = DateTime.now();


                    // 对之前的用户虚拟机关系进行解绑！
                    List<UserVm> userVms = userVmManager.getByFilter("vmId#EQUAL#" +
                            virtualMachine.getId());
                    // Removes every existing binding for this machine, whoever owns it, before the
                    // new one is saved.
                    if (userVms.size() > 0) {
                        userVmManager.deleteAll(userVms);
                    }


                    UserVm userVm = new UserVm();
                    userVm.setDiscount(1.0);
                    userVm.setStartBill(false);
                    userVm.setRegionId(server.getRegionId());
                    userVm.setWiseServerId(server.getId());
                    userVm.setZoneId(server.getZoneId());
                    userVm.setVmId(virtualMachine.getId());
                    userVm.setUserId(user.getId());
                    // Enterprise users bind to their group id, others to their own id.
                    userVm.setTargetId((isEnterprise) ? user.getGroupId() : user.getId());
                    userVm.setBillType(order.getCtype());
                    userVm.setActive(true);
                    userVm.setLastOrder(order.getId());
                    userVm.setStatus("用户申请虚拟机");

                    // For package orders, the expiry is the order end time set below.
                    if (order.getCtype().compareToIgnoreCase("package") == 0) {
                        userVm.setExpireTime(dateTime.plusHours(order.getPeriod()).toDate());
                    } else {
                        // This expiry reads the clock again, while the order end below uses the
                        // earlier timestamp.
                        userVm.setExpireTime(DateTime.now().plusYears(100).toDate());
                    }

                    userVm.setUpdateTime(new Date());

                    userVm.setCreateTime(new Date());
                    // The returned instance supplies the id for the history row.
                    userVm = userVmManager.saveOrUpdate(userVm);


                    UserResourceOrderHistory history = new UserResourceOrderHistory();
                    history.setCloudOrderId(order.getId());
                    history.setUserResourceId(userVm.getId());
                    history.setCreateTime(new Date());
                    userResourceOrderHistoryManager.saveOrUpdate(history);

                    logger.info("对订单 {} 进行共享工作站配置完成！", order.getName());



                    order.setStatus("succ_payment");

                    order.setStartTime(dateTime.toDate());
                    if (order.getCtype().compareToIgnoreCase("package") == 0) {
                        order.setEndTime(dateTime.plusHours(order.getPeriod()).toDate());
                    } else {
                        order.setEndTime(dateTime.plusYears(100).toDate());
                    }

                    // On the model path the order is pointed at the chosen machine and its setting
                    // cleared, so processing it again would take the direct getById path.
                    if (order.getSetting() != null) {
                        order.setResourceId(virtualMachine.getId());
                        order.setSetting(null);
                    }

                    order = cloudOrderManager.saveOrUpdate(order);
                }
            } else {
                // No machine matched; the order is returned without being saved.
                logger.warn("对订单 {} 进行共享工作站配置失败，没有查询到对应的资源！", order.getName());
            }
            return order;
        } catch (Exception ex) {
            // Only the exception message is logged; the order may already carry some changes that
            // were never saved.
            logger.error("对订单 {} 进行共享工作站配置失败，{}", order.getName(), ex.getMessage());
            return order;
        }
    }
}
