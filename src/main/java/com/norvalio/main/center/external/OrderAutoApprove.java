/*
 * Scheduled task that scans business flows for trial, formal and recycle requests in the
 * OPERATIONING state and, when auto-approval is allowed, moves them to the deploy step. Otherwise
 * it notifies a manager. run reads three global settings and then handles each flow on its own. It
 * asks checkAutoApprove whether the salesperson's group allows approval. For new requests it
 * builds or reuses an account group through autoCreateGroup and autoCreateUser, which in turn uses
 * getUserName. Flows not handled automatically and idle for an hour trigger email and WeChat
 * notices to a randomly chosen user with the manager role.
 */
package com.norvalio.main.center.external;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.SettingType;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.external.DutyCalendar;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderReqType;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.graphql.root.MutationResolver;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.account.UserSettingManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.external.DutyCalendarManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.service.WechatTemplateMessage;
import com.norvalio.main.utils.ChinessCharUtil;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.FirstCharUtil;
import com.norvalio.main.utils.OrgUtil;
import com.norvalio.main.utils.RandomPwd;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.shiro.authc.credential.PasswordService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderAutoApprove implements Task {

    /**
     * Injected by Spring, unlike the managers, which run and the helpers look up from
     * SpringContextHelper on every call; used only by the notification branches.
     */
    @Autowired
    private WechatTemplateMessage wechatTemplateMessage;

    @Override
    public TaskResult run() {

        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
        BusinessFlowManager businessFlowManager = SpringContextHelper.getBean(BusinessFlowManager.class);
        ExternalService externalService = SpringContextHelper.getBean(ExternalService.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        SettingManager settingManager = SpringContextHelper.getBean(SettingManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        DutyCalendarManager dutyCalendarManager = SpringContextHelper.getBean(DutyCalendarManager.class);

        try {

            // The switch defaults to on when the setting is absent, and only a value equal to "0"
            // turns it off; for example "0" gives false, while "1" or "off" give true.
            boolean autoApprove = true;
            List<Setting> autoApproveSettings = settingManager.getByFilter("pkey#EQUAL#自动审批");
            List<Setting> autoApproveMinsSettings = settingManager.getByFilter("pkey#EQUAL#部署间隔时间（分钟）");
            List<Setting> autoApproveRecyleMinsSettings = settingManager
                    .getByFilter("pkey#EQUAL#回收间隔时间（分钟）");

            if (autoApproveSettings.size() > 0) {
                autoApprove = (autoApproveSettings.get(0).getPvalue().compareToIgnoreCase("0") != 0) ? true : false;
            }

            // The deploy delay defaults to 30 minutes. A non-numeric value makes parseInt throw,
            // which reaches the outer catch before any flow is processed.
            int autoApproveDelayMins = 30;
            if (autoApproveMinsSettings.size() > 0) {
                autoApproveDelayMins = Integer.parseInt(autoApproveMinsSettings.get(0).getPvalue());
            }

            // The recycle delay defaults to 0, so recycle flows qualify on the first run that sees
            // them.
            int autoApproveRecyleDelayMins = 0;
            if (autoApproveRecyleMinsSettings.size() > 0) {
                autoApproveRecyleDelayMins = Integer.parseInt(autoApproveRecyleMinsSettings.get(0).getPvalue());
            }

            // Filter strings use field#OPERATOR#value terms joined by _&_; this one selects the
            // four request types whose state is OPERATIONING.
            List<BusinessFlow> waitApproveFlows = businessFlowManager.getByFilter(
                    "reqType#IN#TRIAL_REQ,FORMAL_REQ,FORMAL_RECYCLE_REQ,TRIAL_RECYCLE_REQ_&_state#EQUAL#" + State.OPERATIONING);

            for (BusinessFlow flow : waitApproveFlows) {

                // The else branch runs both when the global switch is off and when the
                // salesperson's group does not enable auto-approval.
                if (autoApprove == true && checkAutoApprove(flow) == true) {
                    // The per-flow try means a failure on one flow sends a notice and the loop
                    // then continues with the next flow.
                    try {

                        ExternalOrder order = externalOrderManager
                                .getById(flow.getExternalOrderId());

                        StringBuilder commitMessage = new StringBuilder();

                        switch (flow.getReqType()) {
                            case TRIAL_REQ:
                            case FORMAL_REQ:
                                // The delay is measured from the flow's last update. With a delay
                                // of 30 the threshold is 1,800,000 ms, so a flow updated 20
                                // minutes ago is skipped silently and picked up by a later run.
                                if ((System.currentTimeMillis() - flow.getUpdateTime().getTime()) >= (60 * 1000L
                                        * autoApproveDelayMins)) {

                                    Group group = null;
                                    List<User> users = new ArrayList<>();
                                    // With no account on the order, a new group is created and its
                                    // id is saved on the order before any users are created.
                                    if (order.getAccount() == null || order.getAccount().isEmpty()) {
                                        group = autoCreateGroup(flow, order);
                                        order.setAccount(group.getId());
                                        order = externalOrderManager.saveOrUpdate(order);

                                        // create the requested user accounts
                                        if (flow.getNewUsers() == 1) {
                                            // One requested user gets no numeric suffix; otherwise
                                            // suffixes run 1..n, so 3 users get 1, 2 and 3, and 0
                                            // users create nothing.
                                            users.add(autoCreateUser(group, order, 0));
                                        } else {
                                            for (Integer i = 1; i < flow.getNewUsers() + 1; i++) {
                                                users.add(autoCreateUser(group, order, i));
                                            }

                                        }

                                    } else {
                                        // An existing group is reused, and new user suffixes
                                        // continue after the count of users already in it.
                                        group = groupManager.getById(order.getAccount());

                                        List<User> usersInGroup = userManager
                                                .getByFilter("groupId#EQUAL#" + group.getId());
                                        // create the requested user accounts
                                        if (usersInGroup.size() == 0 && flow.getNewUsers() == 1) {
                                            users.add(autoCreateUser(group, order, 0));
                                        } else {
                                            Integer usersInGroupSize = usersInGroup.size();
                                            // For example, 2 existing users and 2 requested give
                                            // suffixes 3 and 4. An empty group with 1 requested
                                            // user takes the no-suffix branch above.
                                            for (Integer i = (1 + usersInGroupSize); i < flow.getNewUsers() + 1
                                                    + usersInGroupSize; i++) {
                                                users.add(autoCreateUser(group, order, i));
                                            }
                                        }
                                    }

                                    // Pairs each new username with its plaintext platform
                                    // password, as set in autoCreateUser, for inclusion in the
                                    // commit message.
                                    List<String> accountInfos = users.stream()
                                            .map(t -> {
                                                return t.getUsername() + "/" + t.getPlatpwd();
                                            }).collect(Collectors.toList());

                                    // On the existing-group path this is the save that stores the
                                    // account; on the new-group path it saves the same id again.
                                    order.setAccount(group.getId());
                                    order = externalOrderManager.saveOrUpdate(order);

                                    commitMessage.append("请为该用户部署资源。 ");
                                    // Account details are appended only when users were requested,
                                    // so the message carries no empty account list.
                                    if (flow.getNewUsers() > 0) {
                                        commitMessage.append("账户信息: " + accountInfos.stream().collect(Collectors.joining("      ")) + "   ");
                                    }

                                    // Today's date in yyyy-MM-dd form is matched against the duty
                                    // calendar. The first entry's user becomes the deployer; with
                                    // no entry the deployer is left unchanged.
                                    String nowDateTimeString = DateUtil.formatDate(new Date(), "yyyy-MM-dd");
                                    List<DutyCalendar> dutyCalendars = dutyCalendarManager.getByFilter("date#EQUAL#" + nowDateTimeString);

                                    if (dutyCalendars.size() > 0) {
                                        flow.setDeployer(dutyCalendars.get(0).getUserId());
                                        // The flow is saved with its deployer before the state
                                        // change is committed by flow id.
                                        flow = businessFlowManager.saveOrUpdate(flow);
                                    }
                                    // Fires OPERATION_2_DEPLOY with the order's operationer as the
                                    // acting user and the built text as the comment.
                                    externalService.commitSyncState(flow.getId(), order.getOperationer(),
                                            commitMessage.toString(), "", Events.OPERATION_2_DEPLOY);
                                }
                                break;
                            case TRIAL_RECYCLE_REQ:
                            case FORMAL_RECYCLE_REQ:
                                // With the default recycle delay of 0, this condition always holds
                                // for a flow updated in the past.
                                if ((System.currentTimeMillis() - flow.getUpdateTime().getTime()) >= (60
                                        * 1000L * autoApproveRecyleDelayMins)) {
                                    String nowDateTimeString = DateUtil.formatDate(new Date(), "yyyy-MM-dd");
                                    List<DutyCalendar> dutyCalendars = dutyCalendarManager.getByFilter("date#EQUAL#" + nowDateTimeString);

                                    if (dutyCalendars.size() > 0) {
                                        flow.setDeployer(dutyCalendars.get(0).getUserId());

                                    }
                                    // The flow is saved even when no duty entry exists and the
                                    // deployer is unchanged.
                                    businessFlowManager.saveOrUpdate(flow);

                                    commitMessage.append("请尽快回收该用户设备！");
                                    // Recycle requests use the same OPERATION_2_DEPLOY event as
                                    // new requests; only the message differs.
                                    externalService.commitSyncState(flow.getId(), order.getOperationer(),
                                            commitMessage.toString(), "", Events.OPERATION_2_DEPLOY);
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // The failure path notifies a manager instead of stopping the loop.
                        e.printStackTrace();

                        // 异常情况需要通知
                        ExternalOrder order = externalOrderManager
                                .getById(flow.getExternalOrderId());
                        User user = null;

                        // One user holding the named role is picked at random. If none holds it,
                        // nextInt(0) throws and the outer catch ends the run with a failed result.
                        List<User> adminUsers = CloudUtils.getUsersWithRole("运营经理");
                        Random random = new Random();
                        user = adminUsers.get(random.nextInt(adminUsers.size()));
                        // The email carries only the order code.
                        EmailTemplate.sendAutoOrderInfo(user, null, null, null, order.getCode());

                        // The WeChat message is built from the first non-closed flow of the same
                        // order, which need not be the flow that failed.
                        List<BusinessFlow> businessFlows = businessFlowManager.getByFilter(
                                "externalOrderId#EQUAL#" + order.getId() + "_&_state#NOT_EQUAL#" + State.CLOSED);
                        // If the order has no non-closed flow, get(0) throws and the outer catch
                        // ends the run.
                        BusinessFlow currentFlow = businessFlows.get(0);

                        wechatTemplateMessage.sendFlowMessage(user.getId(), order.getCode() + "(" + order.getCompany() + ")",
                                DateUtil.formatDate(currentFlow.getCreateTime(), "yyyy-MM-dd HH:mm:ss"),
                                order.getCode() + "(" + order.getCompany() + ")", currentFlow.getLog(),
                                currentFlow.getRemark());

                    }

                } else {

                    // 60 * 60 * 1000 is 3,600,000 ms, so notices go out only for flows untouched
                    // for at least an hour.
                    if ((System.currentTimeMillis() - flow.getUpdateTime().getTime()) >= (60 * 60
                            * 1000)) {

                        ExternalOrder order = externalOrderManager
                                .getById(flow.getExternalOrderId());
                        User user = null;

                        List<User> adminUsers = CloudUtils.getUsersWithRole("运营经理");
                        Random random = new Random();
                        user = adminUsers.get(random.nextInt(adminUsers.size()));
                        // The chosen manager's own username is passed along with the order and
                        // flow to the pending-order email.
                        EmailTemplate.sendPendingExternalOrderNotify(user, order, user.getUsername(), flow, null, null, null);

                        // 自动化发公众号
                        List<BusinessFlow> businessFlows = businessFlowManager.getByFilter(
                                "externalOrderId#EQUAL#" + order.getId() + "_&_state#NOT_EQUAL#" + State.CLOSED);
                        BusinessFlow currentFlow = businessFlows.get(0);
                        wechatTemplateMessage.sendFlowMessage(user.getId(), order.getCode() + "(" + order.getCompany() + ")",
                                DateUtil.formatDate(currentFlow.getCreateTime(), "yyyy-MM-dd HH:mm:ss"),
                                order.getCode() + "(" + order.getCompany() + ")", currentFlow.getLog(),
                                currentFlow.getRemark());

                    }
                }
            }
            // The success message is returned even when individual flows failed and sent notices.
            return new TaskResult(true, "自动化审批完成！");
        } catch (Exception e) {
            e.printStackTrace();
            return new TaskResult(false, e.getMessage());
        }
    }

    /**
     * Approval is decided by the salesperson's group, not the order's account group. Only an
     * autoApprove property on that group whose value equals "true", ignoring case, enables it. A
     * missing salesperson or property returns false.
     */
    private boolean checkAutoApprove(BusinessFlow businessFlow) {
        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
        PropertyManager propertyManager = SpringContextHelper.getBean(PropertyManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);

        ExternalOrder order = externalOrderManager.getById(businessFlow.getExternalOrderId());
        User saler = userManager.getById(order.getSales());
        // An order whose sales user cannot be found is never auto-approved.
        if (saler == null) {
            return false;
        }
        Group group = groupManager.getById(saler.getGroupId());

        String nameFilter = new StringBuilder()
                .append("targetId#EQUAL#").append(group.getId())
                .append("_&_propKey#EQUAL#").append("autoApprove").toString();
        // Only the first matching property is consulted if several share the key.
        List<Property> autoApproveProperties = propertyManager.getByFilter(nameFilter);

        if (autoApproveProperties.size() > 0) {
            return (autoApproveProperties.get(0).getPropValue().compareToIgnoreCase("true") == 0) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Builds a customer group, links it to the named business if that business exists, and gives
     * it a root org. autoCreateUser relies on that org.
     */
    private Group autoCreateGroup(BusinessFlow businessFlow, ExternalOrder externalOrder) {

        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
        BusinessManager businessManager = SpringContextHelper.getBean(BusinessManager.class);
        GroupBusManager groupBusManager = SpringContextHelper.getBean(GroupBusManager.class);
        OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);

        // new Group
        Group group = new Group();
        // TRIAL_REQ gives the 测试_ prefix and any other type gives 正式_, so company X with contact Y
        // on a trial becomes 测试_X_Y.
        group.setName(((businessFlow.getReqType().compareTo(ExternalOrderReqType.TRIAL_REQ) == 0) ? "测试_" : "正式_")
                + externalOrder.getCompany() + "_" + externalOrder.getContact());
        group.setCreateTime(new Date());
        group.setDescri("自动化生成");
        group.setAddomain("cloud.com");
        group.setPrivateLine(false);
        group.setPropCloud(false);
        group.setPreferArrearage(false);
        group.setRsystem(false);

        // The group is saved first because the business link, the org and the property targets all
        // need its generated id.
        group = groupManager.saveOrUpdate(group);

        // new businessGroup
        List<Business> businesses = businessManager.getByFilter("name#EQUAL#公有云业务");
        // If no business with that name exists, the group is left without a business link.
        if (businesses.size() > 0) {
            GroupBus groupBus = new GroupBus();
            groupBus.setGroupId(group.getId());
            groupBus.setBusId(businesses.get(0).getId());
            groupBus = groupBusManager.saveOrUpdate(groupBus);
        }

        // new Org
        Org org = new Org();
        org.setCreateTime(new Date());
        org.setGroupId(group.getId());
        org.setManager("");
        org.setName("根部门");
        // A null parent yields the path of a top-level org.
        org.setOrgPath(OrgUtil.generateOrgPath(null));
        org.setParent(null);
        org.setRsystem(true);
        org.setUpdateTime(new Date());
        org = orgManager.saveOrUpdate(org);

        // new group prop
        List<Property> properties = group.getExtendProps();
        // Each extended property on the saved group is pointed at the new group id before
        // saveOrUpdateRefreshProps persists them.
        for (Property property : properties) {
            property.setTargetId(group.getId());
        }
        groupManager.saveOrUpdateRefreshProps(group);

        return group;
    }

    /**
     * An i of 0 yields a username without a suffix, and any other value appends i. The group must
     * already contain at least one org, or orgs.get(0) throws.
     */
    private User autoCreateUser(Group group, ExternalOrder externalOrder, Integer i) throws InterruptedException {
        FirstCharUtil firstChar = new FirstCharUtil();
        OrgManager orgManager = SpringContextHelper.getBean(OrgManager.class);
        PasswordService passwordService = SpringContextHelper.getBean(PasswordService.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
        UserRoleManager userRoleManager = SpringContextHelper.getBean(UserRoleManager.class);
        UserSettingManager userSettingManager = SpringContextHelper.getBean(UserSettingManager.class);

        List<Org> orgs = orgManager.getByFilter("groupId#EQUAL#" + group.getId());

        // new user
        User user = new User();
        user.setAlias(externalOrder.getContact());
        user.setCreateTime(new Date());
        user.setEmail(externalOrder.getEmail());
        user.setFirstLogin(true);
        user.setLocked(false);
        user.setDeleted(false);
        user.setVisitCloud(false);
        user.setPhone(externalOrder.getPhone());
        if (i.compareTo(0) == 0) {
            user.setUsername(getUserName(externalOrder, ""));
        } else {
            user.setUsername(getUserName(externalOrder, Integer.toString(i)));
        }

        user.setUpdateTime(new Date());
        // The user joins the group's first org, which for a freshly created group is its only org,
        // the root.
        user.setOrgId(orgs.get(0).getId());
        user.setGroupId(group.getId());

        // The random 8-character password is kept in plaintext in platpwd, which run reports in
        // the commit message, and hashed by Shiro's PasswordService into password.
        String password = RandomPwd.getRandomPwd(8);
        user.setPlatpwd(password);
        user.setPassword(passwordService.encryptPassword(password));
        user.setPasswordUpdateTime(System.currentTimeMillis());
        user.setSalt("");
        user.setSetting("");

        user = userManager.saveOrUpdate(user);

        // user role
        List<Role> roles = roleManager.getByFilter("name#EQUAL#公有云成员");
        // The member role is assigned only if a role with that name exists; otherwise the user has
        // no role link.
        if (roles.size() > 0) {
            Role role = roles.get(0);
            UserRole userRole = new UserRole();
            userRole.setRoleId(role.getId());
            userRole.setUserId(user.getId());
            userRoleManager.saveOrUpdate(userRole);
        }

        // sync the new account
        MutationResolver.syncUserAccount(user);

        // update system diskExplorer guide setting
        userSettingManager.updateUserSetting("", user.getId(), SettingType.SETTING_DISKEXPLORER, false);

        return user;
    }

    /**
     * 基于公司持有者分配用户名
     *
     * @param externalOrder order supplying company and contact names
     * @param no suffix appended to the user name
     * @return generated user name
     */
    private String getUserName(ExternalOrder externalOrder, String no) {

        // Takes the getHeadByString result for the company, lowercases it and strips punctuation,
        // including full-width parentheses, so it can serve in a username.
        String companyName = ChinessCharUtil
                .getHeadByString(externalOrder.getCompany(), false, null)
                .toLowerCase()
                .replaceAll("[-+.^:,（）()'!@#$%&]", "");
        String contact = ChinessCharUtil.getHeadByString(externalOrder.getContact(), false, null).toLowerCase();

        // Only the company part is capped at four characters; the contact part keeps its full
        // length.
        if (companyName.length() > 4) {
            companyName = companyName.substring(0, 4);
        }

        // For example, a company part of "abcde", a contact part of "zs" and suffix "2" give
        // "aabcd_zs2".
        return "a" + companyName + "_" + contact + no;
    }

}
