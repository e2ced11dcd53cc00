/*
 * Delivers a MailPayload by e-mail. sendEmail and sendDefaultEmail only choose the MailAccount.
 * send builds a new SMTP sender from that account on each call, renders the body from a classpath
 * template with the payload's variables, and sends it to the split to, cc and bcc lists. Nothing
 * is thrown to callers: a missing account, missing recipients and send errors each end in a log
 * entry.
 */
package com.norvalio.main.service;

import java.util.Arrays;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.thymeleaf.spring5.SpringTemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.api.service.mailserver.MailPayload;
import com.norvalio.main.module.service.MailPreferManager;

/**
 * Sends template mails over SMTP through a configured MailAccount. The body is the Thymeleaf
 * template classpath:/mail/{payload.type}.html rendered with payload.payload.
 */
@Service
public class EmailService {

    private static final Logger logger = LoggerFactory.getLogger(EmailService.class);

    @Autowired
    private MailPreferManager mailPreferManager;

    /**
     * A template engine owned by this service rather than a Spring bean; the constructor gives it
     * its only resolver.
     */
    private final SpringTemplateEngine templateEngine = new SpringTemplateEngine();

    public EmailService() {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        // A template name resolves to mail/ + name + .html on the classpath, so the name "notice"
        // reads mail/notice.html.
        resolver.setPrefix("mail/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        templateEngine.setTemplateResolver(resolver);
    }

    /**
     * Sends through account, or when it is null through the user's preferred (else the default)
     * account. Failures are logged, not thrown.
     */
    public void sendEmail(MailPayload payload, User user, MailAccount account) {
        if (account == null) {
            // A given account wins; otherwise a null user falls back to the default account, and a
            // known user gets the account from getMailPrefer.
            account = user == null ? mailPreferManager.getDefaultMail() : mailPreferManager.getMailPrefer(user);
        }
        send(payload, account);
    }

    public void sendDefaultEmail(MailPayload payload) {
        send(payload, mailPreferManager.getDefaultMail());
    }

    private void send(MailPayload payload, MailAccount account) {
        // A null account, including when no default account is configured, skips sending.
        if (account == null) {
            logger.error("没有可用的邮箱账户，邮件 {} 未发送", payload.getSubject());
            return;
        }
        String[] to = split(payload.getTo());
        if (to.length == 0) {
            logger.warn("邮件 {} 没有收件人，未发送", payload.getSubject());
            return;
        }
        try {
            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost(account.getHost());
            // Without a port, the sender keeps its own default.
            if (account.getPort() != null) {
                sender.setPort(account.getPort());
            }
            sender.setDefaultEncoding("UTF-8");
            Properties props = new Properties();
            // Login is enabled only when a non-empty password is set; an account without one sends
            // without SMTP auth.
            if (account.getPassword() != null && !account.getPassword().isEmpty()) {
                sender.setUsername(account.getUsername());
                sender.setPassword(account.getPassword());
                props.put("mail.smtp.auth", "true");
            }
            // Connect and read timeouts of ten seconds each keep an unresponsive server from
            // blocking the caller for long.
            props.put("mail.smtp.connectiontimeout", "10000");
            props.put("mail.smtp.timeout", "10000");
            sender.setJavaMailProperties(props);

            // type must not be null, or the exception is caught and logged below. A trailing .html
            // is cut because the resolver adds it again, so "notice.html" and "notice" load the
            // same template.
            String type = payload.getType();
            if (type.endsWith(".html")) {
                type = type.substring(0, type.length() - ".html".length());
            }
            Context context = new Context();
            if (payload.getPayload() != null) {
                context.setVariables(payload.getPayload());
            }
            String body = templateEngine.process(type, context);

            MimeMessage message = sender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
            if (account.getName() != null && !account.getName().isEmpty()) {
                // The From address is always the account username, shown with the account name as
                // display name when one is set.
                helper.setFrom(account.getUsername(), account.getName());
            } else {
                helper.setFrom(account.getUsername());
            }
            helper.setTo(to);
            if (split(payload.getCc()).length > 0) {
                helper.setCc(split(payload.getCc()));
            }
            if (split(payload.getBcc()).length > 0) {
                helper.setBcc(split(payload.getBcc()));
            }
            helper.setSubject(payload.getSubject());
            // The template is always rendered in HTML mode, but isHtml decides whether the text is
            // sent as HTML or as plain text.
            helper.setText(body, payload.isHtml());
            sender.send(message);
            logger.info("邮件 {} 已发送至 {}", payload.getSubject(), payload.getTo());
        } catch (Exception e) {
            logger.error("邮件 {} 发送失败：{}", payload.getSubject(), e.getMessage());
        }
    }

    /** ";"- or ","-separated addresses, blanks dropped */
    private static String[] split(String addresses) {
        // Example: "a; b,,c " gives [a, b, c]; null gives an empty array.
        if (addresses == null) {
            return new String[0];
        }
        return Arrays.stream(addresses.split("[;,]")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
