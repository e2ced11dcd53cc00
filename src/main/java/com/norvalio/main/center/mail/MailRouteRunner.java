/*
 * At startup, registers the job-status mail route with the injected CamelContext, but only on the
 * node that ZooKeeperHelper reports as master.
 */
package com.norvalio.main.center.mail;

import com.norvalio.main.Application;
import com.norvalio.main.utils.ZooKeeperHelper;

import org.apache.camel.CamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class MailRouteRunner implements ApplicationRunner {
    /**
     * The logger is created under the Application class, so these lines appear under that
     * category, not this one.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(Application.class);

    @Autowired
    private CamelContext camelContext;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Built before the check; on nodes that are not master it is never added.
        MailListen mailListen = new MailListen();
        // The route is added only when isMaster() returns true. Every other node just logs and
        // never polls the mailbox.
        if (ZooKeeperHelper.isMaster()) {
            LOGGER.info("作业状态变更邮件监听已注册");
            camelContext.addRoutes(mailListen);
        }else{
            LOGGER.info("作业状态变更邮件监听只运行在主节点");
        }
    }
}
