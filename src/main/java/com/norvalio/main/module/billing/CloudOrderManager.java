/*
 * Processes cloud orders and releases a user's access to applications hosted on remote servers.
 * paymentOrders passes each order through the OrderService bean. Each release method finds the
 * local user–app link and logs in to the hosting server with its stored credentials. It then
 * revokes the assignment remotely, deletes the local links afterwards, and returns a status
 * message for the user.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.center.order.OrderService;
import com.norvalio.main.dao.billing.CloudOrderRepository;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class CloudOrderManager extends BaseManager<CloudOrder, CloudOrderRepository> {
    @Autowired
    @Override
    public void setRepository(CloudOrderRepository repository) {
        this.repository = repository;
    }

    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Autowired
    private RdAppManager rdAppManager;
    @Autowired
    private CaeAppManager caeAppManager;
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private UserAppManager userAppManager;
    @Autowired
    private UserCaeAppManager userCaeAppManager;
    @Autowired
    private ParaCloudManager paraCloudManager;
    @Autowired
    private ParaOSHelper paraOSHelper;
    @Autowired
    private NewParaOSHelper newParaOSHelper;

    /**
     * Returns one processed order per input, in input order; an empty input gives an empty list.
     */
    public List<CloudOrder> paymentOrders(List<CloudOrder> orders) {
        // Looked up from the Spring context at call time rather than injected as a field.
        OrderService orderService = SpringContextHelper.getBean(OrderService.class);
        List<CloudOrder> results = new ArrayList<>();
        for (CloudOrder order : orders) {
            results.add(orderService.processOrder(order));
        }
        return results;
    }

    public String releaseAppOrders(String appId, String userId) {
        // Fetches every link for this app and user; after a successful remote unassign, deleteAll
        // removes all of them, not just the first.
        List<UserApp> userApps = userAppManager.getByFilter("appId#EQUAL#" + appId + "_&_userId#EQUAL#" + userId);
        if (userApps.size() > 0) {
            UserApp target = userApps.get(0);
            RdApp rdApp = rdAppManager.getById(appId);
            User user = userManager.getById(userId);
            WiseServer server = wiseServerManager.getById(rdApp.getWiseServerId());
            // Logs in to the app's WiseOS server in MANAGE mode with the server's stored username
            // and password; a null result means the login failed and nothing is changed.
            WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE, server, server.getUsername(), server.getPassword());
            if (bean == null) {
                return "服务器登录失败，无法释放！";
            } else {
                // The assignment on the server is identified by the user's username and the app's
                // remote id, converted to a string.
                WiseOSHelper.NomalResult result = wiseOSHelper.unassignUserApp(AccessMode.MANAGE, server, bean.getAtoken(),
                        user.getUsername(), String.valueOf(rdApp.getRemoteId()), "0");
                // Local links are deleted only after the remote unassign reports success, so on
                // failure both sides are left as they were.
                if (result.isSuccess()) {
                    userAppManager.deleteAll(userApps);
                    return "应用卸载成功！";
                }
                return "应用卸载失败！";
            }
        }
        // Returned when no link exists for this app and user.
        return "未找到应用关联关系";
    }

    /**
     * Follows the same flow for CAE apps on a ParaCloud server, except that the remote assignment
     * id must first be looked up by app code and username.
     */
    public String releaseCaeAppOrders(String appId, String userId) {
        List<UserCaeApp> userApps = userCaeAppManager.getByFilter("appId#EQUAL#" + appId + "_&_userId#EQUAL#" + userId);
        if (userApps.size() > 0) {
            UserCaeApp target = userApps.get(0);
            CaeApp rdApp = caeAppManager.getById(appId);
            User user = userManager.getById(userId);
            ParaCloud server = paraCloudManager.getById(rdApp.getParaCloudId());
            NewParaOSHelper.LoginBean bean = newParaOSHelper.loginParaOS(server, server.getUsername(), server.getPassword());
            if (bean == null) {
                return "服务器登录失败，无法释放！";
            } else {
                Long appAssignID = newParaOSHelper.assignAppList(server, bean.getToken(), rdApp.getCode(), user.getUsername());
                // When no assignment id is found, the remote unassign is skipped; the local links
                // are still deleted and success is reported.
                if (appAssignID != null) {
                    Boolean result = newParaOSHelper.unassignApp(server, bean.getToken(), appAssignID, user.getUsername());
                    if (!result) {
                        return "应用卸载失败！";
                    }
                }
                // Reached either after a successful remote unassign or when there was no remote
                // assignment to remove.
                userCaeAppManager.deleteAll(userApps);
                return "应用卸载成功！";

            }
        }
        return "未找到应用关联关系";
    }
}
