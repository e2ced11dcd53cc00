/*
 * Resolves the relational fields of the GraphQL User type, each method taking one key from the
 * parent User, forwarding it with the DataFetchingEnvironment to its own Spring-injected loader,
 * and returning that loader's future. org and group key on the user's orgId and groupId,
 * downloadApprovalUsersByGroup also keys on groupId, and every other method keys on the user's own
 * id. Several resource relations come in pairs: one loader yields the resources, a second yields
 * the user's assignment records of a separate type. org, group and userDisk return one object; the
 * rest return lists.
 */
package com.norvalio.main.graphql.resolver.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserSetting;
import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.graphql.loader.account.OrgIdBatchLoader;
import com.norvalio.main.graphql.loader.account.UserAppServerBatchLoader;
import com.norvalio.main.graphql.loader.account.UserBusinessBatchLoader;
import com.norvalio.main.graphql.loader.account.UserCaeAppBatchLoader;
import com.norvalio.main.graphql.loader.account.UserDiskBatchLoader;
import com.norvalio.main.graphql.loader.account.UserGroupBatchLoader;
import com.norvalio.main.graphql.loader.account.UserMessagesBatchLoader;
import com.norvalio.main.graphql.loader.account.UserPhysicsServerBatchLoader;
import com.norvalio.main.graphql.loader.account.UserPropertiesBatchLoader;
import com.norvalio.main.graphql.loader.account.UserRdAppBatchLoader;
import com.norvalio.main.graphql.loader.account.UserRolesBatchLoader;
import com.norvalio.main.graphql.loader.account.UserSettingBatchLoader;
import com.norvalio.main.graphql.loader.account.UserSyncsBatchLoader;
import com.norvalio.main.graphql.loader.account.UserUseAppBatchLoader;
import com.norvalio.main.graphql.loader.account.UserUseAppServerBatchLoader;
import com.norvalio.main.graphql.loader.account.UserUseCaeAppBatchLoader;
import com.norvalio.main.graphql.loader.account.UserUsePhysicsServerBatchLoader;
import com.norvalio.main.graphql.loader.account.UserUseVmBatchLoader;
import com.norvalio.main.graphql.loader.account.UserVirtualMachineBatchLoader;
import com.norvalio.main.graphql.loader.resource.DownloadApprovalMappingBatchLoader;
import com.norvalio.main.graphql.loader.resource.DownloadApprovalMappingByGroupBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserResolver implements GraphQLResolver<User> {

    @Autowired
    private OrgIdBatchLoader orgIdBatchLoader;

    @Autowired
    private UserGroupBatchLoader userGroupBatchLoader;

    @Autowired
    private UserRolesBatchLoader userRolesBatchLoader;

    @Autowired
    private UserPropertiesBatchLoader userPropertiesBatchLoader;

    @Autowired
    private UserSyncsBatchLoader syncsBatchLoader;

    /**
     * UserVirtualMachineBatchLoader and UserUseVmBatchLoader form one pair: the first feeds
     * desktops with VirtualMachine objects, the second feeds userVms with UserVm records.
     */
    @Autowired
    private UserVirtualMachineBatchLoader userVirtualMachineBatchLoader;

    @Autowired
    private UserUseVmBatchLoader userUseVmBatchLoader;

    @Autowired
    private UserRdAppBatchLoader userRdAppBatchLoader;

    @Autowired
    private UserUseAppBatchLoader userUseAppBatchLoader;

    @Autowired
    private UserAppServerBatchLoader userAppServerBatchLoader;

    @Autowired
    private UserUseAppServerBatchLoader userUseAppServerBatchLoader;

    @Autowired
    private UserPhysicsServerBatchLoader userPhysicsServerBatchLoader;

    @Autowired
    private UserUsePhysicsServerBatchLoader userUsePhysicsServerBatchLoader;

    @Autowired
    private UserCaeAppBatchLoader userCaeAppBatchLoader;

    @Autowired
    private UserUseCaeAppBatchLoader userUseCaeAppBatchLoader;

    @Autowired
    private UserDiskBatchLoader userDiskBatchLoader;

    @Autowired
    private UserBusinessBatchLoader userBusinessBatchLoader;

    @Autowired
    private UserMessagesBatchLoader userMessagesBatchLoader;

    @Autowired
    private UserSettingBatchLoader userSettingBatchLoader;

    /**
     * The two download approval loaders return the same FileDownloadApprovalMapping type but take
     * different keys: the user's id for one, the user's group id for the other.
     */
    @Autowired
    private DownloadApprovalMappingBatchLoader downloadApprovalMappingBatchLoader;

    @Autowired
    private DownloadApprovalMappingByGroupBatchLoader downloadApprovalMappingByGroupBatchLoader;

    /**
     * org is keyed by user.getOrgId(); the returned Org's fields, such as subOrgs and parentOrg,
     * are then resolved by OrgResolver.
     */
    public CompletableFuture<Org> org(User user, DataFetchingEnvironment environment) {
        return orgIdBatchLoader.loadData(user.getOrgId(), environment);
    }

    /**
     * group uses the same UserGroupBatchLoader type as OrgResolver and RoleResolver, keyed by
     * groupId; the Group's users field leads back to this class, so group and users can nest
     * alternately.
     */
    public CompletableFuture<Group> group(User user, DataFetchingEnvironment environment) {
        return userGroupBatchLoader.loadData(user.getGroupId(), environment);
    }

    /**
     * roles yields Role objects whose perms, dataPerms and group fields RoleResolver resolves in
     * turn.
     */
    public CompletableFuture<List<Role>> roles(User user, DataFetchingEnvironment environment) {
        return userRolesBatchLoader.loadData(user.getId(), environment);
    }

    public CompletableFuture<List<Property>> extendProps(User user, DataFetchingEnvironment environment) {
        return userPropertiesBatchLoader.loadData(user.getId(), environment);
    }

    public CompletableFuture<List<UserSync>> syncs(User user, DataFetchingEnvironment environment) {
        return syncsBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * The schema field is desktops even though the loader and element type name virtual machines;
     * renaming the method to match them would unbind the field, as with userNorvaLio in
     * GroupResolver.
     */
    public CompletableFuture<List<VirtualMachine>> desktops(User user, DataFetchingEnvironment environment) {
        return userVirtualMachineBatchLoader.loadData(user.getId(), environment);
    }

    public CompletableFuture<List<UserVm>> userVms(User user, DataFetchingEnvironment environment) {
        return userUseVmBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * rdapps returns RdApp objects, while userApps below returns UserApp records from a separate
     * loader; both key on user.getId().
     */
    public CompletableFuture<List<RdApp>> rdapps(User user, DataFetchingEnvironment environment) {
        return userRdAppBatchLoader.loadData(user.getId(), environment);
    }

    public CompletableFuture<List<UserApp>> userApps(User user, DataFetchingEnvironment environment) {
        return userUseAppBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * appServers pairs with userAppServers: AppServer objects versus UserAppServer assignment
     * records for the same user id.
     */
    public CompletableFuture<List<AppServer>> appServers(User user, DataFetchingEnvironment environment) {
        return userAppServerBatchLoader.loadData(user.getId(), environment);
    }

    public CompletableFuture<List<UserAppServer>> userAppServers(User user, DataFetchingEnvironment environment) {
        return userUseAppServerBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * physicsServers pairs with userPhysicsServers in the same way, PhysicsServer versus
     * UserPhysicsServer.
     */
    public CompletableFuture<List<PhysicsServer>> physicsServers(User user, DataFetchingEnvironment environment) {
        return userPhysicsServerBatchLoader.loadData(user.getId(), environment);
    }

    public CompletableFuture<List<UserPhysicsServer>> userPhysicsServers(User user, DataFetchingEnvironment environment) {
        return userUsePhysicsServerBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * caeapps returns CaeApp objects from the paracloud model package, paired with userCaeApps
     * returning UserCaeApp records.
     */
    public CompletableFuture<List<CaeApp>> caeapps(User user, DataFetchingEnvironment environment) {
        return userCaeAppBatchLoader.loadData(user.getId(), environment);
    }

    public CompletableFuture<List<UserCaeApp>> userCaeApps(User user, DataFetchingEnvironment environment) {
        return userUseCaeAppBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * userDisk is the only per-user resource field that yields one object rather than a list; a
     * user id maps to a single UserDisk future.
     */
    public CompletableFuture<UserDisk> userDisk(User user, DataFetchingEnvironment environment) {
        return userDiskBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * businesses yields Business objects whose extendProps field BusinessResolver resolves by
     * business id.
     */
    public CompletableFuture<List<Business>> businesses(User user, DataFetchingEnvironment environment) {
        return userBusinessBatchLoader.loadData(user.getId(), environment);
    }

    public CompletableFuture<List<Message>> messages(User user, DataFetchingEnvironment environment) {
        return userMessagesBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * userSettings returns a list of UserSetting, keyed by user id like the other user-scoped
     * fields.
     */
    public CompletableFuture<List<UserSetting>> userSettings(User user, DataFetchingEnvironment environment) {
        return userSettingBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * Keyed by user.getId(); for two users of one group this asks the loader for two distinct
     * keys.
     */
    public CompletableFuture<List<FileDownloadApprovalMapping>> downloadApprovalUsers(User user, DataFetchingEnvironment environment) {
        return downloadApprovalMappingBatchLoader.loadData(user.getId(), environment);
    }

    /**
     * Keyed by user.getGroupId(), so users sharing a group, say group 7, all pass the same key 7
     * to the loader, unlike downloadApprovalUsers, where each user's key differs.
     */
    public CompletableFuture<List<FileDownloadApprovalMapping>> downloadApprovalUsersByGroup(User user, DataFetchingEnvironment environment) {
        return downloadApprovalMappingByGroupBatchLoader.loadData(user.getGroupId(), environment);
    }

}
