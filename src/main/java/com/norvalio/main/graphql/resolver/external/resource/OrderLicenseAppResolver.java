/*
 * Resolves the app field of an OrderAppLicense to an AppLicenseModel by passing the order's app id
 * and the request environment to the injected loader.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.api.model.external.resource.OrderAppLicense;
import com.norvalio.main.graphql.loader.external.OrderAppLicenseBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderLicenseAppResolver implements GraphQLResolver<OrderAppLicense> {

    @Autowired
    private OrderAppLicenseBatchLoader orderAppLicenseBatchLoader;

    /**
     * This shares the field name app with OrderAppResolver. The two do not clash because each
     * resolver is bound to a different parent type.
     */
    public CompletableFuture<AppLicenseModel> app(OrderAppLicense order, DataFetchingEnvironment environment) {
        return orderAppLicenseBatchLoader.loadData(order.getAppId(), environment);
    }

}
