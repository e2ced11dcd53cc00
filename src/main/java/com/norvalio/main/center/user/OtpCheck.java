/*
 * Scheduled task that deletes expired OTP records. The timeout defaults to 60000 ms and can be
 * replaced by the first paracloud_otp_timeout setting. Every stored OTP older than the timeout is
 * deleted, and the task always reports success.
 */
package com.norvalio.main.center.user;

import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.model.paracloud.UserOtp;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.common.SettingManager;
import com.norvalio.main.module.paracloud.UserOtpManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OTP验证专用任务
 *
 */
@Component
public class OtpCheck implements Task {

	private Logger logger = LoggerFactory.getLogger(OtpCheck.class);

	@Autowired
	private UserOtpManager userOtpManager;
	@Autowired
	private SettingManager settingManager;

	@Override
	public TaskResult run() {
		Long timeout = 60 * 1000L;
		// Only the first matching setting is used; a missing or empty value keeps the default.
		List<Setting> settings = settingManager.getByFilter("pkey#EQUAL#paracloud_otp_timeout");
		if (settings.size() > 0) {
			String timeoutSetting = settings.get(0).getPvalue();
			if (!timeoutSetting.isEmpty()) {
				try {
					// A value that is not a number is ignored and the default stays; for example,
					// "300000" gives five minutes.
					timeout = Long.parseLong(timeoutSetting);
				} catch (Exception ignore) {
				}
			}
		}
		List<UserOtp> userOtps = userOtpManager.findAll();
		for (UserOtp otp : userOtps) {
			//确实过期了
			if (System.currentTimeMillis() - otp.getCreateTime() > timeout) {
				userOtpManager.delete(otp.getId());
			}
		}
		return new TaskResult(true, "");
	}
}
