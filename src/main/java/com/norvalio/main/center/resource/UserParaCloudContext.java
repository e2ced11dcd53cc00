/*
 * Scans every enterprise private-cloud grant and warns the enterprise managers of the grant's
 * group as expiry approaches. On expiry it deactivates the grant and every user app grant tied to
 * that private cloud. Each grant targets a group, and the target id is used both to load the group
 * and to filter users by groupId. Only users that CloudUtils accepts as enterprise managers
 * receive messages.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class UserParaCloudContext implements Task {

    private Logger logger = LoggerFactory.getLogger(UserParaCloudContext.class);

    @Autowired
    private UserParaCloudManager userParaCloudManager;

    @Autowired
    private ParaCloudManager paraCloudManager;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private CaeAppManager caeAppManager;

    @Autowired
    private UserCaeAppManager  userCaeAppManager;

    @Autowired
    private GroupManager groupManager;

    @Override
    public TaskResult run() {

        logger.info("检测企业专有云的授权期限任务扫描中...");
        // 检测企业专有云过期信息
        List<UserParaCloud> userParaClouds = userParaCloudManager.findAll();
        for(UserParaCloud userParaCloud : userParaClouds){
            ParaCloud paraCloud = paraCloudManager.getById(userParaCloud.getParaCloudId());

            List<User> reportUsers = new ArrayList<>();

            Group group = groupManager.getById(userParaCloud.getTargetId());

            // If no member of the target group qualifies as an enterprise manager, the messages
            // are reported to an empty list.
            List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#"+ userParaCloud.getTargetId());
            for(User gu : groupUsers) {
                if (CloudUtils.isEnterpriseManager(gu)) {
                    reportUsers.add(gu);
                }
            }

            // The warning window is the seven days before expiry (604,800,000 ms, within int
            // range), exclusive at both ends, and applies only to active grants. For example, an
            // expiry 2 days away sends remoteParaCloud.warnExpire.
            if(System.currentTimeMillis() > userParaCloud.getExpireTime().getTime() - 7 * 24 * 3600 * 1000 && System.currentTimeMillis() < userParaCloud.getExpireTime().getTime()
                    && userParaCloud.isActive()){
                MessageBuilder.MESSAGE("remoteParaCloud.warnExpire").setTitleFormat().setMessageFormat(paraCloud.getName()).report(reportUsers);
                logger.info("发现授权给 {} 的企业专有云 {} 即将到期，已发送续购消息！", group.getName(), paraCloud.getName());
            }
            // This branch sets active to false, so it runs once per grant; later scans skip both
            // branches for that grant.
            if(System.currentTimeMillis() > userParaCloud.getExpireTime().getTime() && userParaCloud.isActive()){
                userParaCloud.setActive(false);
                userParaCloud.setStatus("企业专有云租约已到期，资源已锁定，10天后会全部释放，如需继续使用，请进来联系购买。");
                userParaCloud.setUpdateTime(new Date());
                userParaCloudManager.saveOrUpdate(userParaCloud);
                // Finds the apps belonging to this para cloud first, then deactivates each user
                // app grant whose appId is in that id list.
                List<CaeApp> caeApps = caeAppManager.getByFilter("paraCloudId#EQUAL#" + userParaCloud.getParaCloudId());
                List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("appId#IN#" + StringUtil.join(caeApps.stream().map(r -> r.getId()).collect(Collectors.toList())));
                for(UserCaeApp ua : userCaeApps){
                    ua.setActive(false);
                    userCaeAppManager.saveOrUpdate(ua);
                }
                MessageBuilder.MESSAGE("remoteParaCloud.preRemove").setTitleFormat().setMessageFormat(paraCloud.getName()).report(reportUsers);

                logger.info("发现授权给 {} 的企业专有云 {} 已经到期，已发送10天后删除消息！",group.getName(),paraCloud.getName());
            }
        }
        logger.info("检测企业专有云的授权期限任务扫描完成！");
        // Always reports success with an empty message.
        return new TaskResult(true,"");
    }


}
