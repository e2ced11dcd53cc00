/*
 * Lombok-generated data holder for one Prometheus label set. Jackson maps each field to its label
 * name, such as __name__ for the metric name and the c_-prefixed custom labels.
 */
package com.norvalio.main.api.service.prometheus;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Metric {
    @JsonProperty("__name__")
    private String name;
    @JsonProperty("c_compuser")
    private String compUser;
    @JsonProperty("c_jobname")
    private String jobName;
    @JsonProperty("c_jobstatus")
    private String jobStatus;
    @JsonProperty("c_jobuser")
    private String jobUser;
    @JsonProperty("c_nodename")
    private String nodeName;
    @JsonProperty("instance")
    private String instance;
    @JsonProperty("job")
    private String job;
    @JsonProperty("jobtype")
    private String jobType;
}
