package com.norvalio.main.utils;

import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.setting.SystemConfig;

import graphql.kickstart.execution.subscriptions.SubscriptionSession;
import graphql.kickstart.execution.subscriptions.apollo.ApolloSubscriptionConnectionListener;
import graphql.kickstart.execution.subscriptions.apollo.OperationMessage;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Login token: a JWT (HMAC-SHA256, key from app.jwt.secret, user id as subject, expiry from
 * app.jwt.expire seconds). The token is also stored on the User, so a token that was replaced by a
 * newer login or cleared (password reset, TokenCheck) is refused.
 */
@Component
public class JWTHelper {

    /** Request header, and key of the /subscriptions connection_init payload, carrying the token. */
    public static final String TOKEN_HEADER = "PARA_ATOKEN";

    /** Token of a subscription being started on this thread (no HTTP request is bound there). */
    private static final ThreadLocal<String> SUBSCRIPTION_TOKEN = new ThreadLocal<>();

    @NacosValue(value = "${app.jwt.secret}", autoRefreshed = true)
    public String secret;

    private static Algorithm algorithm() {
        return Algorithm.HMAC256(SpringContextHelper.getBean(JWTHelper.class).secret);
    }

    /**
     * Makes a token for the user and stores it with its expiry (millis) on the passed User; the
     * caller saves the user.
     */
    public static String createToken(User user) {
        long now = System.currentTimeMillis();
        Date expiresAt = new Date(now + SpringContextHelper.getBean(SystemConfig.class).getJwtExpire() * 1000L);
        String token = JWT.create()
                .withJWTId(UUID.randomUUID().toString())
                .withSubject(user.getId())
                .withClaim("username", user.getUsername())
                .withIssuedAt(new Date(now))
                .withExpiresAt(expiresAt)
                .sign(algorithm());
        user.setToken(token);
        user.setExpireTime(expiresAt.getTime());
        return token;
    }

    public static VerifResult verifyToken(String token) {
        if (token == null || token.isEmpty()) {
            return new VerifResult(false, 401, "未登录，请先登录！", null);
        }
        DecodedJWT jwt;
        try {
            jwt = JWT.require(algorithm()).build().verify(token);
        } catch (TokenExpiredException e) {
            return new VerifResult(false, 401, "登录已过期，请重新登录！", null);
        } catch (JWTVerificationException e) {
            return new VerifResult(false, 401, "无效的登录凭证！", null);
        }
        User user = SpringContextHelper.getBean(UserManager.class).getById(jwt.getSubject());
        if (user == null || !token.equals(user.getToken())) {
            return new VerifResult(false, 401, "登录已失效，请重新登录！", null);
        }
        return new VerifResult(true, 200, "验证成功", user);
    }

    /** User of the current request (or of the subscription being started on this thread). */
    public static VerifResult getLoginUser() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return getLoginUser(((ServletRequestAttributes) attributes).getRequest());
        }
        String token = SUBSCRIPTION_TOKEN.get();
        SUBSCRIPTION_TOKEN.remove();
        if (token != null) {
            return verifyToken(token);
        }
        return new VerifResult(false, 401, "未登录，请先登录！", null);
    }

    public static VerifResult getLoginUser(HttpServletRequest request) {
        return verifyToken(getTokenFromReq(request));
    }

    public static VerifResult getLoginUser(String token) {
        return verifyToken(token);
    }

    /** Whether the current request's token is the token of the user of this id. */
    public static boolean isLoginUser(String userId) {
        User user = getLoginUser().getUser();
        return user != null && user.getId().equals(userId);
    }

    public static String getTokenFromReq(HttpServletRequest request) {
        return request == null ? null : request.getHeader(TOKEN_HEADER);
    }

    public static class VerifResult {
        private final boolean success;
        private final int code;
        private final String message;
        private final User user;

        public VerifResult(boolean success, int code, String message, User user) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.user = user;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public User getUser() {
            return user;
        }
    }

    /**
     * /subscriptions: keeps the token of the connection_init payload on the session and hands it to
     * the operation that a start message runs on the same thread.
     */
    @Component
    public static class SubscriptionTokenListener implements ApolloSubscriptionConnectionListener {
        @Override
        public void onConnect(SubscriptionSession session, OperationMessage message) {
            if (message.getPayload() instanceof Map) {
                Object token = ((Map<?, ?>) message.getPayload()).get(TOKEN_HEADER);
                if (token != null) {
                    session.getUserProperties().put(TOKEN_HEADER, token.toString());
                }
            }
        }

        @Override
        public void onStart(SubscriptionSession session, OperationMessage message) {
            Object token = session.getUserProperties().get(TOKEN_HEADER);
            if (token != null) {
                SUBSCRIPTION_TOKEN.set(token.toString());
            } else {
                SUBSCRIPTION_TOKEN.remove();
            }
        }
    }
}
