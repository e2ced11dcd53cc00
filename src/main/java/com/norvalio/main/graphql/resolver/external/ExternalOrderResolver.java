/*
 * Adds the computed fields of an ExternalOrder to the GraphQL schema; graphql-kickstart matches
 * each public method to the schema field of the same name and passes the parent order as the first
 * argument. No method does work of its own: each takes one key off the order, hands it with the
 * DataFetchingEnvironment to one injected loader, and returns that loader's CompletableFuture.
 * Three kinds of key are used. The person fields (sales, service, operationer, businesser,
 * deployer) feed the user fields. The account feeds the account name and points. The order id
 * feeds flows, issues, resources, users and charges. The loaders are Spring field-injected, so the
 * resolver only works when the container builds it.
 */
package com.norvalio.main.graphql.resolver.external;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderIssue;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.model.external.resource.OrderAppLicense;
import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.graphql.loader.external.ExternalOrderAccountNameBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderAppLicensesBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderAppServerModelsBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderAppsBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderBindsBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderCaeAppsBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderChargeDetailBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderCurrentFlowBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderDisksBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderFlowsBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderIssuesBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderLinksBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderLocalDisksBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderOptimizesBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderPhysicsServerModelsBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderPointsAccountBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderPointsListBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderSalesBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderServicesBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderUsersBatchLoader;
import com.norvalio.main.graphql.loader.external.ExternalOrderVmsBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalOrderResolver implements GraphQLResolver<ExternalOrder> {

    /**
     * Used only by salesUser; the other four user fields go through
     * externalOrderServicesBatchLoader below.
     */
    @Autowired
    private ExternalOrderSalesBatchLoader externalOrderSalesBatchLoader;

    /**
     * Shared by serviceUser, operationUser, businessUser and deployUser, each passing a different
     * person field of the order as the key, so all four look users up through one loader and one
     * key space.
     */
    @Autowired
    private ExternalOrderServicesBatchLoader externalOrderServicesBatchLoader;

    /**
     * This loader and the two points loaders below are keyed by the order's account value rather
     * than its id.
     */
    @Autowired
    private ExternalOrderAccountNameBatchLoader externalOrderAccountNameBatchLoader;

    @Autowired
    private ExternalOrderPointsListBatchLoader externalOrderPointsListBatchLoader;

    @Autowired
    private ExternalOrderPointsAccountBatchLoader externalOrderPointsAccountBatchLoader;

    /**
     * currentFlow and historyFlows both key on the order id but use separate loaders, one giving a
     * single BusinessFlow and the other a list of them.
     */
    @Autowired
    private ExternalOrderCurrentFlowBatchLoader externalOrderCurrentFlowBatchLoader;

    @Autowired
    private ExternalOrderFlowsBatchLoader externalOrderFlowsBatchLoader;

    /**
     * From here down every loader is keyed by the order id and its future yields a list of items
     * attached to that order.
     */
    @Autowired
    private ExternalOrderIssuesBatchLoader externalOrderIssuesBatchLoader;

    @Autowired
    private ExternalOrderAppsBatchLoader externalOrderAppsBatchLoader;

    @Autowired
    private ExternalOrderAppLicensesBatchLoader externalOrderAppLicensesBatchLoader;

    @Autowired
    private ExternalOrderCaeAppsBatchLoader externalOrderCaeAppsBatchLoader;

    @Autowired
    private ExternalOrderAppServerModelsBatchLoader externalOrderAppServerModelsBatchLoader;

    @Autowired
    private ExternalOrderPhysicsServerModelsBatchLoader externalOrderPhysicsServerModelsBatchLoader;

    @Autowired
    private ExternalOrderDisksBatchLoader externalOrderDisksBatchLoader;

    @Autowired
    private ExternalOrderLocalDisksBatchLoader externalOrderLocalDisksBatchLoader;

    @Autowired
    private ExternalOrderBindsBatchLoader externalOrderBindsBatchLoader;

    @Autowired
    private ExternalOrderLinksBatchLoader externalOrderLinksBatchLoader;

    @Autowired
    private ExternalOrderOptimizesBatchLoader externalOrderOptimizesBatchLoader;

    @Autowired
    private ExternalOrderVmsBatchLoader externalOrderVmsBatchLoader;

    /**
     * Feeds orderUsers; the OrderUser objects it yields have their own nested fields resolved by
     * OrderUserResolver.
     */
    @Autowired
    private ExternalOrderUsersBatchLoader externalOrderUsersBatchLoader;

    /**
     * Separate from the per-user charge loader in OrderUserResolver, although both yield
     * OrderChargeDetail lists.
     */
    @Autowired
    private ExternalOrderChargeDetailBatchLoader externalOrderChargeDetailBatchLoader;

    /**
     * The order's sales value is the lookup key, and the future completes with whatever User the
     * loader produces for it.
     */
    public CompletableFuture<User> salesUser(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderSalesBatchLoader.loadData(externalOrder.getSales(),environment);
    }

    /**
     * Same loader as operationUser, businessUser and deployUser; only the key differs, here
     * getService().
     */
    public CompletableFuture<User> serviceUser(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderServicesBatchLoader.loadData(externalOrder.getService(),environment);
    }

    /**
     * Keys on getOperationer() through the shared services loader, so an operations person is
     * resolved exactly like a service person.
     */
    public CompletableFuture<User> operationUser(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderServicesBatchLoader.loadData(externalOrder.getOperationer(),environment);
    }

    /**
     * Keys on getBusinesser() through the same services loader.
     */
    public CompletableFuture<User> businessUser(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderServicesBatchLoader.loadData(externalOrder.getBusinesser(),environment);
    }

    /**
     * Keys on getDeployer() through the services loader; BusinessFlowResolver resolves a flow's
     * deployer with a different loader.
     */
    public CompletableFuture<User> deployUser(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderServicesBatchLoader.loadData(externalOrder.getDeployer(),environment);
    }

    /**
     * accountName, pointsList and points all pass getAccount(), so one account value yields three
     * fields from three loaders: a name, a list of Points and a points figure returned as a
     * String.
     */
    public CompletableFuture<String> accountName(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderAccountNameBatchLoader.loadData(externalOrder.getAccount(),environment);
    }

    /**
     * The Points entries returned here get their orderPointsCard field from
     * OrderPointsCardResolver.
     */
    public CompletableFuture<List<Points>> pointsList(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderPointsListBatchLoader.loadData(externalOrder.getAccount(),environment);
    }

    public CompletableFuture<String> points(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderPointsAccountBatchLoader.loadData(externalOrder.getAccount(),environment);
    }

    /**
     * Yields a single BusinessFlow, whose nextStates, deployLogs and deployUser fields are then
     * resolved by BusinessFlowResolver.
     */
    public CompletableFuture<BusinessFlow> currentFlow(ExternalOrder externalOrder,DataFetchingEnvironment environment){
        return externalOrderCurrentFlowBatchLoader.loadData(externalOrder.getId(),environment);
    }

    /**
     * Same order id as currentFlow but a different loader, returning every flow for the order as a
     * list.
     */
    public CompletableFuture<List<BusinessFlow>> historyFlows(ExternalOrder externalOrder,DataFetchingEnvironment environment){
        return externalOrderFlowsBatchLoader.loadData(externalOrder.getId(),environment);
    }

    /**
     * Issues are loaded per order id, and the DataFetchingEnvironment is passed on unchanged, as
     * in every other method here.
     */
    public CompletableFuture<List<ExternalOrderIssue>> orderIssues(ExternalOrder externalOrder,DataFetchingEnvironment environment){
        return externalOrderIssuesBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderApp>> orderApps(ExternalOrder externalOrder,DataFetchingEnvironment environment){
        return externalOrderAppsBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderAppLicense>> orderAppLicenses(ExternalOrder externalOrder,DataFetchingEnvironment environment){
        return externalOrderAppLicensesBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderCaeApp>> orderCaeApps(ExternalOrder externalOrder,DataFetchingEnvironment environment){
        return externalOrderCaeAppsBatchLoader.loadData(externalOrder.getId(),environment);
    }

    /**
     * Application server models and physical server models are two fields with two loaders, both
     * keyed by the same order id.
     */
    public CompletableFuture<List<OrderAppServerModel>> orderAppServerModels(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderAppServerModelsBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderPhysicsServerModel>> orderPhysicsServerModels(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderPhysicsServerModelsBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderDisk>> orderDisks(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderDisksBatchLoader.loadData(externalOrder.getId(),environment);
    }

    /**
     * Local disks come from their own loader, apart from orderDisks, although both use the order
     * id.
     */
    public CompletableFuture<List<OrderLocalDisk>> orderLocalDisks(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderLocalDisksBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderBind>> orderBinds(ExternalOrder externalOrder,DataFetchingEnvironment environment){
        return externalOrderBindsBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderLink>> orderLinks(ExternalOrder externalOrder,DataFetchingEnvironment environment){
        return externalOrderLinksBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderOptimize>> orderOptimizes(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderOptimizesBatchLoader.loadData(externalOrder.getId(),environment);
    }

    public CompletableFuture<List<OrderVm>> orderVms(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderVmsBatchLoader.loadData(externalOrder.getId(),environment);
    }

    /**
     * Yields the OrderUser rows of the order; their apps, disks, charges and account are resolved
     * by OrderUserResolver.
     */
    public CompletableFuture<List<OrderUser>> orderUsers(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderUsersBatchLoader.loadData(externalOrder.getId(),environment);
    }

    /**
     * Returns the same OrderChargeDetail type that OrderUserResolver.chargeDetail returns, but
     * keyed by the order id through its own loader; each detail's orderUser field is then resolved
     * by OrderChargeDetailResolver.
     */
    public CompletableFuture<List<OrderChargeDetail>> chargeDetail(ExternalOrder externalOrder, DataFetchingEnvironment environment){
        return externalOrderChargeDetailBatchLoader.loadData(externalOrder.getId(),environment);
    }

}
