package com.norvalio.main.api.service.prometheus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer of the Prometheus instant query API (/api/v1/query).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryResult {
    private String status;
    private ResultDataInfo data;
}
