/*
 * Shared base for scheduled checks on user resources: subclasses implement the checks, and the
 * helpers here send near and deadline notices and start inner processes. Every notice first calls
 * getAllRelativeMails, which derives recipient lists from the external orders filed under the
 * user's account. Near notices mail the user with blind copies to staff and post an in-app message
 * to the user. Deadline notices mail operations with copies to sales and service. The two deadline
 * tests accept only the window from one to two hours after the given date.
 */
package com.norvalio.main.api.service.resources;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.service.process.InnerProcessCommiter;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.MessageBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * 定时器处理用户资源共有逻辑处理定义
 * 主要包含锁期服务处理、到期服务处理和邮件通知处理三大块逻辑
 */
public abstract class UserResourceHandler {
    /**
     * Injected as a lazy-resolution proxy, so the user manager is looked up on first use. It
     * resolves the sales, service, operations, deploy and business user ids named on orders.
     */
    @Lazy
    @Autowired
    private UserManager userManager;

    /**
     * Source of the external orders whose account matches the user or the user's group; see
     * getUserRelativeOrders.
     */
    @Autowired
    private ExternalOrderManager externalOrderManager;

    /**
     * Public and mutable, keyed by the lowercase bill types month, package and demand. getBillType
     * matches keys exactly, so Month finds nothing, unlike getLockTemplate, which ignores case.
     */
    public Map<String,String> billTypeMap = new HashMap<>();
    /**
     * Filled in the constructor, so each instance gets its own three-entry map.
     */
    public UserResourceHandler(){
        billTypeMap.put("month","连续包月计费");
        billTypeMap.put("package","包年计费");
        billTypeMap.put("demand","按需计费");
    }

    //锁期通知具体处理
    public void packageTypeHandler(String uniqueId, User user, String billType, String resourceType, String resourceName, Date monthLockDate, Date monthTerminationDate, InnerProcessCommiter processCommiter, boolean reportNow){

        //首先发送截止通知信息，发送邮件消息，然后提交流程
        if(reportNow){
            //reportNow标识是否属于到期截止通知
            reportExpireDeadline(user,billType,resourceType,resourceName,DateUtil.formatDate(monthTerminationDate,"yyyy-MM-dd HH:mm:ss"));
        }else{
            //锁期截止通知处理
            reportLockDeadline(user,billType,resourceType,resourceName,DateUtil.formatDate(monthLockDate,"yyyy-MM-dd HH:mm:ss"),DateUtil.formatDate(monthTerminationDate,"yyyy-MM-dd HH:mm:ss"));
        }
        //提交流程
        processCommiter.startProcess();
    }

    //锁期通知具体处理
    public void monthTypeHandler(String uniqueId, User user, String billType, String resourceType, String resourceName, Date monthLockDate, Date monthTerminationDate, InnerProcessCommiter processCommiter, boolean reportNow){

        //首先发送截止通知信息，发送邮件消息，然后提交流程
        if(reportNow){
            //reportNow标识是否属于到期截止通知
            reportExpireDeadline(user,billType,resourceType,resourceName,DateUtil.formatDate(monthTerminationDate,"yyyy-MM-dd HH:mm:ss"));
        }else{
            //锁期截止通知处理
            reportLockDeadline(user,billType,resourceType,resourceName,DateUtil.formatDate(monthLockDate,"yyyy-MM-dd HH:mm:ss"),DateUtil.formatDate(monthTerminationDate,"yyyy-MM-dd HH:mm:ss"));
        }
        //提交流程
        processCommiter.startProcess();
    }

