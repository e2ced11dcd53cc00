/*
 * Generates account bills as a scheduled task: run bills the previous month for the users of the
 * group named 公有云域 and for the users and group of each group CloudUtils.isCloudGroup accepts,
 * while directGenerateBill deletes and rebuilds one account's bills for a chosen period. Both
 * paths go through generateUserBill and generateEnterpriseBill, which write one zero-priced line
 * per template service from getUserBillTemplate and one priced line per resource and bill type
 * summed from water bills. Each generator skips an account that already has bills for the period.
 */
package com.norvalio.main.center.bill;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.model.billing.template.BillTemplate;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.billing.AccountBillsManager;
import com.norvalio.main.module.billing.WaterBillsManager;
import com.norvalio.main.module.billing.template.BillServiceManager;
import com.norvalio.main.module.billing.template.BillTemplateManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 账单生成
 * <p>
 * 生成规则：
 * 个人用户，生成个人账单
 * 企业账户，生成企业的总账单和各个员工的明细账单
 */
public class BillGenerater implements Task {

    private Logger logger = LoggerFactory.getLogger(BillGenerater.class);

    /**
     * Each manager is fetched from the Spring context when the instance is constructed, so
     * construction needs these beans to be available; the instance then reuses them on every run.
     */
    private GroupManager groupManager =
            SpringContextHelper.getBean(GroupManager.class);

    private UserManager userManager =
            SpringContextHelper.getBean(UserManager.class);

    private BillTemplateManager billTemplateManager =
            SpringContextHelper.getBean(BillTemplateManager.class);

    private BillServiceManager billServiceManager =
            SpringContextHelper.getBean(BillServiceManager.class);

    private AccountBillsManager accountBillsManager =
            SpringContextHelper.getBean(AccountBillsManager.class);

    private WaterBillsManager waterBillsManager =
            SpringContextHelper.getBean(WaterBillsManager.class);

    /**
     * 立即生成
     */
    public void directGenerateBill(String accountId, String period) {

        // Clears the account's existing bills for the period first; without this, the existence
        // check in generateUserBill or generateEnterpriseBill would find them and return without
        // regenerating. Only rows whose accountId equals accountId are removed, so an enterprise's
        // employee bills, stored under each user's own id, remain in place.
        List<AccountBills> accountBillsList
                = accountBillsManager.getByFilter("period#EQUAL#" + period +
                "_&_accountId#EQUAL#" + accountId);

        if (accountBillsList.size() > 0) {

            accountBillsManager.deleteAll(accountBillsList);

        }

        // The same id is looked up both as a group and as a user: a user id produces a personal
        // bill, a group id produces employee and enterprise bills, and when both or neither match,
        // nothing is generated after the deletion.
        Group group = groupManager.getById(accountId);

        User user = userManager.getById(accountId);

        if (group == null && user != null) {

            logger.info("立即生成个人账户 {} 的账单", user.getUsername());

            generateUserBill(user, period);

        }

        // The group named 公有云域 (compared case-insensitively) gets no enterprise bill here; unlike
        // run, this branch does not consult CloudUtils.isCloudGroup.
        if (group != null && user == null
                && group.getName().compareToIgnoreCase("公有云域") != 0) {

            List<User> users = userManager.getByFilter("groupId#EQUAL#" + group.getId());

            for (User enterpriseuser : users) {

                logger.info("立即生成企业用户账户 {} 的账单", enterpriseuser.getUsername());

                generateUserBill(enterpriseuser, period);

            }

            logger.info("立即生成企业账户 {} 的账单", group.getName());

            generateEnterpriseBill(group, period);

        }

    }

