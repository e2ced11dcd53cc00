/*
 * Exposes two authenticated JSON endpoints under /api/job. One reports the status and output path
 * of a stored job owned by the caller. The other logs the caller into the first configured cloud
 * with their platform credentials and forwards a job submission there. Both read the caller from
 * JWTHelper and answer 401 when either the login or its user is absent.
 */
package com.norvalio.external.rest;

import com.alibaba.fastjson2.JSONObject;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.paracloud.ParaJob;
import com.norvalio.main.graphql.input.CriteriaEnmu;
import com.norvalio.main.graphql.input.Filter;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.paracloud.ParaJobManager;
import com.norvalio.main.rest.ResponseBean;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.NewParaOSHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/job")
@RestController
public class JobApi {
    @Autowired
    private ParaJobManager paraJobManager;
    @Autowired
    private NewParaOSHelper newParaOSHelper;
    @Autowired
    private ParaCloudManager paraCloudManager;

    /**
     * Looks up jobs by exact jobId and uses only the first match, whose uid must equal the
     * caller's username. A missing job and a job owned by someone else both get the same 500 "not
     * found" reply. For example, user alice asking for a job whose uid is bob gets 500.
     */
    @RequestMapping(value = "/{jobId}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean jobStatus(@PathVariable("jobId") String jobId) {
        if (JWTHelper.getLoginUser() != null) {
            User user = JWTHelper.getLoginUser().getUser();
            if (user != null) {
                List<ParaJob> paraJobs = paraJobManager.getByFilter(new Filter("jobId", jobId, CriteriaEnmu.EQUAL));
                JSONObject result = new JSONObject();
                if(paraJobs.size()>0 && user.getUsername().equals(paraJobs.get(0).getUid())){
                    ParaJob paraJob = paraJobs.get(0);
                    result.put("jobStatus",paraJob.getJobStatus());
                    result.put("outPutPath",paraJob.getOutPutPath());
                    return new ResponseBean(200, true, "获取作业成功", result);

                }else{
                    return new ResponseBean(500, false, "找不到作业", null);
                }
            }
        }
        return new ResponseBean(401, false, "Unauthorized", "");
    }

    /**
     * The request body is passed through as raw JSON to submitJob rather than bound to
     * JobSubmitVO, so its field names are whatever the client sends. Only the first ParaCloud
     * returned by findAll is used, and with none configured the reply is 500.
     */
    @RequestMapping(value = "/submit", produces = "application/json", method = RequestMethod.POST)
    public ResponseBean jobSubmit(@RequestBody JSONObject jobSubmitVO) {
        if (JWTHelper.getLoginUser() != null) {
            User user = JWTHelper.getLoginUser().getUser();
            if (user != null) {
                List<ParaCloud> all = paraCloudManager.findAll();
                if(all.size()>0){
                    ParaCloud paraCloud = all.get(0);
                    //登录ParaOS
                    NewParaOSHelper.LoginBean loginBean = newParaOSHelper.loginParaOS(paraCloud, user.getUsername(),
                            user.getPlatpwd());
                    //提交作业
                    JSONObject jsonObject = newParaOSHelper.submitJob(paraCloud, loginBean.getToken(), jobSubmitVO);
                    // A null result from submitJob is treated as failure, and any non-null object
                    // is returned to the client unchanged as the submission result.
                    if(jsonObject!=null){
                        return new ResponseBean(200, true, "提交成功", jsonObject);
                    }else{
                        return new ResponseBean(500, false, "提交作业失败", null);
                    }
                }else{
                    return new ResponseBean(500, false, "未配置云平台", null);
                }
            }
        }
        return new ResponseBean(401, false, "Unauthorized", "");
    }
}
