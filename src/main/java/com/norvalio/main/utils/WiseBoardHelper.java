/*
 * Posts a username and password as JSON to the configured WiseBoard login URL through HttpUtils
 * and maps the JSON answer onto LoginResult and LoginData; a failed call is logged and turned into
 * null.
 */
package com.norvalio.main.utils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvalio.main.setting.SystemConfig;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Logs platform users into WiseBoard (norvalio.wiseboard): POST {address}/api/login with JSON
 * {"username","password"}, answer {"success","msg","data":{"token"}}.
 */
@Component
public class WiseBoardHelper {

    private static final Logger logger = LoggerFactory.getLogger(WiseBoardHelper.class);
    private static final String LOGIN_FORMAT = "%s/api/login";

    @Autowired
    private SystemConfig systemConfig;

    private HttpUtils httpUtils = new HttpUtils();

    /**
     * Returns the login answer, or null when the call fails.
     */
    public LoginResult login(String username, String password) {
        // Outside the try, so a missing address setting raises rather than returning null.
        String address = systemConfig.getWiseboard_address();
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        String url = httpUtils.schemaWrapper(String.format(LOGIN_FORMAT, address));
        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        try {
            // The map body is sent as JSON; error statuses and unreachable hosts throw and land in
            // the catch.
            return httpUtils.getRestTemplateInstance(url).postForObject(url, body, LoginResult.class);
        } catch (Exception e) {
            logger.error("WiseBoard 用户 {} 登录失败：{}", username, e.getMessage());
            return null;
        }
    }

    /**
     * Unknown fields in the answer are ignored, so only success, msg and data.token are read.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoginResult {
        private boolean success;
        private String msg;
        private LoginData data;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoginData {
        private String token;
    }
}
