/*
 * Serves one-time passwords and application listings. generateOtp replaces any stored OTP for the
 * logged-in user with a new one. verifyOtp consumes a matching OTP by deleting it and returns that
 * user's name and Base64-encoded platform password, so each OTP verifies once. publishApp reads
 * app.json from the classpath and splits its entries into cad and cae lists, adding icons from
 * stored app records. getJobLog logs in to the first configured ParaCloud with that record's
 * stored credentials and forwards the paging and filter arguments to its log query.
 */
package com.norvalio.main.rest;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.paracloud.UserOtp;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.paracloud.UserOtpManager;
import com.norvalio.main.utils.Base64Utils;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.NewParaOSHelper;
import com.norvalio.main.utils.OtpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/api/paracloud")
@RestController
public class ParaCloudApi {

    private static final Logger logger = LoggerFactory.getLogger(ParaCloudApi.class);

    @Autowired
    private UserOtpManager userOtpManager;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private CaeAppManager caeAppManager;

    @Autowired
    private ParaCloudManager paraCloudManager;

    @Autowired
    private NewParaOSHelper newParaOSHelper;

    /**
     * Only the user the request is authenticated as may generate an OTP for this id; anyone else
     * gets 401. Existing OTPs are deleted first, so the user is left with just the new one.
     */
    @RequestMapping(value = "/otp/{userId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean generateOtp(@PathVariable("userId") String userId) {
        logger.info("generateUserOtp ....");
        if (!JWTHelper.isLoginUser(userId)) {
            return new ResponseBean(401, false, "Unauthorized", "");
        }
        //需要先删除原来的otp
        List<UserOtp> userOtps = userOtpManager.getByFilter("userId#EQUAL#" + userId);
        if (userOtps.size() > 0) {
            userOtpManager.deleteAll(userOtps);
        }
        UserOtp userOtp = new UserOtp();
        userOtp.setUserId(userId);
        // The user id is passed as both arguments to generateMyTOTP, and the creation time is
        // stored in epoch milliseconds.
        userOtp.setOtp(OtpUtils.generateMyTOTP(userId, userId));
        userOtp.setCreateTime(System.currentTimeMillis());
        userOtp = userOtpManager.saveOrUpdate(userOtp);
        return new ResponseBean(200, true, "OTP 生成成功!", userOtp);
    }


    /**
     * Response body for a successful verification. It has no no-argument constructor, so it is
     * built in code rather than bound from a request.
     */
    public static class UserInfo {
        private String username;
        private String password;

        public UserInfo(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }


    }

    /**
     * Unlike generateOtp, this method makes no JWTHelper check of its own. All rows matching the
     * OTP are deleted, and the user of the first row is returned. No match gives success false
     * with code 200.
     */
    @GetMapping("/verify/{otp}")
    @ResponseBody
    public ResponseBean verifyOtp(@PathVariable(value = "otp") String otp) throws Exception {
        List<UserOtp> userOtps = userOtpManager.getByFilter("otp#EQUAL#" + otp);
        if (userOtps.size() > 0) {
            String userId = userOtps.get(0).getUserId();
            userOtpManager.deleteAll(userOtps);
            User user = userManager.getById(userId);
            // The platform password is returned as Base64 of its UTF-8 bytes.
            return new ResponseBean(200, true, "OTP认证成功！", new UserInfo(user.getUsername(), Base64Utils.encode(user.getPlatpwd().getBytes("UTF-8"))));
        }
        return new ResponseBean(200, false, "OTP认证失败！", null);
    }

    /**
     * If reading app.json throws an IOException, the stack trace is printed and the method returns
     * null instead of a ResponseBean.
     */
    @RequestMapping(value = "/publish/cae", produces = "application/json", method = RequestMethod.GET)
    @AuditLog(description = "query SQL 查询接口", type = "login")
    @ResponseBody
    public ResponseBean publishApp() {
        try {
            List<ParaCloud> all = this.paraCloudManager.findAll();
            String paraCloudAddress = "";
            if (all.size() > 0) {
                paraCloudAddress = all.get(0).getAddress();
            }
            Resource resource = new ClassPathResource("app.json");
            InputStream inputStream = resource.getInputStream();
            byte[] bytes = FileCopyUtils.copyToByteArray(inputStream);
            String appConfig = new String(bytes, StandardCharsets.UTF_8);

            // app.json must be a JSON array of objects with appType, appName, appVersion and no
            // fields. Entries whose appType is neither cad nor cae appear in neither list.
            JSONArray jsonArray = JSONArray.parseArray(appConfig, new JSONReader.Feature[0]);

            JSONArray cadArray = new JSONArray();
            JSONArray caeArray = new JSONArray();
            JSONObject result = new JSONObject();

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String appType = jsonObject.getString("appType");
                String appName = jsonObject.getString("appName");
                String appVersion = jsonObject.getString("appVersion");
                Integer no = jsonObject.getInteger("no");
                JSONObject currentJson = new JSONObject();
                currentJson.put("no", no);
                currentJson.put("appType", appType);
                currentJson.put("appName", appName);
                currentJson.put("appVersion", appVersion);
                // cad icons are built as a PNG data URI from the RdApp's Base64 icon, while cae
                // icons use the CaeApp's stored icon path as is. An entry with no app of the same
                // name is kept without an icon.
                if (appType.equals("cad")) {
                    List<RdApp> rdApps = rdAppManager.getByFilter("name#EQUAL#" + appName);
                    if (rdApps.size() > 0) {
                        currentJson.put("icon", "data:image/png;base64," + rdApps.get(0).getIconBase64());
                    }
                    cadArray.add(currentJson);
                }
                if (appType.equals("cae")) {
                    List<CaeApp> caeApps = caeAppManager.getByFilter("name#EQUAL#" + appName);
                    if (caeApps.size() > 0) {
                        currentJson.put("icon", caeApps.get(0).getIconPath());

                    }
                    caeArray.add(currentJson);

                }

            }

            result.put("cae", caeArray);
            result.put("cad", cadArray);
            return new ResponseBean(200, true, "成功", result);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when there is no logged-in user or no ParaCloud is configured. The ParaCloud
     * login runs on every call with the stored account, not the caller's, and its token is used at
     * once for the log query.
     */
    @RequestMapping(value = "/job/log", produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public NewParaOSHelper.JobLogResult getJobLog(Integer size, Integer page, String startTime, String endTime, String filter) {
        if (JWTHelper.getLoginUser() != null) {
            User user = JWTHelper.getLoginUser().getUser();
            if (user != null) {
                List<ParaCloud> all = this.paraCloudManager.findAll();
                if (all.size() > 0) {
                    ParaCloud paraCloud = all.get(0);
                    NewParaOSHelper.LoginBean loginBean = newParaOSHelper.loginParaOS(paraCloud, paraCloud.getUsername(),paraCloud.getPassword());
                    return newParaOSHelper.queryLog(paraCloud, loginBean.getToken(), page, size, startTime, endTime, filter);
                }
            }
        }
        return null;
    }

    public ResponseBean paraOPT() {
        return new ResponseBean(200, true, "成功", null);
    }


}
