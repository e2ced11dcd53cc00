/*
 * Serves endpoints under /api/file/download/approval for filing, listing and deciding file
 * download approval requests, delegating each to FileDownloadApprovalService and tagging each with
 * AuditLog. Every handler first reads the caller from the JWT helper and returns code 502 when
 * there is no user; missing required fields return 501. These codes travel inside the ResponseBean
 * body. The two list endpoints return a plain list when paging values are missing and a page
 * sorted by createTime descending otherwise.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.diskexplore.FileDownloadApproval;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.center.fileapproval.FileDownloadApprovalService;
import com.norvalio.main.graphql.input.PageBean;
import com.norvalio.main.graphql.input.PageInput;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/file/download/approval")
@RestController
public class FileApprovalRestApi {

	@Autowired
	private FileDownloadApprovalService fileDownloadApprovalService;

	/**
	 * 下载申请
	 * @param fileDownloadApproval
	 * @return
	 */
	@RequestMapping(value = "/apply", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.POST)
	@AuditLog(description="下载审批申请",type = "create")
	@ResponseBody
	public ResponseBean apply(@RequestBody FileDownloadApproval fileDownloadApproval){
		User user = JWTHelper.getLoginUser().getUser();
		if(user == null){
			return new ResponseBean(502,false,"请登录",null);
		}
		// The user id is taken from the token before validation, overwriting any id the client
		// sent, so the request is filed under the caller.
		fileDownloadApproval.setUserId(user.getId());
		// applyType, applyDescribe and filePath are all required; if any is empty by
		// StringUtil.isEmpty, nothing is passed to the service.
		if(StringUtil.isEmpty(fileDownloadApproval.getApplyType()) || StringUtil.isEmpty(fileDownloadApproval.getApplyDescribe()) || StringUtil.isEmpty(fileDownloadApproval.getFilePath())){
			return new ResponseBean(501,false,"请求格式不正确",null);
		}
		FileDownloadApproval apply = fileDownloadApprovalService.apply(fileDownloadApproval);
		return new ResponseBean(200,true,"下载审批申请成功",apply);
	}

	/**
	 * 我的申请
	 * @param no
	 * @param size
	 * @return
	 */
	@RequestMapping(value = "/myApply", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.GET)
	@AuditLog(description="我的下载审批",type = "query")
	@ResponseBody
	public ResponseBean myApplyList(Integer no,Integer size,Integer isApproval){
		User user = JWTHelper.getLoginUser().getUser();
		if(user == null){
			return new ResponseBean(502,false,"请登录",null);
		}
		// If either paging value is missing, the full list for the caller is returned and
		// isApproval is ignored.
		if(no == null || size == null){
			List<FileDownloadApproval> myList = fileDownloadApprovalService.findMyList(user.getId());
			return new ResponseBean(200,true,"获取我的下载审批申请成功",myList);
		}
		PageInput pageInput = new PageInput();
		pageInput.setPage(no);
		pageInput.setRows(size);
		pageInput.setOrder(Sort.Direction.DESC);
		pageInput.setSort("createTime");
		// isApproval is passed through as given and may be null.
		PageBean<FileDownloadApproval> result = fileDownloadApprovalService.findMyListByPage(pageInput,user.getId(),isApproval);
		return new ResponseBean(200,true,"获取我的下载审批申请成功",result);
	}

	/**
	 * 我的审批
	 * @param no
	 * @param size
	 * @return
	 */
	@RequestMapping(value = "/myApproval", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.GET)
	@AuditLog(description="我的下载审批",type = "query")
	@ResponseBody
	public ResponseBean myApprovalList(Integer no,Integer size,Integer isApproval){
		// Same flow as myApplyList, but it calls the service's approval-list methods with the
		// caller's id.
		User user = JWTHelper.getLoginUser().getUser();
		if(user == null){
			return new ResponseBean(502,false,"请登录",null);
		}
		if(no == null || size == null){
			List<FileDownloadApproval> myList = fileDownloadApprovalService.findMyApprovalList(user.getId());
			return new ResponseBean(200,true,"获取我的下载审批申请成功",myList);
		}

		PageInput pageInput = new PageInput();
		pageInput.setPage(no);
		pageInput.setRows(size);
		pageInput.setOrder(Sort.Direction.DESC);
		pageInput.setSort("createTime");
		PageBean<FileDownloadApproval> result = fileDownloadApprovalService.findMyApprovalListByPage(pageInput,user.getId(),isApproval);
		return new ResponseBean(200,true,"获取我的下载审批申请成功",result);
	}

	/**
	 * 审批
	 * @return
	 */
	@RequestMapping(value = "/approval", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.POST)
	@AuditLog(description="审批",type = "update")
	@ResponseBody
	public ResponseBean approval(@RequestBody FileDownloadApproval fileDownloadApproval){
		User user = JWTHelper.getLoginUser().getUser();
		if(user == null){
			return new ResponseBean(502,false,"请登录",null);
		}
		// The caller's id is set on the request before the service records the decision; the
		// target record id and approvalStatus are both required.
		fileDownloadApproval.setUserId(user.getId());
		if(StringUtil.isEmpty(fileDownloadApproval.getId()) || StringUtil.isEmpty(fileDownloadApproval.getApprovalStatus())){
			return new ResponseBean(501,false,"请求格式不正确",null);
		}
		FileDownloadApproval apply = fileDownloadApprovalService.approval(fileDownloadApproval);
		return new ResponseBean(200,true,"审批成功",apply);
	}

}
