/*
 * Charges users for local disk packages attached to an app server, physics server or VM, under the
 * package and month billing types. Each batch method loads every disk of its bill type whose
 * startBill flag is true and deletes disks whose parent resource is not found. It then hands the
 * remaining disks to runner tasks on a pool of at most ten threads, and each task counts down a
 * shared latch. A runner copies the parent's expire time onto the disk, picks a window from
 * billTime to the expire time (package) or to about a month later (month), prices it with
 * getLocalDiskPackagePrice and the strategy hooks, and may shorten it to what the balance covers.
 * It then applies coupons, debits the user and, outside public cloud, the group, saves water bills
 * built by getWaterBills, and moves billTime and lockTime to the window end.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.monitor.LinkAccounter;
import com.norvalio.main.api.model.billing.price.LocalDiskPrice;
import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.model.billing.strategy.StrategyPayload;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.center.finance.CouponService;
import com.norvalio.main.center.strategy.StrategyService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.price.LocalDiskPriceManager;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserLocalDisk 资源计费实现类.
 */
public class UserLocalDiskAccount extends LinkAccounter {
    
    /**
     * Resource type name for user local disks, exposed as a public constant on this accounter.
     */
    public static final String RES_TYPE_USERLOCALDISK = "userLocalDisk";
    /**
     * Logger for the batch and single-id entry points; each runner class has its own static
     * logger.
     */
    private Logger logger = LoggerFactory.getLogger(UserLocalDiskAccount.class);
    
    /**
     * Local disks are charged only through the package and month runners, so the on-demand batch
     * hook is an empty override.
     */
    @Override
    public void demandAccounter() {
        // do nothing
    }
    
    /**
     * 获得UserLocalDisk的价格
     * 
     * @param userLocalDisk
     * @param groupId 群组ID
     * @param billType 计费类型
     * @param runStrategies 计费策略
     * @param getSource 价格来源
     * @return
     */
    public BigDecimal getLocalDiskPackagePrice(UserLocalDisk userLocalDisk, String groupId, String billType,
            List<RunStrategy> runStrategies, String getSource) {
        // The method keeps nothing in fields; each call fetches its four beans from the Spring
        // context.
        LocalDiskPackageManager localDiskPackageManager = SpringContextHelper.getBean(LocalDiskPackageManager.class);
        LocalDiskPriceManager localDiskPriceManager = SpringContextHelper.getBean(LocalDiskPriceManager.class);
        UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
        StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
        
        // -1 is the "no price" sentinel. It survives when the package, the price row or a matching
        // billType is missing, and the runners treat any negative result as an unconfigured price.
        BigDecimal instancePrice = BigDecimal.valueOf(-1.0);
        
        // 非计费类型变更且已设置价格时直接使用已有价格，否则重新查找价格
        if (getSource.compareToIgnoreCase("billTypeChange") != 0 && userLocalDisk.getPrice() != null
                && !(userLocalDisk.getPrice() <= 0)) {
            // Reuse path: for any getSource other than billTypeChange (the runners pass "bill"), a
            // positive price already stored on the disk wins. Once a lookup has stored, say, 0.5,
            // the price table is not read again for that disk.
            instancePrice = BigDecimal.valueOf(userLocalDisk.getPrice());
        } else {
            
            // 寻找磁盘包
            LocalDiskPackage localDiskPackage = localDiskPackageManager.getById(userLocalDisk.getLocalDiskPackageId());
            // A disk whose package id resolves to nothing is only logged; the price stays -1 and
            // still flows on to the discount and strategy steps below.
            if (localDiskPackage == null) {
                logger.warn("{} 未发现关联的LocalDiskPackage，无法执行扣费！", userLocalDisk.getId());
            } else {
                
                // Stays null unless a price row exists; it is only read inside the else branch
                // below.
                LocalDiskPrice target = null;
                // 获取价格
                List<LocalDiskPrice> localDiskPrices = localDiskPriceManager.getByFilter(
                        "diskId#EQUAL#" + localDiskPackage.getId() + "_&_groupId#EQUAL#" +  groupId);
                
                // The filter matches one package within one group; both runners always pass the
                // group "default".
                if (localDiskPrices.size() == 0) {
                    // The first lookup for a package and group pair creates a placeholder row with
                    // all three prices at -1. Later lookups then find a row but still read -1
                    // until real prices are entered, and this call keeps instancePrice at -1.
                    LocalDiskPrice diskPrice = new LocalDiskPrice();
                    diskPrice.setPrice(-1.0d);
                    diskPrice.setDprice(-1.0d);
                    diskPrice.setMprice(-1.0d);
                    diskPrice.setGroupId(groupId);
                    diskPrice.setDiskId(localDiskPackage.getId());
                    diskPrice = localDiskPriceManager.saveOrUpdate(diskPrice);
                } else {
                    // If several rows match, only the first one returned is used.
                    target = localDiskPrices.get(0);
                    
                    // 获得价格
                    switch (billType) {
                    // billType chooses the column: "demand" reads dprice, "package" reads price
                    // and "month" reads mprice. Any other string matches no case and leaves -1.
                    case "demand":
                        instancePrice = BigDecimal.valueOf(target.getDprice());
                        break;
                    case "package":
                        instancePrice = BigDecimal.valueOf(target.getPrice());
                        break;
                    case "month":
                        instancePrice = BigDecimal.valueOf(target.getMprice());
                        break;
                    }
                }
            }
            
            // 如果价格大于0，则设置至UserLocalDisk
            if (instancePrice.doubleValue() > 0) {
                // Only a positive price is written back, so -1 or 0 never becomes the cached price
                // checked on the reuse path above.
                userLocalDisk.setPrice(instancePrice.doubleValue());
                userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
            }
        }
        
        // 自动初始化discount为1
        if (userLocalDisk.getDiscount() == 0) {
            // A discount of 0 is treated as unset and stored as 1.0. This runs on either branch,
            // before the discount is read below.
            userLocalDisk.setDiscount(1.0);
            userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
        }
        
        // The discount applies only to billTypeChange lookups and only to a positive price: 2.0
        // with discount 0.8 gives 1.6. For "bill" lookups the price goes on undiscounted.
        if (instancePrice.doubleValue() > 0 && getSource.compareToIgnoreCase("billTypeChange") == 0) {
            instancePrice = instancePrice.multiply(BigDecimal.valueOf(userLocalDisk.getDiscount()));
        }
        
        // Source and target start equal. runStrategyPreAccount receives the disk and its run
        // strategies, and the target price of the payload it returns is the result, so strategies
        // can alter the price before any charge.
        StrategyPayload payload = new StrategyPayload();
        payload.setSourcePrice(instancePrice);
        payload.setTargetPrice(instancePrice);
        payload = strategyService.runStrategyPreAccount(runStrategies, payload, userLocalDisk);
        
        // Even the -1 sentinel passes through the strategies, so callers must test the returned
        // value, not the table price, for being negative.
        return payload.getTargetPrice();
    }

