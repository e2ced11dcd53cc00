/*
 * Charges groups for dedicated link resources on a prepaid schedule: it takes the cost from the
 * group's account balance, writes a bill record and advances each link's billing cursor. The
 * package and month entry points with no arguments load every link of that bill type flagged for
 * billing, split them by group id and give each group one runner on a pool of at most ten threads,
 * so one group's links are charged in turn while different groups run in parallel. The overloads
 * that take an id push a single link through the same runner. Both runners use getGroupLinkPrice
 * for the discounted hourly rate, getWaterBills for the bill record, and inherited helpers for
 * balance, coupon, overdraft and income handling. The persisted billTime ties passes together: a
 * successful charge moves it to the end of the charged period, and later passes skip the link
 * until the current time reaches it.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.Accounter;
import com.norvalio.main.api.model.billing.price.LinkPrice;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.GroupLink;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.billing.AccountManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.price.LinkPriceManager;
import com.norvalio.main.module.console.LinkPackageManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.resource.GroupLinkManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-run state beyond its logger; each runner holds a reference to this instance only to
 * call its pricing and bill-building methods and the inherited account helpers.
 */
public class GroupLinkAccount extends Accounter {

    private  Logger logger = LoggerFactory.getLogger(GroupLinkAccount.class);
    public static final String RES_TYPE_GROUPLINK = "groupLink";

    /**
     * Returns the discounted hourly price for a link, or a negative value when no price is
     * configured. A positive price stored on the link wins; otherwise the price table row for the
     * link's package and the given group key is used. Both callers treat a negative result as
     * "cannot bill".
     */
    private BigDecimal getGroupLinkPrice(GroupLink groupLink,String groupId,String billType){
        LinkPackageManager linkPackageManager = SpringContextHelper.getBean(LinkPackageManager.class);
        LinkPriceManager linkPriceManager = SpringContextHelper.getBean(LinkPriceManager.class);
        GroupLinkManager groupLinkManager = SpringContextHelper.getBean(GroupLinkManager.class);
        // -1 is the "unpriced" sentinel; it survives to the return value unless a positive price
        // is found.
        BigDecimal price = BigDecimal.valueOf(-1.0);
        // A null, zero or negative stored price means the link has no price of its own yet, so the
        // price table decides.
        if (groupLink.getPrice() == null || groupLink.getPrice() <= 0){
            LinkPackage linkPackage = linkPackageManager.getById(groupLink.getLinkPackageId());
            LinkPrice linkPrice = null;
            // The filter string matches rows by package id and the groupId argument; the runners
            // always pass the literal key "default", not the link's real group id.
            List<LinkPrice> linkPrices = linkPriceManager.getByFilter("linkId#EQUAL#"+linkPackage.getId()+"_&_groupId#EQUAL#"+groupId);
            // With no matching row, a placeholder row with -1 in all three price columns is
            // persisted for this package and group key, and price stays -1 on this call.
            if (linkPrices.size() == 0){
                linkPrice = new LinkPrice();
                linkPrice.setPrice(-1.0);
                linkPrice.setDprice(-1.0);
                linkPrice.setMprice(-1.0);
                linkPrice.setGroupId(groupId);
                linkPrice.setLinkId(linkPackage.getId());
                linkPrice = linkPriceManager.saveOrUpdate(linkPrice);
            }else {
                linkPrice = linkPrices.get(0);
                // billType picks the column: "package" reads price, "month" reads mprice, "demand"
                // reads dprice. Any other value leaves price at -1. Example: billType "month" with
                // mprice 1.5 gives 1.5.
                switch (billType){
                    case "package":
                        price = BigDecimal.valueOf(linkPrice.getPrice());
                        break;
                    case "month":
                        price = BigDecimal.valueOf(linkPrice.getMprice());
                        break;
                    case "demand":
                        price = BigDecimal.valueOf(linkPrice.getDprice());
                        break;
                }

            }
            // A positive table price is copied onto the link and saved, so later calls take the
            // branch below and ignore later edits to the table row for this link.
            if (price.doubleValue() > 0){
                groupLink.setPrice(price.doubleValue());
                groupLink = groupLinkManager.saveOrUpdate(groupLink);
            }

        }else {
            price = BigDecimal.valueOf(groupLink.getPrice());
        }
        // A discount of 0 counts as unset and is stored as 1.0, meaning full price; without this
        // the multiplication below would bill nothing.
        if (groupLink.getDiscount() == 0){
            groupLink.setDiscount(1.0);
            groupLink = groupLinkManager.saveOrUpdate(groupLink);
        }
        //打折
        if (price.doubleValue() > 0){
            // Example: price 2.0 with discount 0.85 gives 1.70 per hour. Only positive prices are
            // discounted, so the -1 sentinel is returned unchanged.
            price = price.multiply(BigDecimal.valueOf(groupLink.getDiscount()));
        }
        return price;
    }


