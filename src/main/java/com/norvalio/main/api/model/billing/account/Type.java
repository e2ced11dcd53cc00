package com.norvalio.main.api.model.billing.account;

public enum Type {
    INTELLIGENCE
}
