/*
 * Runtime-retained annotation for methods or parameters that carry an operation type and a
 * description. Both default to empty strings and can be read through reflection.
 */
package com.norvalio.main.api.service.audit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.METHOD})
@Documented
public @interface AuditLog {
    /**
     * 用于区分操作类型，比如添加或者修改或删除
     */
    String type() default "";

    /**
     * 用于描述操作具体内容的描述信息
     */
    String description() default "";
}
