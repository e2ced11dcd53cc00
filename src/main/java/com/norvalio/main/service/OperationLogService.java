/*
 * Builds one operation-log record for an action done by the currently logged-in user and saves it
 * through OperationLogManager. The static createOperationLog looks up its collaborators in the
 * Spring context. It reads the acting user from JWTHelper's login user, the client host from the
 * Shiro session and the group name by the user's group id, then fills the record and picks a
 * description by action. The caller supplies only the affected username, the action, a target
 * string and the success flag.
 */
package com.norvalio.main.service;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.monitor.OperationLog;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.monitor.OperationLogManager;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OperationLogService {
	private Logger logger = LoggerFactory.getLogger(OperationLogService.class);
	
	/**
	 * Kinds of recorded action; the constant's name is stored as the record's action through
	 * toString, and each constant selects one description template in createOperationLog.
	 */
	public enum Action {
		CREATE_OPE,
		EDIT_OPE,
		DELETE_OPE,
		UPDATE_PASSWORD_OPE,
		AUTH_OPE,
		UNAUTH_OPE,
		RECORD_OPE;
	}

	/**
	 * Static, so callers need no injected instance; both managers are fetched from the Spring
	 * context on every call. success is unboxed by the description ternaries, so it must be
	 * non-null when action matches a case.
	 */
	public static void createOperationLog (String username, Action action, String target, Boolean success){
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		OperationLogManager operationLogManager = SpringContextHelper.getBean(OperationLogManager.class);

		User user = JWTHelper.getLoginUser().getUser();
		Subject subject = SecurityUtils.getSubject();
		Session session = subject.getSession();
		// The group fetched by the user's group id supplies only the stored group name.
		Group group = groupManager.getById(user.getGroupId());
		OperationLog operationLog = new OperationLog();
		operationLog.setUserId(user.getId());
		operationLog.setAlias(user.getAlias());
		operationLog.setGroupId(user.getGroupId());
		operationLog.setGroupname(group.getName());
		operationLog.setTarget(target);
		operationLog.setIpaddress(session.getHost());
		operationLog.setUsername(user.getUsername());
		operationLog.setTargetUser(username);
		operationLog.setAction(action.toString());
		// The record time and the description's timestamp come from separate new Date() calls, so
		// they can differ by a few milliseconds.
		operationLog.setTime(new Date());
		operationLog.setSuccess(success);
		// Each description joins alias, the time as yyyy-MM-dd HH:mm:ss, an action phrase,
		// username and target run together without a separator, and a success or failure word.
		// UNAUTH_OPE puts its phrase after the target, and RECORD_OPE leaves out username.
		switch (action){
			case CREATE_OPE:{
				operationLog.setDescri(user.getAlias()+"于"+ DateUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")+"执行了：创建用户"+username+target+",操作"+(success?"成功":"失败"));
				break;
			}
			case EDIT_OPE:{
				operationLog.setDescri(user.getAlias()+"于"+ DateUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")+"执行了：编辑用户"+username+target+",操作"+(success?"成功":"失败"));
				break;
			}
			case DELETE_OPE:{
				operationLog.setDescri(user.getAlias()+"于"+ DateUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")+"执行了：删除用户"+username+target+",操作"+(success?"成功":"失败"));
				break;
			}
			case UPDATE_PASSWORD_OPE:{
				operationLog.setDescri(user.getAlias()+"于"+ DateUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")+"执行了：更改用户"+username+target+",操作"+(success?"成功":"失败"));
				break;
			}
			case AUTH_OPE:{
				operationLog.setDescri(user.getAlias()+"于"+ DateUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")+"执行了：授权给"+username+target+",操作"+(success?"成功":"失败"));
				break;
			}
			case UNAUTH_OPE:{
				operationLog.setDescri(user.getAlias()+"于"+ DateUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")+"执行了："+username+target+"解除授权,操作"+(success?"成功":"失败"));
				break;
			}
			case RECORD_OPE:{
				operationLog.setDescri(user.getAlias()+"于"+ DateUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")+"执行了："+target+",操作"+(success?"成功":"失败"));
				break;
			}
		}
		operationLog = operationLogManager.saveOrUpdate(operationLog);
	}
}