    /**
     * 获取水单
     * @param targetGroup
     * @param user
     * @param targetId
     * @param userLocalDisk
     * @param localDiskPackage
     * @param externalOrder
     * @param startTime
     * @param endTime
     * @param money
     * @param price
     * @param billType
     * @return
     */
    private WaterBills getWaterBills(Group targetGroup, User user, String targetId, UserLocalDisk userLocalDisk,
            LocalDiskPackage localDiskPackage, ExternalOrder externalOrder,
            DateTime startTime, DateTime endTime, BigDecimal money, BigDecimal price,
            String billType) {
        // Builds an unsaved spend bill for one charge window. Callers set the balance and save it,
        // and may rebuild it with a new amount after coupon processing.
        WaterBills waterBills = new WaterBills();
        waterBills.setGroupName(targetGroup.getName());
        waterBills.setUserName(user.getUsername());
        // PRO09 is also the code the runners pass to getRunStrategies, so bills and strategies are
        // keyed alike.
        waterBills.setProductCode("PRO09");
        waterBills.setProductName("本地磁盘包");
        waterBills.setProductType("本地磁盘包");
        // userResourceId is the disk itself, while resourceId is the package it uses.
        waterBills.setUserResourceId(userLocalDisk.getId());
        waterBills.setResourceId(userLocalDisk.getLocalDiskPackageId());
        // targetId is the bill's owner: runners pass the user's id for the user bill and the
        // group's id for the group bill. userName and groupName stay those of the user in both
        // cases.
        waterBills.setUserId(targetId);
        waterBills.setResourceName("本地磁盘包：" + localDiskPackage.getName());
        // A null external order leaves the order id null rather than failing.
        waterBills.setExternalOrderId(externalOrder == null ? null : externalOrder.getId());
        waterBills.setCtype("spend");
        // The period is taken from the window start only, so a window that crosses a month end is
        // filed under its start month.
        waterBills.setPeriod(DateUtil.formatDate(startTime.toDate(), "yyyy-MM"));
        waterBills.setBillType(billType);
        // The time range joins both ends, formatted to seconds, with the separator "到".
        waterBills.setTimerange(DateUtil.formatDate(startTime.toDate(),
                "yyyy-MM-dd HH:mm:ss") + " 到 " + DateUtil.formatDate(endTime.toDate(), "yyyy-MM-dd HH:mm:ss"));
        // Money is rounded half-up to cents, so 12.345 becomes 12.35. The runners pass the
        // unrounded amount to debit.
        waterBills.setMoney(money.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        waterBills.setDescri("本地磁盘包：" + localDiskPackage.getName());
        // The remark shows the unit price, also rounded half-up to cents and labelled per hour,
        // matching money = price × hours in the runners.
        waterBills.setRemark(billType + "，结算单价：" + price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元/每小时");
        // Creation time is when the bill object is built, not the window start.
        waterBills.setCreateTime(new Date());
        return waterBills;
    }
    
    /**
     * Link-triggered on-demand charging has no body for local disks.
     */
    @Override
    public void linkDemandAccounter(String userResourceId) {
        
    }

    /**
     * 更新连接计费过期时间
     * 
     * @param userLocalDisk
     * @return
     */
    private UserLocalDisk updateExpireTime(UserLocalDisk userLocalDisk) {
        // Looks the parent id up in three tables in turn, and a later match overwrites an earlier
        // one. If an id were found both as an app server and as a VM, the VM's expire time would
        // win.
        UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
        UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
        UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
        UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
        
        // 先检查AppServer
        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("id#EQUAL#" + userLocalDisk.getParentResourceId());
        // Only the first row of each lookup is used.
        if (userAppServers.size() > 0) {
            userLocalDisk.setExpireTime(userAppServers.get(0).getExpireTime());
        }
        
        // 再检查PhysicsServer
        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("id#EQUAL#" + userLocalDisk.getParentResourceId());
        if (userPhysicsServers.size() > 0) {
            userLocalDisk.setExpireTime(userPhysicsServers.get(0).getExpireTime());
        }
        
        // 再检查Vm
        List<UserVm> userVms = userVmManager.getByFilter("id#EQUAL#" + userLocalDisk.getParentResourceId());
        if (userVms.size() > 0) {
            userLocalDisk.setExpireTime(userVms.get(0).getExpireTime());
        }

        // The disk is saved even when no parent matched; in that case it keeps the expire time it
        // already had.
        userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
        return userLocalDisk;
    }

    
    /**
     * Batch entry for package billing. It finishes selection and deletion before any runner
     * starts, then waits on the latch until every runner counts down or the timeout passes.
     */
    @Override
    public void packageAccounter() {

        logger.info("UserLocalDisk 包年包月计费服务启动中...");

        // Any exception during loading, deletion, submission or waiting is printed and logged, and
        // the end message is still logged.
        try {
            UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
            
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            
            // Only disks with billType package and startBill true are charged. The filter string
            // joins its conditions with "_&_".
            List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("billType#EQUAL#package_&_startBill#EQUAL#true"); 
            // With no candidates the method returns here and skips the end log line.
            if (userLocalDisks.size() == 0) {
                // 如果没有，则退出
                return;
            }
            
            // 寻找所有关联的父资源，如果某资源被删除，则删除对应的UserLocalDisk
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("id#IN#" + 
                    StringUtil.join(userLocalDisks.stream().map(d -> {return d.getParentResourceId();}).collect(Collectors.toList())));
            
            // Each of the three tables is queried with the same joined list of parent ids; a
            // parent needs to appear in only one of them.
            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("id#IN#" + 
                    StringUtil.join(userLocalDisks.stream().map(d -> {return d.getParentResourceId();}).collect(Collectors.toList())));
            
            List<UserVm> userVms = userVmManager.getByFilter("id#IN#" + 
                    StringUtil.join(userLocalDisks.stream().map(d -> {return d.getParentResourceId();}).collect(Collectors.toList())));
            
            // Only the keys matter: every value put is true, and a parent id found in several
            // tables simply overwrites its own entry.
            HashMap<String, Boolean> parentExist = new HashMap<>();
            for (UserAppServer userAppServer : userAppServers) {
                parentExist.put(userAppServer.getId(), true);
            }
            for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                parentExist.put(userPhysicsServer.getId(), true);
            }
            for (UserVm userVm : userVms) {
                parentExist.put(userVm.getId(), true);
            }
            
            // 如果资源不存在，移除UserLocalDisk
            List<UserLocalDisk> newUserLocalDisks = new ArrayList<>();
            // Disks whose parent id appears in none of the three results are deleted here, before
            // billing, and never reach a runner.
            for (UserLocalDisk userLocalDisk : userLocalDisks) {
                if (parentExist.containsKey(userLocalDisk.getParentResourceId())) {
                    newUserLocalDisks.add(userLocalDisk);
                } else {
                    userLocalDiskManager.delete(userLocalDisk.getId());
                }
            }
            
            // Every candidate may have been deleted above, leaving nothing to charge.
            if (newUserLocalDisks.size() == 0) {
                return;
            }
            
            // 创建执行器运行计费任务
            CountDownLatch latch = new CountDownLatch(newUserLocalDisks.size());
            // Pool size is the disk count capped at 10: 4 disks get 4 threads, while 25 disks get
            // 10 threads with the rest queued.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserLocalDisks.size() > 10 ? 10 : newUserLocalDisks.size());
            for (UserLocalDisk userLocalDisk : newUserLocalDisks) {
                // All runners of this batch share one latch and use this accounter as parent.
                PackageUserLocalDiskAccountRunner packageUserLocalDiskAccountRunner = new PackageUserLocalDiskAccountRunner(userLocalDisk, latch, this);
                executorService.submit(packageUserLocalDiskAccountRunner);
                try {
                    // Submissions are spaced 100 ms apart, so 25 disks take about 2.5 s just to
                    // submit. An interrupt is printed and submission goes on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // 等待计算完成
            latch.await(newUserLocalDisks.size(), TimeUnit.MINUTES);
            // Runs after a wait of one minute per disk (25 disks: up to 25 minutes). The method
            // goes on whether or not the count reached zero, and shutdown stops new work without
            // cancelling tasks already queued.
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is logged here; the stack trace went to standard error on the line
            // above.
            logger.error("UserLocalDisk 包年包月计费服务出错：" + e.getMessage());
        }

        logger.info("UserLocalDisk 包年包月计费服务已结束...");
        
    }

    /**
     * UserLocalDisk处理
     */
    public static class PackageUserLocalDiskAccountRunner implements Runnable {
        
        /**
         * Static logger shared by every package runner instance.
         */
        public static Logger logger = LoggerFactory.getLogger(PackageUserLocalDiskAccountRunner.class);

        /**
         * UserLocalDisk
         */
        private UserLocalDisk userLocalDisk;

        /**
         * 计数监控
         */
        private CountDownLatch latch;

        /**
         * 所属计费器
         */
        private UserLocalDiskAccount parent;

        /**
         * Holds one disk, the batch's shared latch and the owning accounter. As a nested class,
         * the runner may call that accounter's private helpers.
         */
        public PackageUserLocalDiskAccountRunner(UserLocalDisk userLocalDisk, CountDownLatch latch, UserLocalDiskAccount parent) {
            this.userLocalDisk = userLocalDisk;
            this.latch = latch;
            this.parent = parent;
        }
        
        /**
         * Runs one package charge for one disk. Every path, including early returns and
         * exceptions, ends in the finally that counts down the latch.
         */
        @Override
        public void run() {
            
            // Beans are fetched from the Spring context on each run.
            UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            LocalDiskPackageManager localDiskPackageManager = SpringContextHelper.getBean(LocalDiskPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            // Outer try: errors outside the charging block below are only printed, and billTime is
            // not touched.
            try {
                // 写入计费调度日志
                parent.saveAcountLog(userLocalDisk.getUserId(), userLocalDisk.getTargetId(),
                        userLocalDisk.getId(), userLocalDisk.getLocalDiskPackageId(),
                        "本地磁盘包",  "包年包月", "调用成功");

                // 首先更新过期时间
                userLocalDisk = parent.updateExpireTime(userLocalDisk);

                // 如果UserLocalDisk始终未激活，免去进行过多操作
                if (userLocalDisk.getActive() == false && userLocalDisk.getBillTime() != null) {
                    // An inactive disk loses its billTime, so the null check further down restarts
                    // billing from this run's time rather than from the old billTime.
                    userLocalDisk.setBillTime(null);
                    userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                }

                // 如果当前时间已经大于过期时间，则停用磁盘
                if (System.currentTimeMillis() >= userLocalDisk.getExpireTime().getTime()) {
                    // Once the current time reaches the expire time just copied from the parent,
                    // the disk is marked inactive and nothing is charged.
                    userLocalDisk.setActive(false);
                    userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                    return;
                }
                
                // 如果当前计费时间大于过期时间，则退出
                if (userLocalDisk.getBillTime() != null && userLocalDisk.getBillTime() >= userLocalDisk.getExpireTime().getTime()) {
                    // A billTime at or past the expire time means the term is already charged. A
                    // successful package charge sets billTime to the expire time, so later runs
                    // exit here until the parent's expire time moves.
                    return;
                }
                
                // 如果计费时间大于当前时间，则跳出
                if (userLocalDisk.getBillTime() != null && System.currentTimeMillis() < userLocalDisk.getBillTime()) {
                    // A billTime still ahead of the current time is not yet due. billTime is a
                    // millisecond timestamp.
                    return;
                }

                // 寻找磁盘包
                LocalDiskPackage localDiskPackage = localDiskPackageManager.getById(userLocalDisk.getLocalDiskPackageId());

                // 寻找User
                User targetUser = userManager.getById(userLocalDisk.getUserId());
                // The group is the user's own group; the user lookup has to succeed, since its
                // group id is read at once.
                Group targetGroup = groupManager.getById(targetUser.getGroupId());

                // 如果UserLocalDisk的计费时间不存在，则设置为当前时间
                if (userLocalDisk.getBillTime() == null) {
                    // The first charge for this disk, or the first after its billTime was cleared,
                    // starts at the current moment.
                    userLocalDisk.setBillTime(System.currentTimeMillis());
                }

                // 保存一次时间，防止程序异常
                userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                
                // 需要计算的开始和结束时间
                DateTime startTime = new DateTime(userLocalDisk.getBillTime());
                // Package billing charges the whole span up to the expire time in one go: billTime
                // 10:00 and an expire time of 10:00 the next day give hours = 24.000000 (six
                // decimals, half-up).
                DateTime endTime = new DateTime(userLocalDisk.getExpireTime());

                // 计算时长
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis())
                        .divide(BigDecimal.valueOf(1000L * 3600L), 6, BigDecimal.ROUND_HALF_UP);

                /**
                 * 必须要将计费的配置单种方法封装，即超出余额，则更新截止时间
                 */
                boolean canAccount = true;

                /**
                 * 获取Payload
                 */
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userLocalDisk.getId(),
                        "PRO09", "package");

                /**
                 * 配置价格
                 */
                BigDecimal price = parent.getLocalDiskPackagePrice(userLocalDisk, "default",
                        "package", runStrategies, "bill");

                // 如果价格未配置
                if (price.doubleValue() < 0) {
                    // Negative means no usable price (see the -1 sentinel in the pricing method);
                    // the user is reported as having an unconfigured price.
                    logger.warn("LocalDiskPackage单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "包年计费",
                            "本地磁盘包", localDiskPackage.getName(), userLocalDisk.getId());
                    // canAccount turns false only in this branch.
                    canAccount = false;
                }

                // 如果计费不能执行
                if (!canAccount) {
                    // ③如果执行不成功，则将本地磁盘计费时间设置为当前计费时间
                    userLocalDisk.setBillTime(startTime.getMillis());
                    // billTime is left at the window start and the active flag is not changed, so
                    // the next run retries the same window once a price exists.
                    userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                    return;
                }
                // The external order is looked up once and put on every bill built in this run; it
                // may be null.
                ExternalOrder externalOrder = parent.getExternalOrder(userLocalDisk);
                // Turns true right after the user debit returns; the inner catch reads it.
                boolean debited = false;

                // Inner try: failures while charging are handled by placing billTime in the catch
                // below.
                try {
                    // 获取需要支付的金额
                    BigDecimal money = price.multiply(hours);

                    // 寻找账户Amount
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    // The group's account is fetched with the same account lookup, keyed by the
                    // group id.
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());

                    /**
                     * 检测是否可以突破余额计费
                     */
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                    // Stays false unless arrears are allowed or the paying account has a positive
                    // balance.
                    boolean accountOK = false;
                    // With arrears allowed, no balance is read and the window is never shortened,
                    // so the full money is charged even if the balance goes below zero.
                    if (preferArrearage) {
                        accountOK = true;
                    } else {
                        
                        // 判断是否为公有云
                        if (CloudUtils.isPublicCloudUser(targetUser)) {
                            // Public-cloud users always pay from their own account; the group
                            // account is neither checked nor debited.
                            if (targetUserAccount.getBalance() > 0) {
                                accountOK = true;
                            }

                            // balanceAndCoupon is the payer's money available for package billing.
                            // The window is cut only when the balance is positive but this total
                            // is short of the charge.
                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                            // Example: price 0.5 over 24 hours gives money 12. With 6 available,
                            // newHours = 6 / 0.5 = 12.000000 and newEndTime = start + 43,200,000
                            // ms, and money becomes 6.
                            if (targetUserAccount.getBalance() > 0 
                                    && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                // 可以计费的时长
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                // 将可以计费的时长转为截止时间
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                        .multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                                // Replacing all three keeps the bill, lockTime, billTime and
                                // income share consistent with the shortened window.
                                hours = newHours;
                                endTime = newEndTime;
                                money = balanceAndCoupon;
                                
                                // The user is told the new lock time next to the parent's expire
                                // time.
                                parent.reportLocktimeChangeAsync(targetUser, "包年计费", "本地磁盘包", localDiskPackage.getName(),
                                        newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userLocalDisk.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        } else {
                            
                            // 判断账户类型
                            String accountType = "global";
                            // A group without an account type is given "global" and saved, so
                            // later runs read it back.
                            if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            } else {
                                accountType = targetGroup.getAccountType();
                            }
                            
                            // With "global", the group account is the payer that is checked and
                            // possibly cut short.
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0) {
                                    accountOK = true;
                                }

                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "package");
                                if (targetGroupAccount.getBalance() > 0 
                                        && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    // 可以计费的时长
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    // 将可以计费的时长转为截止时间
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                            .multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                                    hours = newHours;
                                    endTime = newEndTime;
                                    money = balanceAndCoupon;
                                    
                                    parent.reportLocktimeChangeAsync(targetUser, "包年计费", "本地磁盘包", localDiskPackage.getName(),
                                            newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userLocalDisk.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                            
                            // With "single", the user's own account is checked instead. A type
                            // that is neither global nor single leaves accountOK false, and the
                            // charge fails.
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                if (targetUserAccount.getBalance() > 0) {
                                    accountOK = true;
                                }

                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "package");
                                if (targetUserAccount.getBalance() > 0 
                                        && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    // 可以计费的时长
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    // 将可以计费的时长转为截止时间
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                            .multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                                    hours = newHours;
                                    endTime = newEndTime;
                                    money = balanceAndCoupon;
                                    
                                    parent.reportLocktimeChangeAsync(targetUser, "包年计费", "本地磁盘包", localDiskPackage.getName(),
                                            newEndTime.toString("yyyy-MM-dd HH:mm:ss"), new DateTime(userLocalDisk.getExpireTime().getTime()).toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                        }
                    }

                    // From here on, money, hours and endTime are final for this run.
                    if (accountOK) {
                        
                        // Decides whether coupons are taken from the user or from the group.
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);

                        // 获取优惠券使用的金额
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        // Coupon split: money 10 with coupon scale 0.3 gives couponMoney 3 and
                        // newMoney 7. With no usable coupon, couponMoney is 0 and newMoney is the
                        // full money.
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetUserAccount, targetUser.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "package"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        
                        // The split is kept before runCoupon changes newMoney, so the group bill
                        // below starts from the pre-coupon values.
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;

                        // 开始扣费，首先扣子账号的
                        // 构造水单
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                userLocalDisk, localDiskPackage, externalOrder, startTime, endTime, (userAccount ? newMoney : money), price, "包年包月");

                        // 如果是子用户，则优先计费子账号
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "package")) {
                            // 计费流程
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "package", couponMoney, waterBills);

                            // 计算新的优惠额度
                            newMoney = newMoney.add(result);

                            // 重新构造水单
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                    userLocalDisk, localDiskPackage, externalOrder, startTime, endTime, newMoney, price, "包年包月");
                        }

                        // 扣除用户余额
                        // Whatever runCoupon returns is added to the cash part, and the bill is
                        // rebuilt with that total. The user balance is then reduced by the cash
                        // part and rounded to cents; for example, 50.00 minus 70.00 gives -20.00
                        // when preferArrearage allowed the charge.
                        targetUserAccount = parent.debit(targetUser.getId(), newMoney);
                        // Set only after debit has returned, so the catch can tell whether the
                        // user was charged.
                        debited = true;
                        // The bill records the user's balance after the debit.
                        waterBills.setBalance(targetUserAccount.getBalance());
                        // The user bill is saved even when the group is charged too.
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // 如果是私有云用户
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            // 构造水单
                            couponMoney = source_couponMoney;
                            // Group bill amount: the coupon split when the group holds the
                            // coupons, otherwise the full money, since a user-side coupon does not
                            // reduce the group charge.
                            newMoney = source_newMoney;
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                    userLocalDisk, localDiskPackage, externalOrder, startTime, endTime, (!userAccount ? newMoney : money), price, "包年包月");

                            // 如果不是子用户，则优惠券仍然计费
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "package")) {
                                // 计费流程
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "package", couponMoney, waterBills);

                                // 计算新的优惠额度
                                newMoney = newMoney.add(result);

                                // 重新构造水单
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                        userLocalDisk, localDiskPackage, externalOrder, startTime, endTime, newMoney, price, "包年包月");
                            }

                            // 扣除群组余额
                            targetGroupAccount = parent.debit(targetGroup.getId(), newMoney);
                            // The group bill carries the group balance after its own debit.
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }

                        // lockTime and billTime both move to the end of the charged window, which
                        // is the expire time unless the balance cut it short. The disk is then
                        // marked active.
                        userLocalDisk.setLockTime(endTime.toDate());
                        userLocalDisk.setBillTime(endTime.getMillis());
                        userLocalDisk.setActive(true);
                        // Saved before income sharing and post-account strategies run, so a
                        // failure in those finds billTime already moved and debited true.
                        userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);

                        // 执行收益分成
                        parent.commitIncome(price, userLocalDisk, "package", startTime, endTime, hours);
                        
                        // 执行计费后的优惠执行
                        strategyService.runStrategyPostAccount(runStrategies, userLocalDisk);
                        
                    } else {
                        // Failure path for a payer without a positive balance, or for an account
                        // type other than global or single; only the user is notified.
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);

                        // The message uses the key account.accountFail, with the package name in
                        // its text.
                        MessageBuilder.MESSAGE("account.accountFail")
                                .setTitleFormat().setMessageFormat("本地磁盘包：" + localDiskPackage.getName())
                                .report(reportUsers);

                        // 如果执行不成功，则将本地磁盘计费时间设置为当前计费时间
                        userLocalDisk.setBillTime(startTime.getMillis());
                        
                        // Marking the disk inactive means the next run clears its billTime and
                        // starts over from that run's time.
                        userLocalDisk.setActive(false);
                        userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    
                    // An error before the user's debit is saved keeps billTime at the start, so
                    // the next run retries the same period; after it, billTime moves to the end so
                    // the period is not charged again. Debits and bills already saved before the
                    // error are not reverted.
                    userLocalDisk.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                    // Saved so the chosen billTime survives; the outer finally still counts down
                    // the latch.
                    userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                    return;
                }
            } catch (Exception e) {
                // Reached by failures before the inner try, such as in the scheduling log, the
                // expire-time sync, the lookups or pricing; nothing is reset.
                e.printStackTrace();
            } finally {
                // Counting down in finally lets the batch wait end as soon as every runner is
                // done, whether it failed or returned early.
                this.latch.countDown();
            }
        }

		/**
		 * Leaves disk, latch and parent null; they must be set through the setters before run is
		 * called.
		 */
		public PackageUserLocalDiskAccountRunner() {
			super();
		}

		/**
		 * Returns the disk as last reassigned by run, which replaces it with each saveOrUpdate
		 * result.
		 */
		public UserLocalDisk getUserLocalDisk() {
			return userLocalDisk;
		}

		public CountDownLatch getLatch() {
			return latch;
		}

		public UserLocalDiskAccount getParent() {
			return parent;
		}

		/**
		 * run reads and reassigns this field throughout, so it should be set before the task is
		 * submitted.
		 */
		public void setUserLocalDisk(UserLocalDisk userLocalDisk) {
			this.userLocalDisk = userLocalDisk;
		}

		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}

		public void setParent(UserLocalDiskAccount parent) {
			this.parent = parent;
		}

    }

    /**
     * Batch entry for month billing. It uses the same selection, parent check, deletion, pool and
     * wait as the package batch, but selects month disks and creates month runners.
     */
    @Override
    public void monthAccounter() {

        logger.info("UserLocalDisk 连续包月计费服务启动中...");
        
        try {
            UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
            
            UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
            UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
            UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
            
            // Selects disks with billType month and startBill true.
            List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("billType#EQUAL#month_&_startBill#EQUAL#true"); 
            if (userLocalDisks.size() == 0) {
                // 如果没有，则退出
                return;
            }
            
            // 寻找所有关联的父资源，如果某资源被删除，则删除对应的UserLocalDisk
            List<UserAppServer> userAppServers = userAppServerManager.getByFilter("id#IN#" + 
                    StringUtil.join(userLocalDisks.stream().map(d -> {return d.getParentResourceId();}).collect(Collectors.toList())));
            
            List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("id#IN#" + 
                    StringUtil.join(userLocalDisks.stream().map(d -> {return d.getParentResourceId();}).collect(Collectors.toList())));
            
            List<UserVm> userVms = userVmManager.getByFilter("id#IN#" + 
                    StringUtil.join(userLocalDisks.stream().map(d -> {return d.getParentResourceId();}).collect(Collectors.toList())));
            
            HashMap<String, Boolean> parentExist = new HashMap<>();
            for (UserAppServer userAppServer : userAppServers) {
                parentExist.put(userAppServer.getId(), true);
            }
            for (UserPhysicsServer userPhysicsServer : userPhysicsServers) {
                parentExist.put(userPhysicsServer.getId(), true);
            }
            for (UserVm userVm : userVms) {
                parentExist.put(userVm.getId(), true);
            }
            
            // 如果资源不存在，移除UserLocalDisk
            List<UserLocalDisk> newUserLocalDisks = new ArrayList<>();
            // Disks whose parent is gone are deleted before any month runner is created.
            for (UserLocalDisk userLocalDisk : userLocalDisks) {
                if (parentExist.containsKey(userLocalDisk.getParentResourceId())) {
                    newUserLocalDisks.add(userLocalDisk);
                } else {
                    userLocalDiskManager.delete(userLocalDisk.getId());
                }
            }
            
            if (newUserLocalDisks.size() == 0) {
                return;
            }
            
            // 创建执行器运行计费任务
            CountDownLatch latch = new CountDownLatch(newUserLocalDisks.size());
            // Same cap of ten threads: 3 disks get 3 threads.
            ExecutorService executorService = Executors.newFixedThreadPool(newUserLocalDisks.size() > 10 ? 10 : newUserLocalDisks.size());
            for (UserLocalDisk userLocalDisk : newUserLocalDisks) {
                MonthUserLocalDiskAccountRunner monthUserLocalDiskAccountRunner = new MonthUserLocalDiskAccountRunner(userLocalDisk, latch, this);
                executorService.submit(monthUserLocalDiskAccountRunner);
                try {
                    // Submissions are spaced 100 ms apart, and an interrupt does not stop the
                    // loop.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // 等待计算完成
            latch.await(newUserLocalDisks.size(), TimeUnit.MINUTES);
            // Shutdown follows a wait of up to one minute per disk; queued runners still run
            // afterwards.
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserLocalDisk 连续包月计费服务出错：" + e.getMessage());
        }

        logger.info("UserLocalDisk 连续包月计费服务已结束...");
        
    }

    /**
     * UserLocalDisk处理
     */
    public static class MonthUserLocalDiskAccountRunner implements Runnable {
        
        /**
         * Static logger shared by every month runner instance.
         */
        public static Logger logger = LoggerFactory.getLogger(MonthUserLocalDiskAccountRunner.class);

        /**
         * UserLocalDisk
         */
        private UserLocalDisk userLocalDisk;

        /**
         * 计数监控
         */
        private CountDownLatch latch;

        /**
         * 所属计费器
         */
        private UserLocalDiskAccount parent;

        /**
         * Holds the disk, the batch's shared latch and the owning accounter.
         */
        public MonthUserLocalDiskAccountRunner(UserLocalDisk userLocalDisk, CountDownLatch latch, UserLocalDiskAccount parent) {
            this.userLocalDisk = userLocalDisk;
            this.latch = latch;
            this.parent = parent;
        }
        
        /**
         * Runs one month charge for one disk. It differs from the package run chiefly in how the
         * window end is chosen, and the finally counts down the latch on every path.
         */
        @Override
        public void run() {
            
            UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
            LocalDiskPackageManager localDiskPackageManager = SpringContextHelper.getBean(LocalDiskPackageManager.class);
            WaterBillsManager waterBillsManager = SpringContextHelper.getBean(WaterBillsManager.class);
            StrategyService strategyService = SpringContextHelper.getBean(StrategyService.class);
            CouponService couponService = SpringContextHelper.getBean(CouponService.class);

            try {
                // 写入计费调度日志
                parent.saveAcountLog(userLocalDisk.getUserId(), userLocalDisk.getTargetId(),
                        userLocalDisk.getId(), userLocalDisk.getLocalDiskPackageId(),
                        "本地磁盘包",  "连续包月", "调用成功");

                // 首先更新过期时间
                userLocalDisk = parent.updateExpireTime(userLocalDisk);

                // 如果UserLocalDisk始终未激活，免去进行过多操作
                if (userLocalDisk.getActive() == false && userLocalDisk.getBillTime() != null) {
                    // As in the package runner, clearing billTime makes the charge restart from
                    // this run's time.
                    userLocalDisk.setBillTime(null);
                    userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                }

                // 如果当前时间已经大于过期时间，则停用磁盘
                if (System.currentTimeMillis() >= userLocalDisk.getExpireTime().getTime()) {
                    // At or past the expire time the disk is deactivated without a charge.
                    userLocalDisk.setActive(false);
                    userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                    return;
                }
                
                // 如果当前计费时间大于过期时间，则退出
                if (userLocalDisk.getBillTime() != null && userLocalDisk.getBillTime() >= userLocalDisk.getExpireTime().getTime()) {
                    // Reached once a charge has ended exactly at the expire time, which happens
                    // when the month window was capped.
                    return;
                }
                
                // 如果计费时间大于当前时间，则跳出
                if (userLocalDisk.getBillTime() != null && System.currentTimeMillis() < userLocalDisk.getBillTime()) {
                    // After a full month window, billTime lies about a month ahead, so runs before
                    // then stop here.
                    return;
                }

                // 寻找磁盘包
                LocalDiskPackage localDiskPackage = localDiskPackageManager.getById(userLocalDisk.getLocalDiskPackageId());

                // 寻找User
                User targetUser = userManager.getById(userLocalDisk.getUserId());
                // The user lookup must succeed, since its group id is read right away.
                Group targetGroup = groupManager.getById(targetUser.getGroupId());

                // 如果UserLocalDisk的计费时间不存在，则设置为当前时间
                if (userLocalDisk.getBillTime() == null) {
                    // The first charge starts at the current moment.
                    userLocalDisk.setBillTime(System.currentTimeMillis());
                }

                // 保存一次时间，防止程序异常
                userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                
                // 需要计算的开始和结束时间
                DateTime startTime = new DateTime(userLocalDisk.getBillTime());
                // The month window is 30 days plus a fixed 34,560,000 ms after billTime.
                DateTime endTime = startTime.plusDays(30).plusMillis(34560000);
                // Capped at the expire time: if that is 10 days after billTime, endTime becomes
                // the expire time and hours = 240.000000.
                if (endTime.getMillis() > userLocalDisk.getExpireTime().getTime()) {
                    endTime = new DateTime(userLocalDisk.getExpireTime().getTime());
                }

                // 计算时长
                BigDecimal hours = BigDecimal.valueOf(endTime.getMillis() - startTime.getMillis())
                        .divide(BigDecimal.valueOf(1000L * 3600L), 6, BigDecimal.ROUND_HALF_UP);

                /**
                 * 必须要将计费的配置单种方法封装，即超出余额，则更新截止时间
                 */
                boolean canAccount = true;

                /**
                 * 获取Payload
                 */
                List<RunStrategy> runStrategies = strategyService.getRunStrategies(userLocalDisk.getId(),
                        "PRO09", "month");

                /**
                 * 配置价格
                 */
                BigDecimal price = parent.getLocalDiskPackagePrice(userLocalDisk, "default",
                        "month", runStrategies, "bill");

                // 如果价格未配置
                if (price.doubleValue() < 0) {
                    // A negative price after strategies means no usable price; the user is
                    // reported.
                    logger.warn("本地磁盘单价未配置，无法执行扣费！");
                    parent.reportPriceNotConfigedAsync(targetUser.getUsername(), "连续包月计费",
                            "本地磁盘包", localDiskPackage.getName(), userLocalDisk.getId());
                    // The only place canAccount turns false.
                    canAccount = false;
                }

                // 如果计费不能执行
                if (!canAccount) {
                    // ③如果执行不成功，则将本地磁盘计费时间设置为当前计费时间
                    userLocalDisk.setBillTime(startTime.getMillis());
                    // billTime stays at the window start, so the next run retries the same window.
                    userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                    return;
                }
                // May be null; it is put on every bill of this run.
                ExternalOrder externalOrder = parent.getExternalOrder(userLocalDisk);
                // Read by the inner catch to choose where billTime lands.
                boolean debited = false;

                try {
                    // 获取需要支付的金额
                    BigDecimal money = price.multiply(hours);

                    // 寻找账户Amount
                    Account targetUserAccount = parent.getUserAccount(targetUser.getId());
                    // The group account is fetched with the same lookup, keyed by the group id.
                    Account targetGroupAccount = parent.getUserAccount(targetGroup.getId());

                    /**
                     * 检测是否可以突破余额计费
                     */
                    Boolean preferArrearage = parent.getPreferArrearage(targetUser, targetGroup);

                    boolean accountOK = false;
                    // Arrears allowed: the full window is charged with no balance check.
                    if (preferArrearage) {
                        accountOK = true;
                    } else {
                        
                        // 判断是否为公有云
                        if (CloudUtils.isPublicCloudUser(targetUser)) {
                            // Public-cloud users pay from their own account only.
                            if (targetUserAccount.getBalance() > 0) {
                                accountOK = true;
                            }

                            // Available money is asked for the month billing type.
                            BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                            // Example: price 0.2 over 720 hours gives money 144. With 36
                            // available, newHours = 180.000000, endTime = start + 648,000,000 ms,
                            // and money = 36.
                            if (targetUserAccount.getBalance() > 0 
                                    && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                // 可以计费的时长
                                BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                // 将可以计费的时长转为截止时间
                                DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                        .multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                                // Unlike the package runner, no lock-time report is sent when the
                                // window is cut.
                                hours = newHours;
                                endTime = newEndTime;
                                money = balanceAndCoupon;
                            }
                        } else {
                            // 判断账户类型
                            String accountType = "global";
                            // An empty account type is set to "global" and saved on the group.
                            if (targetGroup.getAccountType() == null || targetGroup.getAccountType().isEmpty()) {
                                targetGroup.setAccountType(accountType);
                                targetGroup = groupManager.saveOrUpdate(targetGroup);
                            } else {
                                accountType = targetGroup.getAccountType();
                            }
                            
                            // With "global", the group account is the payer checked and possibly
                            // cut short.
                            if (accountType.compareToIgnoreCase("global") == 0) {
                                if (targetGroupAccount.getBalance() > 0) {
                                    accountOK = true;
                                }

                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetGroupAccount, "month");
                                if (targetGroupAccount.getBalance() > 0 
                                        && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    // 可以计费的时长
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    // 将可以计费的时长转为截止时间
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                            .multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                                    hours = newHours;
                                    endTime = newEndTime;
                                    money = balanceAndCoupon;
                                }
                            }
                            
                            // With "single", the user's account is the payer; any other type
                            // leaves accountOK false.
                            if (accountType.compareToIgnoreCase("single") == 0) {
                                if (targetUserAccount.getBalance() > 0) {
                                    accountOK = true;
                                }

                                BigDecimal balanceAndCoupon = parent.getUserOrGroupAvaliableMoney(targetUserAccount, "month");
                                if (targetUserAccount.getBalance() > 0 
                                        && balanceAndCoupon.doubleValue() < money.doubleValue()) {
                                    // 可以计费的时长
                                    BigDecimal newHours = balanceAndCoupon.divide(price, 6, BigDecimal.ROUND_HALF_UP);
                                    // 将可以计费的时长转为截止时间
                                    DateTime newEndTime = new DateTime(startTime.getMillis() + newHours
                                            .multiply(BigDecimal.valueOf(1000)).multiply(BigDecimal.valueOf(3600)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                                    hours = newHours;
                                    endTime = newEndTime;
                                    money = balanceAndCoupon;
                                }
                            }
                        }
                    }

                    // money, hours and endTime are final from here on.
                    if (accountOK) {
                        
                        // Decides whether user or group coupons apply.
                        boolean userAccount = parent.isUserAccount(targetUser, targetGroup);

                        // 获取优惠券使用的金额
                        BigDecimal source_couponMoney = null;
                        BigDecimal source_newMoney = null;
                        BigDecimal couponMoney = null;
                        BigDecimal newMoney = null;
                        // Example: money 144 with coupon scale 0.25 gives couponMoney 36 and
                        // newMoney 108.
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetUserAccount, targetUser.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                            couponMoney = money.multiply(parent.getCouponScale(targetGroupAccount, targetGroup.getId(), "month"));
                            newMoney = money.subtract(couponMoney);
                        } else {
                            couponMoney = BigDecimal.ZERO;
                            newMoney = money;
                        }
                        
                        // The pre-coupon split is kept for the group bill.
                        source_couponMoney = couponMoney;
                        source_newMoney = newMoney;

                        // 开始扣费，首先扣子账号的
                        // 构造水单
                        WaterBills waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                userLocalDisk, localDiskPackage, externalOrder, startTime, endTime, (userAccount ? newMoney : money), price, "连续包月");

                        // 如果是子用户，则优先计费子账号
                        if (userAccount && parent.isCouponAvaliable(targetUser.getId(), "month")) {
                            // 计费流程
                            BigDecimal result = couponService.runCoupon(targetUser.getId(), "month", couponMoney, waterBills);

                            // 计算新的优惠额度
                            newMoney = newMoney.add(result);

                            // 重新构造水单
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetUser.getId(),
                                    userLocalDisk, localDiskPackage, externalOrder, startTime, endTime, newMoney, price, "连续包月");
                        }

                        // 扣除用户余额
                        targetUserAccount = parent.debit(targetUser.getId(), newMoney);
                        // From here a failure no longer rewinds billTime to the window start.
                        debited = true;
                        // The user bill records the user balance after the debit.
                        waterBills.setBalance(targetUserAccount.getBalance());
                        waterBills = waterBillsManager.saveOrUpdate(waterBills);

                        // 如果是私有云用户
                        if (!CloudUtils.isPublicCloudUser(targetUser)) {
                            // 构造水单
                            couponMoney = source_couponMoney;
                            // The group bill starts from the saved split, or from the full money
                            // when the coupons belonged to the user.
                            newMoney = source_newMoney;
                            waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                    userLocalDisk, localDiskPackage, externalOrder, startTime, endTime, (!userAccount ? newMoney : money), price, "连续包月");

                            // 如果不是子用户，则优惠券仍然计费
                            if (!userAccount && parent.isCouponAvaliable(targetGroup.getId(), "month")) {
                                // 计费流程
                                BigDecimal result = couponService.runCoupon(targetGroup.getId(), "month", couponMoney, waterBills);

                                // 计算新的优惠额度
                                newMoney = newMoney.add(result);

                                // 重新构造水单
                                waterBills = parent.getWaterBills(targetGroup, targetUser, targetGroup.getId(),
                                        userLocalDisk, localDiskPackage, externalOrder, startTime, endTime, newMoney, price, "连续包月");
                            }

                            // 扣除群组余额
                            targetGroupAccount = parent.debit(targetGroup.getId(), newMoney);
                            // The group bill carries the group balance after its debit.
                            waterBills.setBalance(targetGroupAccount.getBalance());
                            waterBills = waterBillsManager.saveOrUpdate(waterBills);
                        }

                        // After a full window, billTime sits a month ahead, so the next runs skip
                        // until it is due. After a capped window it equals the expire time, and
                        // the expire checks stop billing.
                        userLocalDisk.setLockTime(endTime.toDate());
                        userLocalDisk.setBillTime(endTime.getMillis());
                        userLocalDisk.setActive(true);
                        // Saved before income sharing and post-account strategies.
                        userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);

                        // 执行收益分成
                        parent.commitIncome(price, userLocalDisk, "month", startTime, endTime, hours);
                        
                        // 执行计费后的优惠执行
                        strategyService.runStrategyPostAccount(runStrategies, userLocalDisk);
                        
                    } else {
                        // Failure path: only the user is notified, with the account.accountFail
                        // message.
                        List<User> reportUsers = new ArrayList<>();
                        reportUsers.add(targetUser);

                        MessageBuilder.MESSAGE("account.accountFail")
                                .setTitleFormat().setMessageFormat("本地磁盘包：" + localDiskPackage.getName())
                                .report(reportUsers);

                        // 如果执行不成功，则将本地磁盘计费时间设置为当前计费时间
                        userLocalDisk.setBillTime(startTime.getMillis());
                        
                        // Inactive, so the next run clears billTime and restarts from that run's
                        // time.
                        userLocalDisk.setActive(false);
                        userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    
                    // Same choice as in the package runner; here endTime is the month window end,
                    // capped or cut by the balance.
                    userLocalDisk.setBillTime(debited ? endTime.getMillis() : startTime.getMillis());
                    userLocalDisk = userLocalDiskManager.saveOrUpdate(userLocalDisk);
                    return;
                }
            } catch (Exception e) {
                // Errors before the charging block are only printed.
                e.printStackTrace();
            } finally {
                // Counted down on every path, so the batch or single-id wait can end.
                this.latch.countDown();
            }
        }

		/**
		 * Leaves all fields null until the setters fill them.
		 */
		public MonthUserLocalDiskAccountRunner() {
			super();
		}

		/**
		 * Returns the disk as last reassigned during run.
		 */
		public UserLocalDisk getUserLocalDisk() {
			return userLocalDisk;
		}

		public CountDownLatch getLatch() {
			return latch;
		}

		public UserLocalDiskAccount getParent() {
			return parent;
		}

		public void setUserLocalDisk(UserLocalDisk userLocalDisk) {
			this.userLocalDisk = userLocalDisk;
		}

		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}

		public void setParent(UserLocalDiskAccount parent) {
			this.parent = parent;
		}

    }

    /**
     * Link-triggered package charging has no body for local disks.
     */
    @Override
    public void linkPackageAccounter(String userResourceId) {
        
    }

    /**
     * Link-triggered month charging has no body for local disks.
     */
    @Override
    public void linkMonthAccounter(String userResourceId) {
        
    }
    
    /**
     * Charges one disk by id with a package runner on its own single-thread pool and waits up to
     * one minute. No billType, startBill or parent-existence filter is applied first.
     */
    @Override
    public void packageAccounter(String userResourceId) {
        logger.info("UserLocalDisk 包年包月计费服务启动中...");

        try {
            UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
            // The disk is read fresh by id and passed as it is to the runner.
            UserLocalDisk userLocalDisk = userLocalDiskManager.getById(userResourceId);

            // 创建执行器运行计费任务
            CountDownLatch latch = new CountDownLatch(1);
            // One thread and a one-count latch serve the single runner.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            UserLocalDiskAccount.PackageUserLocalDiskAccountRunner packageUserVmAccountRunner = new UserLocalDiskAccount.PackageUserLocalDiskAccountRunner(userLocalDisk,
                    latch, this);
            executorService.submit(packageUserVmAccountRunner);

            // 等待计算完成
            latch.await(1, TimeUnit.MINUTES);
            // Reached when the runner finishes or after one minute; shutdown does not cancel a
            // runner still working.
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is logged; the trace is printed above.
            logger.error("UserLocalDisk 包年包月计费服务出错：" + e.getMessage());
        }

        logger.info("UserLocalDisk 包年包月计费服务已结束...");
    }

    /**
     * Charges one disk by id with a month runner, under the same single-thread, one-minute scheme
     * as the single-id package method.
     */
    @Override
    public void monthAccounter(String userResourceId) {
        logger.info("UserPhysicsServer 连续包月计费服务启动中...");

        try {
            UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
            // Read fresh by id with no filter on bill type or parent.
            UserLocalDisk userLocalDisk = userLocalDiskManager.getById(userResourceId);

            // 创建执行器运行计费任务
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            // A month runner charges this disk, sharing a one-count latch with this method.
            UserLocalDiskAccount.MonthUserLocalDiskAccountRunner packageUserVmAccountRunner = new UserLocalDiskAccount.MonthUserLocalDiskAccountRunner(userLocalDisk,
                    latch, this);
            executorService.submit(packageUserVmAccountRunner);

            // 等待计算完成
            latch.await(1, TimeUnit.MINUTES);
            // Returns after at most about one minute; a runner still running then continues on the
            // pool thread after shutdown.
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("UserPhysicsServer 连续包月计费服务出错：" + e.getMessage());
        }

        logger.info("UserPhysicsServer 连续包月计费服务已结束...");
    }

    /**
     * Single-id on-demand charging has no body for local disks.
     */
    @Override
    public void demandAccounter(String userResourceId) {
        
    }
}
