/*
 * Exposes one POST endpoint that logs a caller in with a username and password, then gathers the
 * enterprise group that user belongs to along with its users, departments, virtual machines and,
 * for each VM, an estimate of how long the balance will last. The handler loads the group's UserVm
 * records and resolves each one to its VirtualMachine, then to its VirtualMachineModel template,
 * then to the template's price row, indexing each level in a map keyed by id. getVmTemplatePrice
 * turns one VM's template and price into a rate from the VM's bill type, core counts and discount.
 * When the group's account type is global the balance comes from the group's Account; otherwise it
 * comes from each VM user's own Account. Any account that does not exist yet is created with a
 * zero balance.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.user.UserService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelPriceManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 提供给第三方使用的API接口
 */
@RequestMapping(value = "/api/outservice")
@RestController
public class OuterServiceApi {

    private static final Logger logger = LoggerFactory.getLogger(OuterServiceApi.class);

    @Autowired
    private UserService userService;

    @Autowired
    private GroupManager groupManager;

    /**
     * Injected lazily, so Spring supplies a proxy until first use; this loosens the creation order
     * between this controller and the user manager.
     */
    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private OrgManager orgManager;

    @Autowired
    private UserVmManager userVmManager;

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Autowired
    private AccountManager accountManager;
    @Autowired
    private VirtualMachineModelManager virtualMachineModelManager;

    @Autowired
    private VirtualMachineModelPriceManager virtualMachineModelPriceManager;

    /**
     * Request body for the resources endpoint. The username is passed through
     * UserRestApi.getUserAndDomain, whose result supplies the name and domain used for the
     * database login.
     */
    public static class ManagerInput {
        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public ManagerInput(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * The no-argument constructor and the setters let the request body be bound field by
         * field.
         */
        public ManagerInput() {
        }
    }

    /**
     * One response row per UserVm: it copies the record's billing fields and adds two figures,
     * each a balance divided by this VM's price rate. Either figure is -1 when the rate to divide
     * by is zero.
     */
    public static class UserVirtualMachine {
        private String vmId;
        private String userId;
        private String billType;
        private Date lockTime;//冻结时间
        private boolean startBill;//是否已开始计费
        private Date expireTime;//到期时间
        private Double timeLeftAvg;//可用时长(余额由全部云主机分摊)
        private Double timeLeftAll;//可用时长(余额仅供本云主机使用)

        public String getVmId() {
            return vmId;
        }

        public String getUserId() {
            return userId;
        }

        public String getBillType() {
            return billType;
        }

        public Date getLockTime() {
            return lockTime;
        }

        public boolean isStartBill() {
            return startBill;
        }

        public Date getExpireTime() {
            return expireTime;
        }

        public Double getTimeLeftAvg() {
            return timeLeftAvg;
        }

        public Double getTimeLeftAll() {
            return timeLeftAll;
        }

        public void setVmId(String vmId) {
            this.vmId = vmId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public void setLockTime(Date lockTime) {
            this.lockTime = lockTime;
        }

        public void setStartBill(boolean startBill) {
            this.startBill = startBill;
        }

        public void setExpireTime(Date expireTime) {
            this.expireTime = expireTime;
        }

        public void setTimeLeftAvg(Double timeLeftAvg) {
            this.timeLeftAvg = timeLeftAvg;
        }

        public void setTimeLeftAll(Double timeLeftAll) {
            this.timeLeftAll = timeLeftAll;
        }

        public UserVirtualMachine(String vmId, String userId, String billType, Date lockTime, boolean startBill, Date expireTime, Double timeLeftAvg, Double timeLeftAll) {
            this.vmId = vmId;
            this.userId = userId;
            this.billType = billType;
            this.lockTime = lockTime;
            this.startBill = startBill;
            this.expireTime = expireTime;
            this.timeLeftAvg = timeLeftAvg;
            this.timeLeftAll = timeLeftAll;
        }

        public UserVirtualMachine() {
        }
    }

    /**
     * Response payload: the group plus its users and departments, the VirtualMachine rows behind
     * its UserVm entries, and one UserVirtualMachine per UserVm in the same order as the UserVm
     * list.
     */
    public static class EnterpriseResource {
        private Group group;
        private List<User> users;
        private List<Org> orgs;
        private List<VirtualMachine> virtualMachines;

        public Group getGroup() {
            return group;
        }

        public List<User> getUsers() {
            return users;
        }

        public List<Org> getOrgs() {
            return orgs;
        }

        public List<VirtualMachine> getVirtualMachines() {
            return virtualMachines;
        }

        public List<UserVirtualMachine> getUserVms() {
            return userVms;
        }

        private List<UserVirtualMachine> userVms;

