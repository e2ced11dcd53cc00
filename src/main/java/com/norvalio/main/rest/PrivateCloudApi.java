/*
 * Endpoints for a private cloud deployment: look up users' classified levels singly or by page,
 * report the logged-in user's storage quota, and turn incoming notification JSON into messages.
 * Users are found through UserManager filter strings of the form field#OPERATOR#value, and
 * messages are sent through MessageBuilder chains ending in report with the recipient list.
 */
package com.norvalio.main.rest;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.norvalio.main.api.model.account.ClassifiedLevel;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.graphql.input.PageBean;
import com.norvalio.main.graphql.input.PageInput;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.StringUtil;
import com.norvalio.main.utils.SugonStorageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/api/pri")
@RestController
public class PrivateCloudApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrivateCloudApi.class);

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private SugonStorageHelper sugonStorageHelper;

    @RequestMapping(value = "/user/secretlevel/{username}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getUserSecretLevel(@PathVariable("username") String username){
        // Only the first matching user is used. Found and not-found both answer 200; the success
        // flag tells them apart.
        List<User> users = userManager.getByFilter("username#EQUAL#" + username);
        if(users.size() > 0){
            User user = users.get(0);
            // A missing level is set to UNCLASSIFIED_LEVEL on the returned user object, so callers
            // always receive a level for an existing user.
            if(StringUtil.isEmpty(user.getClassifiedLevel())) user.setClassifiedLevel(ClassifiedLevel.UNCLASSIFIED_LEVEL);
            return new ResponseBean(200, true, "获取用户密级成功", user.getClassifiedLevel());
        }
        return new ResponseBean(200, false, "该用户不存在!", "");
    }

    @RequestMapping(value = "/user/quota", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getUserQuota(){
        // No valid login token answers 500 before any storage call is made.
        if(!JWTHelper.getLoginUser().isSuccess()){
            return new ResponseBean(500, false, "没有发现令牌", null);
        }

        String username = JWTHelper.getLoginUser().getUser().getUsername();

        SugonStorageHelper.QuotaResult userQuota = sugonStorageHelper.getUserQuota(username);
        JSONObject result = new JSONObject();
        // A quota is reported only when the result is non-null, errNo is 0 and at least one quota
        // exists, and then only the first entry counts. For example, errNo 3 falls through to
        // used=0, total=0, still with success true.
        if (userQuota != null && userQuota.getErrNo().intValue() == 0) {
            List<SugonStorageHelper.UserQuota> quotas = userQuota.getResult().getQuotas();
            if (quotas.size() > 0) {
                result.put("used", quotas.get(0).getUsed());
                result.put("total",quotas.get(0).getTotal());
                return new ResponseBean(200, true, "获取个人存储配额成功", result);
            }
        }
        result.put("used",0);
        result.put("total",0);
        return new ResponseBean(200, true, "暂无配额", result);
    }

    @RequestMapping(value = "/user/secretlevel", produces = "application/json", method = RequestMethod.GET)
    public PageBean<JSONObject> getAllUserSecretLevel(Integer no, Integer size){
        PageInput pageInput = new PageInput();
        pageInput.setPage(no == null ? 0 : no);
        pageInput.setRows(size == null ? 10 : size);
        pageInput.setOrder(Sort.Direction.DESC);
        pageInput.setSort("username");

        PageBean<User> byPageFilter = userManager.getByPageFilter(pageInput, new ArrayList<>(), "classifiedLevel#NOT_NULL#");
        JSONArray result = new JSONArray();
        // Each user is reduced to a JSON object holding just username and classifiedLevel, and the
        // paging figures are copied unchanged from the user page.
        for (User datum : byPageFilter.getData()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", datum.getUsername());
            jsonObject.put("classifiedLevel", datum.getClassifiedLevel());
            result.add(jsonObject);
        }
        PageBean<JSONObject> pageBean = new PageBean<>();
        pageBean.setTotalPage(byPageFilter.getTotalPage());
        pageBean.setRows(byPageFilter.getRows());
        pageBean.setTotal(byPageFilter.getTotal());
        pageBean.setPage(byPageFilter.getPage());
        pageBean.setData(result.toList(JSONObject.class, new JSONReader.Feature[0]));
        return pageBean;
    }

    @RequestMapping(value = "/message", produces = "application/json", method = RequestMethod.POST)
    public ResponseBean sendMessage(@RequestBody JSONObject request){
        LOGGER.info("接收到参数:{}", request.toString());
        // Dispatches on type; an unknown type sends nothing but still answers 200 success.
        String type = request.getString("type");

        if("job_performance_notify".equals(type)){
            String uid = request.getString("uid");
            // The uid is matched against usernames. When nobody matches, the request answers 500
            // and nothing is sent.
            List<User> users = userManager.getByFilter("username#EQUAL#" + uid);
            if(users.isEmpty()) {
                LOGGER.info("发送失败，未找到");
                return new ResponseBean(500, false, "未找到当前用户", null);
            }
            users.stream().filter(Objects::nonNull)
                    .forEach(user -> {
                        // currTimes must be present, since it is unboxed in the comparison below.
                        Integer currTimes = request.getInteger("currTimes");
                        Integer killThreshold = request.getInteger("killThreshold");
                        String jobId = request.getString("jobId");
                        String jobName = request.getString("jobName");
                        String currNodeUtilization = request.getString("currNodeUtilization");
                        String threshold = request.getString("threshold");
                        // For example, jobId J1 with currTimes 2 gives the title
                        // "作业：J1利用率过低第2次提醒".
                        String title = String.format("作业：%s利用率过低第%d次提醒", jobId, currTimes);
                        List<User> report = new ArrayList<>();
                        // From the second reminder on, systemAdmin is added to the recipients. For
                        // example, currTimes 1 notifies only the job's user, while currTimes 2
                        // notifies systemAdmin and the user.
                        if(currTimes > 1) {
                            List<User> systemAdmin = userManager.getByFilter("username#EQUAL#systemAdmin");
                            report.addAll(systemAdmin);
                        }

                        // Integer.equals compares by value. When the count reaches killThreshold,
                        // say 3 of 3, the reminder title is replaced by the cancellation notice.
                        if(currTimes.equals(killThreshold)){
                            title = String.format("作业取消提醒，作业: %s 已取消", jobId);
                        }
                        LOGGER.info("job_performance_notify为{}发送通知成功", user.getUsername());
                        report.add(user);
                        // The seven message arguments are passed in a fixed order, which
                        // MessageBuilder's format for this type must match.
                        MessageBuilder.MESSAGE(type)
                                .setTitleFormat(title)
                                .setMessageFormat(user.getUsername(), jobId, jobName, currNodeUtilization, threshold, currTimes, killThreshold)
                                .report(report);
                    });


        }else if("data_expire_notify".equals(type)){
            // Each expire entry carries a user and a path array, and each entry produces its own
            // message.
            JSONArray expire = request.getJSONArray("expire");
            for (int i = 0; i < expire.size(); i++) {
                JSONObject obj = expire.getJSONObject(i);
                String userName = obj.getString("user");
                List<User> users = userManager.getByFilter("username#EQUAL#" + userName);
                JSONArray pathArray = obj.getJSONArray("path");
                StringBuilder sb = new StringBuilder();

                // Every path gets a trailing semicolon, so ["/a", "/b"] becomes "/a;/b;".
                for(int pathIndex = 0; pathIndex < pathArray.size(); pathIndex++){
                    String path = pathArray.getString(pathIndex);
                    sb.append(path).append(";");
                }
                LOGGER.info("data_expire_notify发送通知成功");
                // report is called even when the lookup finds no user.
                MessageBuilder.MESSAGE(type)
                        .setTitle("数据过期提醒")
                        .setMessageFormat(sb.toString())
                        .report(users);
            }
        }

        return new ResponseBean(200, true, "发送消息成功", null);
    }
}
