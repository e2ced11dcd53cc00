/*
 * Builds a Message through chained setters and delivers a copy of it to each of a list of users.
 * The static MESSAGE factories fill in defaults. The variants that take a type also read the
 * category from a template tree through TemplateLoader, and setTitleFormat and setMessageFormat
 * read title and body patterns from the same tree under that type. report then copies the built
 * message once per user, stores the copy when saveMsg is set, and sends it over WebSocket.
 */
package com.norvalio.main.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.center.message.MessageService;
import com.norvalio.main.center.message.TemplateLoader;
import com.norvalio.main.dao.common.MessageRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageBuilder {

  private Message message;
  private String type;

  private static ObjectMapper objectMapper = new ObjectMapper();
  private static Logger logger = LoggerFactory.getLogger(MessageBuilder.class);

  /**
   * Template-backed message, shown and saved by default and titled 新消息. Its category is read from
   * $.<type>.category, so type order reads $.order.category.
   */
  public static MessageBuilder MESSAGE(String type) {
    MessageBuilder builder = new MessageBuilder();
    builder.message = new Message();
    builder.message.setStype(type);
    builder.message.setPayload("");
    builder.message.setShowMsg(true);
    builder.message.setSaveMsg(true);
    builder.message.setComplete(false);
    builder.message.setCreateTime(new Date());
    builder.message.setColor("info");
    builder.message.setTitle("新消息");
    builder.setMessage(builder.message);
    builder.type = type;
    String path = "$." + builder.type + ".category";
    String category = builder.readTemplate(path);
    builder.message.setCategory(category);
    return builder;
  }


  /**
   * Payload-only message. spayload is serialised to JSON with Jackson, and the message is neither
   * shown nor saved, so report only pushes it over WebSocket. type stays null here. A payload that
   * Jackson cannot serialise raises IllegalArgumentException.
   */
  public static MessageBuilder MESSAGE(String stype, Object spayload) {
    String payload = "";
    try {
      payload = objectMapper.writeValueAsString(spayload);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Message payload cannot be serialized", e);
    }
    MessageBuilder builder = new MessageBuilder();
    builder.message = new Message();
    builder.message.setStype(stype);
    builder.message.setPayload(payload);
    builder.message.setShowMsg(false);
    builder.message.setSaveMsg(false);
    builder.message.setComplete(false);
    builder.message.setCreateTime(new Date());
    builder.message.setColor("info");
    builder.message.setTitle("");
    builder.message.setCategory("");
    builder.setMessage(builder.message);
    return builder;
  }


  /**
   * Combines the other two factories: a JSON payload together with the template-backed defaults
   * and the category of type.
   */
  public static MessageBuilder MESSAGE(String type, String stype, Object spayload) {
    String payload = "";
    try {
      payload = objectMapper.writeValueAsString(spayload);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Message payload cannot be serialized", e);
    }
    MessageBuilder builder = new MessageBuilder();
    builder.message = new Message();
    builder.message.setStype(stype);
    builder.message.setPayload(payload);
    builder.message.setShowMsg(true);
    builder.message.setSaveMsg(true);
    builder.message.setComplete(false);
    builder.message.setCreateTime(new Date());
    builder.message.setColor("info");
    builder.message.setTitle("新消息");
    builder.setMessage(builder.message);
    builder.type = type;
    String path = "$." + builder.type + ".category";
    String category = builder.readTemplate(path);
    builder.message.setCategory(category);
    return builder;
  }

  public Message getMessage() {
    return message;
  }

  public void setMessage(Message message) {
    this.message = message;
  }

  public MessageBuilder setTitle(String message) {
    this.message.setTitle(message);
    return this;
  }

  /**
   * Fills the $.<type>.title pattern with java.text.MessageFormat, so the pattern '{0} joined {1}'
   * with params 'Ann' and 'Sales' gives 'Ann joined Sales'. MessageFormat treats single quotes as
   * escapes, so a literal apostrophe in a template must be doubled.
   */
  public MessageBuilder setTitleFormat(Object... params) {
    String path = "$." + type + ".title";
    String format = readTemplate(path);
    message.setTitle(MessageFormat.format(format, params));
    return this;
  }

  public MessageBuilder setMessage(String message) {
    this.message.setMessage(message);
    return this;
  }

  /**
   * Works like setTitleFormat but uses the $.<type>.message pattern to build the body.
   */
  public MessageBuilder setMessageFormat(Object... params) {
    String path = "$." + type + ".message";
    String format = readTemplate(path);
    message.setMessage(MessageFormat.format(format, params));
    return this;
  }

  public MessageBuilder setColor(String color) {
    this.message.setColor(color);
    return this;
  }

  public MessageBuilder setComplete(boolean complete) {
    this.message.setComplete(complete);
    return this;
  }

  public MessageBuilder setCategory(String category) {
    this.message.setCategory(category);
    return this;
  }

  public MessageBuilder setPayload(String payload) {
    this.message.setPayload(payload);
    return this;
  }

  public MessageBuilder setShowMsg(boolean isShowmsg) {
    this.message.setShowMsg(isShowmsg);
    return this;
  }

  public MessageBuilder setSaveMsg(boolean saveMsg) {
    this.message.setSaveMsg(saveMsg);
    return this;
  }

  /**
   * Returns one Message for each user that was delivered. A user whose save or send throws is
   * logged and left out, and the loop carries on with the rest.
   */
  public List<Message> report(List<User> users) {

    MessageRepository messageRepository = SpringContextHelper.getBean(MessageRepository.class);

    MessageService messageService = SpringContextHelper.getBean(MessageService.class);

    List<Message> messages = new ArrayList<>();
    for (User user : users) {
      try {

        Message message = new Message();
        // A fresh copy per user keeps one recipient's userId and stored id off the others.
        BeanUtils.copyNotNullProperties(this.message, message);
        message.setUserId(user.getId());
        // 保存消息条目，消息盒子查询，这种消息默认展示
        if (message.isSaveMsg()) {
          // Keeps the entity returned by save, which the WebSocket message then carries.
          message = messageRepository.save(message);
        }

        // 发送消息
        messageService.sendWebSocketMessage(message);

        messages.add(message);
      } catch (Exception e) {
        logger.error("report message to user failed", e);
      }
    }

    return messages;
  }

  /**
   * Looks the loader up in the Spring context on each call, because MessageBuilder is created with
   * new rather than injected.
   */
  private String readTemplate(String path) {
    TemplateLoader loader = SpringContextHelper.getBean(TemplateLoader.class);
    return loader.getMessageTemplate(path);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public MessageBuilder(Message message, String type) {
    this.message = message;
    this.type = type;
  }

  public MessageBuilder() {
  }

}
