/*
 * Reads, saves and marks Message records complete. Besides the inherited repository set through
 * the setter, it keeps its own injected MessageRepository field, and every method here goes
 * through that field.
 */
package com.norvalio.main.module.common;

import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.common.MessageRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageManager extends BaseManager<Message, MessageRepository> {

    @Autowired
    private MessageRepository messageRepository;

    @Autowired
    @Override
    public void setRepository(MessageRepository messageRepository) {
        this.repository = messageRepository;
    }

    public List<Message> getAllMessage() {
        return messageRepository.findAll();
    }

    public List<Message> findByUserId(Integer userId ) {

        // An absent result becomes an empty list, so callers never receive null.
        return messageRepository.findAllByUserId(userId).orElse(new ArrayList<>(0));

    }

    public List<Message> findTop10ByUserId(Integer userId ) {

        // Uses the same empty-list fallback as findByUserId, on the repository's top-ten query.
        return messageRepository.findTop10ByUserId(userId).orElse(new ArrayList<>(0));

    }


    public void updateMessageCompleteByUserId(String userId) {

        messageRepository.updateComplete(userId);

    }

    public Message updateMessageComplete(String msgId) {
        // A missing id yields null, which is returned without any save.
        Message message = messageRepository.findById(msgId).orElse(null);

        if(message!=null) {
            message.setComplete(true);
            messageRepository.save(message);
        }

        return message;

    }

    public Message save(Message message) {
        // Any create time already on the message is overwritten with the current time, and the
        // same instance that was passed in is returned.
        message.setCreateTime(new Date());
        messageRepository.save(message);
        return message;
    }
}
