/*
 * Builds a plain-text passive reply to an incoming WeChat message.
 */
package com.norvalio.main.setting.wechathandler.builder;

import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

/**
 * Text reply to the sender of a WeChat message.
 */
public class TextBuilder extends AbstractBuilder {

	@Override
	public WxMpXmlOutMessage build(String content, WxMpXmlMessage wxMessage, WxMpService service) {
		// Sender and receiver swap: the reply comes from the account the message was sent to and
		// goes back to its sender.
		return WxMpXmlOutMessage.TEXT().content(content)
				.fromUser(wxMessage.getToUser()).toUser(wxMessage.getFromUser())
				.build();
	}
}