    /**
     * Invoked by the scheduler. It bills the month before the current one, so a run in any January
     * produces the December period of the previous year. Repeated invocations within a month reach
     * the same period, and the existence checks keep the bills from being written twice.
     */
    @Override
    public TaskResult run() {

        logger.info("账单生成任务启动中....");

        DateTime lastMonth = DateTime.now().minusMonths(1);

        List<Group> groups = groupManager.findAll();

        // The yyyy-MM string is matched verbatim against the period field of account bills and
        // water bills, so it must use the same format those records were saved with.
        String period = DateUtil.formatDate(lastMonth.toDate(), "yyyy-MM");

        for (Group group : groups) {

            // Users of the 公有云域 group receive personal bills only; groups accepted by
            // CloudUtils.isCloudGroup get employee bills plus an enterprise bill; every other
            // group is skipped. The 公有云域 test comes first, so that group never reaches the
            // enterprise branch.
            if (group.getName().compareToIgnoreCase("公有云域") == 0) {

                List<User> users = userManager.getByFilter("groupId#EQUAL#" + group.getId());

                for (User user : users) {

                    generateUserBill(user, period);

                }

            } else if (CloudUtils.isCloudGroup(group)) {

                List<User> users = userManager.getByFilter("groupId#EQUAL#" + group.getId());

                for (User user : users) {

                    generateUserBill(user, period);

                }

                generateEnterpriseBill(group, period);

            }

        }

        logger.info("账单生成任务执行完毕！");

        // The result is always successful with an empty message; exceptions thrown by the managers
        // are not caught here and propagate to the caller.
        return new TaskResult(true, "");

    }

    /**
     * 生成个人用户的账单
     */
    private boolean generateUserBill(User user, String period) {

        // Takes the user's own template services, falling back to the group's template when the
        // user's lookup yields none.
        List<com.norvalio.main.api.model.billing.template.BillService> billServices

                = getUserBillTemplate(user.getId(), user.getGroupId());

        List<AccountBills> accountBillsList
                = accountBillsManager.getByFilter("period#EQUAL#" + period +
                "_&_accountId#EQUAL#" + user.getId());

        // Any existing bill for this user and period means the month is already generated, so the
        // method returns without writing anything; this is what makes repeated runs idempotent.
        if (accountBillsList.size() > 0) {

            return true;

        }

        logger.info("正在生成个人账户 {} {} 月份的账单...",
                user.getUsername(), period);

        // Each template service becomes one fixed line with status 已支付, type 预付费 and every amount
        // 0.0, listing the service without charging for it; productCode stays empty.
        for (com.norvalio.main.api.model.billing.template.BillService item : billServices) {


            AccountBills accountBills = new AccountBills();

            accountBills.setPeriod(period);
            accountBills.setAccountId(user.getId());
            accountBills.setStatus("已支付");
            accountBills.setProductCode("");
            accountBills.setProductType(item.getCategory());
            accountBills.setProductName(item.getTitle());
            accountBills.setProductDetail(item.getContent());
            accountBills.setCtype("预付费");
            accountBills.setChargeType("消费");
            accountBills.setPrice(0.0);
            accountBills.setPreferential(0.0);
            accountBills.setDeduction(0.0);
            accountBills.setCopeMoney(0.0);
            accountBills.setCashPay(0.0);
            accountBills.setCouponPay(0.0);
            accountBills.setCardPay(0.0);
            accountBills.setOwedMoney(0.0);
            accountBills.setCurrency("RMB");
            accountBills.setCreateTime(System.currentTimeMillis());

            accountBillsManager.saveOrUpdate(accountBills);

        }

        List<WaterBills> waterBills
                = waterBillsManager.getByFilter("period#EQUAL#" + period + "_&_userId#EQUAL#" + user.getId()
                + "_&_userResourceId#NOT_NULL#"); // usage only, as for enterprises: manual entries have no resource

        // Groups usage first by resource and then by bill type. Collectors.groupingBy rejects null
        // keys, so every record needs a userResourceId (which the filter enforces) and a non-null
        // billType.
        Map<String, List<WaterBills>> resourceMap = waterBills.stream().collect(Collectors.groupingBy(WaterBills::getUserResourceId));

        for (String key : resourceMap.keySet()) {

            List<WaterBills> resourceBills = resourceMap.get(key);

            Map<String, List<WaterBills>> secondResourceMap = resourceBills.stream().collect(Collectors.groupingBy(WaterBills::getBillType));

            for (String k : secondResourceMap.keySet()) {

                List<WaterBills> typeBills = secondResourceMap.get(k);

                // Sums one resource's records of one bill type. For example, type A records of 1.5
                // and 2.5 plus a type B record of 5 for the same resource give two lines, priced
                // 4.0 and 5.0. The sum is stored unrounded here.
                Double money = typeBills.stream().collect(Collectors.summingDouble(b -> b.getMoney()));

                // The first record of the group supplies the product code, type, resource name,
                // description and bill type; values that differ in the group's other records are
                // not carried over.
                WaterBills waterB = typeBills.get(0);

                AccountBills accountBills = new AccountBills();

                accountBills.setPeriod(period);
                accountBills.setAccountId(user.getId());
                // accountId is the user's id and userId comes from the water bill, which the
                // filter limited to this user, so both name the same user.
                accountBills.setUserId(waterB.getUserId());
                accountBills.setStatus("已支付");
                accountBills.setProductCode(waterB.getProductCode());
                accountBills.setProductType(waterB.getProductType());
                accountBills.setProductName(waterB.getResourceName());
                accountBills.setProductDetail(waterB.getDescri());
                accountBills.setCtype(waterB.getBillType());
                accountBills.setChargeType("消费");
                accountBills.setPrice(money);
                accountBills.setPreferential(0.0);
                accountBills.setDeduction(0.0);
                accountBills.setCopeMoney(0.0);
                accountBills.setCashPay(0.0);
                accountBills.setCouponPay(0.0);
                accountBills.setCardPay(0.0);
                accountBills.setOwedMoney(0.0);
                accountBills.setCurrency("RMB");
                accountBills.setCreateTime(System.currentTimeMillis());

                accountBillsManager.saveOrUpdate(accountBills);

            }

        }

        logger.info("个人账户 {} {} 月份的账单已生成完毕",
                user.getUsername(), period);

        // Always returns true; the callers in this class ignore the value.
        return true;

    }

