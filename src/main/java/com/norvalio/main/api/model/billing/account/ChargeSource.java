/*
 * Origin of a charge, stored by name in both charge entities.
 */
package com.norvalio.main.api.model.billing.account;

public enum ChargeSource {
    INNER, OUTER
}
