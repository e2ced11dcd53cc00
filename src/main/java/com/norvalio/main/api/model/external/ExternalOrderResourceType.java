/*
 * Stored by name in ExternalOrder.cloudType, so renaming a constant breaks saved rows.
 */
package com.norvalio.main.api.model.external;

public enum ExternalOrderResourceType {

	//分别指 公有云和私有云
	CLOUD_PUBLIC, CLOUD_PRIVATE;

}
