/*
 * Four levels; ordinal() and compareTo() follow declaration order.
 */
package com.norvalio.main.api.model.account;

public enum ClassifiedLevel {
    UNCLASSIFIED_LEVEL,
    GENERAL_LEVEL,
    IMPORTANT_LEVEL,
    CORE_LEVEL
    ;
}
