/*
 * Registers a resolver for Setting that adds no methods, so its fields come from the object's own
 * properties.
 */
package com.norvalio.main.graphql.resolver.common;

import com.norvalio.main.api.model.common.Setting;

import graphql.kickstart.tools.GraphQLResolver;

import org.springframework.stereotype.Component;

@Component
public class SettingResolver implements GraphQLResolver<Setting> {


}
