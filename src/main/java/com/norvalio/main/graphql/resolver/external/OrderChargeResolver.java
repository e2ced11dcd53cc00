/*
 * Registers OrderCharge with no extra resolver fields, so its schema fields come from the object's
 * own properties.
 */
package com.norvalio.main.graphql.resolver.external;

import com.norvalio.main.api.model.external.resDistribution.OrderCharge;

import graphql.kickstart.tools.GraphQLResolver;

import org.springframework.stereotype.Component;

@Component
public class OrderChargeResolver implements GraphQLResolver<OrderCharge> {
}
