/*
 * Accounter for the userCaeApp resource type whose six accounting hooks, three for all resources
 * and three for a single userResourceId, all have empty bodies, so calling any of them changes
 * nothing.
 */
package com.norvalio.main.center.finance.account;

import com.norvalio.main.api.model.billing.monitor.Accounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCaeAppAccount extends Accounter {
    public static final String RES_TYPE_USERCAEAPP="userCaeApp";
    private Logger logger = LoggerFactory.getLogger(UserCaeAppAccount.class);

    @Override
    public void packageAccounter() {

    }

    @Override
    public void monthAccounter() {

    }

    @Override
    public void demandAccounter() {

    }

    @Override
    public void packageAccounter(String userResourceId) {

    }

    @Override
    public void monthAccounter(String userResourceId) {

    }

    @Override
    public void demandAccounter(String userResourceId) {

    }
}
