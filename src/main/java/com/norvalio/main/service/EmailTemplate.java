/*
 * Builds and sends notification emails for account balance, registration, orders, demo accounts,
 * password recovery, recharge, contract expiry, resource locking and removal, announcements and
 * sync messages. Almost every public method follows one recipe: fetch EmailService (and usually
 * GroupManager) from the Spring context, work out a display name for the report user, fill a
 * key/value model, set the subject, the HTML flag and a type string, attach semicolon-joined
 * cc/bcc lists, set the recipient, and hand the MailPayload to EmailService. The model keys and
 * the type string are the only link between these methods and whatever consumes the payload, so
 * renaming a key or a type changes what that consumer receives. getAccountResources collects a
 * user's or a group's resources across five resource kinds into AccountResource rows, which the
 * account-balance and registration mails list. No state is kept between calls; every method looks
 * up its beans again each time it runs.
 */
package com.norvalio.main.service;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.api.service.mailserver.MailPayload;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.VirtualMachineModelManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static-only helper with no fields of its own. Beans are pulled through SpringContextHelper
 * inside each method rather than injected, so every method depends on SpringContextHelper being
 * able to return those beans at the moment it is called.
 */
public class EmailTemplate {
	/**
	 * Maps a bill-type keyword to its display label by case-insensitive comparison, so "demand",
	 * "Demand" and "DEMAND" all give the on-demand label, and "MONTH" gives the monthly label. The
	 * argument must not be null: compareToIgnoreCase is called on it, so a null bill type throws
	 * NullPointerException before any branch is chosen.
	 */
	public static String getBillType(String billType) {
		if (billType.compareToIgnoreCase("demand")==0) {
			return "按需使用计费";
		}
		else if (billType.compareToIgnoreCase("month")==0) {
			return "连续包月计费";
		}
		else if (billType.compareToIgnoreCase("package")==0) {
			return "包年包月计费";
		}
		else {
			// Any unrecognised keyword, including an empty string, yields an empty label instead
			// of an error, so a resource row simply shows a blank bill type.
			return "";
		}
	}
	/**
	 * Gathers every resource owned by the user (or by the whole group) into display rows. One
	 * filter string is built first and reused for all five getByFilter queries, so the user/group
	 * rule below applies to every resource kind alike. For each user-resource record the
	 * referenced catalogue entry is fetched by id; rows whose entry is missing are dropped, and
	 * the rest are converted into AccountResource rows with formatted times and a model name where
	 * one can be found.
	 */
	public static List<AccountResource> getAccountResources(User user,Group group) {
		List<AccountResource> accountResources = new ArrayList<AccountResource>();
		UserVmManager userVmManager = SpringContextHelper.getBean(UserVmManager.class);
		VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
		VirtualMachineModelManager virtualMachineModelManager = SpringContextHelper.getBean(VirtualMachineModelManager.class);
		UserPhysicsServerManager userPhysicsServerManager = SpringContextHelper.getBean(UserPhysicsServerManager.class);
		PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
		AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);
		UserAppManager userAppManager = SpringContextHelper.getBean(UserAppManager.class);
		RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
		UserAppServerManager userAppServerManager = SpringContextHelper.getBean(UserAppServerManager.class);
		AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
		UserLocalDiskManager userLocalDiskManager = SpringContextHelper.getBean(UserLocalDiskManager.class);
		LocalDiskPackageManager localDiskPackageManager = SpringContextHelper.getBean(LocalDiskPackageManager.class);
		// Filter conditions use the form field#EQUAL#value and are combined with "_&_"; these
		// strings are read by the managers' getByFilter, so the field names userId and targetId
		// must match what those managers accept.
		String filter="";
		// Public-cloud users are matched by their own id alone, and the group is not part of the
		// filter; for user id 7 the filter is "userId#EQUAL#7".
		if (CloudUtils.isPublicCloudUser(user)) {
	  		filter="userId#EQUAL#"+user.getId();
	  	}
	  	else {
	  		// With no user, every resource whose targetId is the group's id is returned, so group
	  		// must be non-null on this path or getId throws.
	  		if (user==null) {
	  			filter="targetId#EQUAL#"+group.getId();
	  		}
	  		else {
	  			// Both conditions must hold here; for user id 7 in group 3 the filter reads
	  			// "userId#EQUAL#7_&_targetId#EQUAL#3".
	  			filter="userId#EQUAL#"+user.getId()+"_&_targetId#EQUAL#"+group.getId();
	  		}
	  	}
		
