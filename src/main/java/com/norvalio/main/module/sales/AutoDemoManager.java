/*
 * Makes sure a demo request is tied to a usable platform account, and later releases that account.
 * ensureAccountCreate first checks any linked user: a missing user clears the link, a locked one
 * is passed to the account control call, and an existing one supplies the demo's username and
 * password. If no link remains, it builds a new user in the group's root org with the fixed role
 * and stores the new id. ensureAccountRelease either deletes the linked user and clears the link,
 * or passes an unlocked user to the same control call with the opposite flag.
 */
package com.norvalio.main.module.sales;

import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.center.user.UserService;
import com.norvalio.main.dao.sales.AutoDemoRepository;
import com.norvalio.main.graphql.root.MutationResolver;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authc.credential.PasswordService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoDemoManager extends BaseManager<AutoDemo, AutoDemoRepository> {

    @Autowired
    private UserManager userManager;

    @Autowired
    private PasswordService passwordService;

    @Autowired
    private OrgManager orgManager;

    @Autowired
    private RoleManager roleManager;

    @Autowired
    private UserRoleManager userRoleManager;

    @Override
    @Autowired
    public void setRepository(AutoDemoRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns the saved demo, which may be a different object from the argument because each
     * branch reassigns it from saveOrUpdate.
     */
    public AutoDemo ensureAccountCreate(AutoDemo autoDemo) throws InterruptedException {
        if(autoDemo.getUserId() != null) {
            User user = userManager.getById(autoDemo.getUserId());
            if(user == null) {
                // A stale id is cleared so that the creation branch below makes a fresh account.
                autoDemo.setUserId(null);
            } else {
                if(user.isLocked()) {
                    List<WiseServer> prefers = CloudUtils.getUserPreferWiseServers(user);
                    // Called with false here and with true in ensureAccountRelease, so the flag
                    // sets which way the account is switched.
                    MutationResolver.controlUserAccount(user, prefers, false);
                }
                autoDemo.setUsername(user.getUsername());
                // The demo takes the user's platpwd value as its password.
                autoDemo.setPassword(user.getPlatpwd());
            }
            autoDemo = saveOrUpdate(autoDemo);
        }

        // Reached both when no user was linked and when the link was just cleared above; an empty
        // string id also counts as unlinked.
        if(autoDemo.getUserId() == null || autoDemo.getUserId().isEmpty()) {
            UserService userService = SpringContextHelper.getBean(UserService.class);
            // Filter terms have the form field#EQUAL#value joined by _&_. At least one org must
            // match, because the first match supplies the new user's org id.
            List<Org> orgs = orgManager.getByFilter("name#EQUAL#根部门_&_groupId#EQUAL#"+autoDemo.getGroupId());
            User user = new User();
            user.setUsername(autoDemo.getUsername());
            user.setAlias(autoDemo.getAlias());
            user.setEmail(autoDemo.getEmail());
            user.setFirstLogin(true);
            user.setDeleted(false);
            user.setCreateTime(new Date());
            user.setLocked(false);
            user.setPhone(autoDemo.getPhone());
            user.setOrgId(orgs.get(0).getId());
            user.setGroupId(autoDemo.getGroupId());
            user.setPassword(autoDemo.getPassword());
            user.setPasswordUpdateTime(System.currentTimeMillis());
            user.setSalt("");
            user.setSetting("");
            user.setUpdateTime(new Date());

            // 固定赋予 公有云成员 角色
            List<Role> roles = roleManager.getByFilter("name#EQUAL#公有云成员");
            List<String> roleIds = roles.stream().map(r->r.getId()).collect(Collectors.toList());
            // The new user gets only the roles whose name matches the fixed filter; if none match,
            // the role id list is empty.
            User autoUser = userService.createUser(user, roleIds, false, null);
            autoDemo.setUserId(autoUser.getId());
            autoDemo = saveOrUpdate(autoDemo);
        }
        return autoDemo;
    }

    /**
     * Does nothing when no user is linked or when the linked user no longer exists.
     */
    public void ensureAccountRelease(AutoDemo autoDemo) {
        if(autoDemo.getUserId() != null) {
            MutationResolver mutationResolver = SpringContextHelper.getBean(MutationResolver.class);
            User user = userManager.getById(autoDemo.getUserId());
            if(user != null) {
                // When destroy is set, the account is deleted and the demo is saved without a user
                // id, so a later ensureAccountCreate builds a new one.
                if(autoDemo.getDestroy()) {
                    mutationResolver.deleteUser(user.getId());
                    autoDemo.setUserId(null);
                    autoDemo = saveOrUpdate(autoDemo);
                } else {
                    // Only an unlocked user is passed on, which mirrors the locked check in
                    // ensureAccountCreate.
                    if(!user.isLocked()) {
                        List<WiseServer> prefers = CloudUtils.getUserPreferWiseServers(user);
                        MutationResolver.controlUserAccount(user, prefers, true);
                    }
                }
            }
        }
    }
}
