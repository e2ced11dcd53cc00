/*
 * Five levels; ordinal() and compareTo() follow declaration order.
 */
package com.norvalio.main.api.model.account;

public enum FileClassifiedLevel {
    PUBLIC_LEVEL,
    INNER_LEVEL,
    SECRET_LEVEL,
    CONFIDENTIAL_LEVEL,
    TOP_SECRET_LEVEL
    ;
}
