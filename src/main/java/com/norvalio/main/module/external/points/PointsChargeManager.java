/*
 * Approves manual points charges. An approved charge is logged as a Points record and applied to
 * the target's AccountPoints balance, and then the charge is saved with its new approval state.
 * Spring injects the repository through the setter override and the collaborating managers as
 * fields.
 */
package com.norvalio.main.module.external.points;

import com.norvalio.main.api.model.billing.account.ApproveType;
import com.norvalio.main.api.model.billing.account.ChargeType;
import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.model.external.points.PointsCharge;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.points.PointsChargeRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PointsChargeManager extends BaseManager<PointsCharge,PointsChargeRepository> {
    @Autowired
    @Override
    public void setRepository(PointsChargeRepository repository){
        this.repository = repository;
    }

    @Autowired
    private AccountPointsManager accountPointsManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private PointsManager pointsManager;

    /**
     * Loads the charge by id and records approveType on it. Only APPROVED moves points; any other
     * type just saves the charge. approveType must not be null, because a switch on a null enum
     * throws NullPointerException.
     */
    public PointsCharge approvePointsCharge(String pointsChargeId, ApproveType approveType) {
        PointsCharge pointsCharge = getById(pointsChargeId);
        pointsCharge.setApproveType(approveType);
        switch (approveType) {
            case APPROVED:
                Points points = new Points();
                points.setPoints(pointsCharge.getPoint());
                // The description is a fixed prefix plus one of two labels, chosen by whether the
                // charge type equals INCOME.
                points.setDescri("操作" + (pointsCharge.getChargeType().compareTo(ChargeType.INCOME) == 0 ? "手动充值" : "手动扣除"));
                points.setRemark(pointsCharge.getRemark());
                points.setCreateTime(new Date());
                points.setAccount(pointsCharge.getTargetId());
                pointsManager.saveOrUpdate(points);
                // Looks up the account with a filter string of the form field#EQUAL#value. When
                // accounts exist, only the first match is updated.
                List<AccountPoints> accountPoints = accountPointsManager.getByFilter("targetId#EQUAL#" + pointsCharge.getTargetId());
                // A target's first approved charge creates its account with the charge amount as
                // the starting balance, negated for SPEND.
                if (accountPoints.isEmpty()) {
                    AccountPoints account = new AccountPoints();
                    account.setTargetId(pointsCharge.getTargetId());
                    account.setPoints(pointsCharge.getChargeType() == ChargeType.SPEND ? -pointsCharge.getPoint() : pointsCharge.getPoint());
                    accountPointsManager.saveOrUpdate(account);
                } else {
                    AccountPoints account = accountPoints.get(0);
                    // Example: a balance of 100 becomes 70 after a SPEND charge of 30, or 130
                    // after an INCOME charge of 30. Any other charge type leaves the balance
                    // unchanged, but the account is still saved.
                    switch (pointsCharge.getChargeType()) {
                        case SPEND:
                            account.setPoints(account.getPoints() - pointsCharge.getPoint());
                            break;
                        case INCOME:
                            account.setPoints(account.getPoints() + pointsCharge.getPoint());
                            break;
                    }
                    accountPointsManager.saveOrUpdate(account);
                }
                break;
        }
        // The charge is saved last, after the points record and the balance writes.
        return saveOrUpdate(pointsCharge);
    }
}
