/*
 * Serves external clients under /external with the caller's applications and the data needed to
 * launch them. appList merges two per-user link tables into one JSON array, resolving CAD entries
 * through RdApp and CAE entries through CaeApp. releaseApp and openApp both resolve an RdApp by id
 * and then its WiseServer. releaseApp logs into WiseOS in manage mode and publishes the app, while
 * openApp only returns connection details. Every endpoint answers 401 unless JWTHelper yields a
 * logged-in user.
 */
package com.norvalio.external.rest;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.rest.ResponseBean;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/external")
@RestController
public class SkyShipApi {
    @Autowired
    private UserCaeAppManager userCaeAppManager;
    @Autowired
    private CaeAppManager caeAppManager;
    @Autowired
    private UserAppManager userAppManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Autowired
    private WiseOSHelper wiseOSHelper;
    @Autowired
    private RdAppManager rdAppManager;

    /**
     * The output lists all CAD apps first, then all CAE apps, each in the order the managers
     * return the links. Both kinds share one shape (appId, appUrl, appType, code, name, iconType,
     * iconPath), and iconType tells whether iconPath holds base64 data or a URL.
     */
    @RequestMapping(value = "/app/list", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean appList() {
        if (JWTHelper.getLoginUser() != null) {
            User user = JWTHelper.getLoginUser().getUser();
            if (user != null) {
                JSONArray jsonArray = new JSONArray();
                //查询Cad应用
                List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#"+user.getId());
                for (UserApp userApp:userApps){
                    RdApp rdApp = rdAppManager.getById(userApp.getAppId());
                    JSONObject cad = new JSONObject();
                    cad.put("appId",rdApp.getId());
                    // CAD entries get an empty appUrl, and their code repeats the app name.
                    cad.put("appUrl","");
                    cad.put("appType","cad");
                    cad.put("code",rdApp.getName());
                    cad.put("name",rdApp.getName());
                    cad.put("iconType","base64");
                    cad.put("iconPath",rdApp.getIconBase64());
                    jsonArray.add(cad);
                }
                //查询Cae应用
                List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("userId#EQUAL#"+user.getId());
                for (UserCaeApp userCaeApp:userCaeApps){
                    CaeApp caeApp = caeAppManager.getById(userCaeApp.getAppId());
                    JSONObject cae = new JSONObject();
                    cae.put("appId",caeApp.getId());
                    cae.put("appUrl",caeApp.getAppUrl());
                    cae.put("appType","cae");
                    cae.put("code",caeApp.getCode());
                    cae.put("name",caeApp.getName());
                    cae.put("iconType","url");
                    cae.put("iconPath",caeApp.getIconPath());
                    jsonArray.add(cae);
                }
                return new ResponseBean(200, true, "获取用户应用成功", jsonArray);
            }
        }
        return new ResponseBean(401, false, "Unauthorized", "");
    }

    @RequestMapping(value = "/app/release/{appId}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean releaseApp(@PathVariable("appId") String appId) {
        if (JWTHelper.getLoginUser() != null) {
            User user = JWTHelper.getLoginUser().getUser();
            if (user != null) {
                RdApp rdApp = rdAppManager.getById(appId);
                WiseServer wiseServer = wiseServerManager.getById(rdApp.getWiseServerId());
                //登录WiseOS
                WiseOSHelper.LoginBean bean = wiseOSHelper.loginWiseOS(AccessMode.MANAGE,wiseServer, user.getUsername(),
                        user.getPlatpwd());
                // A failed login returns success=false under code 200 rather than an error code.
                // Otherwise the WiseOS atoken is used for the release call, and its result is
                // returned as-is.
                if(bean==null){
                    return new ResponseBean(200, false, "查询失败", "");
                }
                String token = bean.getAtoken();
                //发布应用
                WiseOSHelper.NomalResult result = wiseOSHelper.releaseApp(AccessMode.MANAGE,wiseServer,token,user, rdApp);
                return new ResponseBean(200, true, "complete",  result);
            }
        }
        return new ResponseBean(401, false, "Unauthorized", "");
    }

    @RequestMapping(value = "/app/rdc/{appId}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean openApp(@PathVariable("appId") String appId) {
        if (JWTHelper.getLoginUser() != null) {
            User user = JWTHelper.getLoginUser().getUser();
            if (user != null) {
                RdApp rdApp = rdAppManager.getById(appId);
                WiseServer wiseServer = wiseServerManager.getById(rdApp.getWiseServerId());
                JSONObject result = new JSONObject();
                result.put("addr",wiseServer.getAddress().replace("https://","").replace("http://",""));
                // The client receives the username, the platform password and the app's remote id
                // so it can sign in to the WiseServer itself. No WiseOS call is made in this
                // method.
                result.put("user",user.getUsername());
                result.put("pass",user.getPlatpwd());
                result.put("app",rdApp.getRemoteId());
                // cloudAddr is a fixed value and arg is always empty, whatever the app.
                result.put("cloudAddr","cax.platform.example");
                result.put("userId",user.getId());
                result.put("arg","");
                return new ResponseBean(200, true, "complete", result);
            }
        }
        return new ResponseBean(401, false, "Unauthorized", "");
    }
}