    //锁期通知具体处理
    public void demandTypeHandler(String uniqueId, User user, String billType, String resourceType, String resourceName, Date monthLockDate, Date monthTerminationDate, InnerProcessCommiter processCommiter, boolean reportNow){

        //首先发送截止通知信息，发送邮件消息，然后提交流程
        if(reportNow){
            //reportNow标识是否属于到期截止通知
            reportExpireDeadline(user,billType,resourceType,resourceName,DateUtil.formatDate(monthTerminationDate,"yyyy-MM-dd HH:mm:ss"));
        }else{
            //锁期截止通知处理
            reportLockDeadline(user,billType,resourceType,resourceName,DateUtil.formatDate(monthLockDate,"yyyy-MM-dd HH:mm:ss"),DateUtil.formatDate(monthTerminationDate,"yyyy-MM-dd HH:mm:ss"));
        }
        //提交流程
        processCommiter.startProcess();
    }

    //服务到期即将通知
    public void reportExpireNear(User user, String billType, String resourceType, String resourceName, String expire_time_near){
        //客户级别
        EmailPackage emailPackage = getAllRelativeMails(user);

        //发送邮件给用户，密送对应销售、服务和运营
        Set<String> bcc = new HashSet<>();
        // A set keeps an address that is both a sale and an operations contact as one blind copy.
        // With no orders, only operations addresses exist, because the sales and services lists
        // stay empty.
        bcc.addAll(emailPackage.getSales());
        bcc.addAll(emailPackage.getServices());
        bcc.addAll(emailPackage.getOperations());
        // The visible copy set is empty, so staff appear only as blind copies and the user sees no
        // other recipients.
        EmailTemplate.sendNearExpireTimeNotify(user,resourceType,resourceName,billType,expire_time_near,new HashSet<String>(),bcc,null);

        //用户消息机制实现
        List<User> reportUsers = new ArrayList<>();
        reportUsers.add(user);
        // Message key resourceCheck.expiretime_near, with format arguments in the order resource
        // type, name, bill type and time; only the user receives it.
        MessageBuilder.MESSAGE("resourceCheck.expiretime_near")
                .setTitleFormat()
                .setMessageFormat(resourceType,resourceName,billType,expire_time_near)
                .report(reportUsers);
    }

    //到期信息通知处理
    public void reportExpireDeadline(User user, String billType, String resourceType, String resourceName, String contracttime){
        //发送邮件给运营，抄送对应销售和服务
        EmailPackage emailPackage = getAllRelativeMails(user);

        // Operations addresses become the main recipients, and sales and service addresses merge
        // into the copies. When the user has no orders, the copy set ends up empty.
        Set<String> cc = new HashSet<>();
        cc.addAll(emailPackage.getSales());
        cc.addAll(emailPackage.getServices());
        // No in-app message follows a deadline mail, and its blind-copy set is empty.
        EmailTemplate.sendExpireTimeDeadLineNotify(user,resourceType,resourceName,billType,contracttime,emailPackage.getOperations(),cc,new HashSet<String>(),null);
    }

    //锁期服务到期即将通知
    public void reportLockNear(User user, String billType, String resourceType, String resourceName, String locktime, String contracttime, String template){
        //客户级别
        EmailPackage emailPackage = getAllRelativeMails(user);

        //发送邮件给用户，密送对应销售、服务和运营
        Set<String> bcc = new HashSet<>();
        // Same recipient split as reportExpireNear: the user is visible and all staff are blind
        // copies.
        bcc.addAll(emailPackage.getSales());
        bcc.addAll(emailPackage.getServices());
        bcc.addAll(emailPackage.getOperations());
        EmailTemplate.sendNearLockTimeNotify(user,resourceType,resourceName,billType,locktime,contracttime,template,new HashSet<String>(),bcc,null);

        //用户消息机制实现
        List<User> reportUsers = new ArrayList<>();
        reportUsers.add(user);
        // The key is resourceCheck plus the template, for example
        // resourceCheck.locktime_near_month for a month bill. The mail receives both the lock time
        // and the contract time, but the message receives only the contract time.
        MessageBuilder.MESSAGE("resourceCheck."+template)
                .setTitleFormat()
                .setMessageFormat(resourceType,resourceName,billType,contracttime)
                .report(reportUsers);
    }

