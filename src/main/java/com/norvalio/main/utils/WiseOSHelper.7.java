package com.norvalio.main.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.WiseServer;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class WiseOSHelper {
    private Logger logger = LoggerFactory.getLogger(WiseOSHelper.class);

    /**
     * Fixed query: page 1, ten items, newest startTime first, with empty status and decision
     * filters. Only the ten most recent tasks are ever fetched.
     */
    private String VM_APPROVE_TASK_FORMAT = "%s/api/v1/tasks/?no=1&size=10&order=desc&orderBy=startTime&status=&decision=";

    private String VM_APPROVE_FORMAT = "%s/api/v1/tasks/%d/complete";

    /**
     * Same paging as the task query but ordered by createtime, so at most the ten newest requests
     * come back.
     */
    private String VM_REQUEST_FORMAT = "%s/api/v1/requests/?no=1&size=10&order=desc&orderBy=createtime&status=&decision=";

    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Unknown JSON fields are ignored, so extra fields in a server response do not fail
     * deserialisation. Every response type in this class carries the same annotation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NomalResult {
        private boolean success;
        private String msg;

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public NomalResult() {
        }

        public NomalResult(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RequestPayload {
        private List<BussData> bussdata;

        private String approvaltime;

        public List<BussData> getBussdata() {
            return bussdata;
        }

        public String getApprovaltime() {
            return approvaltime;
        }

        public void setBussdata(List<BussData> bussdata) {
            this.bussdata = bussdata;
        }

        public void setApprovaltime(String approvaltime) {
            this.approvaltime = approvaltime;
        }

        /**
         * Starts with an empty list. approvalTask fails on such a payload because it always reads
         * entry 0.
         */
        public RequestPayload() {
            this.bussdata = new ArrayList<>();
        }

        public RequestPayload(List<BussData> bussdata, String approvaltime) {
            this.bussdata = bussdata;
            this.approvaltime = approvaltime;
        }
    }

    /**
     * Sends an approve or reject decision for one task as a URL-encoded form. Returns null when no
     * address is found or when the POST throws. Otherwise it returns the parsed body, which can
     * still report success as false. Only the first bussdata entry and its first disk are sent, so
     * both lists must be non-empty.
     */
    public NomalResult approvalTask(AccessMode accessMode, WiseServer server, String token, Long approvalId,
            RequestPayload request, Boolean decision, String message) {
        logger.info("WiseOS 环境 {} 审批任务中...", server.getName());
        // A null address stops the call before any request is built, and the method returns null.
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        // %d takes the task id. An id of 42 gives "<address>/api/v1/tasks/42/complete" before
        // schemaWrapper is applied.
        String url = httpUtils.schemaWrapper(String.format(VM_APPROVE_FORMAT, address, approvalId));
        HttpHeaders headers = new HttpHeaders();
        // The token passed by the caller goes in the PARA_ATOKEN header, as in the other two
        // calls.
        headers.add("PARA_ATOKEN", token);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Keys use bracketed index paths such as request.bussdata[0].storage so the server can
        // bind them as a nested request object. RestTemplate writes a form-encoded body only from
        // a MultiValueMap, not from a plain Map.
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // These reads run before the try block. An empty bussdata or disks list, or a null entry,
        // therefore throws to the caller instead of producing null.
        map.add("request.bussdata[0].systemDataCenter", request.getBussdata().get(0).getSystemDataCenter());
        map.add("request.bussdata[0].dataCenterName", request.getBussdata().get(0).getDataCenterName());
        map.add("request.bussdata[0].storage", request.getBussdata().get(0).getStorage());
        map.add("request.bussdata[0].modelCpuCore", request.getBussdata().get(0).getModelCpuCore());
        map.add("request.bussdata[0].modelRamSize", request.getBussdata().get(0).getModelRamSize());
        map.add("request.bussdata[0].disks[0].disksize", request.getBussdata().get(0).getDisks().get(0).getDisksize());
        map.add("request.bussdata[0].comment", request.getBussdata().get(0).getComment());
        // A midnight time is appended to the date-only value, so "YYYY-MM-DD" is sent as
        // "YYYY-MM-DD 00:00". A value that already carries a time would end up with two.
        map.add("request.bussdata[0].startTime", request.getBussdata().get(0).getStartTime() + " 00:00");
        map.add("request.bussdata[0].endTime", request.getBussdata().get(0).getEndTime() + " 00:00");
        map.add("request.approvaltime", request.getApprovaltime());
        map.add("decision", decision);
        map.add("message", message);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);
        try {
            // Any exception from the call is logged by its message only and turned into null, so
            // callers cannot tell an unreachable server from a rejected request.
            ResponseEntity<NomalResult> response = httpUtils.getRestTemplateInstance(url).postForEntity(url,
                    requestEntity, NomalResult.class);
            logger.info("WiseOS 环境 {} 审批任务成功！", server.getName());
            // getBody is null when the response has no body, which looks the same to callers as a
            // failure.
            return response.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 审批任务失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * One row of the task list returned by getApprovalTasks.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApprovalTask {
        private String approval;
        private String createtime;
        private String description;
        private Long id;
        private String offering;
        private Long requestId;
        private String startTime;
        private String status;
        private String taskId;
        private String taskName;
        private String ticketno;
        private String userCandidates;
        private String username;

        public String getApproval() {
            return approval;
        }

        public String getCreatetime() {
            return createtime;
        }

        public String getDescription() {
            return description;
        }

        public Long getId() {
            return id;
        }

        public String getOffering() {
            return offering;
        }

        public Long getRequestId() {
            return requestId;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getStatus() {
            return status;
        }

        public String getTaskId() {
            return taskId;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getTicketno() {
            return ticketno;
        }

        public String getUserCandidates() {
            return userCandidates;
        }

        public String getUsername() {
            return username;
        }

        public void setApproval(String approval) {
            this.approval = approval;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setOffering(String offering) {
            this.offering = offering;
        }

        public void setRequestId(Long requestId) {
            this.requestId = requestId;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public void setTicketno(String ticketno) {
            this.ticketno = ticketno;
        }

        public void setUserCandidates(String userCandidates) {
            this.userCandidates = userCandidates;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public ApprovalTask() {
        }

        public ApprovalTask(String approval, String createtime, String description, Long id, String offering,
                Long requestId, String startTime, String status, String taskId, String taskName, String ticketno,
                String userCandidates, String username) {
            this.approval = approval;
            this.createtime = createtime;
            this.description = description;
            this.id = id;
            this.offering = offering;
            this.requestId = requestId;
            this.startTime = startTime;
            this.status = status;
            this.taskId = taskId;
            this.taskName = taskName;
            this.ticketno = ticketno;
            this.userCandidates = userCandidates;
            this.username = username;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApprovalTasksResult {
        private boolean success;
        private List<ApprovalTask> data;

        public boolean isSuccess() {
            return success;
        }

        public List<ApprovalTask> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<ApprovalTask> data) {
            this.data = data;
        }

        /**
         * Starts data empty, so a response without a data field gives an empty list. An explicit
         * JSON null still sets it to null through the setter.
         */
        public ApprovalTasksResult() {
            data = new ArrayList<>();
        }

        public ApprovalTasksResult(boolean success, List<ApprovalTask> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Fetches the current user's approval tasks. Returns null when no address is found or the
     * request throws, so callers must check for null before reading success or data.
     */
    public ApprovalTasksResult getApprovalTasks(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取我的任务中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_APPROVE_TASK_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<ApprovalTasksResult> result = httpUtils.getRestTemplateInstance(url).exchange(url,
                    HttpMethod.GET, entity, ApprovalTasksResult.class);
            logger.info("WiseOS 环境 {} 获取我的任务成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取我的任务失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmRequestDetail {
        private String approval;
        private String createtime;
        private String description;
        private String endTime;
        private Long id;
        private String logfile;
        private String message;
        private String offering;
        private String requestApprovalId;
        private String status;
        private String taskName;
        private String template;
        private String ticketno;
        private String userAssignee;
        private String userCandidates;
        private String username;

        public String getApproval() {
            return approval;
        }

        public String getCreatetime() {
            return createtime;
        }

        public String getDescription() {
            return description;
        }

        public String getEndTime() {
            return endTime;
        }

        public Long getId() {
            return id;
        }

        public String getLogfile() {
            return logfile;
        }

        public String getMessage() {
            return message;
        }

        public String getOffering() {
            return offering;
        }

        public String getRequestApprovalId() {
            return requestApprovalId;
        }

        public String getStatus() {
            return status;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getTemplate() {
            return template;
        }

        public String getTicketno() {
            return ticketno;
        }

        public String getUserAssignee() {
            return userAssignee;
        }

        public String getUserCandidates() {
            return userCandidates;
        }

        public String getUsername() {
            return username;
        }

        public void setApproval(String approval) {
            this.approval = approval;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setLogfile(String logfile) {
            this.logfile = logfile;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setOffering(String offering) {
            this.offering = offering;
        }

        public void setRequestApprovalId(String requestApprovalId) {
            this.requestApprovalId = requestApprovalId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public void setTemplate(String template) {
            this.template = template;
        }

        public void setTicketno(String ticketno) {
            this.ticketno = ticketno;
        }

        public void setUserAssignee(String userAssignee) {
            this.userAssignee = userAssignee;
        }

        public void setUserCandidates(String userCandidates) {
            this.userCandidates = userCandidates;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public VmRequestDetail() {
        }

        public VmRequestDetail(String approval, String createtime, String description, String endTime, Long id,
                String logfile, String message, String offering, String requestApprovalId, String status,
                String taskName, String template, String ticketno, String userAssignee, String userCandidates,
                String username) {
            this.approval = approval;
            this.createtime = createtime;
            this.description = description;
            this.endTime = endTime;
            this.id = id;
            this.logfile = logfile;
            this.message = message;
            this.offering = offering;
            this.requestApprovalId = requestApprovalId;
            this.status = status;
            this.taskName = taskName;
            this.template = template;
            this.ticketno = ticketno;
            this.userAssignee = userAssignee;
            this.userCandidates = userCandidates;
            this.username = username;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmRequestDetailsResult {
        private boolean success;
        private List<VmRequestDetail> data;

        public boolean isSuccess() {
            return success;
        }

        public List<VmRequestDetail> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<VmRequestDetail> data) {
            this.data = data;
        }

        /**
         * Starts data empty for the same reason as ApprovalTasksResult.
         */
        public VmRequestDetailsResult() {
            data = new ArrayList<>();
        }

        public VmRequestDetailsResult(boolean success, List<VmRequestDetail> data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Fetches the current user's VM requests. It has the same null-on-failure behaviour as
     * getApprovalTasks.
     */
    public VmRequestDetailsResult getVmRequests(AccessMode accessMode, WiseServer server, String token) {
        logger.info("WiseOS 环境 {} 获取我的请求中...", server.getName());
        String address = getAvaliableIp(accessMode, server);
        if (address == null) {
            logger.error("WiseServer {} IP 不可达", server.getName());
            return null;
        }
        String url = httpUtils.schemaWrapper(String.format(VM_REQUEST_FORMAT, address));
        HttpHeaders headers = new HttpHeaders();
        headers.add("PARA_ATOKEN", token);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        try {
            ResponseEntity<VmRequestDetailsResult> result = httpUtils.getRestTemplateInstance(url).exchange(url,
                    HttpMethod.GET, entity, VmRequestDetailsResult.class);
            logger.info("WiseOS 环境 {} 获取我的请求成功！", server.getName());
            return result.getBody();
        } catch (Exception e) {
            logger.error("WiseOS 环境 {} 获取我的请求失败：{}", server.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * One node of a configuration tree. children holds nested items and leaf marks a node without
     * them. children is not initialised, so it stays null unless set or present in the JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiseServerConfigItem {
        private String category;
        private String description;
        private Boolean editable;
        private Boolean leaf;
        private String name;
        private String parentid;
        private String tag;
        /**
         * Declared as Object because the JSON value can be of any type. Jackson fills it with a
         * String, Number, Boolean, List or Map to match the JSON.
         */
        private Object value;
        private List<WiseServerConfigItem> children;

        public String getCategory() {
            return category;
        }

        public String getDescription() {
            return description;
        }

        public Boolean getEditable() {
            return editable;
        }

        public Boolean getLeaf() {
            return leaf;
        }

        public String getName() {
            return name;
        }

        public String getParentid() {
            return parentid;
        }

        public String getTag() {
            return tag;
        }

        public Object getValue() {
            return value;
        }

        public List<WiseServerConfigItem> getChildren() {
            return children;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEditable(Boolean editable) {
            this.editable = editable;
        }

        public void setLeaf(Boolean leaf) {
            this.leaf = leaf;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setParentid(String parentid) {
            this.parentid = parentid;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setChildren(List<WiseServerConfigItem> children) {
            this.children = children;
        }

        public WiseServerConfigItem() {
        }

        public WiseServerConfigItem(String category, String description, Boolean editable, Boolean leaf, String name,
                String parentid, String tag, Object value, List<WiseServerConfigItem> children) {
            this.category = category;
            this.description = description;
            this.editable = editable;
            this.leaf = leaf;
            this.name = name;
            this.parentid = parentid;
            this.tag = tag;
            this.value = value;
            this.children = children;
        }

    }

    /**
     * Flat configuration entry with no children. value and metaData are Object so any JSON shape
     * can be held without a fixed type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiseServerSystemConfigItem {
        private String name;

        private String description;

        private String tag;

        private String category;

        private Object value;

        private Object metaData;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getTag() {
            return tag;
        }

        public String getCategory() {
            return category;
        }

        public Object getValue() {
            return value;
        }

        public Object getMetaData() {
            return metaData;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setMetaData(Object metaData) {
            this.metaData = metaData;
        }

        public WiseServerSystemConfigItem() {
        }

        public WiseServerSystemConfigItem(String name, String description, String tag, String category, Object value,
                Object metaData) {
            this.name = name;
            this.description = description;
            this.tag = tag;
            this.category = category;
            this.value = value;
            this.metaData = metaData;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiseServerSystemConfigResult {
        private boolean success;

        private List<WiseServerSystemConfigItem> data;

        public boolean isSuccess() {
            return success;
        }

        public List<WiseServerSystemConfigItem> getData() {
            return data;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setData(List<WiseServerSystemConfigItem> data) {
            this.data = data;
        }

        /**
         * Starts data empty, so a response without a data field gives an empty list rather than
         * null.
         */
        public WiseServerSystemConfigResult() {
            data = new ArrayList<>();
        }

        public WiseServerSystemConfigResult(boolean success, List<WiseServerSystemConfigItem> data) {
            this.success = success;
            this.data = data;
        }
    }

}
