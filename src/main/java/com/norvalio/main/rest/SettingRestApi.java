/*
 * Serves read-only configuration over HTTP under /api/setting: the editor URL, transfer address
 * and WiseBoard base address come from SystemConfig, setting rows from SettingManager and site
 * profiles from ProfileManager. The version endpoint reads the name of the jar or directory this
 * class was loaded from. The WiseBoard endpoint logs the current user in with stored credentials
 * and, on success, returns an embedded task page address carrying the session token.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.operation.Profile;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.operation.ProfileManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.WiseBoardHelper;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 一些基础配置api
 *
 */
@RequestMapping("/api/setting")
@RestController
public class SettingRestApi {
    private Logger logger = LoggerFactory.getLogger(SettingRestApi.class);
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private SettingManager settingManager;
    @Autowired
    private WiseBoardHelper wiseBoardHelper;
    @Autowired
    private ProfileManager profileManager;

    @RequestMapping(value = "/editor", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getEditorUrl() {
        return new ResponseBean(200, true, "complete", systemConfig.getEditorUrl());
    }

    @RequestMapping(value = "/configs/{keys}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean getSystemSetting(@PathVariable("keys") String keys) {
        // The path segment is appended unchanged after the pkey#IN# operator, so the key list must
        // use whatever separator SettingManager's filter parser accepts for IN.
        List<Setting> settings = settingManager.getByFilter("pkey#IN#" + keys);
        return new ResponseBean(200, true, "complete", settings);
    }

    /**
     * 以运行包文件名中最后一个"@"与"."之间的部分作为版本号，以目录方式运行时返回dev
     */
    @RequestMapping(value = "/version", produces = "application/json", method = RequestMethod.GET)
    public String getSystemVersion(){
        // This is the location of the code source: a classes directory when run unpacked, or the
        // archive file when run from a package.
        String path = SettingRestApi.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        File target = new File(path);
        if(target.isDirectory()){
            return "dev";
        }else{
            String name = target.getName();
            int begin = name.lastIndexOf("@") + 1;
            int end = name.lastIndexOf(".");
            // When no dot follows the @, as in app@v1 where lastIndexOf returns -1, the version
            // runs to the end of the name and gives v1.
            if(end < begin){
                end = name.length();
            }
            return name.substring(begin,end);
        }
    }

    @RequestMapping(value = "/transfer", produces = "application/json", method = RequestMethod.GET)
    public String getTransferFormat() {
        return systemConfig.getInnerTransferAddress();
    }

    @RequestMapping(value = "/wiseboard", produces = "application/json", method = RequestMethod.GET)
    public String getWiseBoardAddress() {
        User user = JWTHelper.getLoginUser().getUser();
        // The login result may be null or carry no data; in that case the plain base address is
        // returned without the task path or token.
        WiseBoardHelper.LoginResult login = wiseBoardHelper.login(user.getUsername(), user.getPlatpwd());
        String address = systemConfig.getWiseboard_address();
        // Normalising the base means the relative task path is appended after exactly one slash.
        if (!address.endsWith("/")) {
            address += "/";
        }
        if (login != null && login.getData() != null) {
            address += "cloud/Mytask?embed=norvalio";
        }
        // With a base of h/ and a successful login, the result is
        // h/cloud/Mytask?embed=norvalio&token=T, where T is the token from the login data.
        if (login != null && login.getData() != null) {
            return address + "&token=" + login.getData().getToken();
        }
        return address;
    }

    @RequestMapping(value = "/profile/{domain}", produces = "application/json", method = RequestMethod.GET)
    public Profile getProfile(@PathVariable("domain") String domain) {
        List<Profile> profiles = profileManager.findAll();
        Profile target = null;
        for (Profile p : profiles) {
            // The first default profile becomes the fallback and skips the domain check; later
            // default profiles are tested against the domain like any other.
            if (target == null && p.getDefaul()) {
                target = p;
                continue;
            }
            // A profile matches when its address occurs anywhere in the requested domain, and each
            // later match overwrites the earlier one. With default A and B at b.com, domain
            // x.b.com returns B. Null is returned only when there is no default profile and no
            // match.
            if (domain.indexOf(p.getAddress()) > -1) {
                target = p;
            }
        }
        return target;
    }

    @RequestMapping(value = "/domain/resources/{hostname}", produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public ResponseBean getDomainProfileResources(@PathVariable("hostname") String hostname,
                                                  HttpServletRequest request, HttpServletResponse response) {
        // None of the parameters are read; every call gets a 200 success bean with an empty
        // message and empty data.
        return new ResponseBean(200, true, "", "");
    }

}
