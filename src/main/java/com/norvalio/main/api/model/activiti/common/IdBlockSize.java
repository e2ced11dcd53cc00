/*
 * Single constant, 1000, implicitly public static final as an interface field.
 */
package com.norvalio.main.api.model.activiti.common;

public interface IdBlockSize {
	int DEFAULT_ALLOCATION_SIZE = 1000;
}
