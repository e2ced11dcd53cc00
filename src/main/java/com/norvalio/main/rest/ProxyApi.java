/*
 * Answers a token check: GET /api/proxy/auth reads the token query parameter and returns an empty
 * 200 when either of two verifications accepts it, otherwise an empty 403.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.TokenUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/proxy")
@RestController
public class ProxyApi {
    private static final Logger logger = LoggerFactory.getLogger(ProxyApi.class);
    @RequestMapping(value = "/auth", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity rdProxyAuth(@RequestParam("token") String token) {
        logger.info("run rdproxy auth ....");
        // The JWT result counts only when it yields a non-null user and also reports success; if
        // either is missing, the token goes on to the second check instead of being rejected.
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser(token);
        User user = verifResult.getUser();
        if (user != null) {
            if (verifResult.isSuccess()) {
                return new ResponseEntity(HttpStatus.OK);
            }
        }
        // Fall back to WiseOS token verification
        boolean result = TokenUtil.verifyWiseOSToken(token);
        if (result) {
            return new ResponseEntity(HttpStatus.OK);
        }
        else {
           // The body is empty in both outcomes, so callers decide from the status code alone.
           return new ResponseEntity(HttpStatus.FORBIDDEN);
        }
    }
}
