/*
 * Two ways to join criteria; QueryCriteria stores them by constant name.
 */
package com.norvalio.main.api.model.account.dataperm;

public enum ConditionEnmu {
	AND,
	OR
}
