/*
 * Direction of an account charge, stored by name in AccountCharge.
 */
package com.norvalio.main.api.model.billing.account;

public enum ChargeType {
    INCOME, SPEND
}
