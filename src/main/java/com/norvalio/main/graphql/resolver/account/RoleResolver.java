/*
 * Resolves the relational fields of the GraphQL Role type. perms, dataPerms and extendProps key
 * their loaders on the role's id and return lists, while business and group key on the role's
 * businessId and groupId and return one object each.
 */
package com.norvalio.main.graphql.resolver.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.graphql.loader.account.PermBussBatchLoader;
import com.norvalio.main.graphql.loader.account.RoleDataPermsBatchLoader;
import com.norvalio.main.graphql.loader.account.RolePermsBatchLoader;
import com.norvalio.main.graphql.loader.account.RolePropertiesBatchLoader;
import com.norvalio.main.graphql.loader.account.UserGroupBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RoleResolver implements GraphQLResolver<Role> {

    @Autowired
    private RolePermsBatchLoader rolePermsBatchLoader;

    @Autowired
    private RoleDataPermsBatchLoader roleDataPermsBatchLoader;

    @Autowired
    private RolePropertiesBatchLoader rolePropertiesBatchLoader;

    /**
     * The same loader type as in PermResolver, so a role's business and a permission's business
     * resolve through one kind of lookup by business id.
     */
    @Autowired
    private PermBussBatchLoader permBussBatchLoader;

    @Autowired
    private UserGroupBatchLoader userGroupBatchLoader;

    /**
     * perms yields Perm objects, whose business field PermResolver then resolves.
     */
    public CompletableFuture<List<Perm>> perms(Role role, DataFetchingEnvironment environment) {
        return rolePermsBatchLoader.loadData(role.getId(), environment);
    }

    /**
     * dataPerms returns DataPerm objects, whose queryCriterias field DataPermResolver resolves in
     * turn using each DataPerm's id.
     */
    public CompletableFuture<List<DataPerm>> dataPerms(Role role, DataFetchingEnvironment environment) {
        return roleDataPermsBatchLoader.loadData(role.getId(), environment);
    }

    public CompletableFuture<List<Property>> extendProps(Role role, DataFetchingEnvironment environment) {
        return rolePropertiesBatchLoader.loadData(role.getId(), environment);
    }

    public CompletableFuture<Business> business(Role role, DataFetchingEnvironment environment) {
        return permBussBatchLoader.loadData(role.getBusinessId(), environment);
    }

    /**
     * group is keyed by role.getGroupId(); UserGroupBatchLoader is also the loader type
     * UserResolver and OrgResolver use for their group fields.
     */
    public CompletableFuture<Group> group(Role role, DataFetchingEnvironment environment) {
        return userGroupBatchLoader.loadData(role.getGroupId(), environment);
    }

}
