/*
 * Reads cluster node, core, job and memory figures from a Prometheus server, plus user counts from
 * the account managers, and shapes them into fastjson objects. Each Prometheus-backed method
 * builds a PromQL string and sends it through one of the two query overloads. Those overloads
 * prefix the server URL from SystemConfig and POST to the instant or range endpoint. Instant-style
 * methods read element 1 of the first series' value pair and leave 0 when no series comes back,
 * while range-style methods return the value list of the first series. Apart from the injected
 * beans and the HTTP helper, no state is kept between calls.
 */
package com.norvalio.main.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.norvalio.main.api.model.account.ConnectedClient;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.service.prometheus.QueryRangeResult;
import com.norvalio.main.api.service.prometheus.QueryRangeResultDataInfo;
import com.norvalio.main.api.service.prometheus.QueryResult;
import com.norvalio.main.api.service.prometheus.ResultDataInfo;
import com.norvalio.main.module.account.ConnectedClientManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.setting.SystemConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class PrometheusHelper {
    private final Logger LOGGER = LoggerFactory.getLogger(PrometheusHelper.class);
    /**
     * String.format fills the %s with the server URL, and {sql} stays a URI template variable that
     * postForEntity expands from its trailing argument.
     */
    private final String QUERY_URL = "%s/api/v1/query?query={sql}";
    /**
     * start and end are written in seconds with three decimals, and step as a whole number of
     * seconds.
     */
    private final String QUERY_RANGE_URL = "%s/api/v1/query_range?query={sql}&start=%.3f&end=%.3f&step=%d";

    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private UserManager userManager;
    @Autowired
    private ConnectedClientManager connectedClientManager;

    private HttpUtils httpUtils = new HttpUtils();

    public PrometheusHelper() {
    }

    /**
     * Instant query. When time is given it is appended unchanged, with no conversion from
     * milliseconds as in the range overload. Returns a result with no series on any failure, after
     * logging only the message, so the counts read from it stay 0.
     */
    public QueryResult query(String sql, Long time) {
        // Only the base URL is substituted here; the query text reaches the URL through the {sql}
        // variable expanded by postForEntity below.
        String url = String.format(QUERY_URL, systemConfig.getPrometheusUrl(), sql);
        if(time != null) {
            url = url + "&time=" + time.toString();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Besides going into the URL, the query text is also sent as the JSON request body.
        HttpEntity<String> entity = new HttpEntity<String>(sql, headers);
        try {
            ResponseEntity<QueryResult> responseEntity = httpUtils.getRestTemplateInstance(url).postForEntity(url, entity, QueryResult.class, sql);
            return responseEntity.getBody();
        } catch (Exception e) {
            LOGGER.error("查询Prometheus失败：查询内容： {} ;错误信息：{}", sql, e.getMessage());
            QueryResult empty = new QueryResult();
            empty.setData(new ResultDataInfo());
            return empty;
        }
    }

    /**
     * Range query over startDate and endDate given in epoch milliseconds and converted to seconds,
     * so 1500 and 4500 become start=1.500 and end=4.500. Unlike the instant overload, it returns
     * null after logging when the request fails.
     */
    public QueryRangeResult query(String sql, Long startDate, Long endDate, Integer step) {
        String url = String.format(QUERY_RANGE_URL, systemConfig.getPrometheusUrl(), startDate / 1000.0, endDate / 1000.0, step);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> entity = new HttpEntity<String>(sql, headers);
        try {
            ResponseEntity<QueryRangeResult> responseEntity = httpUtils.getRestTemplateInstance(url).postForEntity(url, entity, QueryRangeResult.class, sql);
            return responseEntity.getBody();
        } catch (Exception e) {
            LOGGER.error("查询Prometheus失败：查询内容： {} ;错误信息：{}", sql, e.getMessage());
            return null;
        }
    }

    /**
     * Counts nodes at one instant: count by(cluster, name) yields one series per node, and sum
     * totals them. Disabled is derived rather than queried, as all minus run minus idle, so 10
     * total, 6 ALLOC and 3 IDLE gives 1. The data array lists total, available, running and
     * unavailable in that order.
     */
    public JSONObject getNode(Long time) {
        JSONObject node = new JSONObject();
        int allNodeNum = 0;
        int runNodeNum = 0;
        int idleNodeNum = 0;

        String sql = "sum(count by(cluster, name)(scc_node{state='ALLOC', type='cpus'}))";
        QueryResult runNode = query(sql, time);
        if (runNode.getData().getResult().size() > 0) {
            // Element 1 of an instant value pair is the sample as a string, and element 0 is its
            // timestamp.
            String numStr = (String)runNode.getData().getResult().get(0).getValue().get(1);
            runNodeNum = Integer.parseInt(numStr);
        }

        sql = "sum(count by(cluster, name)(scc_node{state='IDLE', type='cpus'}))";
        QueryResult idleNode = query(sql, time);
        if (idleNode.getData().getResult().size() > 0) {
            String numStr = (String)idleNode.getData().getResult().get(0).getValue().get(1);
            idleNodeNum = Integer.parseInt(numStr);
        }

        sql = "sum(count by(cluster, name)(scc_node{type='cpus'})) ";
        QueryResult allNode = query(sql, time);
        if (allNode.getData().getResult().size() > 0) {
            String numStr = (String)allNode.getData().getResult().get(0).getValue().get(1);
            allNodeNum = Integer.parseInt(numStr);
        }

        node.put("all", allNodeNum);
        node.put("run", runNodeNum);
        node.put("idle", idleNodeNum);
        node.put("disabled", allNodeNum - runNodeNum -idleNodeNum);

        JSONArray data = new JSONArray();
        JSONObject allData = new JSONObject();
        allData.put("key", "总数");
        allData.put("value", allNodeNum);
        data.add(allData);
        JSONObject idleData = new JSONObject();
        idleData.put("key", "可用数");
        idleData.put("value", idleNodeNum);
        data.add(idleData);
        JSONObject runData = new JSONObject();
        runData.put("key", "运行中数");
        runData.put("value", runNodeNum);
        data.add(runData);
        JSONObject disabledData = new JSONObject();
        disabledData.put("key", "不可用数");
        disabledData.put("value", allNodeNum - runNodeNum -idleNodeNum);
        data.add(disabledData);
        node.put("data", data);
        return node;
    }

    /**
     * Returns ALLOC nodes as a percentage of all cpu-typed nodes, rounded to one decimal, with one
     * point per step. The inner or vector(0) keeps the ratio defined when no node is allocated,
     * and the outer one covers a division that yields nothing. Only the first series' values are
     * returned.
     */
    public JSONArray getNode(Long startDate, Long endDate, Integer step) {
        JSONObject node = new JSONObject();
        int allNodeNum = 0;
        int runNodeNum = 0;
        int idleNodeNum = 0;

        String sql = "round((((sum(count by(cluster, name)(scc_node{state='ALLOC', type='cpus'}))  or vector(0))/sum(count by(cluster, name)(scc_node{type='cpus'}))) or vector(0)) *100,1)";
        QueryRangeResult runNode = query(sql, startDate, endDate, step);
        return runNode.getData().getResult().get(0).getValues();
    }

    /**
     * Gives the same counts as the instant getNode, limited to nodes whose name starts with the
     * given type through an anchored regex matcher, and returns no data array.
     */
    public JSONObject getNodeByNodeType(Long time,String type) {
        JSONObject node = new JSONObject();
        int allNodeNum = 0;
        int runNodeNum = 0;
        int idleNodeNum = 0;
        // Escaping keeps a quote or backslash in type from ending the single-quoted matcher early.
        // A null type stays null and is formatted as the text null.
        String safeType = escapeLabelValue(type);

        String sql = String.format("sum(count by(cluster, name)(scc_node{name=~'^%s.*',state='ALLOC', type='cpus'}))",safeType);
        QueryResult runNode = query(sql, time);
        if (runNode.getData().getResult().size() > 0) {
            String numStr = (String)runNode.getData().getResult().get(0).getValue().get(1);
            runNodeNum = Integer.parseInt(numStr);
        }

        sql = String.format("sum(count by(cluster, name)(scc_node{name=~'^%s.*',state='IDLE', type='cpus'}))",safeType);
        QueryResult idleNode = query(sql, time);
        if (idleNode.getData().getResult().size() > 0) {
            String numStr = (String)idleNode.getData().getResult().get(0).getValue().get(1);
            idleNodeNum = Integer.parseInt(numStr);
        }

        sql = String.format("sum(count by(cluster, name)(scc_node{name=~'^%s.*',type='cpus'}))",safeType);
        QueryResult allNode = query(sql, time);
        if (allNode.getData().getResult().size() > 0) {
            String numStr = (String)allNode.getData().getResult().get(0).getValue().get(1);
            allNodeNum = Integer.parseInt(numStr);
        }

        node.put("all", allNodeNum);
        node.put("run", runNodeNum);
        node.put("idle", idleNodeNum);
        node.put("disabled", allNodeNum - runNodeNum -idleNodeNum);
        return node;
    }

    // Escapes a value placed inside a single-quoted PromQL label matcher
    private static String escapeLabelValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Cores are summed per node rather than counted. Run takes assigned_ncpus on ALLOC nodes, idle
     * takes available_ncpus on IDLE nodes, and disabled takes available_ncpus on nodes in any
     * other state. The total is the sum of the three, for example 40 + 20 + 4 = 64, with no
     * separate query.
     */
    public JSONObject getCore(Long time) {
        JSONObject core = new JSONObject();
        int disableCoreNum = 0;
        int runCoreNum = 0;
        int idleCoreNum = 0;

        String sql = "sum(sum by(cluster, name)(scc_node{state='ALLOC', type='assigned_ncpus'}))";
        QueryResult runCore = query(sql, time);
        if (runCore.getData().getResult().size() > 0) {
            String numStr = (String)runCore.getData().getResult().get(0).getValue().get(1);
            runCoreNum = Integer.parseInt(numStr);
        }

        sql = "sum(sum by(cluster, name)(scc_node{state='IDLE', type='available_ncpus'}))";
        QueryResult idleCore = query(sql, time);
        if (idleCore.getData().getResult().size() > 0) {
            String numStr = (String)idleCore.getData().getResult().get(0).getValue().get(1);
            idleCoreNum = Integer.parseInt(numStr);
        }

        sql = "sum(sum by(cluster, name)(scc_node{state!='IDLE',state!='ALLOC',type='available_ncpus'}))";
        QueryResult disabledCore = query(sql, time);
        if (disabledCore.getData().getResult().size() > 0) {
            String numStr = (String)disabledCore.getData().getResult().get(0).getValue().get(1);
            disableCoreNum = Integer.parseInt(numStr);
        }

        core.put("all", disableCoreNum + runCoreNum + idleCoreNum);
        core.put("run", runCoreNum);
        core.put("idle", idleCoreNum);
        core.put("disabled", disableCoreNum);

        JSONArray data = new JSONArray();
        JSONObject allData = new JSONObject();
        allData.put("key", "总数");
        allData.put("value", disableCoreNum + runCoreNum + idleCoreNum);
        data.add(allData);
        JSONObject idleData = new JSONObject();
        idleData.put("key", "可用数");
        idleData.put("value", idleCoreNum);
        data.add(idleData);
        JSONObject runData = new JSONObject();
        runData.put("key", "运行中数");
        runData.put("value", runCoreNum);
        data.add(runData);
        JSONObject disabledData = new JSONObject();
        disabledData.put("key", "不可用数");
        disabledData.put("value", disableCoreNum);
        data.add(disabledData);
        core.put("data", data);
        return core;
    }

    public JSONArray getCore(Long startDate, Long endDate, Integer step) {
        // Assigned cores on ALLOC nodes as a percentage of the summed cpus samples, rounded to one
        // decimal. The trailing or vector(0) yields 0 at steps where the expression is empty.
        String sql = "round(sum(sum by(cluster, name)(scc_node{state='ALLOC', type='assigned_ncpus'}))/sum(sum by(cluster, name)(scc_node{type='cpus'}))*100,1) or vector(0)";
        QueryRangeResult runCore = query(sql, startDate, endDate, step);
        return runCore.getData().getResult().get(0).getValues();
    }

    /**
     * For running jobs, count by(c_jobname) groups running samples per job name, then count
     * without(c_jobname) counts those groups. Queued jobs are the sum of the per-name series
     * counts of queued samples. all is their sum, and the data array lists total, running and
     * queued in that order.
     */
    public JSONObject getJob(Long time) {
        JSONObject job = new JSONObject();
        int runNum = 0;
        int waitNum = 0;

        String sql = "count without(c_jobname )(count by (c_jobname)(pbs_cpus_utilization{c_jobstatus='R',c_jobname!=''}))";
        QueryResult runCore = query(sql, time);
        if (runCore.getData().getResult().size() > 0) {
            String numStr = (String)runCore.getData().getResult().get(0).getValue().get(1);
            runNum = Integer.parseInt(numStr);
        }

        job.put("run", runNum);
        sql = "sum(count by (q_jobname)(pbs_job_queue_time{q_jobstatus='Q',q_jobname!=''}))";
        QueryResult waitCore = query(sql, time);
        if (waitCore.getData().getResult().size() > 0) {
            String numStr = (String)waitCore.getData().getResult().get(0).getValue().get(1);
            waitNum = Integer.parseInt(numStr);
        }

        job.put("wait", waitNum);
        job.put("all", waitNum + runNum);

        JSONArray data = new JSONArray();
        JSONObject allData = new JSONObject();
        allData.put("key", "总数");
        allData.put("value", waitNum + runNum);
        data.add(allData);
        JSONObject runData = new JSONObject();
        runData.put("key", "运行数");
        runData.put("value", runNum);
        data.add(runData);
        JSONObject waitData = new JSONObject();
        waitData.put("key", "排队数");
        waitData.put("value", waitNum);
        data.add(waitData);
        job.put("data", data);
        return job;
    }

    public JSONObject getUser() {
        // The filter strings go to the managers as they stand; both exclude the admin account, and
        // only active users count toward the total.
        List<User> allUser = userManager.getByFilter("active#EQUAL#true_&_username#NOT_EQUAL#admin");

        List<ConnectedClient> onlineUser = connectedClientManager.getByFilter("username#NOT_EQUAL#admin");

        JSONObject result = new JSONObject();
        result.put("online", onlineUser.size());
        // offline is derived rather than queried: 12 active users with 5 connected clients gives
        // 7.
        result.put("offline", allUser.size() - onlineUser.size());
        result.put("all", allUser.size());
        return result;
    }

    /**
     * Makes two range requests in turn and returns them keyed run and wait, each the value list of
     * the first series. The or vector(0) in each query fills steps that have no matching jobs.
     */
    public JSONObject getJob(Long startDate, Long endDate, Integer step) {
        JSONObject job = new JSONObject();
        String sql = "count(count by (c_jobname)(pbs_cpus_utilization{c_jobstatus='R',c_jobname!=''}))  or vector(0)";
        QueryRangeResult runNode = query(sql, startDate, endDate, step);
        job.put("run", runNode.getData().getResult().get(0).getValues());
        String waitSql = "sum(count by (q_jobname)(pbs_job_queue_time{q_jobstatus='Q',q_jobname!=''}))  or vector(0)";
        QueryRangeResult waitNode = query(waitSql, startDate, endDate, step);
        job.put("wait", waitNode.getData().getResult().get(0).getValues());

        return job;
    }

    /**
     * Averages memory utilization of running jobs, rounds to two decimals, then divides by 100, so
     * a sample of 37.25 returns 0.3725. With no series it returns 0.
     */
    public Float getMemory(Long time) {
        String sql = "round(avg(pbs_mem_utilization{m_jobstatus='R'}),2)";
        QueryResult runCore = query(sql, time);
        float num = 0;
        if (runCore.getData().getResult().size() > 0) {
            String numStr = (String)runCore.getData().getResult().get(0).getValue().get(1);
            num = Float.parseFloat(numStr) / 100;
        }
        return num;
    }
}
