package com.norvalio.main.setting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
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
	 * One shared mapper turns each QueryParam into the JSON text stored in a QueryCriteria;
	 * Jackson reads property names from the public getters.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	// 零售商业务
	public Business initRetailBussiness() {
		// Link the role to the id of the returned business, not the one built here, because only
		// the returned object's id is used.
		Business retail = ensureBusiness(new Business("资源商店业务", "能够进行公有云资源的中间代理销售", true));

		ensureRole(
				new Role("代理商管理员", "能够进行分销账户的管理与资源管理", "业务角色", retail.getId(), null, true, new Date(), new Date()));

		return retail;
	}

	// 在线设备业务
	public Business initOnlineBussiness() {
		Business online = ensureBusiness(new Business("在线设备业务", "能够进行在线设备的管理操作", true));

		ensureRole(new Role("在线设备管理员", "能够进行在线设备的管理与资源管理", "业务角色", online.getId(), null, true, new Date(),new Date()));

		return online;
	}

	// 3de租赁业务
	public Business initThreeDEBussiness() {
		Business threeDE = ensureBusiness(new Business("3de租赁业务", "能够进3de租赁中用户的管理操作", true));

		Role threeDEManager = ensureRole(
				new Role("3de管理员", "能够进行3de用户管理", "业务角色", threeDE.getId(), null, true, new Date(), new Date()));
		Role threeDEUser = ensureRole(
				new Role("3de成员", "能够使用3de业务", "业务角色", threeDE.getId(), null, true, new Date(), new Date()));

		Perm C_3DE_MANAGE = ensurePerm(new Perm("3de用户管理", "C_3DE_MANAGE", "3de用户管理", "对3de用户进行管理", threeDE.getId(),"/system/cloud"));
		Perm C_3DE_USAGE = ensurePerm(new Perm("3de使用", "C_3DE_USAGE", "3de使用", "使用3de业务", threeDE.getId(),"/system/cloud"));

		// Each 3de role gets only its own permission, so the manager role does not also hold
		// C_3DE_USAGE.
		ensureRolePerm(threeDEManager, C_3DE_MANAGE);
		ensureRolePerm(threeDEUser, C_3DE_USAGE);

		return threeDE;
	}

	// 工单系统
	public Business initWorkOrderBussiness() throws JsonProcessingException {
		Business workorder = ensureBusiness(new Business("工单管理业务", "能够进行工单系统的处理", true));

		// 平台下工单管理
		Role workorderManager = ensureRole(
				new Role("工单管理员", "能够对工单进行管理", "业务角色", workorder.getId(), null, true, new Date(), new Date()));
		
		// The manager criteria is a one-entry list, serialized as
		// {"params":[{"holder":"_groupid","type":1,"field":"groupId"}]}.
		CriteriaParam workorderManager_criteriaParam = new CriteriaParam("_groupid", 1, "groupId");
		List<CriteriaParam> workorderManager_params = new ArrayList<CriteriaParam>();
		workorderManager_params.add(workorderManager_criteriaParam);
		QueryParam workorderManager_queryParam = new QueryParam(workorderManager_params);
		// writeValueAsString throws JsonProcessingException, which is why this method declares it.
		ensureDataPerm(
				new DataPerm("default", "workorder", workorderManager.getId(), new Date(), new Date()),
				new QueryCriteria("", objectMapper.writeValueAsString(workorderManager_queryParam),
						"select * from c_workorder_order", "id", CriteriaEnmu.IN, ConditionEnmu.OR, "能够查看平台下所有的工单"));

		// 处理人，处理指派给自己的 工单
		Role workorderSolver = ensureRole(
				new Role("工单处理人", "能够对指派的工单进行处理", "业务角色", workorder.getId(), null, true, new Date(), new Date()));
		
		// The holder "_userid" matches the quoted '_userid' token in the query below, so the two
		// must be renamed together.
		CriteriaParam workorderSolver_criteriaParam = new CriteriaParam("_userid", 1, "id");
		List<CriteriaParam> workorderSolver_params = new ArrayList<CriteriaParam>();
		workorderSolver_params.add(workorderSolver_criteriaParam);
		QueryParam workorderSolver_queryParam = new QueryParam(workorderSolver_params);
		ensureDataPerm(
				new DataPerm("default", "workorder", workorderSolver.getId(), new Date(), new Date()),
				new QueryCriteria("", objectMapper.writeValueAsString(workorderSolver_queryParam),
						"select id from c_workorder_order where solver='_userid'", "id", CriteriaEnmu.IN, ConditionEnmu.OR,
						"能够查看指派给自己的订单"));

		// 创建人，查看自己创建的工单
		Role workorderCreater = ensureRole(
				new Role("工单用户", "能够查看自己的工单", "业务角色", workorder.getId(), null, true, new Date(), new Date()));
		
		// This uses the same holder and field as the solver role; only the query's filter column
		// differs, createuser instead of solver.
		CriteriaParam workorderCreater_criteriaParam = new CriteriaParam("_userid", 1, "id");
		List<CriteriaParam> workorderCreater_params = new ArrayList<CriteriaParam>();
		workorderCreater_params.add(workorderCreater_criteriaParam);
		QueryParam workorderCreater_queryParam = new QueryParam(workorderCreater_params);
		ensureDataPerm(
				new DataPerm("default", "workorder", workorderCreater.getId(), new Date(), new Date()),
				new QueryCriteria("", objectMapper.writeValueAsString(workorderCreater_queryParam),
						"select id from c_workorder_order where createuser='_userid'", "id", CriteriaEnmu.IN, ConditionEnmu.OR,
						"能够对工单进行回复"));

		return workorder;
	}

	// 初始化全局管理域
	private Group initManageGroup(List<Business> businesses) {
		// Every business in the list is handed to the group together, so build the businesses
		// before calling this.
		Group manageGroup = ensureGroup(
				new Group("管理域", "公有云管理", true, "cloud.com", false, "global", new Date()), businesses);

		return manageGroup;
	}

	// 公有云域
	private Group initCloudGroup(List<Business> businesses) {
		ensureBusiness(new Business("工单管理业务", "能够进行工单系统的处理", true));
		
		Group cloudGroup = ensureGroup(new Group("公有云域", "包含公有云独立用户", true, "cloud.com", false, "global", new Date()),
				businesses);
		return cloudGroup;
	}

	// 查询条件参数
	public static class CriteriaParam {
		private String holder;
		private Integer type;
		private String field;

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
			this.holder = holder;
			this.type = type;
			this.field = field;
		}

		/**
		 * Keep the no-argument constructor so Jackson can build this class when reading the JSON.
		 */
		public CriteriaParam() {
		}

	}

	// 查询条件
	public static class QueryParam {
		private List<CriteriaParam> params;

		public List<CriteriaParam> getParams() {
			return params;
		}

		public void setParams(List<CriteriaParam> params) {
			this.params = params;
		}

		public QueryParam(List<CriteriaParam> params) {
			this.params = params;
		}

		/**
		 * Keep the no-argument constructor so Jackson can build this class when reading the JSON.
		 */
		public QueryParam() {
		}

	}
}
