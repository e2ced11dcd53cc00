/*
 * Exposes cluster statistics read through PrometheusHelper under /api/stat. The query endpoint
 * gathers point-in-time figures into one JSON object: nodes, cores, jobs, memory, nodes of types
 * cn, fat and gpu, and cluster users. The two range endpoints choose a sampling step from the
 * length of the requested window and fetch series for it. Each result is wrapped in a success
 * ResponseBean, and no endpoint handles errors itself.
 */
package com.norvalio.main.rest;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.norvalio.main.utils.PrometheusHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/stat")
@RestController
public class StatRestApi {
    @Autowired
    private PrometheusHelper prometheusHelper;

    @RequestMapping(value = "/query", method = RequestMethod.GET)
    public @ResponseBody
    ResponseBean query(String sql, Long time) {
        JSONObject result = new JSONObject();

        // The same time value goes to every time-based lookup, so all figures describe one
        // instant; the user lookup takes no time.
        JSONObject node = prometheusHelper.getNode(time);
        result.put("node", node);

        JSONObject core = prometheusHelper.getCore(time);
        result.put("core", core);

        JSONObject job = prometheusHelper.getJob(time);
        result.put("job", job);

        Float memory = prometheusHelper.getMemory(time);
        result.put("mem", memory);

        //按节点类型获取节点
        JSONObject cn = prometheusHelper.getNodeByNodeType(time, "cn");
        result.put("cnNode", cn);

        JSONObject fat = prometheusHelper.getNodeByNodeType(time, "fat");
        result.put("fatNode", fat);

        JSONObject gpu = prometheusHelper.getNodeByNodeType(time, "gpu");
        result.put("gpuNode", gpu);

        //获取集群用户
        JSONObject user = prometheusHelper.getUser();
        result.put("user", user);

        return new ResponseBean(200, true, "成功", result);
    }

    /**
     * 集群物理机
     */
    @RequestMapping(value = "/query/range/node", method = RequestMethod.GET)
    public @ResponseBody
    ResponseBean nodeRange(Long startDate, Long endDate) {
        JSONObject result = new JSONObject();

        //计算两个日期之间的天数差
        long millisecondsPerDay = 24L * 60 * 60 * 1000; // 一天的毫秒数
        // Both dates are in milliseconds and must be present, because they are unboxed here. The
        // division truncates, so a 7.9-day span counts as 7 and still gets the 30-minute step.
        long daysDiff = (endDate - startDate) / millisecondsPerDay;
        int step = 0;
        // The step is in seconds: 1800 up to 7 days, 43200 up to 30, 86400 up to 179, and 172800
        // from 180 days on. A 100-day window therefore gives 86400, about 100 points.
        if (daysDiff <= 7) {
            // 7天以内
            step = 1 * 30 * 60; // 表示30分钟，每30分钟一个数据点
        } else if (daysDiff <= 30) {
            // 30天以内
            step = 12 * 60 * 60; // 表示12小时，每12小时一个数据点
        } else if (daysDiff <= 90) {
            // 90天以内
            step = 24 * 60 * 60; // 表示1天，每天一个数据点
        } else if (daysDiff < 180) {
            // 180天以内
            step = 24 * 60 * 60; // 表示1天，每天一个数据点
        } else {
            // 超过180天
            step = 2 * 24 * 60 * 60; // 表示2天，每2天一个数据点
        }

        // Node and core series use the same window and step, so their points line up.
        JSONArray node = prometheusHelper.getNode(startDate, endDate, step);
        result.put("node", node);

        JSONArray core = prometheusHelper.getCore(startDate, endDate, step);
        result.put("core", core);

        return new ResponseBean(200, true, "成功", result);
    }

    /**
     * 集群作业
     */
    @RequestMapping(value = "/query/range/job", method = RequestMethod.GET)
    public @ResponseBody
    ResponseBean jobRange(Long startDate, Long endDate) {
        //计算两个日期之间的天数差
        long millisecondsPerDay = 24L * 60 * 60 * 1000; // 一天的毫秒数
        // This repeats the step selection in nodeRange, so the thresholds must be changed in both
        // places together.
        long daysDiff = (endDate - startDate) / millisecondsPerDay;
        int step = 0;
        if (daysDiff <= 7) {
            // 7天以内
            step = 1 * 30 * 60; // 表示30分钟，每30分钟一个数据点
        } else if (daysDiff <= 30) {
            // 30天以内
            step = 12 * 60 * 60; // 表示12小时，每12小时一个数据点
        } else if (daysDiff <= 90) {
            // 90天以内
            step = 24 * 60 * 60; // 表示1天，每天一个数据点
        } else if (daysDiff < 180) {
            // 180天以内
            step = 24 * 60 * 60; // 表示1天，每天一个数据点
        } else {
            // 超过180天
            step = 2 * 24 * 60 * 60; // 表示2天，每2天一个数据点
        }

        // Unlike nodeRange, the job series is returned directly as the data rather than placed
        // under a key.
        JSONObject job = prometheusHelper.getJob(startDate, endDate, step);
        return new ResponseBean(200, true, "成功", job);
    }

}
