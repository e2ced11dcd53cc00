/*
 * Base for builders that turn reply text, the incoming WeChat XML message and the service into an
 * outgoing XML reply; each subclass's logger is named after its runtime class.
 */
package com.norvalio.main.setting.wechathandler.builder;

import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBuilder {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	public abstract WxMpXmlOutMessage build(String content, WxMpXmlMessage wxMessage, WxMpService service);

}
