/*
 * Passes GraphQL execution errors back unchanged, so the error list the client receives is exactly
 * the one the engine produced.
 */
package com.norvalio.main.setting.graphql;

import graphql.GraphQLError;
import graphql.kickstart.execution.error.GraphQLErrorHandler;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CustomGraphQLErrorHandler implements GraphQLErrorHandler {

    @Override
    public List<GraphQLError> processErrors(List<GraphQLError> errors) {
        return errors;
    }
}
