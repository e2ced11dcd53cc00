package com.norvalio.main.api.service.mailserver;

import java.util.Map;

import lombok.Data;

/**
 * One mail for EmailService: recipients as ";"-separated lists, and the template (type) with its
 * model (payload).
 */
@Data
public class MailPayload {
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private boolean html;
    private String type;
    private Map<String, Object> payload;
}