    /**
     * 生成企业账户的账单
     */
    private boolean generateEnterpriseBill(Group group, String period) {

        // Enterprise templates are looked up by group id only, with no fallback, so a group
        // without its own template gets no fixed lines.
        List<com.norvalio.main.api.model.billing.template.BillService> billServices

                = getUserBillTemplate(group.getId(), null);

        List<AccountBills> accountBillsList
                = accountBillsManager.getByFilter("period#EQUAL#" + period +
                "_&_accountId#EQUAL#" + group.getId());

        // As for users, any existing bill under the group id for this period stops the whole
        // method, including the usage lines.
        if (accountBillsList.size() > 0) {

            return true;

        }

        logger.info("正在生成企业账户 {} {} 月份的账单...",
                group.getName(), period);

        for (com.norvalio.main.api.model.billing.template.BillService item : billServices) {


            AccountBills accountBills = new AccountBills();

            accountBills.setPeriod(period);
            accountBills.setAccountId(group.getId());
            accountBills.setStatus("已支付");
            // Unlike personal bills, the enterprise line's productCode takes the service category.
            accountBills.setProductCode(item.getCategory());
            accountBills.setProductType(item.getCategory());
            accountBills.setProductName(item.getTitle());
            accountBills.setProductDetail(item.getContent());
            accountBills.setCtype("预付费");
            accountBills.setChargeType("消费");
            accountBills.setPrice(0.0);
            accountBills.setPreferential(0.0);
            accountBills.setDeduction(0.0);
            accountBills.setCopeMoney(0.0);
            accountBills.setCashPay(0.0);
            accountBills.setCouponPay(0.0);
            accountBills.setCardPay(0.0);
            accountBills.setOwedMoney(0.0);
            accountBills.setCurrency("RMB");
            accountBills.setCreateTime(System.currentTimeMillis());

            accountBillsManager.saveOrUpdate(accountBills);

        }

        // Usage of all the group's current members is fetched in one query through the userId IN
        // condition built by StringUtil.join. Records are then grouped by resource and bill type
        // across members, not per member.
        List<User> users = userManager.getByFilter("groupId#EQUAL#" + group.getId());

        List<WaterBills> waterBills
                = waterBillsManager.getByFilter("period#EQUAL#" + period + "_&_userId#IN#"
                + StringUtil.join(users.stream().map(u -> u.getId()).collect(Collectors.toList()))
                + "_&_userResourceId#NOT_NULL#");

        Map<String, List<WaterBills>> resourceMap = waterBills.stream().collect(Collectors.groupingBy(WaterBills::getUserResourceId));

        for (String key : resourceMap.keySet()) {

            List<WaterBills> resourceBills = resourceMap.get(key);

            Map<String, List<WaterBills>> secondResourceMap = resourceBills.stream().collect(Collectors.groupingBy(WaterBills::getBillType));

            for (String k : secondResourceMap.keySet()) {

                List<WaterBills> typeBills = secondResourceMap.get(k);

                Double money = typeBills.stream().collect(Collectors.summingDouble(b -> b.getMoney()));

                WaterBills waterB = typeBills.get(0);

                AccountBills accountBills = new AccountBills();

                accountBills.setPeriod(period);
                accountBills.setAccountId(group.getId());
                // userId records the member named by the group's first record, while accountId
                // files the line under the enterprise.
                accountBills.setUserId(waterB.getUserId());
                accountBills.setStatus("已支付");
                accountBills.setProductCode(waterB.getProductCode());
                accountBills.setProductType(waterB.getProductType());
                accountBills.setProductName(waterB.getResourceName());
                accountBills.setProductDetail(waterB.getDescri());
                accountBills.setCtype(waterB.getBillType());
                accountBills.setChargeType("消费");
                // Rounds the sum to two decimals through String.format; for example, 0.1 + 0.2
                // sums to 0.30000000000000004 and is stored as 0.3.
                accountBills.setPrice(Double.valueOf(String.format("%.2f", money)));
                accountBills.setPreferential(0.0);
                accountBills.setDeduction(0.0);
                accountBills.setCopeMoney(0.0);
                accountBills.setCashPay(0.0);
                accountBills.setCouponPay(0.0);
                accountBills.setCardPay(0.0);
                accountBills.setOwedMoney(0.0);
                accountBills.setCurrency("RMB");
                accountBills.setCreateTime(System.currentTimeMillis());

                accountBillsManager.saveOrUpdate(accountBills);

            }

        }

        logger.info("企业账户 {} {} 月份的账单已生成完毕",
                group.getName(), period);

        return true;

    }

