/*
 * Spring service for User records built on BaseManager. Besides generic storage, it reads a user's
 * roles and each role's permissions through RoleRepository and PermRepository. It also looks users
 * up by name and domain, and moves all of a user's resource records to another group. That move
 * updates nine kinds of resource records, each through its own manager, and then moves the user's
 * share group membership on the preferred disk server. ShareGroupManager, in turn, fetches this
 * class from the Spring context instead of injecting it.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.ShareGroup;
import com.norvalio.main.api.model.account.ShareGroupUser;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserLoginBean;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserOptimize;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.PermRepository;
import com.norvalio.main.dao.account.RoleRepository;
import com.norvalio.main.dao.account.UserRepository;
import com.norvalio.main.module.resource.UserAppManager;
import com.norvalio.main.module.resource.UserAppServerManager;
import com.norvalio.main.module.resource.UserBindManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.module.resource.UserLocalDiskManager;
import com.norvalio.main.module.resource.UserOptimizeManager;
import com.norvalio.main.module.resource.UserPhysicsServerManager;
import com.norvalio.main.module.resource.UserVmManager;
import com.norvalio.main.utils.CloudUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authc.credential.PasswordService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class UserManager extends BaseManager<User,UserRepository>  {



    /**
     * Queried directly for a user's roles, rather than through RoleManager.
     */
    @Autowired
    private RoleRepository roleRepository;

    /**
     * Supplies the permissions of each role in getPlatfomrUserPerm.
     */
    @Autowired
    private PermRepository permRepository;

    @Autowired
    private PasswordService passwordService;

    //资源
    @Autowired
    private UserAppManager userAppManager;

    @Autowired
    private UserAppServerManager userAppServerManager;

    @Autowired
    private UserBindManager userBindManager;

    @Autowired
    private UserCaeAppManager userCaeAppManager;

    @Autowired
    private UserDiskManager userDiskManager;

    @Autowired
    private UserLocalDiskManager userLocalDiskManager;

    @Autowired
    private UserOptimizeManager userOptimizeManager;

    @Autowired
    private UserPhysicsServerManager userPhysicsServerManager;

    @Autowired
    private UserVmManager userVmManager;


    /**
     * Used at the end of switchUserResourcesGroup to move the user's share group membership.
     */
    @Autowired
    private ShareGroupManager shareGroupManager;

    @Lazy
    @Autowired
    private ShareGroupUserManager shareGroupUserManager;



    @Override
    @Autowired
    public void setRepository(UserRepository repository) {
        super.repository = repository;
    }




    public List<Role> getRoleByUserId(String userId)
    {
        // An absent result gives an empty list, never null.
        return roleRepository.findByUserId(userId).orElse(new ArrayList<>(0));
    }


    /**
     * Builds one UserPerm per role, pairing the role with its permissions. A user with no roles
     * gets an empty list. The cost is one permission query per role, so a user with three roles
     * means four repository calls in all.
     */
    public List<UserLoginBean.UserPerm> getPlatfomrUserPerm(String userid) {

        List<UserLoginBean.UserPerm> userPerms = new ArrayList<>();

        List<Role> roles = roleRepository.findByUserId(userid).orElse(new ArrayList<>());

        for(Role role:roles)
        {
            UserLoginBean.UserPerm userPerm = new UserLoginBean.UserPerm();
            userPerm.setRole(role);
            // A role with no permissions still appears, with an empty perm list.
            List<Perm> perms = permRepository.findPermsByRoleId(role.getId()).orElse(new ArrayList<>());
            userPerm.setPerms(perms);
            userPerms.add(userPerm);
        }

        return userPerms;
    }


    public List<User> findUsersByNameAndDomain(String username, String addomain) {

        // An absent result becomes an empty list, so no match and no data look the same to the
        // caller.
        return repository.findUsersByNameAndDomain(username,addomain).orElse(new ArrayList<>());
    }


    /**
     * Every resource kind goes through the same three steps: fetch by userId, set targetId to
     * groupId, then save the batch. A user with none of a kind still triggers that kind's save, on
     * an empty list. The kinds are handled one after another in this fixed order, before the share
     * group step.
     */
    public void  switchUserResourcesGroup(String userId,String groupId)
    {
        // Filter text has the form field#EQUAL#value; userId u1 gives "userId#EQUAL#u1".
        List<UserApp> userApps = userAppManager.getByFilter("userId#EQUAL#"+userId);
        for(UserApp ua:userApps)
        {
            // targetId is the field that carries the group; the record's userId stays unchanged.
            ua.setTargetId(groupId);
        }
        userAppManager.saveOrUpdateAll(userApps);

        List<UserAppServer> userAppServers = userAppServerManager.getByFilter("userId#EQUAL#"+userId);
        for(UserAppServer ua:userAppServers)
        {
            ua.setTargetId(groupId);
        }
        userAppServerManager.saveOrUpdateAll(userAppServers);


        List<UserBind> userBinds = userBindManager.getByFilter("userId#EQUAL#"+userId);
        for(UserBind ua:userBinds)
        {
            ua.setTargetId(groupId);
        }
        userBindManager.saveOrUpdateAll(userBinds);

        List<UserCaeApp> userCaeApps = userCaeAppManager.getByFilter("userId#EQUAL#"+userId);
        for(UserCaeApp ua:userCaeApps)
        {
            ua.setTargetId(groupId);
        }
        userCaeAppManager.saveOrUpdateAll(userCaeApps);

        List<UserDisk> userDisks = userDiskManager.getByFilter("userId#EQUAL#"+userId);
        for(UserDisk ua:userDisks)
        {
            ua.setTargetId(groupId);
        }
        userDiskManager.saveOrUpdateAll(userDisks);

        List<UserLocalDisk> userLocalDisks = userLocalDiskManager.getByFilter("userId#EQUAL#"+userId);
        for(UserLocalDisk ua:userLocalDisks)
        {
            ua.setTargetId(groupId);
        }
        userLocalDiskManager.saveOrUpdateAll(userLocalDisks);

        List<UserOptimize> userOptimizes = userOptimizeManager.getByFilter("userId#EQUAL#"+userId);
        for(UserOptimize ua:userOptimizes)
        {
            ua.setTargetId(groupId);
        }
        userOptimizeManager.saveOrUpdateAll(userOptimizes);

        List<UserPhysicsServer> userPhysicsServers = userPhysicsServerManager.getByFilter("userId#EQUAL#"+userId);
        for(UserPhysicsServer ua:userPhysicsServers)
        {
            ua.setTargetId(groupId);
        }
        userPhysicsServerManager.saveOrUpdateAll(userPhysicsServers);

        List<UserVm> userVms = userVmManager.getByFilter("userId#EQUAL#"+userId);
        for(UserVm ua:userVms)
        {
            ua.setTargetId(groupId);
        }
        userVmManager.saveOrUpdateAll(userVms);

        //成员网盘
        User user = getById(userId);
        // All share group calls below go to this one server, chosen from the user.
        WiseServer wiseServer = CloudUtils.getPreferWiseServer(user);
        // The user leaves every share group they belong to, on the disk server and in the link
        // table, before joining the new one. A link whose share group no longer exists is skipped.
        List<ShareGroupUser> shareGroupUsers = shareGroupUserManager.getByFilter("userId#EQUAL#"+userId);
        for(ShareGroupUser shareGroupUser:shareGroupUsers)
        {
            // The link holds only the share group id, so the group itself is loaded to get the
            // name the server needs.
            ShareGroup shareGroup = shareGroupManager.getById(shareGroupUser.getShareGroupId());
            if(shareGroup == null)
            {
                continue;
            }
            shareGroupManager.removeUserToShareGroup(wiseServer,shareGroup,userId);
        }

        // Only the first share group of the target group is joined. If the group has none, the
        // user ends up in no share group.
        List<ShareGroup> shareGroups = shareGroupManager.getByFilter("groupId#EQUAL#"+groupId);
        if(shareGroups.size()>0)
        {
            shareGroupManager.addUserToShareGroup(wiseServer,shareGroups.get(0),userId);
        }


    }


    public String getUserMailExpNotify(User user)
    {
        // The lookup takes both the user's id and the user's group id, so the value is keyed by
        // the pair, not by the user alone.
        UserRepository userRepository = (UserRepository) repository;
        // no order sets it: "" (not "false"), which the expiry checks compare without a null check
        return userRepository.getUserMailExpNotify(user.getId(),user.getGroupId()).orElse("");
    }



    public Integer findMaxUid(){
        // Returns the repository's findMaxId result as is; unlike the list lookups here, no
        // fallback value is applied.
        return repository.findMaxId();
    }




}
