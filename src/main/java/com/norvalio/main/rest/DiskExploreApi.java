/*
 * Serves the download-approval workflow under /api/diskexplore and streams files from a WebDAV
 * server. Records are found through the manager classes with string filters such as
 * "username#EQUAL#x", and "_&_" joins two conditions. checkApprovalUser decides whether a user is
 * on their group's approval list, getApprovalList names the group's enterprise managers, and
 * getDownloadList returns approval records for a sender or a recipient. sendApprovalList posts
 * messages to ApprovalService and stores a DownloadList only when the request message is accepted.
 * Download opens a Sardine client with the user's own stored credentials and always shuts it down
 * afterwards.
 */
package com.norvalio.main.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.norvalio.main.api.model.account.DownloadUser;
import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.diskexplore.DownloadList;
import com.norvalio.main.center.diskexplore.ApprovalService;
import com.norvalio.main.module.account.DownloadUserManager;
import com.norvalio.main.module.account.ShareGroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.diskexplore.DownloadListManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.FileHelper;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.WebDavHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/diskexplore")
@RestController
public class DiskExploreApi {

	@Lazy
	@Autowired
	private UserManager userManager;

	@Autowired
	private DownloadUserManager downloadUserManager;

	@Autowired
	private DownloadListManager downloadListManager;

	@Autowired
	private ShareGroupManager shareGroupManager;

	@Autowired
	private ApprovalService approvalService;

	@Autowired
	private SystemConfig systemConfig;

	/**
	 * One mapper is shared by every request; it turns JSONObject messages and DownloadList records
	 * into JSON strings.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Returns true when the username is unknown or the user's group has no DownloadUser entry.
	 * Otherwise the answer comes from the first DownloadUser of the group: true only when indexOf
	 * finds the username in its userNames.
	 */
	@RequestMapping(value = "/approval/{username}", method = RequestMethod.GET)
	@ResponseBody
	public Boolean checkApprovalUser(@PathVariable("username") String username) {

		// The filter is built by plain concatenation, and only the first matching user is used
		// below.
		List<User> user = userManager.getByFilter("username#EQUAL#" + username);
		if (user.size() > 0) {
			List<DownloadUser> downloadUsers = downloadUserManager.getByFilter("groupId#EQUAL#" + user.get(0).getGroupId());
			if (downloadUsers.size() > 0) {
				if (downloadUsers.get(0).getUserNames().indexOf(username) > -1)
					return true;
				else
					return false;

			}
		}
		return true;
	}

	@RequestMapping(value = "/getApprovalList/{username}", produces = "application/json", method = RequestMethod.GET)
	public @ResponseBody ResponseBean getApprovalList(@PathVariable("username") String username,
													  HttpServletResponse response) throws Exception {
		List<User> users = userManager.getByFilter("username#EQUAL#" + username);

		// If the username matches no user, users.get(0) throws IndexOutOfBoundsException instead
		// of returning a ResponseBean.
		List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#" + users.get(0).getGroupId());

		// Each entry is a map of the form {"name": username} for a group member that
		// CloudUtils.isEnterpriseManager accepts. A group without managers gives an empty list.
		List<Map> approvers = new ArrayList<>();
		for (User gu: groupUsers){
			if (CloudUtils.isEnterpriseManager(gu)){
				Map<String, Object> model = new HashMap<>();

				model.put("name", gu.getUsername());

				approvers.add(model);
			}
		}
		return new ResponseBean(200,true,"获取数据成功！",approvers);
	}

	/**
	 * types is a comma-separated list; for example "1, 2" runs one query for type 1 and one for
	 * type 2 and joins the results in that order. A non-numeric entry throws
	 * NumberFormatException. userType "sender" (any case) filters on the sender field; any other
	 * value filters on the recipient field.
	 */
	@RequestMapping(value = "/getDownloadList", produces = "application/json", method = RequestMethod.POST)
	public @ResponseBody ResponseBean getDownloadList(@RequestParam("username") String username,
													  @RequestParam("userType") String userType,
													  @RequestParam("types") String types,
													  HttpServletResponse response) throws Exception {
		List<DownloadList> downloadLists=new ArrayList<>();
		if (userType.compareToIgnoreCase("sender")==0){
			for (String type: types.split(",")){
				downloadLists.addAll(downloadListManager.getByFilter("sender#EQUAL#" + username + "_&_type#EQUAL#" + Integer.parseInt(type.trim())));
			}

		}else{
			for (String type: types.split(",")){
				downloadLists.addAll(downloadListManager.getByFilter("recipient#EQUAL#" + username + "_&_type#EQUAL#" + Integer.parseInt(type.trim())));
			}
		}
		return new ResponseBean(200,true,"获取数据成功！",downloadLists);
	}