    /**
     * Builds an unsaved bill record for one charge; the caller adds the post-charge balance and
     * saves it. User fields are left null because the charge belongs to the group, not to a user.
     */
    private WaterBills getWaterBills(Group targetGroup, GroupLink groupLink,String resourceName, ExternalOrder externalOrder, DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price, String billType){
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(null);
        waterBills.setProductCode("PRO11");
        waterBills.setProductName("物理链路");
        waterBills.setProductType("物理链路");
        waterBills.setUserResourceId(groupLink.getId());
        waterBills.setResourceId(groupLink.getLinkPackageId());
        waterBills.setUserId(null);
        waterBills.setResourceName("物理链路：" + resourceName);
        // The external order id is optional; with no order the bill carries null.
        waterBills.setExternalOrderId(externalOrder == null ? null:externalOrder.getId());
        waterBills.setCtype("spend");
        // The period is taken from the start time only, so a charge that crosses a month boundary
        // is filed under the month it started.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(),"yyyy-MM"));
        waterBills.setBillType(billType);
        // The time range text covers the whole charged span, which may be shorter than the link's
        // lifetime when the charge was cut to fit the balance.
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(),"yyyy-MM-dd HH:mm:ss") + " 到 "+ DateUtil.formatDate(endTime.toDate(),"yyyy-MM-dd HH:mm:ss"));
        // The amount is rounded to two decimals with HALF_UP; for example 12.345 is stored as
        // 12.35.
        waterBills.setMoney(money.setScale(2, RoundingMode.HALF_UP).doubleValue());
        waterBills.setDescri("物理链路：" + resourceName);
        // The remark records the bill-type label and the hourly price, also rounded to two
        // decimals.
        waterBills.setRemark(billType+"，结算单价："+price.setScale(2,RoundingMode.HALF_UP).doubleValue()+"元/每小时");
        waterBills.setCreateTime(new Date());
        return waterBills;
    }


    /**
     * Periodic run for yearly-package links: each group's links go to a PackageGroupLinkRunner,
     * and the method blocks until all runners finish or the timeout passes.
     */
    @Override
    public void packageAccounter() {
        logger.info("groupLink 包年包月计费服务启动中...");
        try {
            GroupLinkManager groupLinkManager = SpringContextHelper.getBean(GroupLinkManager.class);
            // Only links whose billType is package and whose startBill flag is true are billed
            // here.
            List<GroupLink> groupLinks = groupLinkManager.getByFilter("billType#EQUAL#package_&_startBill#EQUAL#true");
            Map<String,List<GroupLink>> group2link = groupLinks.stream().collect(Collectors.groupingBy(GroupLink::getGroupId));
            // The early return matters because Executors.newFixedThreadPool throws
            // IllegalArgumentException when asked for zero threads.
            if (group2link.keySet().size() == 0) return;
            CountDownLatch latch =  new CountDownLatch(group2link.keySet().size());
            // The pool size is the smaller of the group count and 10; with 25 groups, 10 run at
            // once and the other 15 wait in the queue.
            ExecutorService executorService = Executors.newFixedThreadPool(group2link.keySet().size() > 10 ? 10: group2link.keySet().size());
            for (String key : group2link.keySet()) {
                PackageGroupLinkRunner packageGroupLinkRunner = new PackageGroupLinkRunner(group2link.get(key),latch,this);
                executorService.submit(packageGroupLinkRunner);
                try {
                    // Submissions are spaced 100 ms apart; an interrupt during the pause is
                    // printed and the loop carries on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Waits up to one minute per group, for example 25 minutes for 25 groups. After a
            // timeout the method goes on to shutdown, which accepts no new tasks but still lets
            // queued and running runners finish.
            latch.await(group2link.keySet().size(), TimeUnit.MINUTES);
            executorService.shutdown();
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("groupLink 包年包月计费服务出错：" + e.getMessage());
        }
        logger.info("groupLink 包年包月计费服务已结束...");
    }


    /**
     * Bills one group's package links one after another. Each charge covers billTime up to the
     * link's expireTime, so one full charge prepays the link to expiry, unless the balance only
     * covers part of that span.
     */
    public static class PackageGroupLinkRunner implements Runnable{

        public static Logger logger =  LoggerFactory.getLogger(PackageGroupLinkRunner.class);
        /**
         * groupLinks, latch and parent must all be set, through the constructor or the setters,
         * before run is called.
         */
        private List<GroupLink> groupLinks;
        private CountDownLatch latch;
        private GroupLinkAccount parent;


        @Override
        public void run() {
            // Beans are looked up from the Spring context on each run, since the runner is created
            // with new rather than injected.
            GroupLinkManager groupLinkManager = SpringContextHelper.getBean(GroupLinkManager.class);
            ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
            LinkPackageManager linkPackageManager = SpringContextHelper.getBean(LinkPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try{
                // A link that throws outside the inner try (for example, a null expireTime) ends
                // processing of the group's remaining links through the outer catch.
                for (GroupLink groupLink : groupLinks){
                    Group group = groupManager.getById(groupLink.getGroupId());
                    //修复计费时间问题
                    if (!groupLink.getActive() && groupLink.getBillTime() != null){
                        groupLink.setBillTime(null);
                        groupLink = groupLinkManager.saveOrUpdate(groupLink);
                    }
                    //判断是否已经过期，已经过期的设置为inactive
                    if(System.currentTimeMillis() >= groupLink.getExpireTime().getTime()){
                        groupLink.setActive(false);
                        groupLinkManager.saveOrUpdate(groupLink);
                        //计费时间已经大于到期时间，或尚未到计费时间，则进行跳过处理
                    }else if(groupLink.getBillTime() != null && groupLink.getBillTime() >= groupLink.getExpireTime().getTime() ||
                            groupLink.getBillTime() != null && System.currentTimeMillis() < groupLink.getBillTime()){

                        //已经在计费，不做任何处理
                    }else{
                        //首次计费初始化为当前时间
                        if(groupLink.getBillTime() == null){
                            // A first charge starts now. The value is saved before pricing so that
                            // the failure paths below, which write startTime back, keep this
                            // start.
                            groupLink.setBillTime(System.currentTimeMillis());
                            groupLink = groupLinkManager.saveOrUpdate(groupLink);
                        }
                        //获取包信息
                        LinkPackage linkPackage = linkPackageManager.getById(groupLink.getLinkPackageId());
                        //进行计费处理
                        DateTime startTime = new DateTime(groupLink.getBillTime());
                        DateTime endTime = new DateTime(groupLink.getExpireTime());
                        //按照小时计算
                        BigDecimal hours = BigDecimal.valueOf(endTime.getMillis()-startTime.getMillis()).divide(BigDecimal.valueOf(3600*1000),6,RoundingMode.HALF_UP);
                        boolean canAccount = true;
                        //查询单价
                        BigDecimal price = parent.getGroupLinkPrice(groupLink,"default","package");
                        if (price.doubleValue() < 0){
                            logger.warn("链路包单价未配置，无法执行扣费！");
                            // With no price, group managers are alerted asynchronously, billTime
                            // is written back unchanged and active is left alone, so the next pass
                            // tries again from the same start.
                            parent.reportPriceNotConfigedAsync(group.getName(), "包年计费", "专线链路",linkPackage.getName(),groupLink.getId());
                            canAccount = false;
                        }
                        //不能记账
                        if (!canAccount){
                            groupLink.setBillTime(startTime.getMillis());
                            groupLink = groupLinkManager.saveOrUpdate(groupLink);
                            continue;
                        }

                        //查询企业订单
                        List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#"+group.getId());
                        ExternalOrder externalOrder = null;
                        if (externalOrders.size() > 0){
                            externalOrder = externalOrders.get(0);
                        }
                        // Records whether the balance write has happened, so the catch below knows
                        // whether to move billTime forward or leave it.
                        boolean charged = false;
                        try{
                            //总金额需要乘以小时数
                            BigDecimal money = price.multiply(hours);
                            //查询用户余额
                            Account targetGroupAccount = parent.getUserAccount(group.getId());
                            boolean accountOK = false;
                            // When overdraft is preferred, the charge goes ahead whatever the
                            // balance is, so the balance can go negative.
                            Boolean preferArrearage = parent.getPreferArrearage(group);
                            if (preferArrearage){
                                accountOK = true;
                            }else {
                                //查找用户账户类型（global,single）
                                String accountType = "global";
                                // A blank account type is treated as global and that default is
                                // saved on the group.
                                if (group.getAccountType() != null && !group.getAccountType().isEmpty()){
                                    accountType =  group.getAccountType();
                                }else {
                                    //设置为缺省
                                    group.setAccountType(accountType);
                                    group = groupManager.saveOrUpdate(group);
                                }
                                //公共账户
                                if (accountType.compareToIgnoreCase("global") == 0){
                                    // A global account is charged only if its balance is positive;
                                    // the available amount used for shortening may also include
                                    // coupon funds, as reported by the inherited helper.
                                    if (targetGroupAccount.getBalance() > 0){
                                        accountOK = true;
                                    }
                                    BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");
                                    //账户余额不能满足全部计费，则按可用金额缩短计费时长
                                    if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()){
                                        // If available money can't cover the full span, the span
                                        // is shortened to what it pays for. Example: price 2.0,
                                        // cost 144, available 30 gives 15.000000 hours, an end
                                        // 54,000,000 ms after start, and a cost of 30.
                                        BigDecimal newHours = balanceAndCoupon.divide(price,6,RoundingMode.HALF_UP);
                                        DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0,RoundingMode.HALF_UP).longValue());
                                        //用时租完成，更新结束时间和扣费金额
                                        endTime = newEndTime;
                                        hours = newHours;
                                        money = balanceAndCoupon;
                                    }
                                }
                                //独立账户
                                if (accountType.compareToIgnoreCase("single") == 0){
                                    //独立账户不支持从公共账户扣费
                                    accountOK = false;
                                }
                            }
                            if (accountOK){
                                //是否可用代金券
                                BigDecimal couponMoney = null;
                                BigDecimal newMoney = null;
                                if (parent.isCouponAvaliable(group.getId(),"package")){
                                    // The coupon share is the cost times the scale the helper
                                    // returns. Example: cost 30 and scale 0.2 give a coupon share
                                    // of 6 and a cash share of 24.
                                    couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount,group.getId(),"package"));
                                    newMoney = money.subtract(couponMoney);
                                }else {
                                    couponMoney = BigDecimal.ZERO;
                                    newMoney = money;
                                }
                                //记账单存储
                                WaterBills waterBills = parent.getWaterBills(group,groupLink,linkPackage.getName(),externalOrder,startTime,endTime,newMoney,price,"包年包月");
                                //使用代金券扣费
                                if (parent.isCouponAvaliable(group.getId(),"package")){
                                    //执行代金券扣费
                                    BigDecimal result = couponService.runCoupon(group.getId(),"package",couponMoney,waterBills);
                                    //代金券不能用完，退回差额，用户自行承担！
                                    newMoney = newMoney.add(result);
                                    //更新记账单
                                    waterBills = parent.getWaterBills(group,groupLink,linkPackage.getName(),externalOrder,startTime,endTime,newMoney,price,"包年包月");
                                }
                                //从用户账户扣费
                                targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2,RoundingMode.HALF_UP).doubleValue());
                                //存储用户账户
                                targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                                // Set right after the account is saved, so any later failure still
                                // counts as charged and billTime moves past the paid span.
                                charged = true;
                                //更新余额
                                waterBills.setBalance(targetGroupAccount.getBalance());
                                //更新记账单
                                waterBills = waterBillsManager.saveOrUpdate(waterBills);
                                //更新链路信息
                                groupLink.setLockTime(endTime.toDate());
                                groupLink.setActive(true);
                                groupLink.setBillTime(endTime.getMillis());
                                groupLink = groupLinkManager.saveOrUpdate(groupLink);
                                //存储服务商收益
                                parent.commitIncome(price,groupLink,"package",startTime,endTime,hours);
                            }else {
                                //告警
                                List<User> reportUsers = CloudUtils.getEnterpriseManager(group);
                                MessageBuilder.MESSAGE("account.accountFail")
                                        .setTitleFormat()
                                        .setMessageFormat("专线链路：" + linkPackage.getName())
                                        .report(reportUsers);
                                groupLink.setBillTime(startTime.getMillis());
                                groupLink.setActive(false);
                                groupLink = groupLinkManager.saveOrUpdate(groupLink);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            //发生异常，链路设为停用
                            // Only before the balance is saved; after it, billTime moves to the charged end.
                            groupLink.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                            if (!charged) groupLink.setActive(false);
                            groupLink = groupLinkManager.saveOrUpdate(groupLink);
                        }
                    }
                }
            }catch (Exception e1){
                e1.printStackTrace();
            }finally {
                // Counting down in finally lets the waiting caller finish early even when a link
                // throws, instead of waiting out the timeout.
                latch.countDown();
            }
        }

        /**
         * The list holds only links of one group when built by packageAccounter(); the latch is
         * shared by every runner of that pass.
         */
        public PackageGroupLinkRunner(List<GroupLink> groupLinks, CountDownLatch latch, GroupLinkAccount parent) {
            this.groupLinks = groupLinks;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * Leaves all fields null; the setters must fill them before run, or the loop and the
         * countDown fail.
         */
        public PackageGroupLinkRunner() {
        }

        public List<GroupLink> getGroupLinks() {
            return groupLinks;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupLinkAccount getParent() {
            return parent;
        }

        public void setGroupLinks(List<GroupLink> groupLinks) {
            this.groupLinks = groupLinks;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupLinkAccount parent) {
            this.parent = parent;
        }

    }


    /**
     * Periodic run for monthly links, laid out the same way as packageAccounter() but with
     * MonthGroupLinkRunner and links whose billType is month.
     */
    @Override
    public void monthAccounter() {
        logger.info("groupAccount 逐月打包计费服务启动中...");
        try{
            GroupLinkManager groupLinkManager = SpringContextHelper.getBean(GroupLinkManager.class);
            List<GroupLink> groupLinks = groupLinkManager.getByFilter("billType#EQUAL#month_&_startBill#EQUAL#true");
            Map<String,List<GroupLink>> group2link = groupLinks.stream().collect(Collectors.groupingBy(GroupLink::getGroupId));
            // As above, returning here avoids asking for a thread pool of zero threads.
            if (group2link.keySet().size() == 0) return;
            CountDownLatch latch =  new CountDownLatch(group2link.keySet().size());
            // At most 10 threads; groups beyond that wait in the executor's queue.
            ExecutorService executorService = Executors.newFixedThreadPool(group2link.keySet().size() > 10 ? 10: group2link.keySet().size());
            for (String key : group2link.keySet()) {
                MonthGroupLinkRunner monthGroupLinkRunner = new MonthGroupLinkRunner(group2link.get(key),latch,this);
                executorService.submit(monthGroupLinkRunner);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The timeout is one minute per group, after which shutdown lets remaining runners
            // finish without the caller waiting.
            latch.await(group2link.keySet().size(), TimeUnit.MINUTES);
            executorService.shutdown();
        }catch (Exception e){
            e.printStackTrace();
            logger.error("groupAccount 逐月打包计费服务出错："+e.getMessage());
        }
        logger.info("groupAccount 逐月打包计费服务已结束...");
    }




    /**
     * Bills one group's monthly links. The flow matches PackageGroupLinkRunner, except that each
     * charge covers a fixed-length period starting at billTime instead of running to expireTime.
     */
    public static class MonthGroupLinkRunner implements Runnable{

        public static Logger logger =  LoggerFactory.getLogger(MonthGroupLinkRunner.class);
        private List<GroupLink> groupLinks;
        private CountDownLatch latch;
        private GroupLinkAccount parent;


        @Override
        public void run() {
            GroupLinkManager groupLinkManager = SpringContextHelper.getBean(GroupLinkManager.class);
            ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);
            LinkPackageManager linkPackageManager = SpringContextHelper.getBean(LinkPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            AccountManager accountManager = SpringContextHelper.getBean(AccountManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try{
                for (GroupLink groupLink : groupLinks){
                    Group group = groupManager.getById(groupLink.getGroupId());
                    //没有开始计费，修复计费时间问题
                    if (!groupLink.getActive() && groupLink.getBillTime() != null){
                        groupLink.setBillTime(null);
                        groupLink = groupLinkManager.saveOrUpdate(groupLink);
                    }
                    //判断是否已经过期，已经过期的设置为inactive
                    if(System.currentTimeMillis() >= groupLink.getExpireTime().getTime()){
                        groupLink.setActive(false);
                        groupLinkManager.saveOrUpdate(groupLink);
                        //计费时间已经大于到期时间，或尚未到计费时间，则进行跳过处理
                    }else if(groupLink.getBillTime() != null && groupLink.getBillTime() >= groupLink.getExpireTime().getTime() ||
                            groupLink.getBillTime() != null && System.currentTimeMillis() < groupLink.getBillTime()){
                        //已经在计费，不做任何处理
                    }else{
                        //首次计费初始化为当前时间
                        if(groupLink.getBillTime() == null){
                            // The first period starts now and is saved before pricing, so the
                            // failure paths keep this start.
                            groupLink.setBillTime(System.currentTimeMillis());
                            groupLink = groupLinkManager.saveOrUpdate(groupLink);
                        }
                        //获取包信息
                        LinkPackage linkPackage = linkPackageManager.getById(groupLink.getLinkPackageId());
                        //进行计费处理
                        DateTime startTime = new DateTime(groupLink.getBillTime());
                        // Each period is 30 days plus 34,560,000 ms, which is 9.6 hours more, for
                        // 729.6 hours in all.
                        DateTime endTime = startTime.plusDays(30).plusMillis(34560000);
                        // Hours come out as 729.600000 for an unshortened period.
                        BigDecimal hours = BigDecimal.valueOf(endTime.getMillis()-startTime.getMillis()).divide(BigDecimal.valueOf(3600*1000),6,RoundingMode.HALF_UP);
                        boolean canAccount = true;
                        //查询每小时的单价
                        BigDecimal price = parent.getGroupLinkPrice(groupLink,"default","month");
                        if (price.doubleValue() < 0){
                            logger.warn("链路包单价未配置，无法执行扣费！");
                            // Without a price, managers are alerted, billTime is kept and the link
                            // is retried on the next pass.
                            parent.reportPriceNotConfigedAsync(group.getName(), "连续包月计费", "专线链路",linkPackage.getName(),groupLink.getId());
                            canAccount = false;
                        }
                        //不能记账
                        if (!canAccount){
                            groupLink.setBillTime(startTime.getMillis());
                            groupLink = groupLinkManager.saveOrUpdate(groupLink);
                            continue;
                        }

                        //查询企业订单
                        List<ExternalOrder> externalOrders = externalOrderManager.getByFilter("account#EQUAL#"+group.getId());
                        ExternalOrder externalOrder = null;
                        if (externalOrders.size() > 0){
                            externalOrder = externalOrders.get(0);
                        }
                        boolean charged = false;
                        try{
                            //总金额需要乘以小时数
                            BigDecimal money = price.multiply(hours);
                            //查询用户余额
                            Account targetGroupAccount = parent.getUserAccount(group.getId());
                            boolean accountOK = false;
                            Boolean preferArrearage = parent.getPreferArrearage(group);
                            // Overdraft preference allows the charge regardless of balance or
                            // account type.
                            if (preferArrearage){
                                accountOK = true;
                            }else {
                                //查找用户账户类型（global,single）
                                String accountType = "global";
                                if (group.getAccountType() != null && !group.getAccountType().isEmpty()){
                                    accountType =  group.getAccountType();
                                }else {
                                    //设置为缺省
                                    group.setAccountType(accountType);
                                    group = groupManager.saveOrUpdate(group);
                                }
                                //公共账户
                                if (accountType.compareToIgnoreCase("global") == 0){
                                    if (targetGroupAccount.getBalance() > 0){
                                        accountOK = true;
                                    }
                                    BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");
                                    //账户余额不能满足全部计费，则按可用金额缩短计费时长
                                    if (targetGroupAccount.getBalance() > 0 && balanceAndCoupon.doubleValue() < money.doubleValue()){
                                        // Example: price 1.5 and 729.6 hours cost 1094.4; with 300
                                        // available, newHours is 200.000000 and the period ends
                                        // 720,000,000 ms after start.
                                        BigDecimal newHours = balanceAndCoupon.divide(price,6,RoundingMode.HALF_UP);
                                        DateTime newEndTime = new DateTime(startTime.getMillis() + newHours.multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0,RoundingMode.HALF_UP).longValue());
                                        //用时租完成，更新结束时间和扣费金额
                                        endTime = newEndTime;
                                        hours = newHours;
                                        money = balanceAndCoupon;
                                    }
                                }
                                //独立账户
                                if (accountType.compareToIgnoreCase("single") == 0){
                                    //独立账户不支持从公共账户扣费
                                    accountOK = false;
                                }
                            }
                            if (accountOK){
                                //是否可用代金券
                                BigDecimal couponMoney = null;
                                BigDecimal newMoney = null;
                                if (parent.isCouponAvaliable(group.getId(),"month")){
                                    // The coupon share uses the month scale; the cash share is
                                    // what remains of the cost.
                                    couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount,group.getId(),"month"));
                                    newMoney = money.subtract(couponMoney);
                                }else {
                                    couponMoney = BigDecimal.ZERO;
                                    newMoney = money;
                                }
                                //记账单存储
                                WaterBills waterBills = parent.getWaterBills(group,groupLink,linkPackage.getName(),externalOrder,startTime,endTime,newMoney,price,"连续包月");
                                //使用代金券扣费
                                if (parent.isCouponAvaliable(group.getId(),"month")){
                                    //执行代金券扣费
                                    BigDecimal result = couponService.runCoupon(group.getId(),"month",couponMoney,waterBills);
                                    //代金券不能用完，退回差额，用户自行承担！
                                    newMoney = newMoney.add(result);
                                    //更新记账单
                                    waterBills = parent.getWaterBills(group,groupLink,linkPackage.getName(),externalOrder,startTime,endTime,newMoney,price,"连续包月");
                                }
                                //从用户账户扣费
                                targetGroupAccount.setBalance(BigDecimal.valueOf(targetGroupAccount.getBalance()).subtract(newMoney).setScale(2,RoundingMode.HALF_UP).doubleValue());
                                //存储用户账户
                                targetGroupAccount = accountManager.saveOrUpdate(targetGroupAccount);
                                // From here on, a failure moves billTime to the period end rather
                                // than back to its start.
                                charged = true;
                                //更新余额
                                waterBills.setBalance(targetGroupAccount.getBalance());
                                //更新记账单
                                waterBills = waterBillsManager.saveOrUpdate(waterBills);
                                //更新链路信息
                                groupLink.setLockTime(endTime.toDate());
                                // The next period starts where this one ends, so consecutive
                                // monthly periods abut as long as the link stays active.
                                groupLink.setBillTime(endTime.getMillis());
                                groupLink.setActive(true);
                                groupLink = groupLinkManager.saveOrUpdate(groupLink);
                                //存储服务商收益
                                parent.commitIncome(price,groupLink,"month",startTime,endTime,hours);
                            }else {
                                //告警
                                List<User> reportUsers = CloudUtils.getEnterpriseManager(group);
                                MessageBuilder.MESSAGE("account.accountFail")
                                        .setTitleFormat()
                                        .setMessageFormat("专线链路："+linkPackage.getName())
                                        .report(reportUsers);
                                groupLink.setBillTime(startTime.getMillis());
                                groupLink.setActive(false);
                                groupLink = groupLinkManager.saveOrUpdate(groupLink);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            //发生异常，链路设为停用
                            // Only before the balance is saved; after it, billTime moves to the charged end.
                            groupLink.setBillTime(charged ? endTime.getMillis() : startTime.getMillis());
                            if (!charged) groupLink.setActive(false);
                            groupLink = groupLinkManager.saveOrUpdate(groupLink);
                        }
                    }
                }
            }catch (Exception e1){
                e1.printStackTrace();
            }finally {
                // Always counts down, so the caller's wait ends even if this group's processing
                // fails.
                latch.countDown();
            }
        }

        public MonthGroupLinkRunner(List<GroupLink> groupLinks, CountDownLatch latch, GroupLinkAccount parent) {
            this.groupLinks = groupLinks;
            this.latch = latch;
            this.parent = parent;
        }

        /**
         * The setters must supply the list, latch and parent before run.
         */
        public MonthGroupLinkRunner() {
        }

        public List<GroupLink> getGroupLinks() {
            return groupLinks;
        }

        public CountDownLatch getLatch() {
            return latch;
        }

        public GroupLinkAccount getParent() {
            return parent;
        }

        public void setGroupLinks(List<GroupLink> groupLinks) {
            this.groupLinks = groupLinks;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public void setParent(GroupLinkAccount parent) {
            this.parent = parent;
        }

    }

    @Override
    public void demandAccounter() {

    }

    /**
     * Bills a single link by id through PackageGroupLinkRunner on its own one-thread pool. The
     * link's billType and startBill flags are not checked on this path, but the runner's expiry
     * and billTime rules still apply.
     */
    @Override
    public void packageAccounter(String userResourceId) {
        logger.info("GroupLink 包年包月计费服务启动中...");
        try{
            GroupLinkManager groupLinkManager = SpringContextHelper.getBean(GroupLinkManager.class);
            GroupLink groupLink = groupLinkManager.getById(userResourceId);
            CountDownLatch latch =  new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            List<GroupLink> groupLinks = new ArrayList<>();
            groupLinks.add(groupLink);
            PackageGroupLinkRunner packageUserVmAccountRunner = new PackageGroupLinkRunner(groupLinks,latch,this);
            executorService.submit(packageUserVmAccountRunner);
            // Waits at most one minute; if the runner takes longer, shutdown still lets it finish
            // in the background.
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        }catch (Exception e){
            e.printStackTrace();
            logger.error("GroupLink 包年包月计费服务出错："+e.getMessage());
        }
        logger.info("GroupLink 包年包月计费服务已结束...");
    }

    /**
     * Bills a single link by id through MonthGroupLinkRunner, with the same single-thread pool and
     * the same one-minute wait as the package overload.
     */
    @Override
    public void monthAccounter(String userResourceId) {
        logger.info("GroupLink 连续包月计费服务启动中...");
        try{
            GroupLinkManager groupLinkManager = SpringContextHelper.getBean(GroupLinkManager.class);
            GroupLink groupLink = groupLinkManager.getById(userResourceId);
            CountDownLatch latch =  new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            List<GroupLink> groupLinks = new ArrayList<>();
            groupLinks.add(groupLink);
            MonthGroupLinkRunner packageUserVmAccountRunner = new MonthGroupLinkRunner(groupLinks,latch,this);
            executorService.submit(packageUserVmAccountRunner);
            // A timeout here only ends the wait; the submitted runner keeps running until it is
            // done.
            latch.await(1, TimeUnit.MINUTES);
            executorService.shutdown();
        }catch (Exception e){
            e.printStackTrace();
            logger.error("GroupLink 连续包月计费服务出错："+e.getMessage());
        }
        logger.info("GroupLink 连续包月计费服务已结束...");
    }

    @Override
    public void demandAccounter(String userResourceId) {
    }



}
