/*
 * Base for state-machine actions that run when an external order's business flow changes state.
 * execute looks up the flow by the state machine's id and then the flow's order. It records a
 * deploy log from the source state to the target state and saves the flow with the target state.
 * It then calls the subclass hook runAction, sends notices through reportWork, and finally stores
 * the target state as the order's status. Subclasses supply the side effect in runAction and the
 * to, cc and bcc recipients in getWorkUsers. Any exception in that chain is logged and swallowed,
 * and a CountDownLatch passed in the message headers is counted down afterwards either way.
 */
package com.norvalio.main.center.external.actions;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.DeployLog;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.module.external.flow.DeployLogManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

public abstract class BaseAction implements Action<State, Events> {
    private static Logger logger = LoggerFactory.getLogger(BaseAction.class);

    @Override
    public void execute(StateContext<State, Events> context) {
        // Collaborators are looked up from the Spring context on every execution, not held in
        // fields.
        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
        BusinessFlowManager businessFlowManager = SpringContextHelper.getBean(BusinessFlowManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);

        DeployLogManager deployLogManager = SpringContextHelper.getBean(DeployLogManager.class);

        try {
            // The state machine id is used as the business flow id, and the flow in turn names the
            // external order.
            String flowId = context.getStateMachine().getId();
            BusinessFlow businessFlow = businessFlowManager.getById(flowId);
            ExternalOrder order = externalOrderManager.getById(businessFlow.getExternalOrderId());
            String message = (String) context.getMessageHeader("message");

            String userId = (String) context.getMessageHeader("userId");
            // If getById yields null for userId, reading the username below throws. The catch logs
            // it and nothing further is saved.
            User user = userManager.getById(userId);
                DeployLog deployLog = new DeployLog();
                deployLog.setCreateTime(new Date());
                deployLog.setFlowId(businessFlow.getId());
                deployLog.setExternalOrderId(businessFlow.getExternalOrderId());
                // The log records the transition from source state to target state, with the
                // header message as its remark.
                deployLog.setPostState(context.getTarget().getId());
                deployLog.setPreState(context.getSource().getId());
                deployLog.setRemark(message);
                deployLog.setUserId(userId);
                deployLog.setUsername(user.getUsername());

                deployLogManager.saveOrUpdate(deployLog);

                // The flow is saved with the target state before runAction and reportWork run, so
                // reportWork's CLOSED check sees the state being entered.
                businessFlow.setUserId(userId);
                businessFlow.setUsername(user.getUsername());
                businessFlow.setLog(message);
                businessFlow.setState(context.getTarget().getId());
                businessFlow.setUpdateTime(new Date());
                businessFlowManager.saveOrUpdate(businessFlow);
                runAction(context, businessFlow, order, user, message);
                reportWork(context, businessFlow, order, user, message);
                // The order status is updated only if runAction and reportWork both return without
                // throwing. By then the deploy log and flow changes above are already saved.
                order.setStatus(context.getTarget().getId());
                order = externalOrderManager.saveOrUpdate(order);
        } catch (Exception e) {
            logger.error("处理状态任务失败：{}", e.getMessage());
        }

        // Runs after the try block whether or not it failed, so a thread waiting on this latch is
        // released even when the transition work throws.
        if (context.getMessageHeaders().containsKey("latch")) {
            CountDownLatch latch = (CountDownLatch) context.getMessageHeader("latch");
            latch.countDown();
        }
    }

    /**
     * Subclass hook for the transition's side effect, called after the flow is saved and before
     * notices go out. If it throws, reportWork and the order status update are skipped.
     */
    public abstract void runAction(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) throws Exception;

