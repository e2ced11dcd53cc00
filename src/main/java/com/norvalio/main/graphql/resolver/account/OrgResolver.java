/*
 * Resolves the relational fields of the GraphQL Org type by forwarding a key taken from the parent
 * Org to a Spring-injected loader and returning its future. Most fields key on the org's own id,
 * but parentOrg keys on org.getParent() and group on org.getGroupId(), and both of those return a
 * single object rather than a list.
 */
package com.norvalio.main.graphql.resolver.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.resource.OrgApp;
import com.norvalio.main.api.model.resource.OrgCaeApp;
import com.norvalio.main.graphql.loader.account.OrgAppBatchLoader;
import com.norvalio.main.graphql.loader.account.OrgCaeAppBatchLoader;
import com.norvalio.main.graphql.loader.account.OrgParentBatchLoader;
import com.norvalio.main.graphql.loader.account.OrgPropertiesBatchLoader;
import com.norvalio.main.graphql.loader.account.OrgSubOrgsBatchLoader;
import com.norvalio.main.graphql.loader.account.OrgUsersBatchLoader;
import com.norvalio.main.graphql.loader.account.UserGroupBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrgResolver implements GraphQLResolver<Org> {

    @Autowired
    private OrgUsersBatchLoader orgUsersBatchLoader;

    @Autowired
    private OrgSubOrgsBatchLoader orgSubOrgsBatchLoader;

    @Autowired
    private OrgPropertiesBatchLoader orgPropertiesBatchLoader;

    @Autowired
    private OrgParentBatchLoader orgParentBatchLoader;

    @Autowired
    private UserGroupBatchLoader userGroupBatchLoader;

    @Autowired
    private OrgAppBatchLoader orgAppBatchLoader;

    @Autowired
    private OrgCaeAppBatchLoader orgCaeAppBatchLoader;

    public CompletableFuture<List<User>> users(Org org, DataFetchingEnvironment environment) {
        return orgUsersBatchLoader.loadData(org.getId(), environment);
    }

    /**
     * subOrgs returns Org objects, which this class resolves again, so nested subOrgs selections
     * descend one level per selection, each level issuing its own loader calls.
     */
    public CompletableFuture<List<Org>> subOrgs(Org org, DataFetchingEnvironment environment) {
        return orgSubOrgsBatchLoader.loadData(org.getId(), environment);
    }

    public CompletableFuture<List<Property>> extendProps(Org org, DataFetchingEnvironment environment) {
        return orgPropertiesBatchLoader.loadData(org.getId(), environment);
    }

    /**
     * Keyed by the parent value stored on this org, not by its id; for an org whose parent is P
     * the loader is asked for P and its future yields one Org.
     */
    public CompletableFuture<Org> parentOrg(Org org, DataFetchingEnvironment environment) {
        return orgParentBatchLoader.loadData(org.getParent(), environment);
    }

    /**
     * Uses UserGroupBatchLoader, the same loader type that UserResolver and RoleResolver use for
     * their group fields, keyed here by this org's group id.
     */
    public CompletableFuture<Group> group(Org org, DataFetchingEnvironment environment) {
        return userGroupBatchLoader.loadData(org.getGroupId(), environment);
    }

    public CompletableFuture<List<OrgApp>> orgApps(Org org, DataFetchingEnvironment environment) {
        return orgAppBatchLoader.loadData(org.getId(), environment);
    }

    public CompletableFuture<List<OrgCaeApp>> orgCaeApps(Org org, DataFetchingEnvironment environment) {
        return orgCaeAppBatchLoader.loadData(org.getId(), environment);
    }

}
