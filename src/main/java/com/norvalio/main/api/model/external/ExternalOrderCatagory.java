package com.norvalio.main.api.model.external;

/**
 * Stored by name in ExternalOrder.category, so renaming a constant breaks existing rows.
 */
public enum ExternalOrderCatagory {

	//企业 政府 高校 个人  
	ENTERPRISE, GOVERNMENT, COLLEGES, PERSONAL;

}
