/*
 * Records an approver's decision on a coupon charge request. approveCouponCharge loads the charge,
 * stamps it with the decision, the logged-in user from JWTHelper and the current time, and then
 * saves it. Only an APPROVED decision has side effects: it saves a new active coupon for the
 * charge's target through CouponManager and an income water-bill entry through WaterBillsManager.
 * UserManager and GroupManager are used only to fill display names on that entry.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.ApproveType;
import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.model.billing.account.CouponCharge;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.CouponChargeRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.JWTHelper;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CouponChargeManager extends BaseManager<CouponCharge, CouponChargeRepository> {

    @Autowired
    private CouponManager couponManager;

    @Autowired
    private WaterBillsManager waterBillsManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private GroupManager groupManager;

    /**
     * Spring calls this setter with the repository bean, which fills the inherited repository
     * field that getById and saveOrUpdate in this class rely on.
     */
    @Override
    @Autowired
    public void setRepository(CouponChargeRepository repository) {
        this.repository = repository;
    }

    /**
     * 审核优惠券充值操作
     */
    public CouponCharge approveCouponCharge(String couponChargeId, ApproveType approveType) {
        // The charge is loaded and stamped before the switch, so every decision, not only
        // approval, is saved with its type, approver and time.
        CouponCharge couponCharge = this.getById(couponChargeId);
        couponCharge.setApproveType(approveType);
        User user = JWTHelper.getLoginUser().getUser();
        couponCharge.setApproverId(user.getId());
        couponCharge.setApproverName(user.getUsername());
        couponCharge.setApproveTime(new Date());
        // Switching on a null approveType throws NullPointerException. APPROVED is the only case,
        // so any other value goes straight to the final save.
        switch (approveType) {
            case APPROVED:

                // 生成流水记录
                WaterBills waterBills = new WaterBills();
                // 用户，用户组
                List<User> users = userManager.getByFilter("id#EQUAL#" + couponCharge.getTargetId());
                // The target id is looked up both as a user id and as a group id. Each name is set
                // only when exactly one record matches and is otherwise an empty string, so a
                // target that is a group gets the group name and an empty user name.
                List<Group> groups = groupManager.getByFilter("id#EQUAL#" + couponCharge.getTargetId());

                waterBills.setGroupName(groups.size() == 1 ? groups.get(0).getName() : "");
                waterBills.setUserName(users.size() == 1 ? users.get(0).getUsername() : "");
                waterBills.setUserId(couponCharge.getTargetId());
                waterBills.setCtype("income");
                // The period comes from the approval moment, not from the charge, as a four-digit
                // year and two-digit month joined by a dash.
                waterBills.setPeriod(DateUtil.formatDate(new Date(), "yyyy-MM"));
                waterBills.setMoney(couponCharge.getFace());
                waterBills.setDescri("操作发放代金卷");
                waterBills.setRemark(couponCharge.getRemark());
                waterBills.setCreateTime(new Date());

                // 生成一张优惠券
                Coupon coupon = new Coupon();
                coupon.setActive(true);
                coupon.setFace(couponCharge.getFace());
                // Money starts equal to face, so the coupon is issued at its full value.
                coupon.setMoney(couponCharge.getFace());
                coupon.setDescri(couponCharge.getRemark());
                coupon.setBillTypes(couponCharge.getBillTypes());
                coupon.setExprieTime(couponCharge.getExpireTime());
                coupon.setResModels("");
                coupon.setTargetId(couponCharge.getTargetId());
                coupon.setResNames("");
                coupon.setCreateTime(new Date());

                // The coupon is saved first, then the water bill, and the charge itself is saved
                // last.
                coupon = couponManager.saveOrUpdate(coupon);
                // 保存流水记录
                waterBillsManager.saveOrUpdate(waterBills);
                break;
        }


        // Returns the result of saveOrUpdate on the stamped charge for every approval type.
        return this.saveOrUpdate(couponCharge);
    }
}
