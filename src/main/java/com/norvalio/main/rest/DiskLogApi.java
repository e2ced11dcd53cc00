/*
 * Fetches per-user disk activity logs and storage figures from the user's preferred WiseServer
 * through WiseDiskHelper, under /api/disklog. The search and export endpoints first require
 * JWTHelper.isLoginUser(userId). Export writes the log to an .xls file in the configured tmp path,
 * reads it back into memory, streams it as an attachment and deletes it. The size endpoint also
 * copies used and total size into the user's UserDisk record.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.ExeclHelper;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.WiseDiskHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/disklog")
@RestController
public class DiskLogApi {

	private static final Logger logger = LoggerFactory.getLogger(DiskLogApi.class);

	@Autowired
	private WiseDiskHelper wiseDiskHelper;
	
	@Lazy
	@Autowired
	private UserManager userManager;
	
	@Autowired
	private SystemConfig systemConfig;
	
	@Autowired
	private UserDiskManager userDiskManager;

	
	/**
	 * no and size are passed as they are to searchWiseDiskLog for paging. A caller whose token
	 * does not belong to userId gets a 401 ResponseBean instead.
	 */
	@RequestMapping(value = "/search/{userId}/{no}/{size}", method = RequestMethod.GET)
    @ResponseBody
    public Object checkAppActive(@PathVariable("userId") String userId,
    		@PathVariable("no") Integer no,
    		@PathVariable("size") Integer size) {
		logger.info("run wisedisk log serach ....");
		if (!JWTHelper.isLoginUser(userId)) {
			return new ResponseBean(401, false, "Unauthorized", "");
		}
		User user = userManager.getById(userId);
		WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);
		return this.wiseDiskHelper.searchWiseDiskLog(wiseServer, user, no, size);
	}
	
	@GetMapping("/export/{userId}")
	public @ResponseBody void createXlsx(
			@PathVariable("userId") String userId,
			HttpServletResponse response) throws Exception {
		if (!JWTHelper.isLoginUser(userId)) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		User user = userManager.getById(userId);
		// The timestamp suffix keeps names unique per request; for example user u1 gets
		// "u1_<millis>.xls" in the tmp directory.
		String filename = user.getUsername() + "_" + System.currentTimeMillis() + ".xls";
		String tmpFile = FileHelper.join(systemConfig.getTmpPath(), filename);
        File file = new File(tmpFile);
        
        WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);
        WiseDiskHelper.UserActionsResult userActionsResult = this.wiseDiskHelper.exportWiseDiskLog(wiseServer, user);
        // ExeclHelper writes the helper's action list to the temp file under the given sheet
        // title.
        ExeclHelper.exportLog("用户操作日志", userActionsResult.getAction_list(), file);
        
        // The whole file is read into one array sized by available() and sent from memory, so the
        // stream is closed before the response starts.
        InputStream is = new BufferedInputStream(new FileInputStream(file));
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();
		// reset() drops earlier headers and buffered output before the attachment headers are
		// added.
		response.reset();
		response.addHeader("Content-Disposition",
				"attachment;filename=" + new String(filename.getBytes("UTF-8"), "ISO-8859-1"));
		response.addHeader("Content-Length", "" + file.length());
		OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
		response.setContentType("application/octet-stream");
		toClient.write(buffer);
		toClient.flush();
		toClient.close();
		// The temp file is removed only after the bytes have been written and the stream closed.
		file.delete();
	}

	@RequestMapping(value = "/sizeinfo/{userId}", method = RequestMethod.GET)
	@ResponseBody
	public Object getUserSizeInfo(@PathVariable("userId") String userId) {
		// Unlike search and export, this endpoint checks no login token before querying.
		logger.info("run wisedisk sizeInfo serach ....");
		User user = userManager.getById(userId);
		WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);
		WiseDiskHelper.UserSizeResult result = this.wiseDiskHelper.getUserSizeInfo(wiseServer, user);
		List<UserDisk> userDisks = userDiskManager.getByFilter("userId#EQUAL#" + userId);
		// The stored UserDisk is updated only when exactly one record exists for the user; with
		// zero or several, nothing is saved. The helper's result is returned in every case.
		if (userDisks.size() == 1) {
			UserDisk userDisk = userDisks.get(0);
			userDisk.setUsed(result.getUsesize());
			userDisk.setSize(result.getTotalsize());
			this.userDiskManager.saveOrUpdate(userDisk);
		}
		return result;
	}
}
