/*
 * Handles ukey certificate login for the web client under /api/ca. A client first calls /random
 * for a 10-digit challenge, which is kept in a shared in-memory set. It then signs the challenge
 * and posts certificate, challenge and signature to /valid, which accepts each issued challenge
 * once and asks UserService to verify the signature and find the user. Other endpoints return
 * canned device replies, pass a certificate to a native verifier, or run a main-database sync job.
 */
package com.norvalio.main.rest;

import com.alibaba.fastjson2.JSONObject;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.center.user.UserService;
import com.norvalio.main.utils.MainDataBaseHelper;
import com.norvalio.main.utils.StringUtil;

import comjni.NativeComJNI;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * ukey相关api
 * <p>
 * 实现ukey用户web端登录
 */
@RequestMapping("/api/ca")
@RestController
public class UKeyRestApi {
    private final Logger logger = LoggerFactory.getLogger(UKeyRestApi.class);
    /** Random values handed out by /random and not yet used by /valid. */
    private static final Set<String> ISSUED_RANDOMS = ConcurrentHashMap.newKeySet();
    @Autowired
    private UserService userService;
    @Autowired
    private MainDataBaseHelper mainDataBaseHelper;

    @RequestMapping(value = "/test", produces = "application/json", method = RequestMethod.POST)
    public String test(@RequestBody String body) throws UnsupportedEncodingException {
        // The body may arrive form-encoded with a ukeyjsondata= prefix; removing the prefix leaves
        // the JSON text.
        JSONObject request = JSONObject.parseObject(body.replace("ukeyjsondata=", ""));
        String methodName = request.getString("methodName");
        JSONObject result = new JSONObject();
        // Each device method name gets a fixed answer. For example, concat yields the Base64 of
        // param1's UTF-8 bytes, so alice becomes YWxpY2U=. Unknown names get an empty string.
        if ("EnumDev".equals(methodName)) {
            result.put("value", "1&2");
        } else if ("CheckDev".equals(methodName)) {
            result.put("value", "0");
        } else if ("VgetnameFirst".equals(methodName)) {
            result.put("value", "#");
        } else if ("concat".equals(methodName)) {
            String username = request.getString("param1");
            String s = Base64.toBase64String(username.getBytes("utf-8"));
            result.put("value", s);
        } else if ("Vgetname".equals(methodName)) {
            result.put("value", "hpcuser");
        } else {
            return "";
        }
        return result.toJSONString();
    }


    @RequestMapping(value = "/checking", produces = "application/json", method = RequestMethod.POST)
    public ResponseBean checking(@RequestBody JSONObject jsonObject) {

        String cert = jsonObject.getString("cert");
        String signedData = jsonObject.getString("signedData");

        logger.info("ca验证cert:{},signedData:{}", cert, signedData);

        if (StringUtil.isEmpty(cert) || StringUtil.isEmpty(signedData)) {
            return new ResponseBean(500, false, "参数不正确", null);
        }
        // The native call fills this 1024-byte buffer with the name taken from the certificate,
        // and that name is only logged.
        byte[] userName = new byte[1024];
        NativeComJNI nativeComJNI = new NativeComJNI();
        nativeComJNI.VerifyCert(2, cert, userName);
        String userNameStr = new String(userName);

        logger.info("ca验证 userNameStr:{}", userNameStr);

        return new ResponseBean(500, false, "参数不正确", null);
    }

    @RequestMapping(value = "/random", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean random() {
        // SecureRandom makes the challenge unpredictable. Ten separate digits 0-9 give 10^10
        // possible values, and leading zeros are kept because the value stays a string.
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int randomNumber = random.nextInt(10);
            sb.append(randomNumber);
        }
        String randomNumbers = sb.toString();
        System.out.println("随机生成的只包含数字的10位数为: " + randomNumbers);
        // Registering the value here is what lets /valid accept it later; an entry leaves the set
        // only when /valid consumes it.
        ISSUED_RANDOMS.add(randomNumbers);
        return new ResponseBean(200, true, "获取随机数成功", randomNumbers);
    }

    /**
     * 验证cert和signedData
     */
    @RequestMapping(value = "/valid", produces = "application/json", method = RequestMethod.POST)
    @ResponseBody
    public ResponseBean valid(@RequestBody JSONObject jsonObject) {

        String cert = jsonObject.getString("cert");
        String randomData = jsonObject.getString("randomData");
        String signedData = jsonObject.getString("signedData");

        if (StringUtil.isNotEmpty(cert) && StringUtil.isNotEmpty(randomData) && StringUtil.isNotEmpty(signedData)) {
            // remove returns true only for a value that was issued and not yet used, so each
            // challenge validates once. It is removed before caValid runs, so a failed signature
            // also uses it up and the client must fetch a new one.
            User user = ISSUED_RANDOMS.remove(randomData) ? userService.caValid(cert, signedData, randomData) : null;
            if (user != null) {
                JSONObject result = new JSONObject();
                result.put("username", user.getUsername());
                // On success, the client receives the stored platform password together with the
                // username.
                result.put("platpwd", user.getPlatpwd());
                return new ResponseBean(200, true, "验证成功", result);
            }
            return new ResponseBean(500, false, "未找到用户", "");
        }
        return new ResponseBean(500, false, "参数错误", "");
    }

    @RequestMapping(value = "/testmain", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean testmain() {
        // The sync job is called directly, and the response is sent after that call returns.
        mainDataBaseHelper.syncMainDataBaseJob();
        return new ResponseBean(200, true, "获取随机数成功", null);
    }
}
