/*
 * Keeps share groups in step on two sides: the disk server reached through WiseDiskHelper, and the
 * ShareGroup and ShareGroupUser records in the database. Each operation calls the server first and
 * then writes or deletes records, so a server call that throws leaves the database as it was.
 * Membership links are stored through ShareGroupUserManager. User names are read from UserManager,
 * which is fetched from the Spring context at call time.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.ShareGroupUser;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.ShareGroupRepository;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.WiseDiskHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShareGroupManager extends BaseManager<ShareGroup,ShareGroupRepository> {


    @Autowired
    private WiseDiskHelper wiseDiskHelper;


    @Override
    @Autowired
    public void setRepository(ShareGroupRepository repository) {
        super.repository = repository;
    }


    @Autowired
    private ShareGroupUserManager shareGroupUserManager;




    public ShareGroup createShareGroup(WiseServer server,String groupId,String name,String comment)
    {
        // The server group is created under the display name, and later server calls find it again
        // by that name. The record ties it to groupId.
        wiseDiskHelper.createShareGroup(server,name,comment);
        ShareGroup shareGroup = new ShareGroup();
        shareGroup.setGroupId(groupId);
        shareGroup.setCreateTime(new Date());
        // Records made here always have rsystem set true and no owning userId.
        shareGroup.setRsystem(true);
        shareGroup.setUserId(null);
        shareGroup.setName(name);
        shareGroup.setDescri(comment);
        // The instance returned by saveOrUpdate replaces the local one and is what the caller gets
        // back.
        shareGroup = saveOrUpdate(shareGroup);
        return shareGroup;
    }


    public void deleteShareGroup(WiseServer server,String groupId)
    {
        // Filter text has the form field#EQUAL#value. Every share group tied to the group id is
        // removed, not just the first.
        List<ShareGroup> shareGroups = getByFilter("groupId#EQUAL#"+groupId);
        for(ShareGroup shareGroup:shareGroups)
        {
            // Each group is deleted on the server by its name before any record is removed.
            wiseDiskHelper.deleteShareGroup(server,shareGroup.getName());
        }
        deleteAll(shareGroups);
    }


    public void addUserToShareGroup(WiseServer server,ShareGroup shareGroup,String userId)
    {
        // Fetched from the context on each call rather than injected. UserManager itself injects
        // this class.
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        User user = userManager.getById(userId);
        List<String> users = new ArrayList<>();
        // If getById returns null, getUsername throws before the server is touched.
        users.add(user.getUsername());
        // The server call takes a list of user names, so the single name is wrapped in a list.
        wiseDiskHelper.addShareGroupUsers(server,shareGroup.getName(),users);
        ShareGroupUser shareGroupUser = new ShareGroupUser();
        shareGroupUser.setShareGroupId(shareGroup.getId());
        shareGroupUser.setUserId(userId);
        shareGroupUserManager.saveOrUpdate(shareGroupUser);
    }




    public void removeUserToShareGroup(WiseServer server,ShareGroup shareGroup,String userId)
    {
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        User user = userManager.getById(userId);
        List<String> users = new ArrayList<>();
        users.add(user.getUsername());
        wiseDiskHelper.removeShareGroupUsers(server,shareGroup.getName(),users);
        // Two conditions are joined by _&_. A link must match both the share group id and the user
        // id, so other members' links stay in place.
        List<ShareGroupUser> shareGroupUsers = shareGroupUserManager.getByFilter("shareGroupId#EQUAL#"+shareGroup.getId()+"_&_userId#EQUAL#"+userId);
        shareGroupUserManager.deleteAll(shareGroupUsers);
    }



}
