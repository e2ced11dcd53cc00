package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.billing.price.AppServerModelDisPrice;
import com.norvalio.main.api.model.billing.price.AppServerModelPrice;
import com.norvalio.main.api.model.billing.price.CaeAppDisPrice;
import com.norvalio.main.api.model.billing.price.CaeAppPrice;
import com.norvalio.main.api.model.billing.price.DiskDisPrice;
import com.norvalio.main.api.model.billing.price.DiskPrice;
import com.norvalio.main.api.model.billing.price.RdAppDisPrice;
import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelDisPrice;
import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.billing.price.AppServerModelDisPriceManager;
import com.norvalio.main.module.billing.price.AppServerModelPriceManager;
import com.norvalio.main.module.billing.price.CaeAppDisPriceManager;
import com.norvalio.main.module.billing.price.CaeAppPriceManager;
import com.norvalio.main.module.billing.price.DiskDisPriceManager;
import com.norvalio.main.module.billing.price.DiskPriceManager;
import com.norvalio.main.module.billing.price.RdAppDisPriceManager;
import com.norvalio.main.module.billing.price.RdAppPriceManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelDisPriceManager;
import com.norvalio.main.module.billing.price.VirtualMachineModelPriceManager;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    @Autowired
    private VirtualMachineModelPriceManager virtualMachineModelPriceManager;

    @Autowired
    private VirtualMachineModelDisPriceManager virtualMachineModelDisPriceManager;

    @Autowired
    private RdAppPriceManager rdAppPriceManager;

    @Autowired
    private CaeAppPriceManager caeAppPriceManager;

    @Autowired
    private AppServerModelPriceManager appServerModelPriceManager;

    @Autowired
    private DiskPriceManager diskPriceManager;

    @Autowired
    private RdAppDisPriceManager rdAppDisPriceManager;

    @Autowired
    private CaeAppDisPriceManager caeAppDisPriceManager;

    @Autowired
    private AppServerModelDisPriceManager appServerModelDisPriceManager;

    @Autowired
    private DiskDisPriceManager diskDisPriceManager;


    /**
     * Acts as an upsert keyed on (appId, groupId) when no id is given. A non-empty id skips the
     * lookup and is used as is.
     */
    @AuditLog(description = "updateRdAppPrice",type = "update")
    public RdAppPrice updateRdAppPrice(RdAppPrice rdAppPrice){
        // A null or empty id means the caller named the price by its (appId, groupId) pair
        // instead. StringUtils.isEmpty is true for both null and "", so either form starts the
        // lookup.
        if(rdAppPrice.getId()==null || StringUtils.isEmpty(rdAppPrice.getId())){
            // The filter joins field#EQUAL#value terms with "_&_". For appId "a1" and groupId "g2"
            // it reads "appId#EQUAL#a1_&_groupId#EQUAL#g2". A null appId or groupId is
            // concatenated as the text "null".
            List<RdAppPrice> rdAppPrices = rdAppPriceManager.getByFilter("appId#EQUAL#" + rdAppPrice.getAppId() + "_&_" +
                    "groupId#EQUAL#" + rdAppPrice.getGroupId());
            // If several records match, only the first returned id is taken. If none match, the id
            // stays unset and the object reaches saveOrUpdate without one.
            if(rdAppPrices.size()>0){
                // This writes the id into the caller's argument object itself.
                rdAppPrice.setId(rdAppPrices.get(0).getId());
            }
        }

        // The id has to be resolved before copyUpdateProps runs, so that call and the save both
        // work with the stored record's id.
        RdAppPrice newRdAppPrice = rdAppPriceManager.copyUpdateProps(rdAppPrice);
        return rdAppPriceManager.saveOrUpdate(newRdAppPrice);
    }

    /**
     * Same id resolution as updateRdAppPrice, applied to RdAppDisPrice records and their own
     * manager.
     */
    @AuditLog(description = "updateRdAppDisPrice",type = "update")
    public RdAppDisPrice updateRdAppDisPrice(RdAppDisPrice rdAppDisPrice){
        if(rdAppDisPrice.getId()==null || StringUtils.isEmpty(rdAppDisPrice.getId())){
            List<RdAppDisPrice> rdAppDisPrices = rdAppDisPriceManager.getByFilter("appId#EQUAL#" + rdAppDisPrice.getAppId() + "_&_" +
                    "groupId#EQUAL#" + rdAppDisPrice.getGroupId());
            if(rdAppDisPrices.size()>0){
                rdAppDisPrice.setId(rdAppDisPrices.get(0).getId());
            }
        }

        RdAppDisPrice newRdAppDisPrice = rdAppDisPriceManager.copyUpdateProps(rdAppDisPrice);
        return rdAppDisPriceManager.saveOrUpdate(newRdAppDisPrice);
    }

    /**
     * Batch form of updateRdAppPrice: the (appId, groupId) id resolution is repeated for each
     * element.
     */
    @AuditLog(description = "batchUpdateRdAppPrice",type = "update")
    public List<RdAppPrice> batchUpdateRdAppPrice(List<RdAppPrice> rdAppPrices){

        List<RdAppPrice> result = new ArrayList<>();
        // Elements are looked up and saved one at a time in list order, and result holds the saved
        // objects in that same order. An empty list gives an empty result. A null list throws
        // NullPointerException.
        for(RdAppPrice rdAppPrice: rdAppPrices){
            if(rdAppPrice.getId()==null || StringUtils.isEmpty(rdAppPrice.getId())){
                List<RdAppPrice> target = rdAppPriceManager.getByFilter("appId#EQUAL#" + rdAppPrice.getAppId() + "_&_" +
                        "groupId#EQUAL#" + rdAppPrice.getGroupId());
                if(target.size()>0){
                    rdAppPrice.setId(target.get(0).getId());
                }
            }

            RdAppPrice newRdAppPrice = rdAppPriceManager.copyUpdateProps(rdAppPrice);
            result.add(rdAppPriceManager.saveOrUpdate(newRdAppPrice));
        }
        return result;
    }

    /**
     * Batch form of updateRdAppDisPrice, with the same per-element resolution and ordering.
     */
    @AuditLog(description = "batchUpdateRdAppDisPrice",type = "update")
    public List<RdAppDisPrice> batchUpdateRdAppDisPrice(List<RdAppDisPrice> rdAppDisPrices){

        List<RdAppDisPrice> result = new ArrayList<>();
        for(RdAppDisPrice rdAppDisPrice: rdAppDisPrices){
            if(rdAppDisPrice.getId()==null || StringUtils.isEmpty(rdAppDisPrice.getId())){
                List<RdAppDisPrice> target = rdAppDisPriceManager.getByFilter("appId#EQUAL#" + rdAppDisPrice.getAppId() + "_&_" +
                        "groupId#EQUAL#" + rdAppDisPrice.getGroupId());
                if(target.size()>0){
                    rdAppDisPrice.setId(target.get(0).getId());
                }
            }

            RdAppDisPrice newRdAppDisPrice = rdAppDisPriceManager.copyUpdateProps(rdAppDisPrice);
            result.add(rdAppDisPriceManager.saveOrUpdate(newRdAppDisPrice));
        }
        return result;
    }

    /**
     * Deletes by id through the manager and returns whatever the manager returns.
     */
    @AuditLog(description = "deleteRdAppPrice",type = "update")
    public RdAppPrice deleteRdAppPrice(String rdAppPriceId){
        return rdAppPriceManager.delete(rdAppPriceId);
    }

    /**
     * Saves the argument as given, with no (appId, groupId) lookup and no copyUpdateProps. An
     * object without an id is therefore not matched to an existing record here.
     */
    @AuditLog(description = "createCaeAppPrice",type = "update")
    public CaeAppPrice createCaeAppPrice(CaeAppPrice caeAppPrice){
        return caeAppPriceManager.saveOrUpdate(caeAppPrice);
    }


    /**
     * Same upsert pattern as updateRdAppPrice, keyed on (appId, groupId).
     */
    @AuditLog(description = "updateCaeAppPrice",type = "update")
    public CaeAppPrice updateCaeAppPrice(CaeAppPrice caeAppPrice){
        if(caeAppPrice.getId()==null || StringUtils.isEmpty(caeAppPrice.getId())){
            List<CaeAppPrice> caeAppPrices = caeAppPriceManager.getByFilter("appId#EQUAL#" + caeAppPrice.getAppId() + "_&_" +
                    "groupId#EQUAL#" + caeAppPrice.getGroupId());
            if(caeAppPrices.size()>0){
                caeAppPrice.setId(caeAppPrices.get(0).getId());
            }
        }

        CaeAppPrice newCaeAppPrice = caeAppPriceManager.copyUpdateProps(caeAppPrice);
        return caeAppPriceManager.saveOrUpdate(newCaeAppPrice);
    }

    /**
     * Same upsert pattern, against CaeAppDisPrice records.
     */
    @AuditLog(description = "updateCaeAppDisPrice",type = "update")
    public CaeAppDisPrice updateCaeAppDisPrice(CaeAppDisPrice caeAppDisPrice){
        if(caeAppDisPrice.getId()==null || StringUtils.isEmpty(caeAppDisPrice.getId())){
            List<CaeAppDisPrice> caeAppDisPrices = caeAppDisPriceManager.getByFilter("appId#EQUAL#" + caeAppDisPrice.getAppId() + "_&_" +
                    "groupId#EQUAL#" + caeAppDisPrice.getGroupId());
            if(caeAppDisPrices.size()>0){
                caeAppDisPrice.setId(caeAppDisPrices.get(0).getId());
            }
        }

        CaeAppDisPrice newCaeAppDisPrice = caeAppDisPriceManager.copyUpdateProps(caeAppDisPrice);
        return caeAppDisPriceManager.saveOrUpdate(newCaeAppDisPrice);
    }

    /**
     * Batch form of updateCaeAppPrice. Elements are saved in list order and the results are
     * returned in that order.
     */
    @AuditLog(description = "batchUpdateCaeAppPrice",type = "update")
    public List<CaeAppPrice> batchUpdateCaeAppPrice(List<CaeAppPrice> caeAppPrices){

        List<CaeAppPrice> result = new ArrayList<>();
        for(CaeAppPrice caeAppPrice: caeAppPrices){
            if(caeAppPrice.getId()==null || StringUtils.isEmpty(caeAppPrice.getId())){
                List<CaeAppPrice> target = caeAppPriceManager.getByFilter("appId#EQUAL#" + caeAppPrice.getAppId() + "_&_" +
                        "groupId#EQUAL#" + caeAppPrice.getGroupId());
                if(target.size()>0){
                    caeAppPrice.setId(target.get(0).getId());
                }
            }

            CaeAppPrice newCaeAppPrice = caeAppPriceManager.copyUpdateProps(caeAppPrice);
            result.add(caeAppPriceManager.saveOrUpdate(newCaeAppPrice));
        }
        return result;
    }

    /**
     * Batch form of updateCaeAppDisPrice.
     */
    @AuditLog(description = "batchUpdateCaeAppDisPrice",type = "update")
    public List<CaeAppDisPrice> batchUpdateCaeAppDisPrice(List<CaeAppDisPrice> caeAppDisPrices){

        List<CaeAppDisPrice> result = new ArrayList<>();
        for(CaeAppDisPrice caeAppDisPrice: caeAppDisPrices){
            if(caeAppDisPrice.getId()==null || StringUtils.isEmpty(caeAppDisPrice.getId())){
                List<CaeAppDisPrice> target = caeAppDisPriceManager.getByFilter("appId#EQUAL#" + caeAppDisPrice.getAppId() + "_&_" +
                        "groupId#EQUAL#" + caeAppDisPrice.getGroupId());
                if(target.size()>0){
                    caeAppDisPrice.setId(target.get(0).getId());
                }
            }

            CaeAppDisPrice newCaeAppDisPrice = caeAppDisPriceManager.copyUpdateProps(caeAppDisPrice);
            result.add(caeAppDisPriceManager.saveOrUpdate(newCaeAppDisPrice));
        }
        return result;
    }

    /**
     * Deletes by id and returns the manager's result.
     */
    @AuditLog(description = "deleteCaeAppPrice",type = "update")
    public CaeAppPrice deleteCaeAppPrice(String caeAppPriceId){
        return caeAppPriceManager.delete(caeAppPriceId);
    }


    /**
     * Like createCaeAppPrice, this saves the argument without the lookup or copy step.
     */
    @AuditLog(description = "createAppServerModelPrice",type = "update")
    public AppServerModelPrice createAppServerModelPrice(AppServerModelPrice appServerModelPrice){
        return appServerModelPriceManager.saveOrUpdate(appServerModelPrice);
    }


    /**
     * Upsert keyed on (appServerModelId, groupId) rather than appId.
     */
    @AuditLog(description = "updateAppServerModelPrice",type = "update")
    public AppServerModelPrice updateAppServerModelPrice(AppServerModelPrice appServerModelPrice){
        if(appServerModelPrice.getId()==null || StringUtils.isEmpty(appServerModelPrice.getId())){
            // For appServerModelId "m1" and groupId "g2" the filter is
            // "appServerModelId#EQUAL#m1_&_groupId#EQUAL#g2".
            List<AppServerModelPrice> appServerModelPrices = appServerModelPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModelPrice.getAppServerModelId()
                    + "_&_" +"groupId#EQUAL#" + appServerModelPrice.getGroupId());
            if(appServerModelPrices.size()>0){
                appServerModelPrice.setId(appServerModelPrices.get(0).getId());
            }
        }

        AppServerModelPrice newPrice = appServerModelPriceManager.copyUpdateProps(appServerModelPrice);
        return appServerModelPriceManager.saveOrUpdate(newPrice);
    }

    /**
     * Same (appServerModelId, groupId) resolution, against AppServerModelDisPrice records.
     */
    @AuditLog(description = "updateAppServerModelDisPrice",type = "update")
    public AppServerModelDisPrice updateAppServerModelDisPrice(AppServerModelDisPrice appServerModelDisPrice){
        if(appServerModelDisPrice.getId()==null || StringUtils.isEmpty(appServerModelDisPrice.getId())){
            List<AppServerModelDisPrice> appServerModelDisPrices = appServerModelDisPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModelDisPrice.getAppServerModelId()
                    + "_&_" +"groupId#EQUAL#" + appServerModelDisPrice.getGroupId());
            if(appServerModelDisPrices.size()>0){
                appServerModelDisPrice.setId(appServerModelDisPrices.get(0).getId());
            }
        }

        AppServerModelDisPrice newPrice = appServerModelDisPriceManager.copyUpdateProps(appServerModelDisPrice);
        return appServerModelDisPriceManager.saveOrUpdate(newPrice);
    }

    /**
     * Batch form of updateAppServerModelPrice. Each element gets its own lookup and save.
     */
    @AuditLog(description = "batchUpdateAppServerModelPrice",type = "update")
    public List<AppServerModelPrice> batchUpdateAppServerModelPrice(List<AppServerModelPrice> appServerModelPrices){

        List<AppServerModelPrice> result = new ArrayList<AppServerModelPrice>();
        for(AppServerModelPrice appServerModelPrice: appServerModelPrices){
            if(appServerModelPrice.getId()==null || StringUtils.isEmpty(appServerModelPrice.getId())){
                List<AppServerModelPrice> target = appServerModelPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModelPrice.getAppServerModelId()
                        + "_&_" +"groupId#EQUAL#" + appServerModelPrice.getGroupId());
                if(target.size()>0){
                    appServerModelPrice.setId(target.get(0).getId());
                }
            }

            AppServerModelPrice newPrice = appServerModelPriceManager.copyUpdateProps(appServerModelPrice);
            result.add(appServerModelPriceManager.saveOrUpdate(newPrice));
        }
        return result;
    }

    /**
     * Batch form of updateAppServerModelDisPrice.
     */
    @AuditLog(description = "batchUpdateAppServerModelDisPrice",type = "update")
    public List<AppServerModelDisPrice> batchUpdateAppServerModelDisPrice(List<AppServerModelDisPrice> appServerModelDisPrices){

        List<AppServerModelDisPrice> result = new ArrayList<AppServerModelDisPrice>();
        for(AppServerModelDisPrice appServerModelDisPrice: appServerModelDisPrices){
            if(appServerModelDisPrice.getId()==null || StringUtils.isEmpty(appServerModelDisPrice.getId())){
                List<AppServerModelDisPrice> target = appServerModelDisPriceManager.getByFilter("appServerModelId#EQUAL#" + appServerModelDisPrice.getAppServerModelId()
                        + "_&_" +"groupId#EQUAL#" + appServerModelDisPrice.getGroupId());
                if(target.size()>0){
                    appServerModelDisPrice.setId(target.get(0).getId());
                }
            }

            AppServerModelDisPrice newPrice = appServerModelDisPriceManager.copyUpdateProps(appServerModelDisPrice);
            result.add(appServerModelDisPriceManager.saveOrUpdate(newPrice));
        }
        return result;
    }

    /**
     * Deletes by id and returns the manager's result.
     */
    @AuditLog(description = "deleteAppServerModelPrice",type = "update")
    public AppServerModelPrice deleteAppServerModelPrice(String appServerModelPriceId){
        return appServerModelPriceManager.delete(appServerModelPriceId);
    }


    /**
     * Saves the argument directly. Unlike the update method, there is no (virtualMachineModelId,
     * groupId) lookup.
     */
    @AuditLog(description = "createVirtualMachineModelPrice",type = "update")
    public VirtualMachineModelPrice createVirtualMachineModelPrice(VirtualMachineModelPrice virtualMachineModelPrice){
        return virtualMachineModelPriceManager.saveOrUpdate(virtualMachineModelPrice);
    }



    /**
     * Upsert keyed on (virtualMachineModelId, groupId). The first matching record supplies the id
     * when none is given.
     */
    @AuditLog(description = "updateVirtualMachineModelPrice",type = "update")
    public VirtualMachineModelPrice updateVirtualMachineModelPrice(VirtualMachineModelPrice virtualMachineModelPrice){
        if(virtualMachineModelPrice.getId()==null || StringUtils.isEmpty(virtualMachineModelPrice.getId())){
            // For virtualMachineModelId "v1" and groupId "g2" the filter is
            // "virtualMachineModelId#EQUAL#v1_&_groupId#EQUAL#g2".
            List<VirtualMachineModelPrice> vmPrices = virtualMachineModelPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + virtualMachineModelPrice.getVirtualMachineModelId()
                    + "_&_" +"groupId#EQUAL#" + virtualMachineModelPrice.getGroupId());
            if(vmPrices.size()>0){
                virtualMachineModelPrice.setId(vmPrices.get(0).getId());
            }
        }

        VirtualMachineModelPrice newVirtualMachineModelPrice = virtualMachineModelPriceManager.copyUpdateProps(virtualMachineModelPrice);
        return virtualMachineModelPriceManager.saveOrUpdate(newVirtualMachineModelPrice);
    }


    /**
     * Same (virtualMachineModelId, groupId) resolution, against VirtualMachineModelDisPrice
     * records.
     */
    @AuditLog(description = "updateVirtualMachineModelDisPrice",type = "update")
    public VirtualMachineModelDisPrice updateVirtualMachineModelDisPrice(VirtualMachineModelDisPrice virtualMachineModelDisPrice){
        if(virtualMachineModelDisPrice.getId()==null || StringUtils.isEmpty(virtualMachineModelDisPrice.getId())){
            List<VirtualMachineModelDisPrice> vmDisPrices = virtualMachineModelDisPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + virtualMachineModelDisPrice.getVirtualMachineModelId()
                    + "_&_" +"groupId#EQUAL#" + virtualMachineModelDisPrice.getGroupId());
            if(vmDisPrices.size()>0){
                virtualMachineModelDisPrice.setId(vmDisPrices.get(0).getId());
            }
        }

        VirtualMachineModelDisPrice newVirtualMachineModelDisPrice = virtualMachineModelDisPriceManager.copyUpdateProps(virtualMachineModelDisPrice);
        return virtualMachineModelDisPriceManager.saveOrUpdate(newVirtualMachineModelDisPrice);
    }


    /**
     * Batch form of updateVirtualMachineModelPrice. Saves happen one element at a time in list
     * order.
     */
    @AuditLog(description = "batchUpdateVirtualMachineModelPrice",type = "update")
    public List<VirtualMachineModelPrice> batchUpdateVirtualMachineModelPrice(List<VirtualMachineModelPrice> virtualMachineModelPrices){
        List<VirtualMachineModelPrice> result = new ArrayList<>();

        for(VirtualMachineModelPrice vmPrice: virtualMachineModelPrices){
            if(vmPrice.getId()==null || StringUtils.isEmpty(vmPrice.getId())){
                List<VirtualMachineModelPrice> target = virtualMachineModelPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + vmPrice.getVirtualMachineModelId()
                        + "_&_" +"groupId#EQUAL#" + vmPrice.getGroupId());
                if(target.size()>0){
                    vmPrice.setId(target.get(0).getId());
                }
            }

            VirtualMachineModelPrice newVmPrice = virtualMachineModelPriceManager.copyUpdateProps(vmPrice);
            result.add(virtualMachineModelPriceManager.saveOrUpdate(newVmPrice));
        }

        return result;
    }

    /**
     * Batch form of updateVirtualMachineModelDisPrice.
     */
    @AuditLog(description = "batchUpdateVirtualMachineModelDisPrice",type = "update")
    public List<VirtualMachineModelDisPrice> batchUpdateVirtualMachineModelDisPrice(List<VirtualMachineModelDisPrice> virtualMachineModelDisPrices){
        List<VirtualMachineModelDisPrice> result = new ArrayList<VirtualMachineModelDisPrice>();

        for(VirtualMachineModelDisPrice vmDisPrice: virtualMachineModelDisPrices){
            if(vmDisPrice.getId()==null || StringUtils.isEmpty(vmDisPrice.getId())){
                List<VirtualMachineModelDisPrice> target = virtualMachineModelDisPriceManager.getByFilter("virtualMachineModelId#EQUAL#" + vmDisPrice.getVirtualMachineModelId()
                        + "_&_" +"groupId#EQUAL#" + vmDisPrice.getGroupId());
                if(target.size()>0){
                    vmDisPrice.setId(target.get(0).getId());
                }
            }

            VirtualMachineModelDisPrice newVmDisPrice = virtualMachineModelDisPriceManager.copyUpdateProps(vmDisPrice);
            result.add(virtualMachineModelDisPriceManager.saveOrUpdate(newVmDisPrice));
        }

        return result;
    }

    /**
     * Deletes by id and returns the manager's result.
     */
    @AuditLog(description = "deleteVirtualMachineModelPrice",type = "update")
    public VirtualMachineModelPrice deleteVirtualMachineModelPrice(String virtualMachineModelPriceId){
        return virtualMachineModelPriceManager.delete(virtualMachineModelPriceId);
    }


    /**
     * Saves the argument directly, with no (diskId, groupId) lookup and no copyUpdateProps.
     */
    @AuditLog(description = "createDiskPrice",type = "update")
    public DiskPrice createDiskPrice(DiskPrice diskPrice){
        return diskPriceManager.saveOrUpdate(diskPrice);
    }


    /**
     * Upsert keyed on (diskId, groupId). With no id, the first record matching both values
     * supplies it.
     */
    @AuditLog(description = "updateDiskPrice",type = "update")
    public DiskPrice updateDiskPrice(DiskPrice diskPrice){
        if(diskPrice.getId()==null || StringUtils.isEmpty(diskPrice.getId())){
            // For diskId "d1" and groupId "g2" the filter is "diskId#EQUAL#d1_&_groupId#EQUAL#g2".
            List<DiskPrice> vmPrices = diskPriceManager.getByFilter("diskId#EQUAL#" + diskPrice.getDiskId()
                    + "_&_" +"groupId#EQUAL#" + diskPrice.getGroupId());
            if(vmPrices.size()>0){
                diskPrice.setId(vmPrices.get(0).getId());
            }
        }

        DiskPrice newDiskPrice = diskPriceManager.copyUpdateProps(diskPrice);
        return diskPriceManager.saveOrUpdate(newDiskPrice);
    }


    /**
     * Same (diskId, groupId) resolution, against DiskDisPrice records.
     */
    @AuditLog(description = "updateDiskDisPrice",type = "update")
    public DiskDisPrice updateDiskDisPrice(DiskDisPrice diskDisPrice){
        if(diskDisPrice.getId()==null || StringUtils.isEmpty(diskDisPrice.getId())){
            List<DiskDisPrice> vmDisPrices = diskDisPriceManager.getByFilter("diskId#EQUAL#" + diskDisPrice.getDiskId()
                    + "_&_" +"groupId#EQUAL#" + diskDisPrice.getGroupId());
            if(vmDisPrices.size()>0){
                diskDisPrice.setId(vmDisPrices.get(0).getId());
            }
        }

        DiskDisPrice newDiskDisPrice = diskDisPriceManager.copyUpdateProps(diskDisPrice);
        return diskDisPriceManager.saveOrUpdate(newDiskDisPrice);
    }







}
