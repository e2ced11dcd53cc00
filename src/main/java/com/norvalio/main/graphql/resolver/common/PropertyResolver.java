/*
 * Registers a resolver for Property that adds no methods, so its fields come from the object's own
 * properties.
 */
package com.norvalio.main.graphql.resolver.common;

import com.norvalio.main.api.model.common.Property;

import graphql.kickstart.tools.GraphQLResolver;

import org.springframework.stereotype.Component;

@Component
public class PropertyResolver implements GraphQLResolver<Property> {

}
