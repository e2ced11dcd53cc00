/*
 * Connector whose connect method does nothing, so running it records no billing data.
 */
package com.norvalio.main.center.finance.connector;

import com.norvalio.main.api.model.billing.monitor.Connector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCaeAppConnector extends Connector {
    private Logger logger = LoggerFactory.getLogger(UserCaeAppConnector.class);

    @Override
    public void connect() {
    }

}