	@PostMapping("/sendApprovalList")
	public @ResponseBody ResponseBean sendApprovalList(@RequestBody Map<String,Object> params) throws Exception {
		// userType must be present in the body, or toString() throws a NullPointerException.
		String userType=params.get("userType").toString();

		JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
		User user = verifResult.getUser();

		// Any userType other than sender is an answer to an existing request. Only the user stored
		// as recipient of the DownloadList with the given ID may give it; anyone else gets 403.
		if (userType.compareToIgnoreCase("sender")!=0){
			DownloadList target = downloadListManager.getById(params.get("ID").toString());
			if (target == null || !user.getUsername().equals(target.getRecipient())){
				return new ResponseBean(403,false,"无权审批！","");
			}
		}

		// A start message (Type "-1", the caller's name, Result 0) goes out first, and its return
		// value is not checked. Only the second send, which carries the raw request params,
		// decides whether anything is stored.
		JSONObject startInfo = new JSONObject();
		startInfo.put("Type", "-1");
		startInfo.put("UserName", user.getUsername());
		startInfo.put("Result", 0);
		approvalService.sendMessage(objectMapper.writeValueAsString(startInfo));

		if (approvalService.sendMessage(objectMapper.writeValueAsString(JSONObject.fromObject(params)))){
			DownloadList downloadList=new DownloadList();
			if (userType.compareToIgnoreCase("sender")==0){
				String username=user.getUsername();
				downloadList.setUsername(username);
				List<User> users = userManager.getByFilter("username#EQUAL#" + username);
				List<User> groupUsers = userManager.getByFilter("groupId#EQUAL#" + users.get(0).getGroupId());
				// The first enterprise manager found in the sender's group becomes the recipient.
				// If the group has none, the recipient stays unset.
				for (User gu: groupUsers){
					if (CloudUtils.isEnterpriseManager(gu)){
						downloadList.setRecipient(gu.getUsername());
						params.put("Recipient",gu.getUsername());
						break;
					}
				}
				// AuditFilesInfo and Remarks must both be in the body, or toString() throws.
				downloadList.setAuditFilesInfo(params.get("AuditFilesInfo").toString());
				downloadList.setRemarks("");
				List<ShareGroup> shareGroups = shareGroupManager.getByFilter("groupId#EQUAL#" + users.get(0).getGroupId());
				if (shareGroups.size() > 0) {
					downloadList.setGroupName(shareGroups.get(0).getName());
				} else {
					downloadList.setGroupName("");
				}
				// A new request is stored with type 1 and result 0 (pending).
				downloadList.setType(1);
				downloadList.setSender(username);
				downloadList.setRemarks(params.get("Remarks").toString());
				downloadList.setResult(0);
				// The snapshot is taken before saveOrUpdate, so it holds only the fields set
				// above.
				downloadList.setContent(objectMapper.writeValueAsString(downloadList));
				downloadListManager.saveOrUpdate(downloadList);

				params.put("ID",downloadList.getId());

				return new ResponseBean(200,true,"审批请求已提交！",downloadList);
			}
			else{
				// An answer overwrites the Type, Result and Remarks of the existing record. Type
				// and Result must parse as integers.
				DownloadList downloadListExist=downloadListManager.getById(params.get("ID").toString());
				downloadListExist.setType(Integer.parseInt(params.get("Type").toString()));
				downloadListExist.setResult(Integer.parseInt(params.get("Result").toString()));
				downloadListExist.setRemarks(params.get("Remarks").toString());
				downloadListManager.saveOrUpdate(downloadListExist);
				return new ResponseBean(200,true,"审批请求已提交！",downloadListExist);
			}
		}else{
			return new ResponseBean(200,false,"审批请求已提交失败！","");
		}
	}


	@RequestMapping(value = "/Download", produces = "application/json", method = RequestMethod.POST)
	public @ResponseBody void Download(
			@RequestParam("userId") String userId,
			@RequestParam("filepath") String filepath,
			HttpServletResponse response) throws Exception {
		// Joins the configured WebDAV base with the requested path. Only spaces are
		// percent-encoded; other characters go into the URL as they are.
		String filePath = FileHelper.join(systemConfig.getWebDAV(), filepath, WebDavHelper.SPAR)
				.replace(" ", "%20");

		Sardine sardine = null;
		try {
			User user = userManager.getById(userId);
			sardine = SardineFactory.begin(user.getUsername(), user.getPlatpwd());

			// Depth 0 lists just the resource itself. Its first entry supplies the file name and
			// the content length.
			DavResource davResource = sardine.list(filePath, 0).get(0);
			OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
			// reset() clears any headers or buffered output set before it, so the download headers
			// below are the only ones sent.
			response.reset();
			// The UTF-8 bytes of the name are re-read as ISO-8859-1. This way the header carries
			// the raw UTF-8 bytes.
			response.addHeader("Content-Disposition", "attachment;filename="
					+ new String(davResource.getDisplayName().getBytes("UTF-8"), "ISO-8859-1"));
			response.addHeader("Content-Length", "" + davResource.getContentLength());
			response.setContentType("application/octet-stream");

			InputStream inputStream = sardine.get(filePath);
			StreamUtils.copy(inputStream, toClient);
			toClient.flush();
			toClient.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Once the response is committed, the status can no longer change, so the error is
			// only logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// shutdown() runs on both success and failure to release the client's connections.
			if (sardine != null) {
				try {
					sardine.shutdown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
