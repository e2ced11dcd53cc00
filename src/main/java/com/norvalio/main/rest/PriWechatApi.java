/*
 * Binds a platform user to a WeChat account and serves the official account's message endpoint.
 * The OAuth callback exchanges the returned code for an access token and links it to the user. The
 * check endpoint reports whether the user is bound and whether they follow the account, and other
 * endpoints produce a QR code and send flow messages through WechatService. Before any WeChat
 * work, callers first pick the active WeChat configuration with wxService.switchover. The portal
 * replies to pushed messages through the router that the constructor builds.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.privatecloud.PrivateCloudUserWechat;
import com.norvalio.main.center.user.WechatService;
import com.norvalio.main.rest.queryparam.wechat.FlowMessageQueryParam;
import com.norvalio.main.service.WechatTemplateMessage;
import com.norvalio.main.setting.wechathandler.SubscribeHandler;
import com.norvalio.main.utils.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.common.api.WxConsts;
import me.chanjar.weixin.common.bean.oauth2.WxOAuth2AccessToken;
import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpMessageRouter;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/api/pricloud/wechat")
@RestController
public class PriWechatApi {
    private static final Logger logger = LoggerFactory.getLogger(PriWechatApi.class);

    @Autowired
    private WechatService wechatService;

    @Autowired
    private WxMpService wxService;


    @Autowired
    private WechatTemplateMessage wechatTemplateMessage;

    /**
     * Built once in the constructor with a single synchronous rule that sends subscribe events to
     * SubscribeHandler; portal shares it across requests.
     */
    private final WxMpMessageRouter router;

    @RequestMapping(value = "/callback/{userId}", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean priCallback(@PathVariable("userId") String userId, String code, String state, String client, HttpServletRequest request) {
        try {
            // 判断配置是否启用,并且切换wxService实现
            if (!wxService.switchover("YOUR_WECHAT_APP_ID")) {
                throw new IllegalArgumentException(String.format("未找到对应appid=[%s]的配置，请核实！", "YOUR_WECHAT_APP_ID"));
            }
            // 判断授权回调的code与state是否非空
            if (StringUtil.isNotEmpty(code) && StringUtil.isNotEmpty(state)) {
                // 如果传入的state与刚刚请求存入的相匹配
                if (wechatService.checkState(state)) {
                    // The code is exchanged only after checkState passes, so a request with a
                    // mismatched state never reaches WeChat.
                    WxOAuth2AccessToken wxOAuth2AccessToken = wechatService.getWechatOpenUser(code);
                    // 绑定用户
                    wechatService.bindPrivateCloudUser(wxOAuth2AccessToken, userId);
                    return new ResponseBean(200,true,"绑定成功!","");
                } else {
                    return new ResponseBean(501, false, "非法请求!", "");
                }
            } else {

                return new ResponseBean(502, false, "参数不正确!", "");
            }
        } catch (WxErrorException wxErrorException) {
            return new ResponseBean(503, false, "参数错误，请重试!", "");
        }
    }

    // 若存在则说明绑定过
    @RequestMapping(value = "/check/{userId}/", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean check(@PathVariable("userId") String userId) {
        // Only the first record is inspected. A non-empty mpServiceOpenId gives 200 (bound and
        // following), openId alone gives 202 (bound, not following), and a record with neither
        // gives 500.
        List<PrivateCloudUserWechat> userWechatList = wechatService.checkUser(userId);
        if (userWechatList.size() == 0) {
            return new ResponseBean(201,true,"未绑定","");
        }
        PrivateCloudUserWechat userWechat = userWechatList.get(0);
        if (StringUtil.isNotEmpty(userWechat.getMpServiceOpenId())) {
            return new ResponseBean(200, true, "已绑定,已关注", "");

        }else if(StringUtil.isNotEmpty(userWechat.getOpenId()) && StringUtil.isEmpty(userWechat.getMpServiceOpenId())) {
            return new ResponseBean(202,true,"已绑定,未关注","");
        }else {
            return new ResponseBean(500,false,"此数据异常","");
        }
    }

    @RequestMapping(value = "/qrCode/{userId}/", produces = "application/json", method = RequestMethod.GET)
    public ResponseBean qrCode(@PathVariable("userId") String userId, String company) {
        try {
            // Returns the service's QR code string as the response data; a WxErrorException gives
            // 500 with empty data.
            String qrCode = wechatService.getQrCode(userId, company);
            return new ResponseBean(200, true, "生成二维码成功", qrCode);
        } catch (WxErrorException e) {
            e.printStackTrace();
            return new ResponseBean(500, false, "生成二维码失败", "");
        }
    }

    @RequestMapping(value = "/message/flow/{userId}/", produces = "application/json", method = RequestMethod.POST)
    public ResponseBean messageTest(@PathVariable("userId") String userId, @RequestBody FlowMessageQueryParam flowMessageQueryParam) {
        // The ResponseBean comes straight from WechatService, so its status and message are set
        // there.
        return wechatService.sendMessage(userId, flowMessageQueryParam);
    }


    /**
     * Server URL of an official account: GET is the WeChat server's signature check (echoes echostr), POST a pushed
     * message, routed through the router (follow events to SubscribeHandler); the reply is its XML.
     */
    @RequestMapping(value = "/portal/{appid}", method = {RequestMethod.GET, RequestMethod.POST})
    public String portal(@PathVariable("appid") String appid, String signature, String timestamp, String nonce,
                         String echostr, @RequestBody(required = false) String body) {
        // Short-circuit order means the signature is checked only after the appid's configuration
        // is found; either failure returns a plain-text string instead of XML.
        if (!wxService.switchover(appid) || !wechatService.checkSignature(signature, timestamp, nonce)) {
            return "非法请求";
        }
        // The body is optional, so a null body marks the GET verification request, which echoes
        // echostr back.
        if (body == null) {
            return echostr;
        }
        WxMpXmlOutMessage out = router.route(WxMpXmlMessage.fromXml(body));
        // When the router produces no reply, an empty string is returned instead of XML.
        return out == null ? "" : out.toXml();
    }

    public PriWechatApi(WechatService wechatService, WxMpService wxService, WechatTemplateMessage wechatTemplateMessage,
                        SubscribeHandler subscribeHandler) {
        this.wechatService = wechatService;
        this.wxService = wxService;
        this.wechatTemplateMessage = wechatTemplateMessage;
        this.router = new WxMpMessageRouter(wxService).rule().async(false).msgType(WxConsts.XmlMsgType.EVENT)
                .event(WxConsts.EventType.SUBSCRIBE).handler(subscribeHandler).end();
    }
}
