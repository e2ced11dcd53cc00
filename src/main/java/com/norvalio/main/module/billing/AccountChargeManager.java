/*
 * Approves manual balance adjustments made against a user's or group's account.
 * approveAccountCharge stamps the decision, the logged-in approver and the current time on the
 * charge. Only for APPROVED does it also write a WaterBills ledger entry and move the matching
 * Account's balance up for INCOME or down for SPEND, opening the account if none exists. The
 * charge itself is saved last, whatever the approval type.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.AccountCharge;
import com.norvalio.main.api.model.billing.account.ApproveType;
import com.norvalio.main.api.model.billing.account.ChargeType;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.AccountChargeRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.JWTHelper;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountChargeManager extends BaseManager<AccountCharge,AccountChargeRepository> {
    @Autowired
    @Override
    public void setRepository(AccountChargeRepository repository) {
        this.repository = repository;
    }

    @Autowired
    private AccountManager accountManager;
    @Autowired
    private WaterBillsManager waterBillsManager;
    @Autowired
    private UserManager userManager;
    @Autowired
    private GroupManager groupManager;

    /**
     * The approver comes from the JWT login context, so this must run inside a logged-in request.
     * The ledger and account writes are separate saveOrUpdate calls made before the charge is
     * saved.
     */
    public AccountCharge approveAccountCharge(String accountChargeId,ApproveType approveType){
        AccountCharge accountCharge = getById(accountChargeId);
        accountCharge.setApproveType(approveType);
        User user = JWTHelper.getLoginUser().getUser();
        accountCharge.setApproverId(user.getId());
        accountCharge.setApproverName(user.getUsername());
        accountCharge.setApproveTime(new Date());
        // Only APPROVED has a case; any other approval type skips the ledger and balance work and
        // goes straight to saving the charge with its decision.
        switch (approveType) {
            case APPROVED:{
                //同意
                WaterBills waterBills = new WaterBills();
                // targetId may name either a user or a group, so both are queried by id. A name is
                // taken only when exactly one row matches; otherwise that field is left as an
                // empty string.
                List<User> users = userManager.getByFilter("id#EQUAL#" + accountCharge.getTargetId());
                List<Group> groups = groupManager.getByFilter("id#EQUAL#" + accountCharge.getTargetId());
                waterBills.setGroupName(groups.size()==1?groups.get(0).getName():"");
                waterBills.setUserName(users.size()==1?users.get(0).getUsername():"");
                waterBills.setUserId(accountCharge.getTargetId());

                // The same test drives the type and the description: INCOME gives "income" and the
                // top-up text, while every other charge type, SPEND included, gives "spend" and
                // the deduction text.
                waterBills.setCtype(accountCharge.getChargeType().compareTo(ChargeType.INCOME)==0?"income":"spend");
                // The period is the current month, formatted as a four-digit year, a hyphen and a
                // two-digit month.
                waterBills.setPeriod(DateUtil.formatDate(new Date(),"yyyy-MM"));
                waterBills.setMoney(accountCharge.getBalance());
                waterBills.setDescri("操作"+(accountCharge.getChargeType().compareTo(ChargeType.INCOME)==0?"手动充值":"手动扣费"));
                waterBills.setRemark(accountCharge.getRemark());
                waterBills.setCreateTime(new Date());

                List<Account> accounts = accountManager.getByFilter("targetId#EQUAL#" + accountCharge.getTargetId());
                // No account exists yet, so a new one is opened with the charged amount as its
                // balance, negated for SPEND.
                if(accounts.isEmpty()){
                    Account account = new Account();
                    account.setTargetId(accountCharge.getTargetId());
                    account.setBalance(accountCharge.getChargeType() == ChargeType.SPEND ? -accountCharge.getBalance() : accountCharge.getBalance());
                    accountManager.saveOrUpdate(account);
                    // The ledger entry records the account's balance after this charge is applied.
                    waterBills.setBalance(account.getBalance());
                }else{
                    // If several accounts share this targetId, only the first returned is
                    // adjusted.
                    Account account = accounts.get(0);
                    // Example: with a balance of 200, a SPEND of 50 leaves 150 and an INCOME of 50
                    // leaves 250. Any other charge type leaves the balance as it is, but it is
                    // still saved and logged.
                    switch (accountCharge.getChargeType()){
                        case SPEND:{
                            account.setBalance(account.getBalance()-accountCharge.getBalance());
                            break;
                        }
                        case INCOME:{
                            account.setBalance(account.getBalance()+accountCharge.getBalance());
                            break;
                        }default:
                            break;
                    }
                    accountManager.saveOrUpdate(account);
                    waterBills.setBalance(account.getBalance());
                }
                waterBillsManager.saveOrUpdate(waterBills);
                break;
            }
        }
        // Runs for every approval type, so the decision, approver and time are always persisted on
        // the charge.
        return saveOrUpdate(accountCharge);
    }
}
