/*
 * Abstract Accounter subtype that leaves three hooks to subclasses, one taking a package id and
 * two a user id, and shares one LinkAccounter logger.
 */
package com.norvalio.main.api.model.billing.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LinkAccounter extends Accounter {
    public Logger logger=LoggerFactory.getLogger(LinkAccounter.class);
    public abstract void linkPackageAccounter(String pkid);

    public abstract void linkMonthAccounter(String userid);

    public abstract void linkDemandAccounter(String userid);
}
