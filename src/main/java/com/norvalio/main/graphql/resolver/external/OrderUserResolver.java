/*
 * Resolves the nested fields of the OrderUser objects produced by ExternalOrderResolver.orderUsers
 * and OrderChargeDetailResolver.orderUser. Each resource field (apps, physics server models,
 * disks, local disks, binds, links, optimizes, VMs) and the charge detail list is loaded by
 * passing the OrderUser's id and the DataFetchingEnvironment to its own injected loader and
 * returning that loader's future. The account field uses a different key, the user id, and does
 * not call its loader at all when that id is empty.
 */
package com.norvalio.main.graphql.resolver.external;

import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserApp;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserBind;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserDisk;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLink;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLocalDisk;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserOptimize;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserPhysicsServerModel;
import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserVm;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserAccountBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserAppsBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserBindsBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserChargeDetailBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserDisksBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserLinksBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserLocalDisksBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserOptimizesBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserPhysicsServerModelsBatchLoader;
import com.norvalio.main.graphql.loader.external.orderUserResource.OrderUserVmsBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserResolver implements GraphQLResolver<OrderUser> {

    /**
     * The eight resource loaders below appear in the same order as their methods; each is keyed by
     * the OrderUser id and yields a list.
     */
    @Autowired
    private OrderUserAppsBatchLoader orderUserAppsBatchLoader;

    @Autowired
    private OrderUserPhysicsServerModelsBatchLoader orderUserPhysicsServerModelsBatchLoader;

    @Autowired
    private OrderUserDisksBatchLoader orderUserDisksBatchLoader;

    @Autowired
    private OrderUserLocalDisksBatchLoader orderUserLocalDisksBatchLoader;

    /**
     * orderUserBinds refers to this field under this exact spelling, so renaming it means changing
     * that call as well.
     */
    @Autowired
    private OrderUserBindsBatchLoader ordeUserrBindsBatchLoader;

    @Autowired
    private OrderUserLinksBatchLoader orderUserLinksBatchLoader;

    @Autowired
    private OrderUserOptimizesBatchLoader orderUserOptimizesBatchLoader;

    @Autowired
    private OrderUserVmsBatchLoader orderUserVmsBatchLoader;

    /**
     * Yields OrderChargeDetail objects for this OrderUser, whose orderUser field leads back here
     * through OrderChargeDetailResolver.
     */
    @Autowired
    private OrderUserChargeDetailBatchLoader orderUserChargeDetailBatchLoader;

    /**
     * The only loader keyed by getUserId() instead of getId(); see orderUserAccount.
     */
    @Autowired
    private OrderUserAccountBatchLoader orderUserAccountBatchLoader;

    /**
     * Keyed by the OrderUser's own id, not the parent order id, so the apps listed belong to this
     * OrderUser entry.
     */
    public CompletableFuture<List<OrderUserApp>> orderUserApps(OrderUser orderUser,DataFetchingEnvironment environment){
        return orderUserAppsBatchLoader.loadData(orderUser.getId(),environment);
    }

    public CompletableFuture<List<OrderUserPhysicsServerModel>> orderUserPhysicsServerModels(OrderUser orderUser, DataFetchingEnvironment environment){
        return orderUserPhysicsServerModelsBatchLoader.loadData(orderUser.getId(),environment);
    }

    public CompletableFuture<List<OrderUserDisk>> orderUserDisks(OrderUser orderUser, DataFetchingEnvironment environment){
        return orderUserDisksBatchLoader.loadData(orderUser.getId(),environment);
    }

    public CompletableFuture<List<OrderUserLocalDisk>> orderUserLocalDisks(OrderUser orderUser, DataFetchingEnvironment environment){
        return orderUserLocalDisksBatchLoader.loadData(orderUser.getId(),environment);
    }

    /**
     * Reads through ordeUserrBindsBatchLoader, the field declared above for binds.
     */
    public CompletableFuture<List<OrderUserBind>> orderUserBinds(OrderUser orderUser,DataFetchingEnvironment environment){
        return ordeUserrBindsBatchLoader.loadData(orderUser.getId(),environment);
    }

    public CompletableFuture<List<OrderUserLink>> orderUserLinks(OrderUser orderUser,DataFetchingEnvironment environment){
        return orderUserLinksBatchLoader.loadData(orderUser.getId(),environment);
    }

    public CompletableFuture<List<OrderUserOptimize>> orderUserOptimizes(OrderUser orderUser, DataFetchingEnvironment environment){
        return orderUserOptimizesBatchLoader.loadData(orderUser.getId(),environment);
    }

    public CompletableFuture<List<OrderUserVm>> orderUserVms(OrderUser orderUser, DataFetchingEnvironment environment){
        return orderUserVmsBatchLoader.loadData(orderUser.getId(),environment);
    }

    /**
     * Returns the same OrderChargeDetail type as ExternalOrderResolver.chargeDetail, but keyed by
     * this OrderUser id rather than an order id.
     */
    public CompletableFuture<List<OrderChargeDetail>> chargeDetail(OrderUser orderUser, DataFetchingEnvironment environment){
        return orderUserChargeDetailBatchLoader.loadData(orderUser.getId(),environment);
    }

    /**
     * Returns a plain null, not a future holding null, when the user id is empty, so the loader is
     * never handed an empty key and graphql-java reports the account field as null. getUserId()
     * must not itself be null, because isEmpty() is called on it directly.
     */
    public CompletableFuture<Account> orderUserAccount(OrderUser orderUser, DataFetchingEnvironment environment){
        if (orderUser.getUserId().isEmpty()){
            return null;
        }else {
            // A non-empty user id is passed on unchanged, together with the environment, and the
            // loader's future Account is returned as is.
            return orderUserAccountBatchLoader.loadData(orderUser.getUserId(), environment);
        }
    }
}