        public void setGroup(Group group) {
            this.group = group;
        }

        public void setUsers(List<User> users) {
            this.users = users;
        }

        public void setOrgs(List<Org> orgs) {
            this.orgs = orgs;
        }

        public void setVirtualMachines(List<VirtualMachine> virtualMachines) {
            this.virtualMachines = virtualMachines;
        }

        public void setUserVms(List<UserVirtualMachine> userVms) {
            this.userVms = userVms;
        }

        public EnterpriseResource(Group group, List<User> users, List<Org> orgs, List<VirtualMachine> virtualMachines, List<UserVirtualMachine> userVms) {
            this.group = group;
            this.users = users;
            this.orgs = orgs;
            this.virtualMachines = virtualMachines;
            this.userVms = userVms;
        }

        public EnterpriseResource() {
        }

    }

    /**
     * The ResponseBean code is 200 even when login fails; the success flag and the message carry
     * the outcome. A null login result gets the fixed wrong-credentials message, while a failed
     * result passes its own message through.
     */
    @RequestMapping(value = "/resources", produces = "application/json", method = RequestMethod.POST)
    @AuditLog(description = "用户登录", type = "login")
    @ResponseBody
    public ResponseBean getEnterpriseResources(@RequestBody ManagerInput login) {

        String username = login.getUsername();
        String password = login.getPassword();

        UserRestApi.UserAndDomain userAndDomain = UserRestApi.getUserAndDomain(username);

        UserService.LoginResult loginResult = userService.tryLoginInDataBase(userAndDomain.getUsername(), userAndDomain.getAddomain(), password);

        String errorMsg = "账户或者密码错误，请核实！";
        if (null == loginResult) {
            return new ResponseBean(200, false, errorMsg, null);
        }
        if (!loginResult.isSuccess()) {
            return new ResponseBean(200, false, loginResult.getMessage(), null);
        }
        User user = loginResult.getUser();

        // The group id resolved here keys every later lookup: the users, orgs, UserVm records and
        // the group account.
        EnterpriseResource enterpriseResource = new EnterpriseResource();
        //获取用户所属企业信息
        Group group = groupManager.getById(user.getGroupId());
        //获取用户所属企业用户
        List<User> users = userManager.getByFilter("groupId#EQUAL#" + group.getId());
        //获取用户所属企业部门
        List<Org> orgs = orgManager.getByFilter("groupId#EQUAL#" + group.getId());
        //获取企业所属云主机
        List<UserVm> userVms = userVmManager.getByFilter("targetId#EQUAL#" + group.getId());
        // Collects the VM ids of the group's UserVm records so all VirtualMachine rows come back
        // from a single IN filter rather than one lookup per VM.
        List<String> vmIds = userVms.stream().map(uv -> uv.getVmId()).collect(Collectors.toList());
        List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("id#IN#" + StringUtil.join(vmIds));
        //获取价格
        List<VirtualMachineModel> virtualMachineModels = this.virtualMachineModelManager.getByFilter("id#IN#" + StringUtil.join(virtualMachines.stream().map(VirtualMachine::getTemplateId).collect(Collectors.toList())));
        // Chains the lookup from VMs to their templates through templateId, and from templates to
        // price rows through virtualMachineModelId. Each step is one IN filter built from the ids
        // of the step before.
        List<VirtualMachineModelPrice> virtualMachineModelPrices = this.virtualMachineModelPriceManager.getByFilter("virtualMachineModelId#IN#" + StringUtil.join(virtualMachineModels.stream().map(model -> model.getId()).collect(Collectors.toList())));

        // groupingBy keeps every row under its key, so duplicate ids do not throw. The loops below
        // use an entry only when its list holds exactly one item; otherwise that VM is priced at
        // zero.
        Map<String,List<VirtualMachine>> vmMap = virtualMachines.stream().collect(Collectors.groupingBy(IdColumn::getId));
        Map<String,List<VirtualMachineModel>> vmModelMap = virtualMachineModels.stream().collect(Collectors.groupingBy(IdColumn::getId));
        Map<String,List<VirtualMachineModelPrice>> vmPriceMap = virtualMachineModelPrices.stream().collect(Collectors.groupingBy(VirtualMachineModelPrice::getVirtualMachineModelId));


        List<UserVirtualMachine> userVirtualMachines = new ArrayList<>();
        // The group account is found by targetId. If none exists, one is created with a zero
        // balance and saved, so later calls find it. If several match, the first one returned is
        // used.
        List<Account> targetGroupAccounts = accountManager.getByFilter("targetId#EQUAL#" + group.getId());

        Account groupAccount = null;
        if (targetGroupAccounts.size() == 0) {
            groupAccount = new Account();
            groupAccount.setTargetId(group.getId());
            groupAccount.setBalance(0.0);
            groupAccount = accountManager.saveOrUpdate(groupAccount);

        } else {
            groupAccount = targetGroupAccounts.get(0);
        }
        Double avgTimeLeft = null;
        // A group with no account type is set to global and saved, so the compareToIgnoreCase
        // calls below never see null.
        if (group.getAccountType() == null || group.getAccountType().isEmpty()) {
            group.setAccountType("global");
            group = groupManager.saveOrUpdate(group);
        }
        // In global mode the group balance is shared: avgTimeLeft is the balance divided by the
        // summed rate of all the group's VMs. For example, a balance of 100 with VM rates 2 and 3
        // gives 100 / 5 = 20.00.
        if (group.getAccountType().compareToIgnoreCase("global") == 0) {
            //get total vm price,then to get average bills
            BigDecimal totalPrice = BigDecimal.ZERO;
            for (UserVm userVm : userVms) {
                //get vm template, then get vm price
                List<VirtualMachineModel> targetVirtualMachineModels = null;
                List<VirtualMachineModelPrice> targetVirtualMachineModelPrices = null;
                List<VirtualMachine> targetVirtualMachines = vmMap.get(userVm.getVmId());
                // Every link must match exactly one row; any break leaves the template or price
                // null, and getVmTemplatePrice then returns zero for this VM.
                if (targetVirtualMachines != null && targetVirtualMachines.size() == 1) {
                    targetVirtualMachineModels = vmModelMap.get(targetVirtualMachines.get(0).getTemplateId());
                    if (targetVirtualMachineModels != null && targetVirtualMachineModels.size() == 1) {
                        targetVirtualMachineModelPrices = vmPriceMap.get(targetVirtualMachineModels.get(0).getId());
                    }
                }
                BigDecimal vmPrice = getVmTemplatePrice(userVm,targetVirtualMachineModels!=null && targetVirtualMachineModels.size()==1?targetVirtualMachineModels.get(0):null,targetVirtualMachineModelPrices!=null && targetVirtualMachineModelPrices.size()==1?targetVirtualMachineModelPrices.get(0):null);
                totalPrice = totalPrice.add(vmPrice);
            }
            // The division uses DECIMAL64 precision and then rounds half up to two places. A zero
            // total, for example when no VM has a price, gives -1 instead of a division that would
            // throw ArithmeticException.
            if (totalPrice.compareTo(BigDecimal.ZERO) != 0) {
                avgTimeLeft = BigDecimal.valueOf(groupAccount.getBalance().doubleValue()).divide(totalPrice, MathContext.DECIMAL64).setScale(2, RoundingMode.HALF_UP).doubleValue();
            }
            else {
                avgTimeLeft = -1D;
            }

        }
        // Builds one output row per UserVm and repeats, for each VM, the same template and price
        // resolution done in the global loop above.
        for (UserVm userVm : userVms) {
            UserVirtualMachine userVirtualMachine = new UserVirtualMachine();
            userVirtualMachine.setVmId(userVm.getVmId());
            userVirtualMachine.setUserId(userVm.getUserId());
            userVirtualMachine.setBillType(userVm.getBillType());
            userVirtualMachine.setLockTime(userVm.getLockTime());
            userVirtualMachine.setStartBill(userVm.getStartBill());
            userVirtualMachine.setExpireTime(userVm.getExpireTime());

            List<VirtualMachineModel> targetVirtualMachineModels = null;
            List<VirtualMachineModelPrice> targetVirtualMachineModelPrices = null;
            List<VirtualMachine> targetVirtualMachines = vmMap.get(userVm.getVmId());
            if (targetVirtualMachines != null && targetVirtualMachines.size() == 1) {
                targetVirtualMachineModels = vmModelMap.get(targetVirtualMachines.get(0).getTemplateId());
                if (targetVirtualMachineModels != null && targetVirtualMachineModels.size() == 1) {
                    targetVirtualMachineModelPrices = vmPriceMap.get(targetVirtualMachineModels.get(0).getId());
                }
            }
            BigDecimal vmPrice = getVmTemplatePrice(userVm, targetVirtualMachineModels != null && targetVirtualMachineModels.size() == 1 ? targetVirtualMachineModels.get(0) : null, targetVirtualMachineModelPrices != null && targetVirtualMachineModelPrices.size() == 1 ? targetVirtualMachineModelPrices.get(0) : null);

            // In global mode, timeLeftAll sets the whole group balance against this VM's rate
            // alone (100 / 2 = 50.00 in the example above), while timeLeftAvg takes the shared
            // figure computed earlier.
            if (group.getAccountType().compareToIgnoreCase("global") == 0) {
                if (vmPrice.compareTo(BigDecimal.ZERO) != 0) {
                    userVirtualMachine.setTimeLeftAll(BigDecimal.valueOf(groupAccount.getBalance().doubleValue()).divide(vmPrice, MathContext.DECIMAL64).setScale(2, RoundingMode.HALF_UP).doubleValue());
                }
                else {
                    userVirtualMachine.setTimeLeftAll(-1D);
                }
                userVirtualMachine.setTimeLeftAvg(avgTimeLeft);
            } else {
                // In non-global mode each VM is charged to its own user's account, which is looked
                // up, or created with a zero balance, once per VM. Both figures are then equal
                // because the balance is not shared.
                Account userAccount = null;
                List<Account> targetUserAccounts = accountManager.getByFilter("targetId#EQUAL#" + userVm.getUserId());
                if (targetUserAccounts.size() == 0) {
                    userAccount = new Account();
                    userAccount.setTargetId(userVm.getUserId());
                    userAccount.setBalance(0.0);
                    userAccount = accountManager.saveOrUpdate(userAccount);
                } else {
                    userAccount = targetUserAccounts.get(0);
                }
                if (vmPrice.compareTo(BigDecimal.ZERO) != 0) {
                    userVirtualMachine.setTimeLeftAll(BigDecimal.valueOf(userAccount.getBalance().doubleValue()).divide(vmPrice, MathContext.DECIMAL64).setScale(2, RoundingMode.HALF_UP).doubleValue());
                    userVirtualMachine.setTimeLeftAvg(BigDecimal.valueOf(userAccount.getBalance().doubleValue()).divide(vmPrice, MathContext.DECIMAL64).setScale(2, RoundingMode.HALF_UP).doubleValue());
                }
                else {
                    userVirtualMachine.setTimeLeftAll(-1D);
                    userVirtualMachine.setTimeLeftAvg(-1D);
                }
            }
            userVirtualMachines.add(userVirtualMachine);
        }
        enterpriseResource.setGroup(group);
        enterpriseResource.setOrgs(orgs);
        enterpriseResource.setUsers(users);
        enterpriseResource.setUserVms(userVirtualMachines);
        enterpriseResource.setVirtualMachines(virtualMachines);
        return new ResponseBean(200, true, "获取成功!",enterpriseResource);
    }

