/*
 * Loads message templates from message.json on the classpath and serves template strings by JSON
 * path. The Task run() reparses the file only when its byte length differs from the last load. The
 * startup runner does the first load on a separate thread after 30 seconds, so getMessageTemplate
 * returns an empty string until then.
 */
package com.norvalio.main.center.message;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class TemplateLoader implements Task, org.springframework.boot.ApplicationRunner {

    private static final Logger logger = LoggerFactory.getLogger(TemplateLoader.class);

    /**
     * Change is detected by size alone, so an edit that keeps the same length is not picked up.
     */
    private long lastFileSize = 0L;
    /**
     * volatile so that readers on other threads see the document that run() swaps in.
     */
    private volatile DocumentContext templates;

    public String getMessageTemplate(String path) {
        if (templates != null) return templates.read(path, String.class);
        return "";
    }

    @Override
    public TaskResult run() {
        TaskResult result = new TaskResult(true, "load template complete");

        Resource template = new ClassPathResource("message.json");

        try {
            // getFile needs the resource to be a real file; when it cannot resolve one it throws
            // IOException, which is logged, and the previous templates stay.
            File file = template.getFile();
            if (file.length() != lastFileSize) {
                lastFileSize = file.length();
                templates = JsonPath.parse(file);
            }
        } catch (IOException e) {
            logger.error("加载消息模板失败: " + e.getMessage());
        }
        // Reports success even when loading failed.
        return result;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        final TemplateLoader self = this;
        Thread loadTemplateThread = new Thread(new Runnable() {
            @SneakyThrows
            @Override
            public void run() {
                Thread.sleep(30 * 1000);
                self.run();
            }
        });
        loadTemplateThread.start();
    }
}
