/*
 * Records and queries file download approval requests. apply stamps a request with the applicant's
 * approvers, creation time, status 0 and a default type, and stores one record per comma-separated
 * path; approval later copies a decision onto the stored record. The list queries build filter
 * strings of the form field#OP#value joined by _&_ and pass them to the manager. They match
 * requests either by applicant or by approver id within the comma-joined approver list that apply
 * wrote.
 */
package com.norvalio.main.center.fileapproval;

import com.norvalio.main.api.model.diskexplore.FileDownloadApproval;
import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.graphql.input.PageBean;
import com.norvalio.main.graphql.input.PageInput;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalManager;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalMappingManager;
import com.norvalio.main.utils.BeanUtils;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileDownloadApprovalService {
    @Autowired
    private FileDownloadApprovalManager fileDownloadApprovalManager;
    @Autowired
    private FileDownloadApprovalMappingManager fileDownloadApprovalMappingManager;

    public FileDownloadApproval apply(FileDownloadApproval fileDownloadApproval){
        // Approvers come from the mapping rows for the applicant: rows with approvers u1 and u2
        // give approvedUserIds u1,u2, and no rows give an empty string.
        List<FileDownloadApprovalMapping> byFilter = fileDownloadApprovalMappingManager.getByFilter("userId#EQUAL#" + fileDownloadApproval.getUserId());
        String approvedIds = byFilter.stream().map(FileDownloadApprovalMapping::getApprovedUserId).collect(Collectors.joining(","));
        fileDownloadApproval.setApprovedUserIds(approvedIds);
        fileDownloadApproval.setCreateTime(new Date());
        fileDownloadApproval.setApprovalStatus(0);
        if (StringUtil.isEmpty(fileDownloadApproval.getApplyType())){
            fileDownloadApproval.setApplyType("file");
        }
        // A path such as a.txt,b.txt becomes two saves. Without an id, the same object is saved
        // once per segment with its path overwritten, so the returned object ends with b.txt. With
        // an id, a copy with a cleared id is saved per segment and the argument itself is not
        // saved.
        if (fileDownloadApproval.getFilePath().contains(",")) {
            for(String s:fileDownloadApproval.getFilePath().split(",")){
                if (StringUtil.isEmpty(fileDownloadApproval.getId())) {
                    fileDownloadApproval.setFilePath(s);
                    fileDownloadApprovalManager.saveOrUpdate(fileDownloadApproval);
                } else {
                    FileDownloadApproval newFile = new FileDownloadApproval();
                    BeanUtils.copyNotNullProperties(fileDownloadApproval, newFile);
                    newFile.setFilePath(s);
                    newFile.setId(null);
                    fileDownloadApprovalManager.saveOrUpdate(newFile);
                }
            }
        } else {
            fileDownloadApprovalManager.saveOrUpdate(fileDownloadApproval);
        }

        return fileDownloadApproval;
    }

    public FileDownloadApproval approval(FileDownloadApproval fileDownloadApproval){
        // Only the result, the status and a fresh approval time are taken over; every other field
        // keeps its stored value.
        FileDownloadApproval byId = fileDownloadApprovalManager.getById(fileDownloadApproval.getId());
        byId.setApprovalResult(fileDownloadApproval.getApprovalResult());
        byId.setApprovalTime(new Date());
        byId.setApprovalStatus(fileDownloadApproval.getApprovalStatus());
        return fileDownloadApprovalManager.saveOrUpdate(byId);
    }

    public PageBean<FileDownloadApproval> findMyListByPage(PageInput pageInput, String userId, Integer approvalStatus) {
        String filter = "userId#EQUAL#" + userId + "_&_approvalStatus#EQUAL#" + approvalStatus;
        // Any positive status asks for all requests with status above 0 rather than that exact
        // value; 0 or below matches exactly, so 0 gives pending ones.
        if (approvalStatus > 0){
            filter = "userId#EQUAL#" + userId + "_&_approvalStatus#GREATER_THAN#" + 0;
        }
        return fileDownloadApprovalManager.getByPageFilter(pageInput,new ArrayList<>(),filter);
    }
    public List<FileDownloadApproval> findMyList(String userId) {
        return fileDownloadApprovalManager.getMyApply(userId);
    }

    public PageBean<FileDownloadApproval> findMyApprovalListByPage(PageInput pageInput, String userId, Integer approvalStatus) {
        // LIKE %id% matches the id as a substring of the comma-joined approvedUserIds written by
        // apply.
        String filter = "approvedUserIds#LIKE#%" + userId + "%_&_approvalStatus#EQUAL#" + approvalStatus;
        if (approvalStatus > 0){
            filter = "approvedUserIds#LIKE#%" + userId + "%_&_approvalStatus#GREATER_THAN#" + 0;
        }
        return fileDownloadApprovalManager.getByPageFilter(pageInput,new ArrayList<>(),filter);
    }
    public List<FileDownloadApproval> findMyApprovalList(String userId) {
        return fileDownloadApprovalManager.getMyApproval(userId);
    }
}