    /**
     * Derives a VM's rate as core counts times unit prices for its bill type. demand uses the
     * D-suffixed prices, package the unsuffixed ones and month the M-suffixed ones; any other bill
     * type leaves the rate at zero, and so does a null template or price. For example, 4 CPU cores
     * at 0.5 plus 1 GPU at 2 gives 4.0 under demand.
     */
    private BigDecimal getVmTemplatePrice(UserVm userVm, VirtualMachineModel virtualMachineModel, VirtualMachineModelPrice vmPrice) {
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        if (virtualMachineModel == null || vmPrice == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal instancePrice = BigDecimal.ZERO;

        // intValue drops any fractional part of the core counts before they are multiplied.
        BigDecimal cpuCore = BigDecimal.valueOf(virtualMachineModel.getCpuCore().intValue());
        BigDecimal gpuCore = BigDecimal.valueOf(virtualMachineModel.getGpuNum().intValue());

        switch (userVm.getBillType()) {
            case "demand":
                instancePrice = (cpuCore.multiply(BigDecimal.valueOf(vmPrice.getCpuDprice().doubleValue()))).add(gpuCore.multiply(BigDecimal.valueOf(vmPrice.getGpuDprice().doubleValue())));
                break;
            case "package":
                instancePrice = (cpuCore.multiply(BigDecimal.valueOf(vmPrice.getCpuPrice().doubleValue()))).add(gpuCore.multiply(BigDecimal.valueOf(vmPrice.getGpuPrice().doubleValue())));
                break;
            case "month":
                instancePrice = (cpuCore.multiply(BigDecimal.valueOf(vmPrice.getCpuMprice().doubleValue()))).add(gpuCore.multiply(BigDecimal.valueOf(vmPrice.getGpuMprice().doubleValue())));
                break;
            default:
                break;
        }
        // A stored discount of 0 is rewritten to 1 and saved through the UserVmManager taken from
        // the Spring context, so pricing a VM can write to its stored record. A positive rate is
        // then multiplied by the discount: 4.0 at 0.8 gives 3.2.
        if (userVm.getDiscount() == 0) {
            userVm.setDiscount(1D);
            userVm = userVmManager.saveOrUpdate(userVm);
        }
        if (instancePrice.doubleValue() > 0) {
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(userVm.getDiscount()));
        }
        return instancePrice;
    }


}