		// Virtual machines are added first, then physical servers, applications, application
		// servers and local disks, and the returned list keeps this order, so a mail lists
		// resources grouped by kind in that sequence.
		List<UserVm> userVms = userVmManager.getByFilter(filter);
		for (UserVm userVm: userVms) {
			VirtualMachine virtualMachine = virtualMachineManager.getById(userVm.getVmId());
			// A user record pointing at a virtual machine that no longer exists is skipped, so
			// such a resource never appears in any mail.
			if (virtualMachine == null) continue;
			AccountResource accountResource = new AccountResource();
			accountResource.setResourceName(virtualMachine.getName());
			accountResource.setResourceType("共享云桌面");
			// The model starts as an empty string so that the row never carries null when the
			// template lookup below finds nothing.
			accountResource.setResourceModel("");
			accountResource.setBillType(getBillType(userVm.getBillType()));
			// Lock and expiry times are rendered as "yyyy-MM-dd HH:mm:ss" text; a null time
			// becomes an empty string rather than being passed to DateUtil.
			accountResource.setLockTime((userVm.getLockTime()!=null)?DateUtil.formatDate(userVm.getLockTime(), "yyyy-MM-dd HH:mm:ss"):"");
			accountResource.setEndTime((userVm.getExpireTime()!=null)?DateUtil.formatDate(userVm.getExpireTime(), "yyyy-MM-dd HH:mm:ss"):"");
			// The model name comes from the machine's template id; a missing template leaves the
			// empty default set above.
			VirtualMachineModel virtualMachineModel = virtualMachineModelManager.getById(virtualMachine.getTemplateId());
			if (virtualMachineModel != null) {
				accountResource.setResourceModel(virtualMachineModel.getName());
			}
			accountResources.add(accountResource);
		}
		// Physical servers take their display name from the host name, and their model from the
		// same AppServerModel catalogue that application servers use below.
		List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter(filter);
		for (UserPhysicsServer userPhysicsServer: userPhysicsServers) {
			PhysicsServer physicsServer = physicsServerManager.getById(userPhysicsServer.getAppServerId());
			if (physicsServer == null) continue;
			AccountResource accountResource = new AccountResource();
			accountResource.setResourceName(physicsServer.getHostName());
			accountResource.setResourceType("物理云桌面");
			accountResource.setResourceModel("");
			accountResource.setBillType(getBillType(userPhysicsServer.getBillType()));
			accountResource.setLockTime((userPhysicsServer.getLockTime()!=null)?DateUtil.formatDate(userPhysicsServer.getLockTime(), "yyyy-MM-dd HH:mm:ss"):"");
			accountResource.setEndTime((userPhysicsServer.getExpireTime()!=null)?DateUtil.formatDate(userPhysicsServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss"):"");
			// The model id is read from the physical server record, not from the user record, so
			// two users of the same host see the same model name.
			AppServerModel appServerModel = appServerModelManager.getById(physicsServer.getModelId());
			if (appServerModel != null) {
				accountResource.setResourceModel(appServerModel.getName());
			}
			accountResources.add(accountResource);
		}
		// Applications have no separate model lookup, so the application's own name fills both the
		// name and the model column.
		List<UserApp> userApps = userAppManager.getByFilter(filter);
		for (UserApp userApp: userApps) {
			RdApp rdApp = rdAppManager.getById(userApp.getAppId());
			if (rdApp == null) continue;
			AccountResource accountResource = new AccountResource();
			accountResource.setResourceName(rdApp.getName());
			accountResource.setResourceType("云应用");
			accountResource.setResourceModel(rdApp.getName());
			accountResource.setBillType(getBillType(userApp.getBillType()));
			accountResource.setLockTime((userApp.getLockTime()!=null)?DateUtil.formatDate(userApp.getLockTime(), "yyyy-MM-dd HH:mm:ss"):"");
			accountResource.setEndTime((userApp.getExpireTime()!=null)?DateUtil.formatDate(userApp.getExpireTime(), "yyyy-MM-dd HH:mm:ss"):"");
			accountResources.add(accountResource);
		}
		// Application servers mirror the physical-server step: name from the server record, model
		// from AppServerModel by the server's model id, empty model when none is found.
		List<UserAppServer> userAppServers = userAppServerManager.getByFilter(filter);
		for (UserAppServer userAppServer: userAppServers) {
			AppServer appServer = appServerManager.getById(userAppServer.getAppServerId());
			if (appServer == null) continue;
			AccountResource accountResource = new AccountResource();
			accountResource.setResourceName(appServer.getName());
			accountResource.setResourceType("应用服务器");
			accountResource.setResourceModel("");
			accountResource.setBillType(getBillType(userAppServer.getBillType()));
			accountResource.setLockTime((userAppServer.getLockTime()!=null)?DateUtil.formatDate(userAppServer.getLockTime(), "yyyy-MM-dd HH:mm:ss"):"");
			accountResource.setEndTime((userAppServer.getExpireTime()!=null)?DateUtil.formatDate(userAppServer.getExpireTime(), "yyyy-MM-dd HH:mm:ss"):"");
			AppServerModel appServerModel = appServerModelManager.getById(appServer.getModelId());
			if (appServerModel != null) {
				accountResource.setResourceModel(appServerModel.getName());
			}
			accountResources.add(accountResource);
		}
		// Local disks are described by their package: the package name fills both name and model,
		// and a user disk whose package is gone is skipped.
		List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter(filter);
		for (UserLocalDisk userLocalDisk: userLocalDisks) {
			LocalDiskPackage localDiskPackage = localDiskPackageManager.getById(userLocalDisk.getLocalDiskPackageId());
			if (localDiskPackage == null) continue;
			AccountResource accountResource = new AccountResource();
			accountResource.setResourceName(localDiskPackage.getName());
			accountResource.setResourceType("本地磁盘扩展");
			accountResource.setResourceModel(localDiskPackage.getName());
			accountResource.setBillType(getBillType(userLocalDisk.getBillType()));
			accountResource.setLockTime((userLocalDisk.getLockTime()!=null)?DateUtil.formatDate(userLocalDisk.getLockTime(), "yyyy-MM-dd HH:mm:ss"):"");
			accountResource.setEndTime((userLocalDisk.getExpireTime()!=null)?DateUtil.formatDate(userLocalDisk.getExpireTime(), "yyyy-MM-dd HH:mm:ss"):"");
			accountResources.add(accountResource);
		}
		// The list returned is the one created at the top, so when nothing matches it is empty
		// rather than null.
		return accountResources;
	}
	/**
	 * Emails the report user their balance together with their resource list, then pushes the same
	 * balance through WechatTemplateMessage. The group is looked up once and drives the resource
	 * filter, the display-name suffix, the billing-scope label and the payment-mode label.
	 */
	public static void sendAccountNotify(User reportUser,Account account,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		// reportUser must have a group id that resolves to a group; the later group.getName and
		// group.getAccountType calls need a non-null result.
		Group group = groupManager.getById(reportUser.getGroupId());
		List<AccountResource> accountResources = getAccountResources(reportUser,group);
		MailPayload payload= new MailPayload();
		Map<String,Object> model =new HashMap<String,Object>();
		// The display name is the alias when one is set and non-empty, otherwise the login name; a
		// user "u1" with no alias starts as "u1".
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		// Users that CloudUtils does not count as cloud users get their group appended, so "u1" in
		// group "G" becomes "u1[G]"; cloud users keep the bare name.
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		// The literal "global" is the receiver, so the comparison is case-insensitive ("GLOBAL"
		// also selects the organisation-billing label), but a null account type is still passed as
		// the argument and compareToIgnoreCase then throws NullPointerException.
		String accountType="global".compareToIgnoreCase(group.getAccountType())==0?"组织计费":"个人计费";
		// Both labels are kept in local variables because they are reused in the WeChat call at
		// the end.
		String preferArrearage=(group.getPreferArrearage())?"后付费":"预付费";
		model.put("name",name);
		// The balance goes into the model as the raw value from Account; no rounding or currency
		// formatting happens here.
		model.put("money", account.getBalance());
		model.put("accountType", accountType);
		model.put("preferArrearage", preferArrearage);
		model.put("resources", accountResources);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 账户余额提醒");
		payload.setHtml(true);
		// The type string "account_notify" travels with the payload; keep it and the model keys
		// together when changing either.
		payload.setType("account_notify");
		// cc is attached only when the set has entries; they are joined with ";" in the set's
		// iteration order, so {a@x, b@y} becomes "a@x;b@y" or "b@y;a@x".
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		// The primary recipient is always the report user's own address here.
		payload.setTo(reportUser.getEmail());
		// The user and mail account are passed along so EmailService can choose how to send on
		// behalf of this user.
		emailService.sendEmail(payload,reportUser,mailAccount);
		
		// The WeChat notice is sent only after sendEmail returns; if sendEmail throws, this step
		// never runs.
		WechatTemplateMessage wechatTemplateMessage = SpringContextHelper.getBean(WechatTemplateMessage.class);
		wechatTemplateMessage.sendAccountNotify(reportUser, accountType, preferArrearage, account.getBalance());
	}
	/**
	 * Sends an account-creation mail carrying the login name, the platform password, the billing
	 * labels and the current resource list. It builds the same display name and labels as
	 * sendAccountNotify but has no balance and no WeChat step.
	 */
	public static void sendRegisterNotify(User reportUser, Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		Group group = groupManager.getById(reportUser.getGroupId());
		List<AccountResource> accountResources = getAccountResources(reportUser,group);
		MailPayload payload= new MailPayload();
		Map<String,Object> model =new HashMap<String,Object>();
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("username",reportUser.getUsername());
		// The value from getPlatpwd is placed in the model unchanged, so the mail shows whatever
		// form that getter returns.
		model.put("password",reportUser.getPlatpwd());
		// The billing-scope and payment-mode labels are computed inline with the same rules as in
		// sendAccountNotify, including the NullPointerException on a null account type.
		model.put("accountType","global".compareToIgnoreCase(group.getAccountType())==0?"组织计费":"个人计费");
		model.put("preferArrearage",(group.getPreferArrearage())?"后付费":"预付费");
		model.put("resources", accountResources);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 账户创建提醒");
		payload.setHtml(true);
		payload.setType("register");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Tells the report user that an external order has moved through a business flow step. The
	 * model carries the order's company under "ename", its code, the flow's name and log, and the
	 * handler's name under "username".
	 */
	public static void sendExternalOrderNotify(User reportUser,ExternalOrder order,String handlerUser,BusinessFlow flow,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService= SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager= SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		// The group is fetched only to decide the display-name suffix.
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("ename", order.getCompany());
		model.put("code", order.getCode());
		model.put("flow",flow.getName());
		model.put("message",flow.getLog());
		model.put("username",handlerUser);
		payload.setPayload(model);
		// The subject appends the company and the order code in brackets; company "C" with code
		// "42" ends the subject with "C[42]".
		payload.setSubject("[no-reply]设计仿真云 - 订单处理流转提醒:"+order.getCompany()+"["+order.getCode()+"]");
		payload.setHtml(true);
		// "eorder" is also the type used by sendPendingExternalOrderNotify, so both methods feed
		// the same consumer and differ only in subject.
		payload.setType("eorder");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Announces a new external order to the report user, naming the salesperson who holds it. sale
	 * must be non-null, since its alias and username are read right away.
	 */
	public static void sendNewOrderNotify(User reportUser,User sale,ExternalOrder order,BusinessFlow businessFlow,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService= SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager= SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload= new MailPayload();
		// The salesperson's label follows the same alias-or-login rule as the display name but
		// never gets a group suffix; it is used both in the model and in the subject.
		String saleUser =(sale.getAlias() != null && !sale.getAlias().isEmpty())?sale.getAlias():sale.getUsername();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("username",saleUser);
		model.put("ename", order.getCompany());
		model.put("code", order.getCode());
		model.put("flow",businessFlow.getName());
		payload.setPayload(model);
		// The subject ends with the company followed by the salesperson label in brackets, e.g.
		// company "C" and label "s1" give "C[s1]".
		payload.setSubject("[no-reply]设计仿真云 - 有新的外部订单："+order.getCompany()+"["+saleUser+"]");
		payload.setHtml(true);
		payload.setType("norder");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Sends the credentials of an automatically created demo account to the address stored on that
	 * demo record. There is no platform User here, so no group lookup and no mail account; the
	 * payload goes through sendDefaultEmail.
	 */
	public static void sendSalesDemoAccountNotify(AutoDemo autoDemo,Set<String> cc,Set<String> bcc) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		// The demo username serves both as greeting name and as login name.
		model.put("name", autoDemo.getUsername());
		model.put("username", autoDemo.getUsername());
		model.put("password",autoDemo.getPassword());
		// The account end time is formatted as "yyyy-MM-dd HH:mm:ss" text without a null check.
		model.put("endtime",DateUtil.formatDate(autoDemo.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 测试账号创建提醒");
		payload.setHtml(true);
		payload.setType("sales_demo_account");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(autoDemo.getEmail());
		// sendDefaultEmail takes only the payload, unlike the user-bound sendEmail used elsewhere.
		emailService.sendDefaultEmail(payload);
	}
	/**
	 * Warns a demo-account holder that the account is about to end; the model holds only the name
	 * and the formatted end time, with no credentials.
	 */
	public static void sendSalesDemoDeadlineNotify(AutoDemo autoDemo,Set<String> cc,Set<String> bcc) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		model.put("name", autoDemo.getUsername());
		model.put("endtime",DateUtil.formatDate(autoDemo.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 测试账号即将到期提醒");
		payload.setHtml(true);
		payload.setType("sales_demo_deadline");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(autoDemo.getEmail());
		emailService.sendDefaultEmail(payload);
	}
	/**
	 * Sends a password-recovery mail whose model holds the display name and the link exactly as
	 * the caller supplied it; the link is not built or checked here.
	 */
	public static void sendForgetNotify(User reportUser,String link,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("link",link);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 密码重置找回");
		payload.setHtml(true);
		payload.setType("forget");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Sends a password-reset confirmation; the model carries the display name and the value
	 * returned by getPlatpwd, so the caller must update the user before calling.
	 */
	public static void sendResetNotify(User reportUser,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("password",reportUser.getPlatpwd());
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 密码已重置成功");
		payload.setHtml(true);
		payload.setType("reset");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Notifies the report user that a recharge request was submitted. The caller supplies the
	 * account name, charge type, amount and request code as ready values.
	 */
	public static void sendChargeNotify(User reportUser,String accountName,String chargeType,Double balance, String code,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		// The display name goes under the key "approvaler" rather than "name", unlike the other
		// methods, so the consumer must read that key for the greeting.
		model.put("approvaler",name);
		model.put("accountName",accountName);
		model.put("chargeType",chargeType);
		// balance is a boxed Double and is stored as given, null included.
		model.put("balance",balance);
		model.put("code",code);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 充值申请提交提醒");
		payload.setHtml(true);
		payload.setType("charge");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Warns the report user that a resource is nearing its contract end. Resource type, name, bill
	 * type and contract time all arrive as preformatted strings and are stored without conversion.
	 */
	public static void sendNearExpireTimeNotify(User reportUser,String resourceType,String resourceName,String billType,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 资源临近合同到期时间提醒");
		payload.setHtml(true);
		payload.setType("expire_near");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Reports that a resource's contract has ended and can address a caller-chosen list instead of
	 * the report user. The report user still supplies the group, the display name and the username
	 * in the subject.
	 */
	public static void sendExpireTimeDeadLineNotify(User reportUser,String resourceType,String resourceName,String billType,String contracttime,List<String> to,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		// The subject uses the login name, not the alias-based display name, so it stays the same
		// whether or not the user has an alias.
		payload.setSubject("[no-reply]设计仿真云 - 资源合同已到期提醒【"+reportUser.getUsername()+"】");
		payload.setHtml(true);
		payload.setType("expire_deadline_notify");
		// A non-empty to list becomes the To field, joined with ";" in list order; the matching
		// check further down covers null or empty, so exactly one of the two sets the recipient.
		if (to!=null && to.size()>0)
			payload.setTo(StringUtil.join(to, ";"));
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		// Only when no list was given does the report user's own address become the recipient.
		if (to==null || to.size()==0)
			payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Warns that a resource is close to its lock time. Unlike the other methods the payload type
	 * is not fixed but taken from the template argument, so the caller decides which consumer
	 * handles the mail.
	 */
	public static void sendNearLockTimeNotify(User reportUser,String resourceType,String resourceName,String billType,String locktime,String contracttime,String template,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 资源临近锁定时间提醒");
		payload.setHtml(true);
		// template must be a type string the payload consumer recognises; it is passed through
		// unchecked.
		payload.setType(template);
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Reports that a resource has reached its lock time, with the same to-list handling as
	 * sendExpireTimeDeadLineNotify: a non-empty list replaces the report user as recipient,
	 * otherwise the report user's address is used.
	 */
	public static void sendLockTimeDeadLineNotify(User reportUser,String resourceType,String resourceName,String billType,String locktime,String contracttime,List<String> to,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 资源锁定时间已到提醒【"+reportUser.getUsername()+"】");
		payload.setHtml(true);
		payload.setType("lock_deadline_notify");
		// to entries are joined with ";" in list order; a list of one address yields just that
		// address.
		if (to!=null && to.size()>0)
			payload.setTo(StringUtil.join(to, ";"));
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		if (to==null || to.size()==0)
			payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Tells the report user that another user's resource was locked; the affected user's label
	 * goes into the model under "user". Note the parameter order: resourceName comes before
	 * resourceType here, the reverse of sendNearExpireTimeNotify, so callers must pass them in
	 * this order.
	 */
	public static void sendAdminLockNotify(User reportUser,String user,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("user",user);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源锁定提醒");
		payload.setHtml(true);
		// Shares its subject with sendUserLockNotify but uses the type "lock_admin_notify" and
		// carries the extra "user" key.
		payload.setType("lock_admin_notify");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Tells the report user that a lock on one of their resources was cancelled; the model holds
	 * the display name, resource details, bill type, lock time and contract time as supplied
	 * strings.
	 */
	public static void sendUserLockCancelNotify(User reportUser,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源解锁提醒");
		payload.setHtml(true);
		payload.setType("lock_cancel");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Reports a failed lock attempt; like sendAdminLockNotify it carries the affected user's label
	 * under "user" alongside the resource details.
	 */
	public static void sendUserLockFailNotify(User reportUser,String user,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("user",user);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源锁定失败提醒");
		payload.setHtml(true);
		payload.setType("lock_fail");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Tells the report user that their own resource is locked; same model as the cancel notice,
	 * with type "lock_notify".
	 */
	public static void sendUserLockNotify(User reportUser,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源锁定提醒");
		payload.setHtml(true);
		payload.setType("lock_notify");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Informs the report user that a resource's lock time changed; locktime should already hold
	 * the new value, since it is stored as given.
	 */
	public static void sendUserLockChangeNotify(User reportUser,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源锁定时间变更提醒");
		payload.setHtml(true);
		payload.setType("locktime_change");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Warns that the lock time of an on-demand resource is near. This and the two methods after it
	 * build identical models and subjects; only the type suffix differs, and the suffixes demand,
	 * month and package are the same three keywords getBillType recognises.
	 */
	public static void sendUserLockNearDemandNotify(User reportUser,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源锁定时间临近提醒");
		payload.setHtml(true);
		// The type is the only thing separating this mail from the monthly and package variants.
		payload.setType("locktime_near_demand");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Monthly-billing variant of the near-lock warning; identical model and subject, type
	 * "locktime_near_month".
	 */
	public static void sendUserLockNearMonthNotify(User reportUser,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源锁定时间临近提醒");
		payload.setHtml(true);
		payload.setType("locktime_near_month");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload, reportUser, mailAccount);
	}
	/**
	 * Package-billing variant of the near-lock warning; identical model and subject, type
	 * "locktime_near_package".
	 */
	public static void sendUserLockNearPackageNotify(User reportUser,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源锁定时间临近提醒");
		payload.setHtml(true);
		payload.setType("locktime_near_package");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Alerts the report user that charging for a resource found no unit price configured. The
	 * model keys user, type, resource, resourceid and bill hold the caller's strings unchanged.
	 */
	public static void sendAdminNoPriceNotify(User reportUser,String user,String type,String resource,String resourceid,String bill,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("user",user);
		model.put("type",type);
		model.put("resource",resource);
		model.put("resourceid",resourceid);
		model.put("bill",bill);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源扣费未配置单价");
		payload.setHtml(true);
		payload.setType("noprice");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Tells the report user that a resource was removed from a user; builds the same model keys as
	 * sendAdminNoPriceNotify, differing only in subject and type.
	 */
	public static void sendAdminRemoveNotify(User reportUser,String user,String type,String resource,String resourceid,String bill,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("user",user);
		model.put("type",type);
		model.put("resource",resource);
		model.put("resourceid",resourceid);
		model.put("bill",bill);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源移除提醒");
		payload.setHtml(true);
		payload.setType("remove_admin_notify");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Tells the report user that a pending removal of their resource was cancelled, reusing the
	 * lock-style model of resource details, bill type, lock time and contract time.
	 */
	public static void sendUserRemoveCancelNotify(User reportUser,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源移除取消提醒");
		payload.setHtml(true);
		payload.setType("remove_cancel");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Reports a failed removal, carrying the affected user's label under "user" plus the resource
	 * details.
	 */
	public static void sendAdminRemoveFailNotify(User reportUser,String user,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("user",user);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源移除失败提醒");
		payload.setHtml(true);
		payload.setType("remove_fail");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Tells the report user that a resource is being removed; the model holds the display name,
	 * resource type and name, bill type, lock time and contract time.
	 */
	public static void sendUserRemoveNotify(User reportUser,String user,String resourceName,String resourceType,String billType,String locktime,String contracttime,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("resourceType",resourceType);
		model.put("resourceName",resourceName);
		model.put("billType",billType);
		model.put("locktime",locktime);
		model.put("contracttime",contracttime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源移除提醒");
		payload.setHtml(true);
		payload.setType("remove_notify");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Mails an announcement to the report user. No group is fetched and no cc or bcc can be given;
	 * the model holds only the title, description and creation time strings.
	 */
	public static void sendAnnouncementNotify(User reportUser,String announceTitle, String announceDescri,String createTime,MailAccount mailAccount) {
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		model.put("announceTitle",announceTitle);
		model.put("announceDescri", announceDescri);
		model.put("createTime",createTime);
		payload.setPayload(model);
		payload.setSubject("[no-reply]仿真设计云 - 公告提醒");
		payload.setHtml(true);
		payload.setType("announcement_notify");
		// The recipient is the report user's address and there is no alternative list.
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Sends a resource-synchronisation message to the report user with the caller's text under
	 * "msg".
	 */
	public static void sendAsyncrNotify(User reportUser,Set<String> cc,Set<String> bcc,MailAccount mailAccount,String msg) {
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		Group group = groupManager.getById(reportUser.getGroupId());
		getAccountResources(reportUser,group);
		MailPayload payload= new MailPayload();
		Map<String,Object> model =new HashMap<String,Object>();
		// The display name here is alias-or-login only; no group suffix is added, whatever kind of
		// user this is.
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		model.put("name",name);
		model.put("msg",msg);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 资源同步提醒");
		payload.setHtml(true);
		payload.setType("async");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Sends a resource summary using a list the caller supplies instead of querying one, so the
	 * mail shows exactly the rows passed in, in their given order. Credentials and billing labels
	 * are added as in sendRegisterNotify.
	 */
	public static void sendUserResNotify(User reportUser, Set<String> cc,Set<String> bcc,MailAccount mailAccount,List<AccountResource> accountResources) {
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		Group group = groupManager.getById(reportUser.getGroupId());
		MailPayload payload= new MailPayload();
		Map<String,Object> model =new HashMap<String,Object>();
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("username",reportUser.getUsername());
		model.put("password",reportUser.getPlatpwd());
		// Same billing-scope rule as elsewhere: "global" in any letter case gives the organisation
		// label, anything else the personal one, and a null account type throws.
		model.put("accountType","global".compareToIgnoreCase(group.getAccountType())==0?"组织计费":"个人计费");
		model.put("preferArrearage",(group.getPreferArrearage())?"后付费":"预付费");
		model.put("resources", accountResources);
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 用户资源提醒");
		payload.setHtml(true);
		payload.setType("user_resource");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Alerts the report user that automatic handling of an order failed and it needs manual
	 * attention.
	 */
	public static void sendAutoOrderInfo(User reportUser,Set<String> cc,Set<String> bcc,MailAccount mailAccount,String orderNo) {
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		EmailService emailService = SpringContextHelper.getBean(EmailService.class);
		Group group = groupManager.getById(reportUser.getGroupId());
		getAccountResources(reportUser,group);
		MailPayload payload= new MailPayload();
		Map<String,Object> model =new HashMap<String,Object>();
		// The name follows the alias-or-login rule without any group suffix.
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		model.put("name",name);
		// The message text embeds orderNo verbatim between fixed Chinese wording; order "A1"
		// appears as "A1" inside that sentence.
		model.put("msg","订单："+orderNo+" 自动化处理异常，请您及时人工处理！");
		payload.setPayload(model);
		payload.setSubject("[no-reply]设计仿真云 - 订单自动化信息提醒");
		payload.setHtml(true);
		payload.setType("autoOrder");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	/**
	 * Reminds the report user of an order still waiting to be handled. Model, type and recipients
	 * are built as in sendExternalOrderNotify, so the same consumer handles both.
	 */
	public static void sendPendingExternalOrderNotify(User reportUser,ExternalOrder order,String handlerUser,BusinessFlow flow,Set<String> cc,Set<String> bcc,MailAccount mailAccount) {
		EmailService emailService= SpringContextHelper.getBean(EmailService.class);
		GroupManager groupManager= SpringContextHelper.getBean(GroupManager.class);
		MailPayload payload = new MailPayload();
		Map<String,Object> model = new HashMap<String,Object>();
		Group group = groupManager.getById(reportUser.getGroupId());
		String name = reportUser.getUsername();
		if (reportUser.getAlias()!=null && !reportUser.getAlias().isEmpty()) {
			name = reportUser.getAlias();
		}
		if (!CloudUtils.isCloudUser(reportUser)) {
			name += "["+group.getName()+"]";
		}
		model.put("name",name);
		model.put("ename", order.getCompany());
		model.put("code", order.getCode());
		model.put("flow",flow.getName());
		model.put("message",flow.getLog());
		model.put("username",handlerUser);
		payload.setPayload(model);
		// The subject uses a pending-order prefix followed by company and code, e.g. "C[42]",
		// which is how the reader tells this mail apart from a flow-change notice.
		payload.setSubject("[no-reply]设计仿真云 - 未处理订单提醒:"+order.getCompany()+"["+order.getCode()+"]");
		payload.setHtml(true);
		payload.setType("eorder");
		if (cc!=null && cc.size()>0)
			payload.setCc(StringUtil.join(cc, ";"));
		if (bcc!=null && bcc.size()>0)
			payload.setBcc(StringUtil.join(bcc, ";"));
		payload.setTo(reportUser.getEmail());
		emailService.sendEmail(payload,reportUser,mailAccount);
	}
	
	/**
	 * One display row of a resource listing. Every field is text that is already formatted: times
	 * are "yyyy-MM-dd HH:mm:ss" or empty, and bill type is the label from getBillType, so
	 * consumers do no further conversion.
	 */
	public static class AccountResource{
		private String resourceName;
		private String resourceType;
		private String resourceModel;
		private String billType;
		private String lockTime;
		private String endTime;
		/**
		 * Sets all six fields at once; getAccountResources instead builds rows with the
		 * no-argument constructor and the setters.
		 */
		public AccountResource(String resourceName,String resourceType,String resourceModel,String billType,String lockTime,String endTime) {
			this.resourceName=resourceName;
			this.resourceType=resourceType;
			this.resourceModel=resourceModel;
			this.billType=billType;
			this.lockTime=lockTime;
			this.endTime=endTime;
		}
		public String getResourceName() {
			return resourceName;
		}
		public String getResourceType() {
			return resourceType;
		}
		public String getResourceModel() {
			return resourceModel;
		}
		public String getBillType() {
			return billType;
		}
		public String getLockTime() {
			return lockTime;
		}
		public String getEndTime() {
			return endTime;
		}
		public void setResourceName(String resourceName) {
			this.resourceName = resourceName;
		}
		public void setResourceType(String resourceType) {
			this.resourceType = resourceType;
		}
		public void setResourceModel(String resourceModel) {
			this.resourceModel = resourceModel;
		}
		public void setBillType(String billType) {
			this.billType = billType;
		}
		public void setLockTime(String lockTime) {
			this.lockTime = lockTime;
		}
		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}
		/**
		 * Leaves every field null until set; getAccountResources sets all six for each row it
		 * adds, so its rows never hold null.
		 */
		public AccountResource() {}
	}
}
