package com.norvalio.main.api.service.prometheus;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson2.JSONArray;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * data of a range query: a list of samples [time, "value"] per series.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryRangeResultDataInfo {
    private String resultType;
    private List<Result> result = new ArrayList<>();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        private Metric metric;
        private JSONArray values;
    }
}
