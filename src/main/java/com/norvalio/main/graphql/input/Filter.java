package com.norvalio.main.graphql.input;

import java.util.List;

/**
 * One query condition: field (JPA attribute name), criteria and value. IN and NOT_IN take a
 * comma list as value. When orFilters is set, the filter is the OR of those filters instead;
 * when andFilters is set, the AND of those.
 */
public class Filter {
    private String field;
    private String value;
    private CriteriaEnmu criteria;
    private List<Filter> orFilters;
    private List<Filter> andFilters;

    public Filter() {
    }

    /**
     * Parses "field#OP#value". The value is kept as is (not trimmed) and may itself contain '#';
     * "field#OP#" and "field#OP" give an empty value.
     */
    public Filter(String filterStr) {
        String[] parts = filterStr.split("#", 3);
        this.field = parts[0];
        this.criteria = CriteriaEnmu.valueOf(parts[1]);
        this.value = parts.length > 2 ? parts[2] : "";
    }

    public Filter(String field, String value, CriteriaEnmu criteria) {
        this.field = field;
        this.value = value;
        this.criteria = criteria;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CriteriaEnmu getCriteria() {
        return criteria;
    }

    public void setCriteria(CriteriaEnmu criteria) {
        this.criteria = criteria;
    }

    public List<Filter> getOrFilters() {
        return orFilters;
    }

    public void setOrFilters(List<Filter> orFilters) {
        this.orFilters = orFilters;
    }

    public List<Filter> getAndFilters() {
        return andFilters;
    }

    public void setAndFilters(List<Filter> andFilters) {
        this.andFilters = andFilters;
    }
}
