/*
 * Fetches one user's storage quota from a storage service's REST API and maps the JSON reply into
 * nested objects. QuotaResult holds the error code, message and a QuotaDetail, which in turn holds
 * a list of UserQuota entries with threshold and used capacity. On every call getUserQuota builds
 * the request URL and a Basic authorization header from SystemConfig, then issues a GET. It
 * returns the parsed body, or null when the request or the parsing fails.
 */
package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norvalio.main.setting.SystemConfig;

import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class SugonStorageHelper {
    @Autowired
    private SystemConfig systemConfig;

    private final Logger LOGGER = LoggerFactory.getLogger(SugonStorageHelper.class);
    /**
     * String.format fills this with the service base URL and puts the username in searchValue;
     * searchKey stays fixed.
     */
    private String QUOTA_FORMAT = "%s/quota/list?searchKey=user_or_group_name&searchValue=%s";

    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Top-level reply. Jackson annotations on both field and setter map err_no and err_msg onto
     * camel-case fields, result keeps its own name, and unknown keys are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuotaResult {
        @JsonProperty("err_no")
        private Integer errNo;

        @JsonProperty("err_msg")
        private String errMsg;
        private QuotaDetail result;

        public Integer getErrNo() {
            return errNo;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public QuotaDetail getResult() {
            return result;
        }

        @JsonProperty("err_no")
        public void setErrNo(Integer errNo) {
            this.errNo = errNo;
        }

        @JsonProperty("err_msg")
        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public void setResult(QuotaDetail result) {
            this.result = result;
        }

        public QuotaResult() {
        }

        public QuotaResult(Integer errNo, String errMsg, QuotaDetail result) {
            this.errNo = errNo;
            this.errMsg = errMsg;
            this.result = result;
        }
    }

    /**
     * Under Jackson's bean naming, the accessors getIsExact and setIsExact give the JSON property
     * isExact.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuotaDetail {
        private Boolean isExact;
        private Long limit;
        private List<UserQuota> quotas;

        public Boolean getIsExact() {
            return isExact;
        }

        public Long getLimit() {
            return limit;
        }

        public List<UserQuota> getQuotas() {
            return quotas;
        }

        public void setIsExact(Boolean isExact) {
            this.isExact = isExact;
        }

        public void setLimit(Long limit) {
            this.limit = limit;
        }

        public void setQuotas(List<UserQuota> quotas) {
            this.quotas = quotas;
        }

        public QuotaDetail() {
        }

        public QuotaDetail(Boolean isExact, Long limit, List<UserQuota> quotas) {
            this.isExact = isExact;
            this.limit = limit;
            this.quotas = quotas;
        }
    }

    /**
     * One quota entry: total reads logical_hard_threshold and used reads logical_used_capacity, in
     * whatever unit the service reports.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserQuota {
        @JsonProperty("logical_hard_threshold")
        private Long total;

        @JsonProperty("logical_used_capacity")
        private Long used;

        public Long getTotal() {
            return total;
        }

        public Long getUsed() {
            return used;
        }

        @JsonProperty("logical_hard_threshold")
        public void setTotal(Long total) {
            this.total = total;
        }

        @JsonProperty("logical_used_capacity")
        public void setUsed(Long used) {
            this.used = used;
        }

        public UserQuota() {
        }

        public UserQuota(Long total, Long used) {
            this.total = total;
            this.used = used;
        }
    }

    public QuotaResult getUserQuota(String username) {
        String url = String.format(QUOTA_FORMAT, systemConfig.getSugonStorageUrl(), username);
        String auth = systemConfig.getSugonStorageUserName() + ":" + systemConfig.getSugonStoragePassword();
        // The Basic credentials are username:password encoded in Base64 from the platform default
        // charset, so u:p becomes dTpw.
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        String authHeader = "Basic " + encodedAuth;

        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", authHeader);
        // The entity carries only headers, since the GET sends no body.
        HttpEntity<String> entity = new HttpEntity<String>(headers);
        try {
            ResponseEntity<QuotaResult> result = httpUtils.getRestTemplateInstance(url).exchange(url, HttpMethod.GET,entity, QuotaResult.class);
            LOGGER.info("获取用户 {} 存储配额 成功！", username);
            return result.getBody();
        } catch (Exception e) {
            LOGGER.info("获取用户 {} 存储配额 失败！", username);
            e.printStackTrace();
            return null;
        }
    }
}
