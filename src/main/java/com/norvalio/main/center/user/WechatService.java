/*
 * Wraps WxMpService for WeChat login and binding. It builds a day-based OAuth state and the QR
 * login URL, exchanges codes for tokens, and saves UserWechat records with nickname and avatar. It
 * also binds, unbinds and looks up accounts, records the official-account openId, keeps separate
 * private-cloud bindings, creates temporary QR codes and sends template messages. Lookups go
 * through the managers' getByFilter with "field#EQUAL#value" strings and use the first match.
 */
package com.norvalio.main.center.user;

import com.hazelcast.internal.util.MD5Util;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserWechat;
import com.norvalio.main.api.model.privatecloud.PrivateCloudUserWechat;
import com.norvalio.main.module.account.UserWechatManager;
import com.norvalio.main.module.privatecloud.PrivateCloudUserWechatManager;
import com.norvalio.main.rest.ResponseBean;
import com.norvalio.main.rest.queryparam.wechat.FlowMessageQueryParam;
import com.norvalio.main.service.WechatTemplateMessage;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.BeanUtils;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import me.chanjar.weixin.common.bean.WxOAuth2UserInfo;
import me.chanjar.weixin.common.bean.oauth2.WxOAuth2AccessToken;
import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.result.WxMpQrCodeTicket;
import me.chanjar.weixin.mp.bean.result.WxMpUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 微信服务实现层
 *
 */
@Service
public class WechatService {
	/**
	 * Filled in order with the open app id, the URL-encoded callback and the state.
	 */
	private static final String OPEN_QRCODE_URL = "https://open.weixin.qq.com/connect/qrconnect?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_login&state=%s#wechat_redirect";
	private static final String GEN_QRCODE_URL = "https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token=%s";

	public static final String OPEN_APP_ID = "OPEN_APP_ID_PLACEHOLDER";
	public static final String SERVICE_APP_ID = "SERVICE_APP_ID_PLACEHOLDER";

	@Autowired
	private WxMpService wxService;
	@Autowired
	private UserWechatManager userWechatManager;
	@Autowired
	private PrivateCloudUserWechatManager privateCloudUserWechatManager;
	@Autowired
	private SystemConfig systemConfig;
	@Autowired
	private WechatTemplateMessage wechatTemplateMessage;

	/**
	 * 根据当天日期生成State
	 */
	public String genState() {
		// The state is the MD5 of today's date as yyyyMMdd, so it is the same all day and a state
		// issued before midnight fails checkState afterwards.
		String today = DateUtil.formatDate(new Date(), "yyyyMMdd");
		return MD5Util.toMD5String(today);
	}

	/**
	 * 校验State
	 *
	 * @param state 待校验的State
	 */
	public boolean checkState(String state) {
		return genState().equals(state);
	}

