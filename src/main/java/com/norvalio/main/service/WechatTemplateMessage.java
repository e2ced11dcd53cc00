/*
 * Sends WeChat template messages for flow and balance notices. The public methods fill a
 * template's named data fields and hand them to send, which switches the shared WxMpService to the
 * service account before each message. The user-based methods first look up the user's open id
 * through getOpenId and skip sending when there is none. Failures are logged; the open-id variant
 * of sendFlowMessage also turns them into a ResponseBean.
 */
package com.norvalio.main.service;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserWechat;
import com.norvalio.main.api.model.privatecloud.PrivateCloudUserWechat;
import com.norvalio.main.center.user.WechatService;
import com.norvalio.main.module.account.UserWechatManager;
import com.norvalio.main.module.privatecloud.PrivateCloudUserWechatManager;
import com.norvalio.main.rest.ResponseBean;
import com.norvalio.main.rest.queryparam.wechat.FlowMessageQueryParam;
import com.norvalio.main.utils.StringUtil;

import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateData;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateMessage;

/**
 * WeChat official-account template messages (flow notices, account balance notices) sent through
 * the service account to the user's mpServiceOpenId.
 */
@Component
public class WechatTemplateMessage {

    private static final Logger logger = LoggerFactory.getLogger(WechatTemplateMessage.class);

    /**
     * Template ids come from configuration and fall back to the given default strings when the
     * property is absent.
     */
    @Value("${norvalio.wechat.template.flow:flow_notify}")
    private String flowTemplateId;

    @Value("${norvalio.wechat.template.account:account_notify}")
    private String accountTemplateId;

    @Autowired
    private WxMpService wxService;

    @Autowired
    private UserWechatManager userWechatManager;

    @Autowired
    private PrivateCloudUserWechatManager privateCloudUserWechatManager;

    /**
     * Sends to the given open id without looking up a user; it answers 200 with the WeChat msgid,
     * or 500 with the exception message.
     */
    public ResponseBean sendFlowMessage(String openId, FlowMessageQueryParam param) {
        try {
            String msgId = send(openId, flowTemplateId, "title", param.getTitle(), "time", param.getTime(),
                    "name", param.getName(), "log", param.getLog(), "remark", param.getRemark());
            return new ResponseBean(200, true, "发送成功", msgId);
        } catch (Exception e) {
            logger.error("微信流程消息发送失败：{}", e.getMessage());
            return new ResponseBean(500, false, "发送失败：" + e.getMessage(), null);
        }
    }

    /**
     * Flow notice to the WeChat account bound to the user; nothing is sent when none is bound.
     */
    public void sendFlowMessage(String userId, String title, String time, String name, String log, String remark) {
        // The user id is looked up among both kinds of WeChat binding, and a missing open id is
        // only logged at info level.
        String openId = getOpenId(userId);
        if (openId == null) {
            logger.info("用户 {} 未关注公众号，不发送流程消息", userId);
            return;
        }
        try {
            send(openId, flowTemplateId, "title", title, "time", time, "name", name, "log", log, "remark", remark);
        } catch (Exception e) {
            logger.error("微信流程消息发送失败：{}", e.getMessage());
        }
    }

    public void sendAccountNotify(User user, String accountType, String preferArrearage, Double balance) {
        // user must be non-null. The name field uses the alias when it is not empty, else the
        // username, and a null balance is sent as an empty value.
        String openId = getOpenId(user.getId());
        if (openId == null) {
            logger.info("用户 {} 未关注公众号，不发送余额提醒", user.getUsername());
            return;
        }
        String name = StringUtil.isNotEmpty(user.getAlias()) ? user.getAlias() : user.getUsername();
        try {
            send(openId, accountTemplateId, "name", name, "accountType", accountType,
                    "preferArrearage", preferArrearage, "balance", balance == null ? "" : String.valueOf(balance));
        } catch (Exception e) {
            logger.error("微信余额提醒发送失败：{}", e.getMessage());
        }
    }

    private String getOpenId(String userId) {
        // Only the first record of each list is checked. A UserWechat open id is preferred, the
        // private-cloud binding is the fallback, and null means neither has a non-empty open id.
        List<UserWechat> userWechats = userWechatManager.getByFilter("userId#EQUAL#" + userId);
        if (userWechats.size() > 0 && StringUtil.isNotEmpty(userWechats.get(0).getMpServiceOpenId())) {
            return userWechats.get(0).getMpServiceOpenId();
        }
        List<PrivateCloudUserWechat> priWechats = privateCloudUserWechatManager.getByFilter("userId#EQUAL#" + userId);
        if (priWechats.size() > 0 && StringUtil.isNotEmpty(priWechats.get(0).getMpServiceOpenId())) {
            return priWechats.get(0).getMpServiceOpenId();
        }
        return null;
    }

    /**
     * Sends a template message; keyValues are pairs of data name and value. Returns the msgid.
     */
    private String send(String openId, String templateId, String... keyValues) throws Exception {
        // switchover selects the service account's configuration on the shared WxMpService; if it
        // fails, the exception thrown here reaches each caller's catch.
        if (!wxService.switchover(WechatService.SERVICE_APP_ID)) {
            throw new IllegalArgumentException(String.format("未找到对应appid=[%s]的配置，请核实！", WechatService.SERVICE_APP_ID));
        }
        WxMpTemplateMessage message = WxMpTemplateMessage.builder().toUser(openId).templateId(templateId).build();
        // Pairs are taken two at a time, so ten arguments make five data entries, and an odd
        // trailing key is ignored.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            message.addData(new WxMpTemplateData(keyValues[i], keyValues[i + 1]));
        }
        // Returns the msgid that WeChat gives for the sent message.
        return wxService.getTemplateMsgService().sendTemplateMsg(message);
    }
}
