/*
 * Writes an audit line to the logger named Audit for each call to a method annotated with
 * AuditLog. The around advice fills an Audit with the annotation's type and description, time,
 * client IP, user, run time, the call's arguments and the response message, then logs it. When the
 * call throws, the after-throwing advice logs its own entry with run time -1 and the exception
 * text. The user comes from JWTHelper's login user, read before the call for logout and after it
 * for every other method.
 */
package com.norvalio.main.service;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Audit;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.rest.ResponseBean;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.IpUtil;
import com.norvalio.main.utils.JWTHelper;

import java.lang.reflect.Method;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Aspect
@Component
public class SystemLogAspect {
    /**
     * A named logger rather than a class logger, so audit lines are grouped under the name Audit.
     */
    private Logger auditLog = LoggerFactory.getLogger("Audit");

    /**
     * Injected request used by doAfterThrowing; the around advice resolves its request from
     * RequestContextHolder instead.
     */
    @Autowired
    private HttpServletRequest request;

    /**
     * Matches every method annotated with AuditLog; both advices bind to this pointcut.
     */
    @Pointcut("@annotation(com.norvalio.main.api.service.audit.AuditLog)")
    public void auditAspect(){ }


    // 配置接入点
    @Around("auditAspect()")
    public Object serviceLogAround(ProceedingJoinPoint point) throws Throwable {
        //从Request中直接获取信息
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Needs a web request bound to the current thread; outside one, requestAttributes is null.
        HttpServletRequest request = (HttpServletRequest) requestAttributes.resolveReference(RequestAttributes.REFERENCE_REQUEST);

        String methodName = point.getSignature().getName();
        // getSession() creates a session if none exists yet; its return value is not kept.
        request.getSession();
        User user = null;
        try {
            Audit audit = getAuditByJoinPoint(point);
            audit.setEventtime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            audit.setIpaddr(IpUtil.getIpAddr(request));

            //logout之后获取不到user,故需单独处理
            if ("logout".equals(methodName)) {
                // Read before proceed because after logout the login user is no longer available.
                // Here the result is cast to ResponseBean without a type check, so logout must
                // return one.
                user = JWTHelper.getLoginUser().getUser();
                if (user == null) {
                    audit.setUserId("");
                    audit.setUserName("无用户");
                } else {
                    audit.setUserId(user.getId());
                    audit.setUserName(user.getUsername());
                }
                long start = System.currentTimeMillis();
                Object result = point.proceed();
                long runTime = System.currentTimeMillis() - start;
                audit.setRunTime((int) runTime);
                audit.setMessage(audit.getMessage() + ";args:" + handlerParameter(point) + ";msg:" + ((ResponseBean) result).getMsg());
                auditLog.info(audit.toString());
                return result;
            }

            // Only proceed is timed, so building the Audit is not counted; the milliseconds are
            // then narrowed to int.
            long start = System.currentTimeMillis();
            Object result = point.proceed();
            long runTime = System.currentTimeMillis() - start;
            audit.setRunTime((int) runTime);

            user = JWTHelper.getLoginUser().getUser();
            if (user == null) {
                audit.setUserId("");
                audit.setUserName("无用户");
            } else {
                audit.setUserId(user.getId());
                audit.setUserName(user.getUsername());
            }
            // A result of any other type keeps only the annotation description as the message,
            // with no args or msg.
            if(result instanceof ResponseBean)
                audit.setMessage(audit.getMessage() + ";args:" + handlerParameter(point) + ";msg:" + ((ResponseBean) result).getMsg());
            auditLog.info(audit.toString());
            return result;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            throw throwable;
        }
    }

    /**
     * Finds the annotation by loading the target's class by name and scanning its public methods
     * for the first one with the same name, the same parameter count and an AuditLog annotation.
     * Overloads with equal counts are not told apart, and if none matches, type and message stay
     * empty strings.
     */
    private Audit getAuditByJoinPoint(JoinPoint joinPoint) {
        Audit audit = new Audit();
        String targetName = joinPoint.getTarget().getClass().getName();
        String methodName = joinPoint.getSignature().getName();
        Object[] arguments = joinPoint.getArgs();
        Class targetClass = null;
        try {
            targetClass = Class.forName(targetName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method[] methods = targetClass.getMethods();
        String description = "";
        String type = "";
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                Class[] clazzs = method.getParameterTypes();
                if (clazzs.length == arguments.length && method.getAnnotation(AuditLog.class) != null) {
                    description = method.getAnnotation(AuditLog.class).description();
                    type = method.getAnnotation(AuditLog.class).type();
                    break;
                }
            }
        }
        audit.setType(type);
        audit.setMessage(description);
        return audit;
    }

    /**
     * Entry for a failed call: run time -1 marks that no duration was measured, and the message
     * gets the exception's toString, such as "java.lang.IllegalStateException: text". Arguments
     * are not included.
     */
    @AfterThrowing(pointcut = "auditAspect()", throwing = "e")
    public void doAfterThrowing(JoinPoint point, Throwable e) {
        Audit audit = this.getAuditByJoinPoint(point);

        User user = JWTHelper.getLoginUser().getUser();
        if (user == null) {
            audit.setUserId("");
            audit.setUserName("无用户");
        } else {
            audit.setUserId(user.getId());
            audit.setUserName(user.getUsername());
        }

        audit.setEventtime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        audit.setIpaddr(IpUtil.getIpAddr(request));
        audit.setRunTime(-1);
        audit.setMessage(audit.getMessage() + ";msg:" + e.toString());
        auditLog.info(audit.toString());
    }

    /**
     * Builds name:value; pairs in declaration order from the signature's parameter names and the
     * actual arguments, each value printed through StringBuilder.append. For example, id 5 and a
     * null name give "id:5;name:null;".
     */
    private String handlerParameter(ProceedingJoinPoint point) {
        StringBuilder stringBuilder = new StringBuilder();

        MethodSignature methodSignature = (MethodSignature) point.getSignature();

        String[] parameterNames = methodSignature.getParameterNames();
        Class[] parameterTypes = methodSignature.getParameterTypes();

        Object[] args = point.getArgs();

        //取出关注的参数
        int i = 0;
        for (Object pojo : args) {
            stringBuilder.append(parameterNames[i]).append(":");
            stringBuilder.append(pojo).append(";");
            i++;
        }
        return stringBuilder.toString();
    }

}