    //锁期截止信息通知处理
    public void reportLockDeadline(User user,String billType, String resourceType, String resourceName, String locktime, String contracttime){
        //发送邮件给运营，抄送对应销售和服务
        EmailPackage emailPackage = getAllRelativeMails(user);

        // Same recipient rule as reportExpireDeadline. Both the lock time and the contract time go
        // to the mail template.
        Set<String> cc = new HashSet<>();
        cc.addAll(emailPackage.getSales());
        cc.addAll(emailPackage.getServices());
        EmailTemplate.sendLockTimeDeadLineNotify(user,resourceType,resourceName,billType,locktime,contracttime,emailPackage.getOperations(),cc,new HashSet<String>(),null);
    }

    /**
     * Maps a bill type, ignoring case, to its near-lock template name; for example, DEMAND gives
     * locktime_near_demand. Other types leave the initial value, and billType must be non-null.
     */
    public String getLockTemplate(String billType){
        String lockTemplate = "";
        if(billType.compareToIgnoreCase("demand")==0){
            lockTemplate = "locktime_near_demand";
        }else if(billType.compareToIgnoreCase("month")==0){
            lockTemplate = "locktime_near_month";
        }else if(billType.compareToIgnoreCase("package")==0){
            lockTemplate = "locktime_near_package";
        }
        return lockTemplate;
    }

    /**
     * Returns the display label for an exact key, or null for an unmapped type.
     */
    public String getBillType(String type){
        return billTypeMap.get(type);
    }

    /**
     * 服务根据用户锁期计费
     */
    public abstract void checkReourceExpireTime();

    /**
     * 到期服务根据用户锁期计费
     */
    public abstract void checkReourceLockTime();

    public abstract void checkDemandReourceLockTime();

    /**
     * 到期服务根据用户锁期计费截止
     */
    public abstract void checkResourceDeadline();

    /**
     * 查询没有进行计费但是已经到期的资源，可能会出现到期时间到了，但是计费还未更新的情况
     * 统一给到运营进行确认和提前关机操作
     */
    public abstract void checkNoBillExpireTime();

    /**
     * Picks the order account key by cloud type: a public-cloud user's orders are filed under
     * their own id, and others under their group id, so all members of one group get the same
     * orders.
     */
    public List<ExternalOrder> getUserRelativeOrders(User user){
        List<ExternalOrder> externalOrders = new ArrayList<>();
        if(CloudUtils.isPublicCloudUser(user)){
            externalOrders = externalOrderManager.getByFilter("account#EQUAL#"+user.getId());
        }else{
            externalOrders = externalOrderManager.getByFilter("account#EQUAL#"+user.getGroupId());
        }
        return externalOrders;
    }

