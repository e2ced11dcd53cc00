package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.RolePerm;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.AccountCharge;
import com.norvalio.main.api.model.billing.account.ApproveType;
import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.model.billing.account.CouponCharge;
import com.norvalio.main.api.model.billing.account.CouponModel;
import com.norvalio.main.api.model.billing.combo.Combo;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.bill.BillService;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.RolePermManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.dataperm.DataPermManager;
import com.norvalio.main.module.account.dataperm.QueryCriteriaManager;
import com.norvalio.main.module.billing.AccountBillsManager;
import com.norvalio.main.module.billing.AccountChargeManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.CouponChargeManager;
import com.norvalio.main.module.billing.CouponManager;
import com.norvalio.main.module.billing.CouponModelManager;
import com.norvalio.main.module.billing.combo.ComboManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.ActivitiUtils;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;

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
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private OrgManager orgManager;
    @Autowired
    private RoleManager roleManager;
    @Autowired
    private BillService billService;
    @Autowired
    private DataPermManager dataPermManager;
    @Autowired
    private QueryCriteriaManager queryCriteriaManager;
    @Autowired
    private RolePermManager rolePermManager;
    @Autowired
    private GroupBusManager groupBusManager;
    @Autowired
    private GroupManager groupManager;

    @Autowired
    private AccountManager accountManager;
    @Autowired
    private AccountChargeManager accountChargeManager;
    @Autowired
    private AccountBillsManager accountBillsManager;

    @Autowired
    private CouponManager couponManager;
    @Autowired
    private CouponChargeManager couponChargeManager;
    @Autowired
    private CouponModelManager couponModelManager;

    @Autowired
    private ComboManager comboManager;

    @Autowired
    private ExternalOrderManager externalOrderManager;


    @Autowired
    private ShareGroupManager shareGroupManager;

    @AuditLog(description = "创建Group",type = "update")
    public Group deleteGroup(String groupId){
        List<Role> roles = roleManager.getByFilter("groupId#EQUAL#" + groupId);
        for(Role role : roles){
            List<RolePerm> rolePerms = rolePermManager.getByFilter("roleId#EQUAL#" + role.getId());
            rolePermManager.deleteAll(rolePerms);

            List<DataPerm> dataPerms = dataPermManager.getByFilter("roleId#EQUAL#" + role.getId());
            for(DataPerm dp : dataPerms){
                List<QueryCriteria> queryCriteria = queryCriteriaManager.getByFilter("dataPermId#EQUAL#" + dp.getId());
                queryCriteriaManager.deleteAll(queryCriteria);
            }
            dataPermManager.deleteAll(dataPerms);
        }
        roleManager.deleteAll(roles);

        List<Org> orgs = orgManager.getByFilter("groupId#EQUAL#" + groupId);
        orgManager.deleteAll(orgs);

        List<User> users = userManager.getByFilter("groupId#EQUAL#" + groupId);
        userManager.deleteAll(users);

        List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#EQUAL#" + groupId);
        groupBusManager.deleteAll(groupBuses);


        List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#" + groupId);
        for (ExternalOrder order : externalOrders) {
            order.setAccount(null);
            externalOrderManager.saveOrUpdate(order);
        }

        Group group = groupManager.delete(groupId);
        ActivitiUtils.deleteActivitiGroup(group);

        WiseServer wiseServer = CloudUtils.getPreferWiseServer(group);
        this.shareGroupManager.deleteShareGroup(wiseServer, group.getId());

        return group;
    }

    @AuditLog(description = "为Group开通业务",type = "update")
    public Group addGroupBus(String groupId,String busId){
        List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#EQUAL#" + groupId + "_&_busId#EQUAL#" + busId);
        if(groupBuses.size() == 0){
            GroupBus groupBus = new GroupBus(groupId,busId);
            groupBusManager.saveOrUpdate(groupBus);
        }
        return groupManager.getById(groupId);
    }

    @AuditLog(description = "为Group关闭业务",type = "update")
    public Group deleteGroupBus(String groupId,String busId){
        List<GroupBus> groupBuses = groupBusManager.getByFilter("groupId#EQUAL#" + groupId + "_&_busId#EQUAL#" + busId);
        groupBusManager.deleteAll(groupBuses);
        return groupManager.getById(groupId);
    }

    @AuditLog(description = "创建Account",type = "update")
    public Account createAccount(Account account){
        return accountManager.saveOrUpdate(account);
    }

    @AuditLog(description = "删除Account",type = "update")
    public Account updateAccount(Account account){

        Account newAccount = accountManager.copyUpdateProps(account);
        newAccount = accountManager.saveOrUpdate(newAccount);

        return newAccount;
    }

    @AuditLog(description = "更新Account",type = "update")
    public Account deleteAccount(String userid){
        List<Account> accounts = accountManager.getByFilter("targetId#EQUAL#" + userid);
        accountManager.deleteAll(accounts);

        return accounts.size() > 0 ? accounts.get(0) : null;
    }

    @AuditLog(description = "创建AccountCharge",type = "update")
    public AccountCharge createAccountCharge(AccountCharge accountCharge){
        String today = DateUtil.formatDate(new Date() , "yyyyMMdd");
        List<AccountCharge> accountCharges = accountChargeManager.getByFilter("code#LIKE#AC-" + DateUtil.formatDate(new Date() , "yyyyMMdd") + "%");
        accountCharge.setCode("AC-" + today + StringUtils.leftPad(String.valueOf(accountCharges.size() + 1),4,"0"));


        try {
            String accountName = "";
            List<User> users = userManager.getByFilter("id#EQUAL#" + accountCharge.getTargetId());
            List<Group> groups = groupManager.getByFilter("id#EQUAL#" + accountCharge.getTargetId());
            if(users.size() > 0) {
                accountName = users.get(0).getUsername();
            }
            if(groups.size() > 0){
                accountName = groups.get(0).getName();
            }

            List<User> approvalUsers = CloudUtils.getUsersWithRole("运营经理");
            List<User> reportUsers = new ArrayList<>();
            reportUsers.addAll(approvalUsers);

            MessageBuilder.MESSAGE("charge.accountCharge").setTitleFormat(accountName)
                    .setMessageFormat(accountName,accountCharge.getBalance(),accountCharge.getCode())
                    .report(reportUsers);

            for (User report : users) {
                if(report.getEmail() != null && !report.getEmail().isEmpty()) {
                    EmailTemplate.sendChargeNotify(report,accountName,"账户",accountCharge.getBalance(),accountCharge.getCode(),new HashSet<>(),new HashSet<>(),null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accountChargeManager.saveOrUpdate(accountCharge);
    }

    @AuditLog(description = "更新AccountCharge",type = "update")
    public AccountCharge updateAccountCharge(AccountCharge accountCharge){
        AccountCharge newAccountCharge = accountChargeManager.copyUpdateProps(accountCharge);
        return accountChargeManager.saveOrUpdate(newAccountCharge);
    }

    @AuditLog(description = "删除AccountCharge",type = "update")
    public AccountCharge deleteAccountCharge(String accountChargeId){
        return accountChargeManager.delete(accountChargeId);
    }

    @AuditLog(description = "审批AccountCharge",type = "update")
    public AccountCharge approveAccountCharge(String accountChargeId,ApproveType approveType){
        return accountChargeManager.approveAccountCharge(accountChargeId,approveType);
    }

    @AuditLog(description = "创建账单",type = "update")
    public List<AccountBills> createAccountBill(String accountId,String period){
        billService.directGenerateBill(accountId,period);

        return accountBillsManager.getByFilter("accountId#EQUAL#" + accountId + "_&_period#EQUAL#" + period);
    }

    @AuditLog(description = "创建Coupon",type = "update")
    public Coupon createCoupon(Coupon coupon){
        return couponManager.saveOrUpdate(coupon);
    }

    @AuditLog(description = "删除Coupon",type = "update")
    public Coupon updateCoupon(Coupon coupon){
        Coupon newCoupon = couponManager.copyUpdateProps(coupon);

        return couponManager.saveOrUpdate(newCoupon);
    }

    @AuditLog(description = "更新Coupon",type = "update")
    public Coupon deleteCoupon(String couponId){
        return couponManager.delete(couponId);
    }

    @AuditLog(description = "创建CouponCharge",type = "update")
    public CouponCharge createCouponCharge(CouponCharge couponCharge){

        String today = DateUtil.formatDate(new Date() , "yyyyMMdd");
        List<CouponCharge> couponCharges = couponChargeManager.getByFilter("code#LIKE#CC-" + DateUtil.formatDate(new Date() , "yyyyMMdd") + "%");
        couponCharge.setCode("CC-" + today + StringUtils.leftPad(String.valueOf(couponCharges.size() + 1),4,"0"));

        try {
            String accountName = "";
            List<User> users = userManager.getByFilter("id#EQUAL#" + couponCharge.getTargetId());
            List<Group> groups = groupManager.getByFilter("id#EQUAL#" + couponCharge.getTargetId());
            if(users.size() > 0) {
                accountName = users.get(0).getUsername();
            }
            if(groups.size() > 0){
                accountName = groups.get(0).getName();
            }

            List<User> approvalUsers = CloudUtils.getUsersWithRole("运营经理");
            List<User> reportUsers = new ArrayList<>();
            reportUsers.addAll(approvalUsers);

            MessageBuilder.MESSAGE("charge.accountCharge").setTitleFormat(accountName)
                    .setMessageFormat(accountName,couponCharge.getFace(),couponCharge.getCode())
                    .report(reportUsers);

            for (User report : users) {
                if(report.getEmail() != null && !report.getEmail().isEmpty()) {
                    EmailTemplate.sendChargeNotify(report,accountName,"代金券",couponCharge.getFace(),couponCharge.getCode(),new HashSet<>(),new HashSet<>(),null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return couponChargeManager.saveOrUpdate(couponCharge);
    }

    @AuditLog(description = "删除CouponCharge",type = "update")
    public CouponCharge updateCouponCharge(CouponCharge couponCharge){
        CouponCharge newCouponCharge = couponChargeManager.copyUpdateProps(couponCharge);
        return couponChargeManager.saveOrUpdate(newCouponCharge);
    }

    @AuditLog(description = "更K新CouponCharge",type = "update")
    public CouponCharge deleteCouponCharge(String couponChargeId){
        return couponChargeManager.delete(couponChargeId);
    }

    @AuditLog(description = "审批CouponCharge",type = "update")
    public CouponCharge approveCouponCharge(String aouponChargeId,ApproveType approveType){
        return couponChargeManager.approveCouponCharge(aouponChargeId,approveType);
    }

    @AuditLog(description = "创建CouponModel",type = "update")
    public CouponModel createCouponModel(CouponModel couponModel){
        return couponModelManager.saveOrUpdate(couponModel);
    }

    @AuditLog(description = "更新CouponModel",type = "update")
    public CouponModel updateCouponModel(CouponModel couponModel){
        CouponModel newCouponModel = couponModelManager.copyUpdateProps(couponModel);
        return couponModelManager.saveOrUpdate(newCouponModel);
    }

    @AuditLog(description = "删除CouponModel",type = "update")
    public CouponModel deleteCouponModel(String couponModelId){
        return couponModelManager.delete(couponModelId);
    }

    @AuditLog(description = "创建Combo",type = "update")
    public Combo createCombo(Combo combo){
        return comboManager.saveOrUpdate(combo);
    }


}
