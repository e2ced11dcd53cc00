package com.norvalio.main.api.service.prometheus;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * data of an instant query: one sample [time, "value"] per series.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataInfo {
    private String resultType;
    private List<Result> result = new ArrayList<>();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        private Metric metric;
        private List<Object> value;
    }
}