	/**
	 * 判断该微信是否已绑定云账号
	 *
	 * @param unionId 微信用户唯一身份标识
	 * @return 存在：UserWechat 不存在：null
	 */
	public UserWechat isBind(String unionId) {
		// Returns the first record whose unionId matches, or null when there is none.
		List<UserWechat> byFilter = userWechatManager.getByFilter("unionId#EQUAL#" + unionId);
		if (byFilter.size() > 0) {
			return byFilter.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 通过微信返回的授权code获取用户微信信息
	 *
	 * @param code 微信返回的授权code
	 */
	public WxOAuth2AccessToken getWechatOpenUser(String code) throws WxErrorException {
		// Exchanges the one-time authorization code for an access token that also carries the
		// user's openId and unionId.
		return this.wxService.getOAuth2Service().getAccessToken(code);
	}

	/**
	 * 保存绑定微信用户
	 *
	 * @param wxOAuth2AccessToken 用户微信信息
	 * @param userId              用户id 为空则不绑定用户
	 * @return 用户微信信息
	 */
	public UserWechat save(WxOAuth2AccessToken wxOAuth2AccessToken, String userId) throws WxErrorException {
		// Non-null token fields are copied onto a new entity; user info is then fetched in zh_CN
		// to set the nickname and avatar.
		UserWechat userWechat = new UserWechat();
		//给用户微信对象赋值
		BeanUtils.copyNotNullProperties(wxOAuth2AccessToken, userWechat);
		WxOAuth2UserInfo userInfo = this.wxService.getOAuth2Service().getUserInfo(wxOAuth2AccessToken, "zh_CN");

		//更新，昵称，头像信息
		userWechat.setNickName(userInfo.getNickname());
		userWechat.setHeadImgUrl(userInfo.getHeadImgUrl());

		//用户绑定
		if (StringUtil.isNotEmpty(userId)) {
			userWechat.setUserId(userId);
		}
		return userWechatManager.saveOrUpdate(userWechat);
	}


	/**
	 * 微信账号绑定用户
	 */
	public UserWechat updateWechatUser(User user, String id) {
		//若已绑定，返回null
		List<UserWechat> bindUserList = userWechatManager.getByFilter("userId#EQUAL#" + user.getId());
		// A user who already has a WeChat record yields null, and nothing is changed.
		if (bindUserList.size() > 0) {
			return null;
		}

		// Links the existing record with this id to the user and saves it.
		UserWechat userWechat = userWechatManager.getById(id);
		//用户绑定
		userWechat.setUserId(user.getId());

		return userWechatManager.saveOrUpdate(userWechat);
	}

	/**
	 * 已登录账号对微信账号进行绑定
	 */
	public UserWechat loggedInBind(User user, WxOAuth2AccessToken wxOAuth2AccessToken) throws WxErrorException {
		//若已绑定，返回null
		List<UserWechat> bindUserList = userWechatManager.getByFilter("unionId#EQUAL#" + wxOAuth2AccessToken.getUnionId());
		// Refuses only when the unionId record already has a user; an unbound record is saved
		// again through save with this user's id.
		if (bindUserList.size() > 0) {
			if (StringUtil.isNotEmpty(bindUserList.get(0).getUserId())) {
				return null;
			}
		}

		return save(wxOAuth2AccessToken, user.getId());
	}

	/**
	 * 获取微信扫码登录地址
	 *
	 * @param type 类型
	 */
	public String getLoginUrl(String type) throws UnsupportedEncodingException {
		String uuid = genState();
		this.wxService.getWxMpConfigStorage();
		String callbackUrl = systemConfig.getLoginWebsite();
		// The callback is the login website plus "/user/login", URL-encoded as GBK.
		callbackUrl = URLEncoder.encode(callbackUrl + "/user/login", "GBK");
		return String.format(OPEN_QRCODE_URL, WechatService.OPEN_APP_ID, callbackUrl, uuid);
	}

	/**
	 * 校验微信服务端token
	 */
	public boolean checkSignature(String signature, String timestamp, String nonce) {
		// The library takes timestamp, nonce, signature in that order, unlike this method's
		// parameters.
		return this.wxService.checkSignature(timestamp, nonce, signature);
	}

	/**
	 * 记录已绑定微信用户的公众号openId
	 */
	public void getUserWechatByUnionId(WxMpUser wxMpUser) {
		// Stores the official-account openId on the first record matching the unionId; this does
		// nothing if there is no match.
		List<UserWechat> bindUserList = userWechatManager.getByFilter("unionId#EQUAL#" + wxMpUser.getUnionId());
		if (bindUserList.size() > 0) {
			UserWechat userWechat = bindUserList.get(0);
			userWechat.setMpServiceOpenId(wxMpUser.getOpenId());
			userWechatManager.saveOrUpdate(userWechat);
		}
	}

	/**
	 * 根据用户id获取绑定的微信用户
	 *
	 * @param userId 用户id
	 */
	public UserWechat getUserWechatByUserId(String userId) {
		List<UserWechat> bindUserList = userWechatManager.getByFilter("userId#EQUAL#" + userId);
		if (bindUserList.size() > 0) {
			return bindUserList.get(0);
		}
		return null;
	}

	/**
	 * 云盘账号解绑
	 */
	public void unbind(User user) {
		// Deletes only the first binding found for the user.
		List<UserWechat> bindUserList = userWechatManager.getByFilter("userId#EQUAL#" + user.getId());
		if (bindUserList.size() > 0) {
			UserWechat userWechat = bindUserList.get(0);
			userWechatManager.delete(userWechat.getId());
		}
	}

	/**
	 * 保存绑定微信用户
	 *
	 * @param wxOAuth2AccessToken 用户微信信息
	 * @param userId              用户id 为空则不绑定用户
	 */
	public void bindPrivateCloudUser(WxOAuth2AccessToken wxOAuth2AccessToken, String userId) throws WxErrorException {
		// Same steps as save, but the record goes to the private-cloud store and nothing is
		// returned.
		PrivateCloudUserWechat privateCloudUserWechat = new PrivateCloudUserWechat();
		//给用户微信对象赋值
		BeanUtils.copyNotNullProperties(wxOAuth2AccessToken, privateCloudUserWechat);
		WxOAuth2UserInfo userInfo = this.wxService.getOAuth2Service().getUserInfo(wxOAuth2AccessToken, "zh_CN");

		//更新，昵称，头像信息
		privateCloudUserWechat.setNickName(userInfo.getNickname());
		privateCloudUserWechat.setHeadImgUrl(userInfo.getHeadImgUrl());

		//用户绑定
		if (StringUtil.isNotEmpty(userId)) {
			privateCloudUserWechat.setUserId(userId);
		}
		privateCloudUserWechatManager.saveOrUpdate(privateCloudUserWechat);

	}

	/**
	 * 查询是否绑定
	 */
	public List<PrivateCloudUserWechat> checkUser(String userId){

		return privateCloudUserWechatManager.getByFilter("userId#EQUAL#" + userId);
	}

	/**
	 * 生成公众号临时二维码，返回二维码图片地址
	 */
	public String getQrCode(String userId, String company) throws WxErrorException {
		// Switches the service to the SERVICE_APP_ID configuration and throws
		// IllegalArgumentException if none exists.
		if (!wxService.switchover(SERVICE_APP_ID)) {
			throw new IllegalArgumentException(String.format("未找到对应appid=[%s]的配置，请核实！", SERVICE_APP_ID));
		}
		String accessToken = wxService.getAccessToken();
		String.format(GEN_QRCODE_URL, accessToken);
		// The temporary ticket uses userId as its scene string and expires after 600 seconds (10 *
		// 60).
		WxMpQrCodeTicket wxMpQrCodeTicket = this.wxService.getQrcodeService().qrCodeCreateTmpTicket(userId, 10 * 60);
		return wxService.getQrcodeService().qrCodePictureUrl(wxMpQrCodeTicket.getTicket());
	}

	public ResponseBean sendMessage(String userId,FlowMessageQueryParam flowMessageQueryParam){

		List<PrivateCloudUserWechat> byFilter = privateCloudUserWechatManager.getByFilter("userId#EQUAL#" + userId);
		if (byFilter.size() > 0) {
			// Sends to the official-account openId of the first private-cloud binding; with no
			// binding, it returns a 500 response saying the user has not followed the account.
			return wechatTemplateMessage.sendFlowMessage(byFilter.get(0).getMpServiceOpenId(), flowMessageQueryParam);
		} else {
			return new ResponseBean(500,false,"该用户未关注过公众号",null);
		}
	}
}
