/*
 * Drives each demo account through its lifetime. The scheduled run() reads every AutoDemo and
 * compares the current time with its start and end. From that it creates the account ahead of
 * start, sends the start and deadline mails, keeps the account alive inside its window and
 * releases it once the end has passed. The startMail, endMail and hasDestroy flags are saved with
 * saveOrUpdate, so each mail and release happens once across runs. extendEndTime and
 * sendAccountMail are manual actions on a single record that set the same flags.
 */
package com.norvalio.main.center.sales;

import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.sales.AutoDemoManager;
import com.norvalio.main.service.EmailService;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.service.ScheduleService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

/**
 * 销售体验服务
 */
@Service
public class SalesService implements ApplicationRunner, Task {

    private Logger logger = LoggerFactory.getLogger(SalesService.class);

    @Autowired
    private AutoDemoManager autoDemoManager;

    @Autowired
    private ScheduleService scheduleService;
    
    @Autowired
    private EmailService emailService;

    /**
     * Start-up hook with an empty body.
     */
    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
    }

    /**
     * 延长demo账号有效期
     * @param autoDemo
     * @param endTime
     * @return
     */
    public AutoDemo extendEndTime(AutoDemo autoDemo,Date endTime) {
    	// Clearing hasDestroy only when the new end lies in the future lets later task runs treat
    	// the demo as live again: recreate it in its window and release it an hour past the new
    	// end. A past end leaves the flag unchanged.
    	autoDemo.setEndTime(endTime);
    	if(DateTime.now().getMillis() < endTime.getTime()) {
    		autoDemo.setHasDestroy(false);
    	}
        return autoDemoManager.saveOrUpdate(autoDemo);
    }
    
    /**
     * 补发启动邮件
     * @param autoDemo
     * @throws InterruptedException 
     */
    public void sendAccountMail(AutoDemo autoDemo) throws InterruptedException {
        // The record returned by ensureAccountCreate replaces the argument. An interruption
        // propagates to the caller and nothing is mailed or saved.
        autoDemo = autoDemoManager.ensureAccountCreate(autoDemo);
        EmailTemplate.sendSalesDemoAccountNotify(autoDemo, new HashSet<String>(), new HashSet<String>());
        // The mail goes out whatever startMail held before; setting the flag stops the scheduled
        // run from sending it again.
        autoDemo.setStartMail(true);
        autoDemo = autoDemoManager.saveOrUpdate(autoDemo);
    }

    @Override
    public TaskResult run() {
        List<AutoDemo> autoDemos = autoDemoManager.findAll();
        // One instant is captured for the whole pass, so every comparison for every demo uses the
        // same time.
        DateTime current = DateTime.now();
        for(AutoDemo autoDemo : autoDemos) {
        	//账号还没有到激活时间
        	if(current.isBefore(autoDemo.getStartTime().getTime())) {
        		//激活时间12小时内就预先启动
        		if(((autoDemo.getStartTime().getTime()-current.getMillis())/1000/3600) <= 12) {
        			//启动账号
        			try {
        				// Hours are counted by integer division, which truncates. A start 12.5 h
        				// away gives 45,000,000 / 1000 / 3600 = 12, so the account is created
        				// early.
        				autoDemo = autoDemoManager.ensureAccountCreate(autoDemo);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        				// An interrupted creation skips every remaining step for this demo until
        				// the next run.
        				continue;
        			}
        		}
        		//启动邮件的提前期
        		if(((autoDemo.getStartTime().getTime()-current.getMillis())/1000/3600) <= autoDemo.getStartMailTime()) {
        			//还没有启动邮件
        			if(!autoDemo.getStartMail()) {
        				// Sent once the truncated hours to start fall to the demo's startMailTime
        				// lead. This check runs even when start is more than 12 h away and no
        				// account was created.
        				EmailTemplate.sendSalesDemoAccountNotify(autoDemo, new HashSet<String>(), new HashSet<String>());
        				autoDemo.setStartMail(true);
            			autoDemo = autoDemoManager.saveOrUpdate(autoDemo);
        			}
        		}
        	}
        	//当前时间在使用时间段内
        	if(current.getMillis() >= autoDemo.getStartTime().getTime() &&
        			current.getMillis() <= autoDemo.getEndTime().getTime()) {
        		//确保账号已启动
        		try {
        			autoDemoManager.ensureAccountCreate(autoDemo);
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        			// Skips the deadline mail and release checks for this demo on this run.
        			continue;
        		}
        		//到期邮件的提前期
        		if(((autoDemo.getEndTime().getTime()-current.getMillis())/1000/3600) <= 12) {
        			//还没有到期邮件
        			if(!autoDemo.getEndMail()) {
        				// With 12.5 h left the truncated count is 12, so the deadline mail is
        				// sent; endMail keeps it to one.
        				EmailTemplate.sendSalesDemoDeadlineNotify(autoDemo, new HashSet<String>(), new HashSet<String>());
        				autoDemo.setEndMail(true);
        				autoDemo = autoDemoManager.saveOrUpdate(autoDemo);
        			}
        		}
        	}
			//时间已在结束后1小时以后
			if(current.getMillis() > autoDemo.getEndTime().getTime()+3600*1000 && !autoDemo.getHasDestroy()) {
				//释放账号
				autoDemoManager.ensureAccountRelease(autoDemo);
				// Release waits until more than 3,600,000 ms past the end. During that hour
				// neither the window branch nor this one acts.
				autoDemo.setHasDestroy(true);
				autoDemo = autoDemoManager.saveOrUpdate(autoDemo);
			}
        }
        // Reports success even when some demos were skipped after an interruption.
        return new TaskResult(true, "");
    }
}
