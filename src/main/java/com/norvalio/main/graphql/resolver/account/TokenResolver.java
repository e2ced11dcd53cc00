/*
 * Registers an empty resolver for Token, so every Token field resolves from the Token object
 * itself.
 */
package com.norvalio.main.graphql.resolver.account;

import com.norvalio.main.api.model.account.Token;

import graphql.kickstart.tools.GraphQLResolver;

import org.springframework.stereotype.Component;

@Component
public class TokenResolver implements GraphQLResolver<Token> {

}
