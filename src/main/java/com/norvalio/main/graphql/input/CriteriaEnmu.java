package com.norvalio.main.graphql.input;

/**
 * Operators of a filter clause "field#OP#value". The names are stored in c_query_criteria, so
 * they must not be renamed.
 */
public enum CriteriaEnmu {
    EQUAL,
    NOT_EQUAL,
    LIKE,
    IN,
    NOT_IN,
    IS_NULL,
    NOT_NULL,
    GREATER_THAN,
    LESS_THAN,
    LE_OR_EQ
}
