/*
 * Contract with two lookups of string-keyed messages: a fresh to-do check and the currently held
 * map.
 */
package com.norvalio.main.api.service.message;

import com.norvalio.main.api.model.common.Message;

import java.util.Map;

public interface TodoChecker {
    /**
     * 检测需要处理的待办事项
     * @return
     */
    Map<String, Message> checkTodo();

    /**
     * 获取当前代办消息，用户获取当前未处理消息，禁止轮询调用
     * @return
     */
    Map<String,Message> getMemoryDB();
}
