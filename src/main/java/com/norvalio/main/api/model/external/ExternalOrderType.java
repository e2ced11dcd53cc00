package com.norvalio.main.api.model.external;

/**
 * The lowercase names are exactly what etype stores, so keep their case when editing.
 */
public enum ExternalOrderType {

	//试用   正式
	trial, formal;

}
