/*
 * Events that tag State's transitions; for example, DEPLOY_2_CLOSE moves DEPLOYING to CLOSED.
 */
package com.norvalio.main.api.model.external.flow;

public enum Events {

    CONFIG_2_OPERATION, OPERATION_2_CONFIG, OPERATION_2_BUSINESS, BUSINESS_2_OPERATION,
    OPERATION_2_DEPLOY, DEPLOY_2_ASYNC, DEPLOY_2_OPERATION, OPERATION_2_CLOSE, DEPLOY_2_CLOSE

}
