/*
 * Answers account and resource questions by querying manager beans fetched from the Spring context
 * on each call. It finds which users hold a role and whether a user or group belongs to a named
 * business or role. It also works out which wise servers and para clouds a user or group may use,
 * and how an inner IP maps to a NAT address. Queries are filter strings of the form
 * field#OPERATOR#value, with conditions joined by "_&_", and roles, businesses and groups are
 * matched by fixed names. getPreferWiseServer builds on the preference lists, and getNatAddress
 * builds on findResource.
 */
package com.norvalio.main.utils;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserRoleManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.CloudNatManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserParaCloudManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.setting.SystemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudUtils {
	
	private static Logger logger = LoggerFactory.getLogger(CloudUtils.class);
	
	/**
	 * Resolves the first role with the given name, collects the distinct user ids holding it, and
	 * loads those users. It excludes the configured admin username and users flagged deleted, and
	 * can be limited to one group. An unknown role name returns an empty list without querying
	 * users.
	 */
	public static List<User> getUsersWithRole(String roleName, String groupId){
		RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
		UserRoleManager userRoleManager = SpringContextHelper.getBean(UserRoleManager.class);
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		SystemConfig systemConfig  = SpringContextHelper.getBean(SystemConfig.class);
		List<Role> roles =  roleManager.getByFilter("name#EQUAL#" + roleName);
		if(roles.size() == 0){
			return new ArrayList<User>();
		}else{
			Role role = roles.get(0);
			List<UserRole> userRoles = userRoleManager.getByFilter("roleId#EQUAL#" + role.getId());
			// groupingBy(...).keySet() removes duplicate user ids, so a user linked to the role
			// twice appears once in the IN list.
			String filter = "id#IN#" + StringUtil.join(userRoles.stream()
					.collect(Collectors.groupingBy(UserRole::getUserId))
					.keySet()) + "_&_username#NOT_EQUAL#" + systemConfig.getAdminUsername() + "_&_deleted#NOT_EQUAL#true";
			// A null groupId leaves the group condition off, which is how the single-argument
			// overload searches every group.
			if(groupId != null){
				filter += "_&_groupId#EQUAL#" + groupId;
			}
			return userManager.getByFilter(filter);
		}
	}
	
	public static List<User> getUsersWithRole(String roleName){
		return getUsersWithRole(roleName, null);
	}
	
	/**
	 * True when any of the user's roles belongs to the business named 公有云业务. If that business does
	 * not exist, the result is false without inspecting roles. The loop does not stop at the first
	 * match, so every role is looked up.
	 */
	public static boolean isCloudUser(User user){
		BusinessManager businessManager = SpringContextHelper.getBean(BusinessManager.class);
		UserRoleManager userRoleManager = SpringContextHelper.getBean(UserRoleManager.class);
	    RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
		List<Business> target = businessManager.getByFilter("name#EQUAL#公有云业务");		
		boolean isCloudMember = false;
		List<UserRole> targetUserRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
		if(target != null && !target.isEmpty()){
			for(UserRole userRole:targetUserRoles){
				Role role = roleManager.getById(userRole.getRoleId());
				// Only the first business returned by the name lookup is compared; a missing role
				// or a role without a business id is skipped.
				if(role != null && role.getBusinessId() != null && role.getBusinessId().compareTo(target.get(0).getId()) == 0){
					isCloudMember = true;
				}
			}
		}
		return isCloudMember;		
	}
	
	/**
	 * Same check as isCloudUser for another business name; if no such business exists the result
	 * is false.
	 */
	public static boolean is3DEUser(User user){
		BusinessManager businessManager = SpringContextHelper.getBean(BusinessManager.class);
		UserRoleManager userRoleManager = SpringContextHelper.getBean(UserRoleManager.class);
	    RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
		List<Business> target = businessManager.getByFilter("name#EQUAL#3de租赁业务");		
		boolean is3DEMember = false;
		List<UserRole> targetUserRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
		for(UserRole userRole:targetUserRoles){
			Role role = roleManager.getById(userRole.getRoleId());
			// A role that cannot be loaded or has no business id is skipped rather than causing a
			// failure.
			if(role != null && role.getBusinessId() != null && target != null && !target.isEmpty() && role.getBusinessId().compareTo(target.get(0).getId()) == 0){
				is3DEMember = true;
			}
		}
		return is3DEMember;
	}
	
	/**
	 * True when a group-business link exists between the group and the business named 公有云业务. That
	 * business must exist, since target.get(0) throws when the lookup is empty.
	 */
	public static boolean isCloudGroup(Group group){
		GroupBusManager groupBusManager = SpringContextHelper.getBean(GroupBusManager.class);
		BusinessManager businessManager = SpringContextHelper.getBean(BusinessManager.class);
		List<Business> target = businessManager.getByFilter("name#EQUAL#公有云业务");
		List<GroupBus> groupBuses = groupBusManager.getByFilter(
			"groupId#EQUAL#" + group.getId() + "_&_busId#EQUAL#" + target.get(0).getId());
		return groupBuses.size() > 0;
	}
	
	/**
	 * Builds the available wise servers a user may use. If the group has propCloud set, the list
	 * is the public servers (only when the user's visitCloud flag is set) followed by the private
	 * servers linked to the user's group. For any other group it is just the public servers. The
	 * user's group must exist, since it is dereferenced directly.
	 */
	public static List<WiseServer> getUserPreferWiseServers(User user){
		WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
		UserNorvaLioManager userNorvaLioManager = SpringContextHelper.getBean(UserNorvaLioManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		List<WiseServer> prefers = new ArrayList<>();
        Group group = groupManager.getById(user.getGroupId());
        if(group.getPropCloud()){
          //public servers are added only if the user may visit the public cloud
          if(user.getVisitCloud()){
        	 List<WiseServer> publicWiseServers =  wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
        	 prefers.addAll(publicWiseServers);
          }   
          // Private server links are keyed by group id in targetId, not by user id, so every user
          // of a group gets the same private servers.
          List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + user.getGroupId());
          // The linked server ids form an IN list, and of those only servers marked available are
          // kept.
          List<WiseServer> privateWiseServers = wiseServerManager.getByFilter("id#IN#" + StringUtil.join(userWiseClouds.stream()
    			  .map(ws -> ws.getWiseServerId())
    			  .collect(Collectors.toList())) + "_&_avaliable#EQUAL#true");
          prefers.addAll(privateWiseServers);
        }else{
    	  List<WiseServer> publicWiseServers =  wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
    	  prefers.addAll(publicWiseServers);
        }
		
		return prefers;
	}
	
	/**
	 * Same selection as getUserPreferWiseServers, seen from the group. A propCloud group gets only
	 * its linked private servers and no public ones; any other group gets the available public
	 * servers.
	 */
	public static List<WiseServer> getGroupPreferWiseServers(Group group){
		WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
		UserNorvaLioManager userNorvaLioManager = SpringContextHelper.getBean(UserNorvaLioManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		List<WiseServer> prefers = new ArrayList<>();

        if(group.getPropCloud()){  
          List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + group.getId());
          List<WiseServer> privateWiseServers = wiseServerManager.getByFilter("id#IN#" + StringUtil.join(userWiseClouds.stream()
    			  .map(ws -> ws.getWiseServerId())
    			  .collect(Collectors.toList())) + "_&_avaliable#EQUAL#true");
          prefers.addAll(privateWiseServers);
        }else{
    	  List<WiseServer> publicWiseServers =  wiseServerManager.getByFilter("isPrivate#EQUAL#false_&_avaliable#EQUAL#true");
    	  prefers.addAll(publicWiseServers);
        }
		
		return prefers;
	}
	
	/**
	 * Same structure as getUserPreferWiseServers for para clouds, except that no availability
	 * condition is applied to the public or the private list.
	 */
	public static List<ParaCloud> getUserPreferParaClouds(User user){
		ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
		UserParaCloudManager userParaCloudManager = SpringContextHelper.getBean(UserParaCloudManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		List<ParaCloud> prefers = new ArrayList<>();
        Group group = groupManager.getById(user.getGroupId());
        if(group.getPropCloud()){
          //public clouds are added only if the user may visit the public cloud
          if(user.getVisitCloud()){
        	 List<ParaCloud> publicParaClouds =  paraCloudManager.getByFilter("isPrivate#EQUAL#false");
        	 prefers.addAll(publicParaClouds);
          }
          List<UserParaCloud> userParaClouds = userParaCloudManager.getByFilter("targetId#EQUAL#" + user.getGroupId());
          List<ParaCloud> privateParaClouds = paraCloudManager.getByFilter("id#IN#" + StringUtil.join(userParaClouds.stream()
    			  .map(ws -> ws.getParaCloudId())
    			  .collect(Collectors.toList())));
          prefers.addAll(privateParaClouds);
        }else{
    	  List<ParaCloud> publicParaClouds =  paraCloudManager.getByFilter("isPrivate#EQUAL#false");
    	  prefers.addAll(publicParaClouds);
        }
		
		return prefers;
	}
	
	/**
	 * Identifies public-cloud users by the exact name of their group, 公有云域, not by the propCloud
	 * flag; the group must exist.
	 */
	public static boolean isPublicCloudUser(User user){
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		Group group = groupManager.getById(user.getGroupId());
		return group.getName().compareTo("公有云域") == 0;
	}
	
	/**
	 * True when at least one group-business link row exists for this pair.
	 */
	public static boolean isGroupWithBusiness(Group group , Business business){
		GroupBusManager groupBusManager = SpringContextHelper.getBean(GroupBusManager.class);
		List<GroupBus> groupBuses = groupBusManager.getByFilter(
				"groupId#EQUAL#" + group.getId() + "_&_busId#EQUAL#" + business.getId());
	     return groupBuses.size() > 0;	
	}
	
	/**
	 * True when any of the user's roles is named 企业管理员. Each role id must resolve, because the
	 * looked-up role is dereferenced without a null check.
	 */
	public static boolean isEnterpriseManager(User user){
		UserRoleManager userRoleManager =SpringContextHelper.getBean(UserRoleManager.class);
		RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
		List<UserRole> targetUserRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
		boolean isEnterpriseManager = false;
	    for(UserRole userRole:targetUserRoles){
	    	Role role = roleManager.getById(userRole.getRoleId());
	        if(role.getName().compareTo("企业管理员") == 0){
	        	isEnterpriseManager = true;
	        }
	    }
	    return isEnterpriseManager;
	}
	
	/**
	 * Same check as isEnterpriseManager, with the role name 3de管理员.
	 */
	public static boolean is3DEEnterpriseManager(User user){
		UserRoleManager userRoleManager =SpringContextHelper.getBean(UserRoleManager.class);
		RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
		List<UserRole> targetUserRoles = userRoleManager.getByFilter("userId#EQUAL#" + user.getId());
		boolean is3DEEnterpriseManager = false;
	    for(UserRole userRole:targetUserRoles){
	    	Role role = roleManager.getById(userRole.getRoleId());
	        if(role.getName().compareTo("3de管理员") == 0){
	        	is3DEEnterpriseManager = true;
	        }
	    }
	    return is3DEEnterpriseManager;
	}
	
	/**
	 * Finds the group's users holding the 企业管理员 role in three queries: the group's users, their
	 * user-role rows for that role, then the users those rows point to. The role must exist, since
	 * roles.get(0) throws when the name lookup is empty.
	 */
	public static List<User> getEnterpriseManager(Group group){
		UserRoleManager userRoleManager =SpringContextHelper.getBean(UserRoleManager.class);
		RoleManager roleManager = SpringContextHelper.getBean(RoleManager.class);
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		List<User> users = userManager.getByFilter("groupId#EQUAL#" + group.getId());
		List<Role> roles = roleManager.getByFilter("name#EQUAL#企业管理员");
		List<UserRole> userRoles = userRoleManager.getByFilter("roleId#EQUAL#" + roles.get(0).getId()
				+ "_&_userId#IN#" + StringUtil.join(users.stream().map(u -> u.getId()).collect(Collectors.toList())));
		// With no matching user-role rows, the method returns an empty list instead of querying
		// users with an empty IN list.
		if(userRoles.size() == 0){
			return new ArrayList<>();
		}else{
			return userManager.getByFilter("id#IN#"
		+ StringUtil.join(userRoles.stream().map(ur -> ur.getUserId()).collect(Collectors.toList())));
		}

	}
	
	/**
	 * Picks one server from getUserPreferWiseServers: the first private one, else the first marked
	 * default, else the first in the list, and null when the list is empty. For example, [public A
	 * (default), public B, private C] gives C; without C it gives A.
	 */
	public static WiseServer getPreferWiseServer(User user){
		List<WiseServer> wiseServers = getUserPreferWiseServers(user);
		if(wiseServers.size() == 0){
			return null;
		}else{
			 List<WiseServer> privateWiseServers = wiseServers.stream()
	                 .filter(s -> s.getIsPrivate()).collect(Collectors.toList());
			 if(privateWiseServers.size() > 0){
				 return privateWiseServers.get(0);
			 }else{
				 List<WiseServer> defaultWiseServers = wiseServers.stream()
						 .filter(s -> s.getIsDefault()).collect(Collectors.toList());
				 if(defaultWiseServers.size() > 0){
					 return defaultWiseServers.get(0);
				 }else{
					 return wiseServers.get(0);
				 }
			 }
		}
	}
	
	/**
	 * Same priority order as the user overload, applied to getGroupPreferWiseServers.
	 */
	public static WiseServer getPreferWiseServer(Group group){
		List<WiseServer> wiseServers = getGroupPreferWiseServers(group);
		if(wiseServers.size() == 0){
			return null;
		}else{
			 List<WiseServer> privateWiseServers = wiseServers.stream()
	                 .filter(s -> s.getIsPrivate()).collect(Collectors.toList());
			 if(privateWiseServers.size() > 0){
				 return privateWiseServers.get(0);
			 }else{
				 List<WiseServer> defaultWiseServers = wiseServers.stream()
						 .filter(s -> s.getIsDefault()).collect(Collectors.toList());
				 if(defaultWiseServers.size() > 0){
					 return defaultWiseServers.get(0);
				 }else{
					 return wiseServers.get(0);
				 }
			 }
		}
	}
	
	/**
	 * Result of a NAT lookup: the inner IP, the outer IP reached from outside, a note naming the
	 * resource, and that resource's remote id.
	 */
	public static class NatItem{
		private String note;
		private String outterIp;
		private Long id;
		private String innerIp;
		public String getNote() {
			return note;
		}
		public String getOutterIp() {
			return outterIp;
		}
		public Long getId() {
			return id;
		}
		public String getInnerIp() {
			return innerIp;
		}
		public void setNote(String note) {
			this.note = note;
		}
		public void setOutterIp(String outterIp) {
			this.outterIp = outterIp;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public void setInnerIp(String innerIp) {
			this.innerIp = innerIp;
		}
		public NatItem(String note, String outterIp, Long id, String innerIp) {
			super();
			this.note = note;
			this.outterIp = outterIp;
			this.id = id;
			this.innerIp = innerIp;
		}
		/**
		 * The no-argument constructor lets getNatAddress and findResource fill the fields one at a
		 * time.
		 */
		public NatItem(){};
		
	}
	
	public static NatItem getNatAddress(String groupId , String innerIp){
		CloudNatManager  cloudNatManager = SpringContextHelper.getBean(CloudNatManager.class);
		NatItem item = findResource(innerIp);
		if(item == null){
			item = new NatItem();
			item.setInnerIp(innerIp);
		}
		List<CloudNat> cloudNats = cloudNatManager.getByFilter("groupId#EQUAL#" + groupId
				+ "_&_innerAddress#EQUAL#" + innerIp);
		if(cloudNats.size() > 0){
		   item.setOutterIp(cloudNats.get(0).getNatAddress());
		   item.setNote(cloudNats.get(0).getResourceName());
		}else{
			item.setOutterIp(innerIp);
		}
		return item;
	}
	
	/**
	 * Looks the IP up among app servers, virtual machines and physical servers, in that order,
	 * using only the first row of each kind. Each later match replaces the earlier item, so a
	 * physical server wins over a virtual machine, which wins over an app server. Returns null
	 * when nothing matches.
	 */
	private static NatItem findResource(String innerIp) {
		NatItem natItem = null;
		AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
		VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);
		PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
		List<AppServer> appServers = appServerManager.getByFilter("address#EQUAL#" + innerIp);
		 if(appServers.size() > 0){
			natItem = new NatItem();
			natItem.setInnerIp(innerIp);
			natItem.setNote(appServers.get(0).getName());
			natItem.setId(appServers.get(0).getRemoteId());
		 }
		 // Each resource table stores the IP under a differently spelled field (address,
		 // ipaddress, ipAddress), so the filters differ.
		 List<VirtualMachine> virtualMachines  = virtualMachineManager.getByFilter("ipaddress#EQUAL#" + innerIp);
		 if(virtualMachines.size() > 0){
			 natItem = new NatItem();
			 natItem.setInnerIp(innerIp);
			 natItem.setNote(virtualMachines.get(0).getName());
			 natItem.setId(virtualMachines.get(0).getRemoteId());
		 }
		 List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("ipAddress#EQUAL#" + innerIp);
		 if(physicsServers.size() > 0){
			 natItem = new NatItem();
			 natItem.setInnerIp(innerIp);
			 natItem.setNote(physicsServers.get(0).getHostName());
			 natItem.setId(physicsServers.get(0).getRemoteId());
		 }
		 
		 return natItem;
	}
	
	/**
	 * Returns the propCloud flag of the user's group as stored; the group must exist.
	 */
	public static Boolean isPropUser(User user){
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		Group group = groupManager.getById(user.getGroupId());
		return group.getPropCloud();
	}
	
	/**
	 * True when at least one online-user row exists for the user's id.
	 */
	public static Boolean isOnlineUser(User user){
		OnlineUserManager onlineUserManager = SpringContextHelper.getBean(OnlineUserManager.class);
		List<OnlineUser> onlineUsers = onlineUserManager.getByFilter("userId#EQUAL#" + user.getId());
		return onlineUsers.size() > 0;
	}
}