    /**
     * Sends an in-app message and one email per to-user that has an address. The cc merges the
     * subclass's cc list with users holding any of four fixed roles; the first role is looked up
     * only within the sales user's group. The bcc comes from the subclass's bcc list. When the
     * flow has just closed a trial or formal request, it also sends a one-time registration email
     * to the order's account users.
     */
    public void reportWork(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {
        ReportUsers reportUsers = getWorkUsers(context, businessFlow, order, user, message);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        BusinessFlowManager businessFlowManager = SpringContextHelper.getBean(BusinessFlowManager.class);
        PropertyManager propertyManager = SpringContextHelper.getBean(PropertyManager.class);
        // Without a sales user on the order, the group-scoped role lookup is skipped and that list
        // stays empty.
        User sale = (order.getSales() != null && !order.getSales().isEmpty()) ? userManager.getById(order.getSales()) : null;
        List<User> serivceAdmins = sale != null ? CloudUtils.getUsersWithRole("服务管理员", sale.getGroupId()) : new ArrayList<>();
        List<User> operationAdmins = CloudUtils.getUsersWithRole("运营经理");
        List<User> businessAdmins = CloudUtils.getUsersWithRole("商务经理");
        List<User> deployAdmins = CloudUtils.getUsersWithRole("运维经理");
        // Sets drop duplicate addresses, so a user who holds two roles is copied once. Null or
        // empty addresses are skipped by each loop below.
        Set<String> ccMailes = new HashSet<>();
        Set<String> bccMailes = new HashSet<>();

        for (User reportUser : reportUsers.getCc()) {
            if (reportUser.getEmail() != null && !reportUser.getEmail().isEmpty()) {
                ccMailes.add(reportUser.getEmail());
            }
        }

        for (User reportUser : serivceAdmins) {
            if (reportUser.getEmail() != null && !reportUser.getEmail().isEmpty()) {
                ccMailes.add(reportUser.getEmail());
            }
        }

        for (User reportUser : operationAdmins) {
            if (reportUser.getEmail() != null && !reportUser.getEmail().isEmpty()) {
                ccMailes.add(reportUser.getEmail());
            }
        }

        for (User reportUser : businessAdmins) {
            if (reportUser.getEmail() != null && !reportUser.getEmail().isEmpty()) {
                ccMailes.add(reportUser.getEmail());
            }
        }

        for (User reportUser : deployAdmins) {
            if (reportUser.getEmail() != null && !reportUser.getEmail().isEmpty()) {
                ccMailes.add(reportUser.getEmail());
            }
        }

        for (User reportUser : reportUsers.getBcc()) {
            if (reportUser.getEmail() != null && !reportUser.getEmail().isEmpty()) {
                bccMailes.add(reportUser.getEmail());
            }
        }


        // The in-app message goes to every to-user, including those without an email, and is
        // titled with the order code.
        MessageBuilder.MESSAGE("externalOrder.newTask").setTitleFormat(order.getCode()).setMessageFormat(message).report(reportUsers.getTo());

        for (User report : reportUsers.getTo()) {
            if (report.getEmail() != null && !report.getEmail().isEmpty()) {
                // Each email gets its own fresh copies of the cc and bcc sets.
                EmailTemplate.sendExternalOrderNotify(report, order, user.getUsername(), businessFlow, new HashSet<>(ccMailes), new HashSet<>(bccMailes), null);
            }
        }

        // Compares the state name and the request type's string form case-insensitively. Both must
        // be non-null here, or this line throws.
        if (businessFlow.getState().name().compareToIgnoreCase("CLOSED") == 0 && (businessFlow.getReqType().toString().compareToIgnoreCase("TRIAL_REQ") == 0 || businessFlow.getReqType().toString().compareToIgnoreCase("FORMAL_REQ") == 0)) {
            String userAccount = order.getAccount();
            List<User> sendEmailUsers = new ArrayList<>();
            // The account id is tried as a user id and as a group id, and a user match takes
            // precedence.
            if (userAccount != null && !userAccount.isEmpty()) {
                User orderUser = userManager.getById(userAccount);
                Group orderGroup = groupManager.getById(userAccount);
                if (orderUser != null) {
                    // A send_email property whose target is the user marks that the registration
                    // email was sent, so each user gets it at most once. The marker is saved
                    // before the email goes out. Example: in a group of three users where one
                    // already has the marker, two markers are saved and two emails sent.
                    List<Property> properties = propertyManager.getByFilter("propKey#EQUAL#send_email_&_targetId#EQUAL#" + orderUser.getId());
                    if (properties.size() == 0) {
                        Property property = new Property(orderUser.getId(), orderUser.getId(), "账号邮件已发送", User.class.getSimpleName(), "send_email", "true");
                        propertyManager.saveOrUpdate(property);
                        sendEmailUsers.add(orderUser);
                    }
                } else if (orderGroup != null) {
                    List<User> userList = userManager.getByFilter("groupId#EQUAL#" + orderGroup.getId());

                    for (User emailUser : userList) {
                        List<Property> properties = propertyManager.getByFilter("propKey#EQUAL#send_email_&_targetId#EQUAL#" + emailUser.getId());
                        if (properties.size() == 0) {
                            Property property = new Property(emailUser.getId(), emailUser.getId(), "账号邮件已发送", User.class.getSimpleName(), "send_email", "true");
                            propertyManager.saveOrUpdate(property);
                            sendEmailUsers.add(emailUser);
                        }
                    }
                }
            }

            // Close emails cc the order's sales and service users plus the service admins of the
            // sales user's group, and bcc the order's operationer. Every recipient gets the same
            // two sets.
            if (sendEmailUsers.size() > 0) {
                Set<String> closeCcMailes = new HashSet<>();
                Set<String> closeBccMailes = new HashSet<>();
                if (order.getSales() != null && !order.getSales().isEmpty()) {
                    User sales = userManager.getById(order.getSales());
                    if (sales.getEmail() != null && !sales.getEmail().isEmpty()) {
                        closeCcMailes.add(sales.getEmail());
                    }
                }

                if (order.getService() != null && !order.getService().isEmpty()) {
                    User service = userManager.getById(order.getService());
                    if (service != null && service.getEmail() != null && !service.getEmail().isEmpty()) {
                        closeCcMailes.add(service.getEmail());
                    }
                }

                for (User reportUser : serivceAdmins) {
                    if (reportUser.getEmail() != null && !reportUser.getEmail().isEmpty()) {
                        closeCcMailes.add(reportUser.getEmail());
                    }
                }

                if (order.getOperationer() != null && !order.getOperationer().isEmpty()) {
                    User operationer = userManager.getById(order.getOperationer());
                    if (operationer.getEmail() != null && !operationer.getEmail().isEmpty()) {
                        closeBccMailes.add(operationer.getEmail());
                    }
                }

                for (User emailUser : sendEmailUsers) {
                    EmailTemplate.sendRegisterNotify(emailUser, closeCcMailes, closeBccMailes, null);
                }
            }
        }

    }

    /**
     * Subclass hook that picks the recipients. reportWork iterates all three lists, so each must
     * be non-null; an empty list means no one.
     */
    public abstract ReportUsers getWorkUsers(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message);

    /**
     * Plain holder for the to, cc and bcc lists returned by getWorkUsers.
     */
    public static class ReportUsers {
        private List<User> to;
        private List<User> cc;
        private List<User> bcc;

        public List<User> getTo() {
            return this.to;
        }

        public List<User> getCc() {
            return this.cc;
        }

        public List<User> getBcc() {
            return this.bcc;
        }

        public void setTo(List<User> to) {
            this.to = to;
        }

        public void setCc(List<User> cc) {
            this.cc = cc;
        }

        public void setBcc(List<User> bcc) {
            this.bcc = bcc;
        }

        public ReportUsers(List<User> to, List<User> cc, List<User> bcc) {
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
        }
    }
}