    /**
     * 获取账单模板服务项目，目标没有模板时使用默认目标的模板
     */
    private List<com.norvalio.main.api.model.billing.template.BillService> getUserBillTemplate(String targetId, String defaultId) {

        List<com.norvalio.main.api.model.billing.template.BillService> result = new ArrayList<>();

        // Only the first template returned for targetId is used, even if several match; its
        // services are copied into result.
        List<BillTemplate> billTemplates = billTemplateManager.getByFilter("targetId#EQUAL#" + targetId);

        if (billTemplates.size() > 0) {

            String templateId = billTemplates.get(0).getId();

            List<com.norvalio.main.api.model.billing.template.BillService> billServices = billServiceManager.getByFilter("templateId#EQUAL#" + templateId);

            result.addAll(billServices);

        }

        // The fallback runs only when defaultId is given and the target produced no services,
        // which covers both a missing template and a template with no services. A user without a
        // template of their own thus inherits the group's.
        if (defaultId != null
                && result.size() == 0) {

            billTemplates = billTemplateManager.getByFilter("targetId#EQUAL#" + defaultId);

            if (billTemplates.size() > 0) {

                String templateId = billTemplates.get(0).getId();

                List<com.norvalio.main.api.model.billing.template.BillService> billServices = billServiceManager.getByFilter("templateId#EQUAL#" + templateId);

                result.addAll(billServices);

            }

        }

        // May be empty, in which case the callers write only usage lines.
        return result;

    }


}