    public EmailPackage getAllRelativeMails(User user){
        EmailPackage emailPackage = new EmailPackage();

        List<ExternalOrder> externalOrders = getUserRelativeOrders(user);
        // With no orders there is no sale and no assigned staff, so only role-wide operations,
        // deploy and business managers are collected. The sales and services lists remain the
        // empty initial lists.
        if(externalOrders.size()==0){
            List<User> operationAdmins = CloudUtils.getUsersWithRole("运营经理");
            List<User> deploysAdmins = CloudUtils.getUsersWithRole("运维经理");
            List<User> businessAdmins = CloudUtils.getUsersWithRole("商务经理");

            for(User reportUser:operationAdmins){
                //过滤邮件地址不存在的，不进行通知信息发送动作
                if(reportUser.getEmail() == null || reportUser.getEmail().isEmpty())
                    continue;
                // Adds through the getter, which returns the package's live list, so the package
                // itself grows.
                emailPackage.getOperations().add(reportUser.getEmail());
            }
            for(User reportUser:deploysAdmins){
                //过滤邮件地址不存在的，不进行通知信息发送动作
                if(reportUser.getEmail() == null || reportUser.getEmail().isEmpty())
                    continue;
                emailPackage.getDeploys().add(reportUser.getEmail());
            }
            for(User reportUser:businessAdmins){
                //过滤邮件地址不存在的，不进行通知信息发送动作
                if(reportUser.getEmail() == null || reportUser.getEmail().isEmpty())
                    continue;
                emailPackage.getBusinesses().add(reportUser.getEmail());
            }
        }else{
            // Sets gather addresses across all orders, so an address reached by several orders, or
            // by both role and assignment, appears once. They become lists only at the end.
            Set<String> saleEmails = new HashSet<>();
            //在租户信息存在的情况下提取各种角色的人信息
            Set<String> serviceAdminEmails = new HashSet<>();
            Set<String> operationAdminEmails = new HashSet<>();
            Set<String> deployAdminEmails = new HashSet<>();
            Set<String> businessAdminEmails = new HashSet<>();

            for(ExternalOrder externalOrder:externalOrders){
                //提取相应销售人员信息
                User sale = userManager.getById(externalOrder.getSales());
                // The sale is the order's sales user id. A missing user or empty address adds
                // nothing, and with no sale user the service-role lookup is skipped.
                if(sale!=null && sale.getEmail()!=null && !sale.getEmail().isEmpty())
                    saleEmails.add(sale.getEmail());
                // Service admins are looked up within the sale user's group, so service recipients
                // follow the seller's group.
                List<User> serviceAdmins = sale!=null ? CloudUtils.getUsersWithRole("服务管理员",sale.getGroupId()) : new ArrayList<>();
                for(User reportUser:serviceAdmins){
                    //过滤邮件地址不存在的，不进行通知信息发送动作
                    if(reportUser.getEmail() == null || reportUser.getEmail().isEmpty())
                        continue;
                    serviceAdminEmails.add(reportUser.getEmail());
                }

                //兼容工单指定某个服务人员
                if(externalOrder.getService()!=null && !externalOrder.getService().isEmpty()){
                    // An order may also name one service user directly, who is added alongside
                    // that group's service admins.
                    User service = userManager.getById(externalOrder.getService());
                    if(service!=null && service.getEmail()!=null && !service.getEmail().isEmpty())
                        serviceAdminEmails.add(service.getEmail());
                }

                // This role lookup does not depend on the order, so repeating it for each order
                // yields the same addresses, which the set keeps once.
                List<User> operationAdmins = CloudUtils.getUsersWithRole("运营经理");
                for(User reportUser:operationAdmins){
                    //过滤邮件地址不存在的，不进行通知信息发送动作
                    if(reportUser.getEmail() == null || reportUser.getEmail().isEmpty())
                        continue;
                    operationAdminEmails.add(reportUser.getEmail());
                }

                //兼容工单指定某个运营人员
                if(externalOrder.getOperationer()!=null && !externalOrder.getOperationer().isEmpty()){
                    // An operations user named on the order is added on top of the role-wide list.
                    User operation = userManager.getById(externalOrder.getOperationer());
                    if(operation.getEmail()!=null && !operation.getEmail().isEmpty())
                        operationAdminEmails.add(operation.getEmail());
                }

                //提取相应运维岗人员信息
                List<User> deployAdmins = CloudUtils.getUsersWithRole("运维经理");
                for(User reportUser:deployAdmins){
                    //过滤邮件地址不存在的，不进行通知信息发送动作
                    if(reportUser.getEmail() == null || reportUser.getEmail().isEmpty())
                        continue;
                    deployAdminEmails.add(reportUser.getEmail());
                }

                //兼容工单指定某个运维人员
                if(externalOrder.getDeployer()!=null && !externalOrder.getDeployer().isEmpty()){
                    // Same pattern for a deploy user named on the order.
                    User deploy = userManager.getById(externalOrder.getDeployer());
                    if(deploy.getEmail()!=null && !deploy.getEmail().isEmpty())
                        deployAdminEmails.add(deploy.getEmail());
                }

                //提取相应商务人员信息
                List<User> businessAdmins = CloudUtils.getUsersWithRole("商务经理");
                for(User reportUser:businessAdmins){
                    //过滤邮件地址不存在的，不进行通知信息发送动作
                    if(reportUser.getEmail() == null || reportUser.getEmail().isEmpty())
                        continue;
                    businessAdminEmails.add(reportUser.getEmail());
                }

                //兼容工单指定某个商务人员
                if(externalOrder.getBusinesser()!=null && !externalOrder.getBusinesser().isEmpty()){
                    // Same pattern for a business user named on the order.
                    User business = userManager.getById(externalOrder.getBusinesser());
                    if(business.getEmail()!=null && !business.getEmail().isEmpty())
                        businessAdminEmails.add(business.getEmail());
                }
            }

            // These lists replace the initial empty lists. Their order follows HashSet iteration
            // and carries no meaning.
            emailPackage.setSales(new ArrayList<>(saleEmails));
            emailPackage.setServices(new ArrayList<>(serviceAdminEmails));
            emailPackage.setOperations(new ArrayList<>(operationAdminEmails));
            emailPackage.setDeploys(new ArrayList<>(deployAdminEmails));
            emailPackage.setBusinesses(new ArrayList<>(businessAdminEmails));
        }

        return emailPackage;
    }

