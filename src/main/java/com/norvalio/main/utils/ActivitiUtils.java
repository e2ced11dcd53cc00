/*
 * Mirrors the application's users, groups and group memberships into the Activiti identity store.
 * Each helper fetches IdentityService (and GroupManager where needed) from the Spring context on
 * every call. The write helpers run a count query before writing, and they catch every exception
 * and print its stack trace, so callers never see a failure. An application username becomes the
 * Activiti user id. The application group id becomes the Activiti group id, with type
 * "security-role".
 */
package com.norvalio.main.utils;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.module.account.GroupManager;

import org.activiti.engine.IdentityService;
import org.activiti.engine.identity.User;

public final class ActivitiUtils {
	
	private ActivitiUtils() {
	}

	/**
	 * Returns the id of getCurrentUserObject's result, or null when that lookup finds no user.
	 */
	public static String getCurrentUserId() {
		User user = getCurrentUserObject();
		if (user != null) {
			return user.getId();
		}
		return null;
	}

	/**
	 * Queries the identity store for the user whose id is the literal "admin"; singleResult yields
	 * null when no such user exists.
	 */
	public static User getCurrentUserObject() {
		IdentityService identityService = SpringContextHelper.getBean(IdentityService.class);
		org.activiti.engine.identity.User user = identityService.createUserQuery().userId("admin")
                .singleResult();
		return user;
	}
	
	/**
	 * Runs only when no Activiti user has this username; if one already exists, nothing changes,
	 * including its group membership.
	 */
	public static void createActivitiUser(com.norvalio.main.api.model.account.User user) {
		try{
		IdentityService identityService = SpringContextHelper.getBean(IdentityService.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		   if (identityService.createUserQuery().userId(user.getUsername()).count() == 0) {
		        org.activiti.engine.identity.User activitiUser = identityService.newUser(user.getUsername());
		        activitiUser.setLastName(user.getUsername());
		        activitiUser.setEmail(user.getEmail());
		        activitiUser.setPassword(user.getPlatpwd());
		        identityService.saveUser(activitiUser);
		        
		        // The group is created on demand, named after the application group loaded by id.
		        // If that lookup returns null, the exception is caught below, so the user stays
		        // saved but gets no membership.
		        if (identityService.createGroupQuery().groupId(user.getGroupId()).count() == 0) {
		        	Group target = groupManager.getById(user.getGroupId());
		        	org.activiti.engine.identity.Group group = identityService.newGroup(user.getGroupId());
					group.setName(target.getName());
					group.setType("security-role");
					identityService.saveGroup(group);
				}
		        
		        // Membership is added only after both the user and its group exist in the identity
		        // store.
		        identityService.createMembership(activitiUser.getId(), user.getGroupId());
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the group only if its id is absent, so an existing group keeps its old name;
	 * updateActivitiGroup refreshes the name instead.
	 */
	public static void createActivitiGroup(Group target) {
		try{
		IdentityService identityService = SpringContextHelper.getBean(IdentityService.class);
		   if (identityService.createGroupQuery().groupId(target.getId()).count() == 0) {
	        	org.activiti.engine.identity.Group group = identityService.newGroup(target.getId());
				group.setName(target.getName());
				group.setType("security-role");
				identityService.saveGroup(group);
			}		        
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes only when the group is present, so calling with an unknown id does nothing.
	 */
	public static void deleteActivitiGroup(Group target) {
		try{
		IdentityService identityService = SpringContextHelper.getBean(IdentityService.class);
		   if (identityService.createGroupQuery().groupId(target.getId()).count() > 0) {
	        	identityService.deleteGroup(target.getId());
			}		        
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes only when a user with this username is present; an unknown username does nothing.
	 */
	public static void deleteActivitiUser(com.norvalio.main.api.model.account.User user) {
		try{
		IdentityService identityService = SpringContextHelper.getBean(IdentityService.class);
		   if (identityService.createUserQuery().userId(user.getUsername()).count() > 0) {
	        	identityService.deleteUser(user.getUsername());
			}		        
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Overwrites last name, email and password of an existing user from the application user; an
	 * unknown username is ignored rather than created.
	 */
	public static void updateActivitiUser(com.norvalio.main.api.model.account.User user) {
		try{
		IdentityService identityService = SpringContextHelper.getBean(IdentityService.class);
		   if (identityService.createUserQuery().userId(user.getUsername()).count() > 0) {
			    org.activiti.engine.identity.User activitiUser = identityService.createUserQuery().userId(user.getUsername())
		                .singleResult();
		        activitiUser.setLastName(user.getUsername());
		        activitiUser.setEmail(user.getEmail());
		        activitiUser.setPassword(user.getPlatpwd());
		        identityService.saveUser(activitiUser);
			}		        
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the name and type of an existing group; a missing group is not created.
	 */
	public static void updateActivitiGroup(Group target) {
		try{
		IdentityService identityService = SpringContextHelper.getBean(IdentityService.class);
		   if (identityService.createGroupQuery().groupId(target.getId()).count() > 0) {
			   org.activiti.engine.identity.Group group = identityService.createGroupQuery().groupId(target.getId())
		                .singleResult();
				group.setName(target.getName());
				group.setType("security-role");
				identityService.saveGroup(group);
			}		        
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the membership in sourceGroupId before adding one for user.getGroupId(), so the user
	 * object must already carry the new group id. If the second call fails after the first
	 * succeeds, the removal stays and the error is only printed.
	 */
	public static void switchActivitiUserGroup(com.norvalio.main.api.model.account.User user, String sourceGroupId) {
		try{
		IdentityService identityService = SpringContextHelper.getBean(IdentityService.class);
		identityService.deleteMembership(user.getUsername(), sourceGroupId);
		identityService.createMembership(user.getUsername(), user.getGroupId());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
