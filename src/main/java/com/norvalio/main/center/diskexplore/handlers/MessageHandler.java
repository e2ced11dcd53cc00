/*
 * Runnable task that reports one message under disk_explore_approve to a single user, the one
 * JWTHelper.getLoginUser returns when the task runs. Any exception, from the user lookup or the
 * report, is printed and swallowed, so run never throws to whatever executes it.
 */
package com.norvalio.main.center.diskexplore.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.MessageBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.socket.WebSocketSession;

public class MessageHandler implements Runnable {

    private ObjectMapper objectMapper = new ObjectMapper();
    private String message;
    private WebSocketSession session;

    public MessageHandler(String message,WebSocketSession session){
        this.message = message;
        this.session = session;
    }

    @Override
    public void run() {
        try {
            JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
            User user = verifResult.getUser();
            List<User> reportUsers = new ArrayList<>();
            reportUsers.add(user);
            MessageBuilder.MESSAGE("disk_explore_approve",message).report(reportUsers);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
