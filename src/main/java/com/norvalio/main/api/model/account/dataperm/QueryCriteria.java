/*
 * Maps one criterion of a data permission. dataPermId links it to a DataPerm row, and field,
 * criteria and conditionEnmu hold a field string, a CriteriaEnmu and an AND/OR joiner, with script
 * and remark as long text. params is persisted as a single string. The nested ScriptParams and
 * Param classes carry no JPA annotations, so they are plain holders and never become tables or
 * columns of their own.
 */
package com.norvalio.main.api.model.account.dataperm;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.graphql.input.CriteriaEnmu;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The index on dataPermId lets the criteria of one DataPerm be fetched without scanning the table.
 */
@Entity
@Table(name = "c_query_criteria",uniqueConstraints = @UniqueConstraint(columnNames = "id"),
							  indexes = { @Index(columnList = "dataPermId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class QueryCriteria extends IdColumn{

	@Column
	private String dataPermId;
	// Public field, so it can be assigned directly as well as through setParams. It holds text,
	// not a ScriptParams object.
	@Column
	public String params;
	// longtext lets script exceed the 255-character default of a plain String column. remark uses
	// the same type.
	@Column(columnDefinition = "longtext")
	private String script;
	
	@Column
	private String field;
	// Both enums are stored by constant name. Renaming a constant leaves existing rows unreadable,
	// while reordering constants is harmless.
	@Column
	@Enumerated(EnumType.STRING)
	private CriteriaEnmu criteria;
	@Column
	@Enumerated(EnumType.STRING)
	private ConditionEnmu conditionEnmu;
	
	@Column(columnDefinition = "longtext")
	private String remark;

	public String getDataPermId() {
		return dataPermId;
	}

	public String getParams() {
		return params;
	}

	public String getScript() {
		return script;
	}

	public String getField() {
		return field;
	}

	public CriteriaEnmu getCriteria() {
		return criteria;
	}

	public ConditionEnmu getConditionEnmu() {
		return conditionEnmu;
	}

	public String getRemark() {
		return remark;
	}

	public void setDataPermId(String dataPermId) {
		this.dataPermId = dataPermId;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setCriteria(CriteriaEnmu criteria) {
		this.criteria = criteria;
	}

	public void setConditionEnmu(ConditionEnmu conditionEnmu) {
		this.conditionEnmu = conditionEnmu;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public QueryCriteria() {
	}

	// Sets every column except id, which this class never assigns.
	public QueryCriteria(String dataPermId, String params, String script, String field, CriteriaEnmu criteria,
			ConditionEnmu conditionEnmu, String remark) {
		this.dataPermId = dataPermId;
		this.params = params;
		this.script = script;
		this.field = field;
		this.criteria = criteria;
		this.conditionEnmu = conditionEnmu;
		this.remark = remark;
	}
	
	// Wraps a list of Param. The no-arg constructor keeps an empty list, while the other stores
	// the given list as is, null included.
	public static final class ScriptParams{
		private List<Param> params = new ArrayList<>();
		
		public ScriptParams(List<Param> params) {
			this.params = params;
		}
		
		public ScriptParams() {
			super();
		}

		public List<Param> getParams() {
			return params;
		}

		public void setParams(List<Param> params) {
			this.params = params;
		}
	}
	
	public static final class Param{
		/**
		 * Values meant for Param.type, but nothing checks the range. A Param built with the no-arg
		 * constructor has type 0, which matches none of them.
		 */
		public static final int USER_OBJ = 1;
		public static final int ROLE_OBJ = 2;
		public static final int ORG_OBJ = 3;
		
		private String holder;
		private int type;
		private String field;
		
		public Param() {
			super();
		}

		/**
		 * Stores the three values unchanged, so type may be any int.
		 */
		public Param(String holder, int type, String field) {
			this.holder = holder;
			this.type = type;
			this.field = field;
		}

		public String getHolder() {
			return holder;
		}

		public void setHolder(String holder) {
			this.holder = holder;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}
	}
}
