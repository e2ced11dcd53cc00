/*
 * Handles a WeChat follow event by fetching the follower's profile, recording their
 * service-account openId and then replying. An empty QR scene string sends the follower down the
 * ordinary account path, keyed by unionId. A non-empty one is treated as a private-cloud user id
 * and stored through PrivateCloudUserWechatManager. Errors from the profile call are logged and do
 * not stop the reply. The reply comes from handleSpecial if it returns one, and otherwise is a
 * thank-you text built by TextBuilder.
 */
package com.norvalio.main.setting.wechathandler;

import com.norvalio.main.api.model.account.UserWechat;
import com.norvalio.main.api.model.privatecloud.PrivateCloudUserWechat;
import com.norvalio.main.module.account.UserWechatManager;
import com.norvalio.main.module.privatecloud.PrivateCloudUserWechatManager;
import com.norvalio.main.setting.wechathandler.builder.TextBuilder;
import com.norvalio.main.utils.StringUtil;

import java.util.List;
import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.session.WxSessionManager;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;
import me.chanjar.weixin.mp.bean.result.WxMpUser;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 关注公众号
 *
 */
@Component
public class SubscribeHandler extends AbstractHandler {

  @Autowired
  private UserWechatManager userWechatManager;

  @Autowired
  private PrivateCloudUserWechatManager privateCloudUserWechatManager;

  @Override
  public WxMpXmlOutMessage handle(WxMpXmlMessage wxMessage,
      Map<String, Object> context, WxMpService weixinService,
      WxSessionManager sessionManager) throws WxErrorException {

    logger.info("新关注用户 OPENID: " + wxMessage.getFromUser());

    try {
      // Throws WxErrorException when the API call fails; it is caught below so the follower still
      // gets a reply.
      WxMpUser userWxInfo = weixinService.getUserService()
          .userInfo(wxMessage.getFromUser(), null);
      logger.info("userWxInfo：{}",userWxInfo.toString());
      if (userWxInfo != null) {
        String qrSceneStr=userWxInfo.getQrSceneStr();
        logger.info("关注拿到的参数qrSceneStr：{}",qrSceneStr);
        if(StringUtil.isEmpty(qrSceneStr)){//不是私有云关注的,就按以前的逻辑走
          List<UserWechat> bindUserList =
                  userWechatManager.getByFilter("unionId#EQUAL#" + userWxInfo.getUnionId());
          if (bindUserList.size() > 0) {
            UserWechat userWechat = bindUserList.get(0);
            userWechat.setMpServiceOpenId(userWxInfo.getOpenId());
            userWechatManager.saveOrUpdate(userWechat);
          } else {
            UserWechat userWechat = new UserWechat();
            // Copies each same-named property of the profile onto the new record before the openId
            // is set.
            BeanUtils.copyProperties(userWxInfo, userWechat);
            userWechat.setMpServiceOpenId(userWxInfo.getOpenId());
            userWechatManager.saveOrUpdate(userWechat);
          }
        }else{//由私有云公众号关注进来的,走私有云逻辑
          // Here the scene string is used as the user id, and every matching record gets the new
          // openId, not just the first.
          List<PrivateCloudUserWechat> priWechat=privateCloudUserWechatManager.getByFilter("userId#EQUAL#" + qrSceneStr);
          if(priWechat.size()>0){
            //更新私有云关注信息
            for(PrivateCloudUserWechat privateCloudUserWechat:priWechat){
              privateCloudUserWechat.setMpServiceOpenId(userWxInfo.getOpenId());
              privateCloudUserWechatManager.saveOrUpdate(privateCloudUserWechat);
            }
          }else{
            //新增私有云关注信息
            PrivateCloudUserWechat privateCloudUserWechat = new PrivateCloudUserWechat();
            privateCloudUserWechat.setMpServiceOpenId(userWxInfo.getOpenId());
            privateCloudUserWechat.setUserId(qrSceneStr);
            privateCloudUserWechat.setUnionId(userWxInfo.getUnionId());
            privateCloudUserWechatManager.saveOrUpdate(privateCloudUserWechat);
          }
        }
      }

    } catch (WxErrorException e) {
      e.printStackTrace();
      // Only error code 48001 gets an extra log line. Any other code is just printed with its
      // stack trace.
      if(e.getError().getErrorCode() == 48001){
        logger.info("该公众号没有获取用户信息权限！");
      }
    }

    // handleSpecial as shown always returns null, so the flow always falls through to the
    // thank-you text.
    WxMpXmlOutMessage responseResult = null;
    try {
      responseResult = this.handleSpecial(wxMessage);
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    }

    if (responseResult != null) {
      return responseResult;
    }

    try {
      return new TextBuilder().build("感谢关注", wxMessage, weixinService);
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    }

    // Reached only if building the text reply throws; the caller then receives null.
    return null;
  }

  /**
   * 处理特殊请求，比如如果是扫码进来的，可以做相应处理
   */
  private WxMpXmlOutMessage handleSpecial(WxMpXmlMessage wxMessage)
      throws Exception {
    // Returning null makes handle fall back to the default thank-you reply.
    return null;
  }

}
