/*
 * Holds three constants, PUBLIC, PRIVATE and MANAGE, that access settings choose from.
 */
package com.norvalio.main.api.model.common;

//资源数据操作权限枚举类型
public enum AccessMode {
    PUBLIC, PRIVATE, MANAGE
}
