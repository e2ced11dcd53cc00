/*
 * Resolves the relational fields of the GraphQL Group type, each method forwarding the parent
 * group's id to its own Spring-injected loader and returning that loader's future list.
 * graphql-java-kickstart tools binds each public method to the schema field of the same name, with
 * the Group as first argument and the DataFetchingEnvironment as last. Several relations come in
 * pairs: one loader yields the resource objects and another yields per-group assignment records of
 * a separate type. The methods share no state beyond the injected loaders.
 */
package com.norvalio.main.graphql.resolver.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.api.model.resource.GroupCaeApp;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.graphql.loader.account.GroupAppBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupBusinessBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupCaeAppBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupParaCloudBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupPropertiesBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupRdAppBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupUseParaCloudBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupUseWiseServerBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupUserPackagesBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupUsersBatchLoader;
import com.norvalio.main.graphql.loader.account.GroupWiseServerBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupResolver implements GraphQLResolver<Group> {

    /**
     * Spring injects every loader field after construction, and the resolver methods dereference
     * them without a null check, so the class must be obtained as a bean rather than built with
     * new.
     */
    @Autowired
    private GroupPropertiesBatchLoader groupPropertiesBatchLoader;

    @Autowired
    private GroupBusinessBatchLoader groupBusinessBatchLoader;

    @Autowired
    private GroupWiseServerBatchLoader groupWiseServerBatchLoader;

    /**
     * Backs userNorvaLio, not wiseServers. This loader yields UserNorvaLio assignment records,
     * while groupWiseServerBatchLoader yields the WiseServer objects themselves.
     */
    @Autowired
    private GroupUseWiseServerBatchLoader groupUseWiseServerBatchLoader;

    /**
     * Yields ParaCloud resources for paraClouds, while groupUseParaCloudBatchLoader below yields
     * UserParaCloud assignment records for userParaCloud; the two are not interchangeable.
     */
    @Autowired
    private GroupParaCloudBatchLoader groupParaCloudBatchLoader;

    @Autowired
    private GroupUseParaCloudBatchLoader groupUseParaCloudBatchLoader;

    @Autowired
    private GroupUserPackagesBatchLoader groupUserPackagesBatchLoader;

    @Autowired
    private GroupUsersBatchLoader groupUsersBatchLoader;

    @Autowired
    private GroupRdAppBatchLoader groupRdAppBatchLoader;

    @Autowired
    private GroupAppBatchLoader groupAppBatchLoader;

    @Autowired
    private GroupCaeAppBatchLoader groupCaeAppBatchLoader;

    /**
     * Every method here keys its loader by group.getId(), so all of a group's relations share one
     * key and differ only in which loader receives it.
     */
    public CompletableFuture<List<Property>> extendProps(Group group, DataFetchingEnvironment environment) {
        return groupPropertiesBatchLoader.loadData(group.getId(), environment);
    }

    /**
     * businesses yields Business objects, whose own extendProps field is then resolved by
     * BusinessResolver using each business's id.
     */
    public CompletableFuture<List<Business>> businesses(Group group, DataFetchingEnvironment environment) {
        return groupBusinessBatchLoader.loadData(group.getId(), environment);
    }

    public CompletableFuture<List<WiseServer>> wiseServers(Group group, DataFetchingEnvironment environment) {
        return groupWiseServerBatchLoader.loadData(group.getId(), environment);
    }

    /**
     * The schema field is userNorvaLio even though the loader is named for WiseServer. Renaming
     * the method to match the loader would unbind the field.
     */
    public CompletableFuture<List<UserNorvaLio>> userNorvaLio(Group group, DataFetchingEnvironment environment) {
        return groupUseWiseServerBatchLoader.loadData(group.getId(), environment);
    }

    public CompletableFuture<List<ParaCloud>> paraClouds(Group group, DataFetchingEnvironment environment) {
        return groupParaCloudBatchLoader.loadData(group.getId(), environment);
    }

    public CompletableFuture<List<UserParaCloud>> userParaCloud(Group group, DataFetchingEnvironment environment) {
        return groupUseParaCloudBatchLoader.loadData(group.getId(), environment);
    }

    public CompletableFuture<List<UserPackage>> userPackages(Group group, DataFetchingEnvironment environment) {
        return groupUserPackagesBatchLoader.loadData(group.getId(), environment);
    }

    /**
     * users returns User objects whose group field UserResolver resolves back through
     * user.getGroupId(), so a query can nest group, users, group again, with loader calls at each
     * level.
     */
    public CompletableFuture<List<User>> users(Group group, DataFetchingEnvironment environment) {
        return groupUsersBatchLoader.loadData(group.getId(), environment);
    }

    /**
     * rdapps returns RdApp console objects, whereas groupApps and groupCaeApps below return
     * GroupApp and GroupCaeApp resource records from separate loaders.
     */
    public CompletableFuture<List<RdApp>> rdapps(Group group, DataFetchingEnvironment environment) {
        return groupRdAppBatchLoader.loadData(group.getId(), environment);
    }

    public CompletableFuture<List<GroupApp>> groupApps(Group group, DataFetchingEnvironment environment) {
        return groupAppBatchLoader.loadData(group.getId(), environment);
    }

    public CompletableFuture<List<GroupCaeApp>> groupCaeApps(Group group, DataFetchingEnvironment environment) {
        return groupCaeAppBatchLoader.loadData(group.getId(), environment);
    }

}
