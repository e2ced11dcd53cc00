/*
 * Defines a Camel route that polls the mailbox named by the norvalio.mail.imap setting and turns
 * job-status emails into in-app notifications. For each mail the processor prints the subject and
 * body, then acts only on bodies of exactly eleven CRLF-separated lines. It takes the username
 * from the first line, looks the user up through UserManager, and reports an HTML-escaped copy of
 * the body to every match. UserManager comes from SpringContextHelper because MailRouteRunner
 * creates this class with new.
 */
package com.norvalio.main.center.mail;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;

public class MailListen extends RouteBuilder {
    @Override
    public void configure() throws Exception {
        // mailbox URI from setting norvalio.mail.imap (Camel resolves {{...}} from the Spring settings)
        from("{{norvalio.mail.imap}}")
            .process(new Processor() {

                @Override
                public void process(Exchange exchange) throws Exception {
                    String subject = exchange.getIn().getHeader("Subject", String.class);
                    String body = exchange.getIn().getBody(String.class);

                    System.out.println("Received email with subject: " + subject);
                    System.out.println("Email body: " + body);

                    // The split is on CRLF only, so a body that uses bare LF gives one element and
                    // fails the eleven-line check.
                    String[] split = body.split("\r\n");
                    if(split.length == 11){
                        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
                        // The username is the first line with the fixed notice sentence removed,
                        // then trimmed. If that sentence is absent, the whole trimmed first line
                        // is used.
                        String username = split[0].replace("您好，您提交的超算作业已运行,请及时查看。", "").trim();
                        // The filter uses the field#OPERATOR#value form. An unknown username gives
                        // an empty list, and no notification is sent.
                        List<User> users = userManager.getByFilter("username#EQUAL#" + username);
                        if( users.size() > 0){
                            // Escaping runs before CRLF becomes <br>, so the inserted tags are not
                            // themselves escaped; for example "a<b\r\nc" ends up as "a&lt;b
                            // <br>c".
                            MessageBuilder.MESSAGE("cae_status_notify")
                                .setTitleFormat("你有一个作业状态通知")
                                .setMessageFormat(escapeHtml(body).replaceAll("\r\n", " <br>"))
                                .report(users);
                        }
                    }
                }
            });
    }

    /**
     * Escapes each character once, so "a<b&c" becomes "a&lt;b&amp;c" and an existing "&amp;" is
     * not left as is.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
