/*
 * Converts a UserVm record into a UserResourceHistory row. It looks up the wise server, the
 * virtual machine, the user and a group through managers taken from the Spring context on each
 * call. Every looked-up object is null-checked, so a record whose references no longer resolve
 * still yields a row with empty names. The discount is copied from the record, while the trial
 * flag is fixed to false.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.dao.resource.UserVmRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserVmManager extends ResourceManager<UserVm, UserVmRepository> {

    private Logger logger = LoggerFactory.getLogger(UserVm.class);

    /**
     * Spring injects the typed repository here and it is stored in the inherited field.
     */
    @Override
    @Autowired
    public void setRepository(UserVmRepository repository) {
        super.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserVm s) {
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        WiseServer wiseServer = wiseServerManager.getById(s.getWiseServerId());
        VirtualMachine virtualMachine = virtualMachineManager.getById(s.getVmId());
        User user = userManager.getById(s.getUserId());
        // The user's own group id wins over the record's target id; the target id is used only
        // when the user id matches no user.
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        } else {
            group = groupManager.getById(user.getGroupId());
        }

        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName(user == null ? "" : user.getUsername());
        userResourceHistory.setGroupName(group == null ? "" : group.getName());
        // The code and type label are constants shared by every virtual machine row.
        userResourceHistory.setResourceCode("PRO03");
        userResourceHistory.setResourceType("\u5171\u4eab\u4e91\u684c\u9762");
        userResourceHistory.setResourceId(s.getVmId());
        // Name and note come from the virtual machine; if the lookup finds none, both become empty
        // strings.
        userResourceHistory.setResourceName(virtualMachine == null ? "" : virtualMachine.getName());
        userResourceHistory.setResourceNote(virtualMachine == null ? "" : virtualMachine.getNote());
        userResourceHistory.setWiseServerId(s.getWiseServerId());
        userResourceHistory.setWiseServerName(wiseServer == null ? "" : wiseServer.getName());
        userResourceHistory.setBillType(s.getBillType());
        userResourceHistory.setTrial(false);
        userResourceHistory.setDiscount(s.getDiscount());
        // The row covers the span from the record's creation to the moment of conversion. For a
        // record created at 09:00 and converted at 17:00, the start is 09:00, and the end and
        // creation times are both 17:00.
        userResourceHistory.setStartTime(s.getCreateTime());
        userResourceHistory.setEndTime(currentDate);
        userResourceHistory.setCreateTime(currentDate);
        return userResourceHistory;
    }

}
