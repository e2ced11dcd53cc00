package com.norvalio.main.setting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.dataperm.ConditionEnmu;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.graphql.input.CriteriaEnmu;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultData implements ApplicationRunner, ApplicationContextAware {

	/**
	 * Turns each QueryParam into the JSON stored with its QueryCriteria.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Static so Jackson can create it without an enclosing DefaultData; the no-arg constructor and
	 * setters let Jackson rebuild it from JSON.
	 */
	public static class CriteriaParam {
		private String holder;// 表达式中值的占位符
		private Integer type;
		private String field; // 字表达式，展开为字段名

		public String getHolder() {
			return holder;
		}

		public Integer getType() {
			return type;
		}

		public String getField() {
			return field;
		}

		public void setHolder(String holder) {
			this.holder = holder;
		}

		public void setType(Integer type) {
			this.type = type;
		}

		public void setField(String field) {
			this.field = field;
		}

		public CriteriaParam(String holder, Integer type, String field) {
			super();
			this.holder = holder;
			this.type = type;
			this.field = field;
		}

		public CriteriaParam() {
			super();
		}

	}
	public static class QueryParam {
		private List<CriteriaParam> params;

		public List<CriteriaParam> getParams() {
			return params;
		}

		public void setParams(List<CriteriaParam> params) {
			this.params = params;
		}

		public QueryParam(List<CriteriaParam> params) {
			super();
			this.params = params;
		}

		public QueryParam() {
			super();
		}

	}

	/**
	 * Order matters: the business is stored first because every perm and role takes
	 * license.getId(), and each role is stored before its data permission takes its id. Throws if
	 * a QueryParam cannot be written as JSON.
	 */
	private Business initLicenseBussiness() throws JsonProcessingException {

		Business license = ensureBusiness(new Business("License管理业务", "能够进行License的申请管理业务", true)); 
		//权限
		Perm C_KEYSTORE_LIST = ensurePerm(new Perm("查看秘钥", "C_KEYSTORE_LIST", "秘钥管理", "查看秘钥", license.getId(), "/system/license"));
		Perm C_KEYSTORE_ADD = ensurePerm(new Perm("添加秘钥", "C_KEYSTORE_ADD", "秘钥管理", "添加秘钥", license.getId(), "/system/license"));
		Perm C_KEYSTORE_EDIT = ensurePerm(new Perm("编辑秘钥", "C_KEYSTORE_EDIT", "秘钥管理", "编辑秘钥", license.getId(), "/system/license"));
		Perm C_KEYSTORE_DELETE = ensurePerm(new Perm("删除秘钥", "C_KEYSTORE_DELETE", "秘钥管理", "删除秘钥", license.getId(), "/system/license"));

		Perm C_LICENSE_LIST = ensurePerm(new Perm("查看授权", "C_LICENSE_LIST", "授权管理", "查看授权", license.getId(), "/system/license"));
		Perm C_LICENSE_ADD = ensurePerm(new Perm("添加授权", "C_LICENSE_ADD", "授权管理", "添加授权", license.getId(), "/system/license"));
		Perm C_LICENSE_EDIT = ensurePerm(new Perm("编辑授权", "C_LICENSE_EDIT", "授权管理", "编辑授权", license.getId(), "/system/license"));
		Perm C_LICENSE_DELETE = ensurePerm(new Perm("删除授权", "C_LICENSE_DELETE", "授权管理", "删除授权", license.getId(), "/system/license"));

		// 角色列表和授权
		// 管理员操作列表（能够看到所有人的license申请,能够对所有license单进行编辑）
		Role licenseMgm = ensureRole(new Role("License管理员", "进行License的管理", "管理角色", license.getId(), null,true, new Date(), new Date()));
		ensureRolePerm(licenseMgm, C_KEYSTORE_LIST);
		ensureRolePerm(licenseMgm, C_KEYSTORE_ADD);
		ensureRolePerm(licenseMgm, C_KEYSTORE_EDIT);
		ensureRolePerm(licenseMgm, C_KEYSTORE_DELETE);
		ensureRolePerm(licenseMgm, C_LICENSE_LIST);
		ensureRolePerm(licenseMgm, C_LICENSE_ADD);
		ensureRolePerm(licenseMgm, C_LICENSE_EDIT);
		ensureRolePerm(licenseMgm, C_LICENSE_DELETE);

		// The holder must match the token written into the SQL, as in "creator=_userid" below. The
		// manager query has no such token, so unlike the requester rule it does not narrow rows by
		// user.
		CriteriaParam licenseMgm_criteriaParam =  new CriteriaParam("_userid", 1, "id");
		List<CriteriaParam> licenseMgm_params = new ArrayList<CriteriaParam>();
		licenseMgm_params.add(licenseMgm_criteriaParam);
		QueryParam licenseMgm_queryParam = new QueryParam(licenseMgm_params);

		// Rows pass when their id is IN the query result. This query lists every c_license id, so
		// the manager sees all applications.
		ensureDataPerm(
				new DataPerm("default", "license", licenseMgm.getId(), new Date(), new Date()),
				new QueryCriteria("",
						objectMapper.writeValueAsString(licenseMgm_queryParam),
						"select id from c_license", 
						"id", 
						CriteriaEnmu.IN, 
						ConditionEnmu.OR,
						"License管理员能够看到所有人申请的License"));

		// 进行LICENSE申请操作时候，只能查看和操作自己申请的单据
		Role licenseRequestMgm = ensureRole(new Role("License申请人", "进行License的管理", "管理角色", license.getId(), null,true, new Date(), new Date()));
		// Requesters get only the keystore list permission, without add, edit or delete, but every
		// license permission, limited to their own rows by the data permission below.
		ensureRolePerm(licenseRequestMgm, C_KEYSTORE_LIST);
		ensureRolePerm(licenseRequestMgm, C_LICENSE_LIST);
		ensureRolePerm(licenseRequestMgm, C_LICENSE_ADD);
		ensureRolePerm(licenseRequestMgm, C_LICENSE_EDIT);
		ensureRolePerm(licenseRequestMgm, C_LICENSE_DELETE);

		CriteriaParam licenseRequestMgm_criteriaParam =  new CriteriaParam("_userid", 1, "id");
		List<CriteriaParam> licenseRequestMgm_params = new ArrayList<CriteriaParam>();
		licenseRequestMgm_params.add(licenseRequestMgm_criteriaParam);
		QueryParam licenseRequestMgm_queryParam = new QueryParam(licenseRequestMgm_params);

		// Same shape as the manager rule. Only the where clause differs, keeping rows whose
		// creator is the current user.
		ensureDataPerm(
				new DataPerm("default", "license", licenseRequestMgm.getId(), new Date(), new Date()),
				new QueryCriteria("",
						objectMapper.writeValueAsString(licenseRequestMgm_queryParam),
						"select id from c_license where creator=_userid", 
						"id", 
						CriteriaEnmu.IN, 
						ConditionEnmu.OR,
						"License申请人能够查看自己创建的licens申请"));

		return license;

	}

	/**
	 * Creates the cloud business and two roles, with no permissions or data permissions attached.
	 */
	private Business initCloudBussiness() {
		Business console = ensureBusiness(new Business("公有云业务", "能够进行公有云资源的申请和管理业务", true));
		ensureRole(new Role("企业管理员", "能够进行公有云资源的申请和管理", "业务角色", console.getId(), null,true, new Date(), new Date()));
		ensureRole(new Role("公有云成员", "能够进行公有云资源的使用", "业务角色", console.getId(), null,true, new Date(), new Date()));
		return console;
	}

}