    /**
     * Holds one recipient list per staff group. The getters hand out the live lists, so callers'
     * additions change the package itself.
     */
    public static class EmailPackage implements java.io.Serializable { // travels as a process variable (mail)
        /**
         * Every list starts empty, so a list is never null unless a setter is given null.
         */
        private List<String> services = new ArrayList<>();
        private List<String> operations = new ArrayList<>();
        private List<String> deploys = new ArrayList<>();
        private List<String> businesses = new ArrayList<>();
        private List<String> sales = new ArrayList<>();

        public List<String> getServices() {
            return services;
        }

        public List<String> getOperations() {
            return operations;
        }

        public List<String> getDeploys() {
            return deploys;
        }

        public List<String> getBusinesses() {
            return businesses;
        }

        public List<String> getSales() {
            return sales;
        }

        public void setServices(List<String> services) {
            this.services = services;
        }

        public void setOperations(List<String> operations) {
            this.operations = operations;
        }

        public void setDeploys(List<String> deploys) {
            this.deploys = deploys;
        }

        public void setBusinesses(List<String> businesses) {
            this.businesses = businesses;
        }

        public void setSales(List<String> sales) {
            this.sales = sales;
        }
    }

    //截止后一到两小时之间视为到达截止处理时间
    public boolean isLockTimeDeadLine(Date deadLine,String billType){
        // A null deadline means there is nothing to check, and the result is false.
        if(deadLine == null)
            return false;
        // Demand billing returns false here whatever the date; billType must be non-null.
        if(billType.compareToIgnoreCase("demand")==0){
            return false;
        }

        // The gap is how long ago the deadline passed, in milliseconds. With a deadline of 10:00
        // and now 11:30, the gap is 5,400,000, which lies within 3,600,000 to 7,200,000, so the
        // result is true. At 12:00:01 the gap is 7,201,000 and the result is false, and a future
        // deadline gives a negative gap and false.
        long gap = System.currentTimeMillis() - deadLine.getTime();
        if(gap>=3600000L && gap<=7200000L){
            return true;
        }
        return false;
    }

    public boolean isExpireTimeDeadLine(Date deadLine){
        if(deadLine == null)
            return false;
        // Same inclusive one-to-two-hour window as the lock test but with no bill-type exemption,
        // so a deadline exactly 3,600,000 or 7,200,000 ms ago counts.
        long gap = System.currentTimeMillis() - deadLine.getTime();
        if(gap>=3600000L && gap<=7200000L){
            return true;
        }
        return false;
    }
}
