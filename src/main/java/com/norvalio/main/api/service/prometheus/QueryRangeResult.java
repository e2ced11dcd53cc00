package com.norvalio.main.api.service.prometheus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer of the Prometheus range query API (/api/v1/query_range).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryRangeResult {
    private String status;
    private QueryRangeResultDataInfo data;
}
