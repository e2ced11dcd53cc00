/*
 * Base for WeChat message handlers. It gives each subclass a logger named after its own concrete
 * class.
 */
package com.norvalio.main.setting.wechathandler;

import me.chanjar.weixin.mp.api.WxMpMessageHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHandler implements WxMpMessageHandler {

  protected Logger logger = LoggerFactory.getLogger(this.getClass());
}
