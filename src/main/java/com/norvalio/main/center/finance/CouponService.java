/*
 * Pays part or all of a bill from a target's coupons, and every five minutes deactivates coupons
 * that are spent or expired. runCoupon loads the target's coupons that have a positive balance,
 * are not marked inactive and match the bill type. It orders them so the most-used come first and
 * hands them as a queue to couponPayment. couponPayment drains the queue one coupon at a time,
 * saving a WaterBills entry and the reduced coupon at each step. run(ApplicationArguments)
 * registers this bean with the schedule service at startup, and the scheduler then calls the
 * no-argument run.
 */
package com.norvalio.main.center.finance;

import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.billing.CouponManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.service.ScheduleService;
import com.norvalio.main.utils.SpringContextHelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class CouponService implements ApplicationRunner,Task {

    private Logger logger = LoggerFactory.getLogger(CouponService.class);

    @Autowired
    private ScheduleService scheduleService;
    @Autowired
    private WaterBillsManager waterBillsManager;

    @Autowired
    private CouponManager couponManager;

    //计算出可用的优惠卷
    public List<Coupon> getStandByCoupons(String targetId, String billType){
        // Fetched from the Spring context here, shadowing the injected field of the same name; the
        // filter joins field#OPERATOR#value conditions with _&_, and the LIKE condition matches
        // any coupon whose billTypes text contains billType anywhere.
        CouponManager couponManager = SpringContextHelper.getBean(CouponManager.class);
        List<Coupon> standbys =  couponManager.getByFilter("targetId#EQUAL#" + targetId
                + "_&_money#GREATER_THAN#0" + "_&_active#NOT_EQUAL#false"
                + "_&_billTypes#LIKE#%" + billType + "%");
        return standbys;
    }

    //扣减账户是先去计算对应的优惠卷,然后匹配对应的队列，通过线程安全的队列进行对于的扣减，然后添加对于的账单信息
    public BigDecimal runCoupon(String targetId, String billType, BigDecimal money, WaterBills waterBills){
        List<Coupon> standbys = getStandByCoupons(targetId,billType);
        //依据已使用金额（面额减去余额）从大到小排序，已使用较多的优惠卷优先扣减
        Collections.sort(standbys, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon o1, Coupon o2) {
                // Compares used amounts in reverse: face 100 with balance 30 (used 70) sorts ahead
                // of face 50 with balance 45 (used 5).
                return Double.compare(o2.getFace() - o2.getMoney(), o1.getFace() - o1.getMoney());
            }
        });

        // The queue keeps the sorted order, so poll always hands out the most-used remaining
        // coupon.
        Queue<Coupon> queue = new ConcurrentLinkedDeque<Coupon>(standbys);

        return couponPayment(queue,money,waterBills);
    }

    /**
     * Returns the part of money no coupon could cover: zero once paid, or the remainder when
     * coupons run out. Example: money 80 with balances 30 then 100 saves a bill of 30 and empties
     * the first coupon, then recurses with 50, saves a bill of 50, leaves the second coupon at 50
     * and returns 0.
     */
    private BigDecimal couponPayment(Queue<Coupon> standbys, BigDecimal money,WaterBills waterBills){
        //如果剩余的金额为0，那么表示支付完成
        if(money.doubleValue() == 0){
            return BigDecimal.valueOf(0);
        }
        if(standbys.isEmpty()){
            return money;
        }
        Coupon coupon = standbys.poll();
        // This is the caller's own object, so each step clears its id and overwrites its money and
        // remark on the same instance, and the caller sees the last values written.
        WaterBills newWaterBills = waterBills;
        newWaterBills.setId(null);
        if(coupon.getMoney() >= money.doubleValue()){
            // The bill amount and the reduced coupon balance are both rounded half-up to two
            // decimals.
            newWaterBills.setMoney(money.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
            newWaterBills.setRemark("代金券支付：" + money.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue() + " 元");
            waterBillsManager.saveOrUpdate(newWaterBills);

            coupon.setMoney(BigDecimal.valueOf(coupon.getMoney()).subtract(money).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue());
            couponManager.saveOrUpdate(coupon);
            return BigDecimal.valueOf(0);
        }

        // The coupon falls short, so it is used in full and the difference goes on to the next
        // coupon.
        BigDecimal leftMoney = money.subtract(BigDecimal.valueOf(coupon.getMoney()));
        newWaterBills.setMoney(coupon.getMoney());
        newWaterBills.setRemark("代金券支付：" + coupon.getMoney() + " 元");
        waterBillsManager.saveOrUpdate(newWaterBills);

        coupon.setMoney(0.0);
        couponManager.saveOrUpdate(coupon);
        return couponPayment(standbys,leftMoney,waterBills);
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The cron fires at second 0 of every fifth minute.
        scheduleService.submitMasterTask(UUID.randomUUID().toString(),"collect check task",
                "0 */5 * * * ?",this,null);
    }

    @Override
    public TaskResult run(){
        List<Coupon> coupons = couponManager.findAll();
        for(Coupon coupon : coupons){
            // Deactivates a coupon when its balance is exactly 0 or its expiry time is already
            // past; other coupons are not saved.
            if(coupon.getMoney() == 0 || coupon.getExprieTime().getTime() < System.currentTimeMillis()){
                coupon.setActive(false);
                coupon = couponManager.saveOrUpdate(coupon);
            }
        }
        return new TaskResult(true,"");
    }
}
