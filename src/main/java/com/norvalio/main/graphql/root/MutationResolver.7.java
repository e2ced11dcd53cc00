package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.billing.combo.Combo;
import com.norvalio.main.api.model.billing.combo.ComboCharge;
import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.api.model.billing.combo.resource.ComboAppServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.billing.combo.ComboChargeManager;
import com.norvalio.main.module.billing.combo.ComboManager;
import com.norvalio.main.module.billing.combo.resource.ComboAppManager;
import com.norvalio.main.module.billing.combo.resource.ComboAppServerModelManager;
import com.norvalio.main.module.billing.combo.resource.ComboBindManager;
import com.norvalio.main.module.billing.combo.resource.ComboDiskManager;
import com.norvalio.main.module.billing.combo.resource.ComboLinkManager;
import com.norvalio.main.module.billing.combo.resource.ComboLocalDiskManager;
import com.norvalio.main.module.billing.combo.resource.ComboOptimizeManager;
import com.norvalio.main.module.billing.combo.resource.ComboPhysicsServerModelManager;
import com.norvalio.main.module.billing.combo.resource.ComboVmManager;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * GraphQL mutation entry points for combos and their resource rows. graphql-kickstart matches each
 * public method to the schema mutation field of the same name, so renaming a method breaks that
 * mapping.
 */
@Component
public class MutationResolver implements GraphQLMutationResolver {

    @Autowired
    private ComboManager comboManager;
    @Autowired
    private ComboChargeManager comboChargeManager;
    @Autowired
    private ComboAppManager comboAppManager;
    @Autowired
    private ComboAppServerModelManager comboAppServerModelManager;
    @Autowired
    private ComboPhysicsServerModelManager comboPhysicsServerModelManager;
    @Autowired
    private ComboDiskManager comboDiskManager;

    @Autowired
    private ComboLocalDiskManager comboLocalDiskManager;

    @Autowired
    private ComboBindManager comboBindManager;

    @Autowired
    private ComboLinkManager comboLinkManager;

    @Autowired
    private ComboOptimizeManager comboOptimizeManager;

    @Autowired
    private ComboVmManager comboVmManager;

    /**
     * Replaces a combo's resource rows with the ones in the request, then saves the combo itself.
     * Every list must be non-null, because each is iterated directly. An empty list leaves that
     * resource type with no rows. A null combo throws on the first getId() call.
     */
    @AuditLog(description = "更新Combo", type = "update")
    public Combo updateCombo(Combo combo,
                             List<ComboPhysicsServerModel> comboPhysicsServerModels,
                             List<ComboApp> comboApps,
                             List<ComboDisk> comboDisks,
                             List<ComboLink> comboLinks,
                             List<ComboOptimize> comboOptimizes,
                             List<ComboVm> comboVms,
                             List<ComboBind> comboBinds,
                             List<ComboLocalDisk> comboLocalDisks) {

        // Existing rows are cleared first, so the request is the full new set rather than a patch.
        // Otherwise old and new rows would both remain. The filter string is
        // "field#OPERATOR#value", so a combo id of 42 gives "comboId#EQUAL#42".
        List<ComboApp> comboApps_d = comboAppManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboAppManager.deleteAll(comboApps_d);
        List<ComboDisk> comboDisks_d = comboDiskManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboDiskManager.deleteAll(comboDisks_d);
        List<ComboPhysicsServerModel> comboPhysicsServerModels_d = comboPhysicsServerModelManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboPhysicsServerModelManager.deleteAll(comboPhysicsServerModels_d);
        List<ComboAppServerModel> comboAppServerModels_d = comboAppServerModelManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboAppServerModelManager.deleteAll(comboAppServerModels_d);
        List<ComboVm> comboVms_d = comboVmManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboVmManager.deleteAll(comboVms_d);
        List<ComboLink> comboLinks_d = comboLinkManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboLinkManager.deleteAll(comboLinks_d);
        List<ComboOptimize> comboOptimizes_d = comboOptimizeManager.getByFilter("comboId#EQUAL#" + combo.getId());
        comboOptimizeManager.deleteAll(comboOptimizes_d);

        // Each saved row is a fresh object holding only comboId, the reference id, billType,
        // counts and month, with remark forced to "". Ids from the request are never copied onto
        // saved rows. They serve only to pair binds and local disks with their parent.
        for (ComboPhysicsServerModel comboPhysicsServerModel : comboPhysicsServerModels) {
            ComboPhysicsServerModel comboPhysicsServerModel1 = new ComboPhysicsServerModel();
            comboPhysicsServerModel1.setComboId(combo.getId());
            comboPhysicsServerModel1.setAppServerModelId(comboPhysicsServerModel.getAppServerModelId());
            comboPhysicsServerModel1.setBillType(comboPhysicsServerModel.getBillType());
            comboPhysicsServerModel1.setCounts(comboPhysicsServerModel.getCounts());
            comboPhysicsServerModel1.setMonth(comboPhysicsServerModel.getMonth());
            comboPhysicsServerModel1.setRemark("");
            // The parent is saved before its binds and local disks are built. Their
            // parentResourceId is read from comboPhysicsServerModel1 after this save, not taken
            // from the request.
            comboPhysicsServerModelManager.saveOrUpdate(comboPhysicsServerModel1);
            // A bind belongs to this server when its parentResourceId equals the server's id in
            // the request. A bind matching no server or VM id is not saved. One matching both a
            // server and a VM is saved twice. A null parentResourceId throws NullPointerException.
            for (ComboBind comboBind : comboBinds) {
                if (comboBind.getParentResourceId().equals(comboPhysicsServerModel.getId())) {
                    ComboBind comboBind1 = new ComboBind();
                    comboBind1.setComboId(combo.getId());
                    comboBind1.setParentResourceId(comboPhysicsServerModel1.getId());
                    comboBind1.setBindId(comboBind.getBindId());
                    comboBind1.setBillType(comboBind.getBillType());
                    comboBind1.setCounts(comboBind.getCounts());
                    comboBind1.setMonth(comboBind.getMonth());
                    comboBind1.setRemark("");
                    comboBindManager.saveOrUpdate(comboBind1);
                }

            }
            // Local disks are paired the same way as binds. They are re-parented to the newly
            // saved server's id.
            for (ComboLocalDisk comboLocalDisk : comboLocalDisks) {
                if (comboLocalDisk.getParentResourceId().equals(comboPhysicsServerModel.getId())) {
                    ComboLocalDisk comboLocalDisk1 = new ComboLocalDisk();
                    comboLocalDisk1.setComboId(combo.getId());
                    comboLocalDisk1.setParentResourceId(comboPhysicsServerModel1.getId());
                    comboLocalDisk1.setDiskId(comboLocalDisk.getDiskId());
                    comboLocalDisk1.setBillType(comboLocalDisk.getBillType());
                    comboLocalDisk1.setCounts(comboLocalDisk.getCounts());
                    comboLocalDisk1.setMonth(comboLocalDisk.getMonth());
                    comboLocalDisk1.setRemark("");
                    comboLocalDiskManager.saveOrUpdate(comboLocalDisk1);
                }
            }

        }
        // VMs repeat the server logic: save first, then attach binds and local disks whose
        // parentResourceId equals the VM's id in the request. The same comboBinds and
        // comboLocalDisks lists are scanned for both servers and VMs. That is why one list can
        // carry children of either parent type.
        for (ComboVm comboVm : comboVms) {
            ComboVm comboVm1 = new ComboVm();
            comboVm1.setComboId(combo.getId());
            comboVm1.setTemplateId(comboVm.getTemplateId());
            comboVm1.setBillType(comboVm.getBillType());
            comboVm1.setCounts(comboVm.getCounts());
            comboVm1.setMonth(comboVm.getMonth());
            comboVm1.setRemark("");
            comboVmManager.saveOrUpdate(comboVm1);
            for (ComboBind comboBind : comboBinds) {
                if (comboBind.getParentResourceId().equals(comboVm.getId())) {
                    ComboBind comboBind1 = new ComboBind();
                    comboBind1.setComboId(combo.getId());
                    comboBind1.setParentResourceId(comboVm1.getId());
                    comboBind1.setBindId(comboBind.getBindId());
                    comboBind1.setBillType(comboBind.getBillType());
                    comboBind1.setCounts(comboBind.getCounts());
                    comboBind1.setMonth(comboBind.getMonth());
                    comboBind1.setRemark("");
                    comboBindManager.saveOrUpdate(comboBind1);
                }

            }
            for (ComboLocalDisk comboLocalDisk : comboLocalDisks) {
                if (comboLocalDisk.getParentResourceId().equals(comboVm.getId())) {
                    ComboLocalDisk comboLocalDisk1 = new ComboLocalDisk();
                    comboLocalDisk1.setComboId(combo.getId());
                    comboLocalDisk1.setParentResourceId(comboVm1.getId());
                    comboLocalDisk1.setDiskId(comboLocalDisk.getDiskId());
                    comboLocalDisk1.setBillType(comboLocalDisk.getBillType());
                    comboLocalDisk1.setCounts(comboLocalDisk.getCounts());
                    comboLocalDisk1.setMonth(comboLocalDisk.getMonth());
                    comboLocalDisk1.setRemark("");
                    comboLocalDiskManager.saveOrUpdate(comboLocalDisk1);
                }
            }
        }
        // Apps, disks, links and optimizes have no children, so each is rebuilt and saved on its
        // own.
        for (ComboApp comboApp : comboApps) {
            ComboApp comboApp1 = new ComboApp();
            comboApp1.setComboId(combo.getId());
            comboApp1.setAppId(comboApp.getAppId());
            comboApp1.setBillType(comboApp.getBillType());
            comboApp1.setCounts(comboApp.getCounts());
            comboApp1.setMonth(comboApp.getMonth());
            comboApp1.setRemark("");
            comboAppManager.saveOrUpdate(comboApp1);
        }
        for (ComboDisk comboDisk : comboDisks) {
            ComboDisk comboDisk1 = new ComboDisk();
            comboDisk1.setComboId(combo.getId());
            comboDisk1.setDiskId(comboDisk.getDiskId());
            comboDisk1.setBillType(comboDisk.getBillType());
            comboDisk1.setCounts(comboDisk.getCounts());
            comboDisk1.setMonth(comboDisk.getMonth());
            comboDisk1.setRemark("");
            comboDiskManager.saveOrUpdate(comboDisk1);
        }
        for (ComboLink comboLink : comboLinks) {
            ComboLink comboLink1 = new ComboLink();
            comboLink1.setComboId(combo.getId());
            comboLink1.setLinkId(comboLink.getLinkId());
            comboLink1.setBillType(comboLink.getBillType());
            comboLink1.setCounts(comboLink.getCounts());
            comboLink1.setMonth(comboLink.getMonth());
            comboLink1.setRemark("");
            comboLinkManager.saveOrUpdate(comboLink1);
        }
        for (ComboOptimize comboOptimize : comboOptimizes) {
            ComboOptimize comboOptimize1 = new ComboOptimize();
            comboOptimize1.setComboId(combo.getId());
            comboOptimize1.setOptimizeId(comboOptimize.getOptimizeId());
            comboOptimize1.setBillType(comboOptimize.getBillType());
            comboOptimize1.setCounts(comboOptimize.getCounts());
            comboOptimize1.setMonth(comboOptimize.getMonth());
            comboOptimize1.setRemark("");
            comboOptimizeManager.saveOrUpdate(comboOptimize1);
        }
        // The combo record is written last, after all its resource rows have been replaced. Its
        // fields go through copyUpdateProps before the save.
        Combo newCombo = comboManager.copyUpdateProps(combo);
        return comboManager.saveOrUpdate(newCombo);
    }

    /**
     * Removes a combo's app, charge, disk, physics server model, app server model, VM, link and
     * optimize rows, then the combo itself. The result of that final delete is returned.
     */
    @AuditLog(description = "删除Combo", type = "update")
    public Combo deleteCombo(String comboId) {
        List<ComboApp> comboApps = comboAppManager.getByFilter("comboId#EQUAL#" + comboId);
        comboAppManager.deleteAll(comboApps);
        // Charges are cleared here but not in updateCombo. Updating a combo keeps its charges, and
        // deleting it removes them.
        List<ComboCharge> comboCharges = comboChargeManager.getByFilter("comboId#EQUAL#" + comboId);
        comboChargeManager.deleteAll(comboCharges);
        List<ComboDisk> comboDisks = comboDiskManager.getByFilter("comboId#EQUAL#" + comboId);
        comboDiskManager.deleteAll(comboDisks);
        List<ComboPhysicsServerModel> comboPhysicsServerModels = comboPhysicsServerModelManager.getByFilter("comboId#EQUAL#" + comboId);
        comboPhysicsServerModelManager.deleteAll(comboPhysicsServerModels);
        List<ComboAppServerModel> comboAppServerModels = comboAppServerModelManager.getByFilter("comboId#EQUAL#" + comboId);
        comboAppServerModelManager.deleteAll(comboAppServerModels);
        List<ComboVm> comboVms = comboVmManager.getByFilter("comboId#EQUAL#" + comboId);
        comboVmManager.deleteAll(comboVms);
        List<ComboLink> comboLinks = comboLinkManager.getByFilter("comboId#EQUAL#" + comboId);
        comboLinkManager.deleteAll(comboLinks);
        List<ComboOptimize> comboOptimizes = comboOptimizeManager.getByFilter("comboId#EQUAL#" + comboId);
        comboOptimizeManager.deleteAll(comboOptimizes);
        return comboManager.delete(comboId);
    }


    /**
     * Create methods save the input object as given. Any comboId or parent id it carries is kept.
     */
    @AuditLog(description = "创建ComboCharge", type = "update")
    public ComboCharge createComboCharge(ComboCharge comboCharge) {
        return comboChargeManager.saveOrUpdate(comboCharge);
    }

    /**
     * Update methods pass the input through the manager's copyUpdateProps before saving. Create
     * methods skip that step.
     */
    @AuditLog(description = "更新ComboCharge", type = "update")
    public ComboCharge updateComboCharge(ComboCharge comboCharge) {
        ComboCharge newComboCharge = comboChargeManager.copyUpdateProps(comboCharge);
        return comboChargeManager.saveOrUpdate(newComboCharge);
    }

    @AuditLog(description = "删除ComboCharge", type = "update")
    public ComboCharge deleteComboCharge(String comboChargeId) {
        return comboChargeManager.delete(comboChargeId);
    }

    @AuditLog(description = "updateComboApp", type = "update")
    public ComboApp updateComboApp(ComboApp comboApp) {
        ComboApp newComboApp = comboAppManager.copyUpdateProps(comboApp);
        return comboAppManager.saveOrUpdate(newComboApp);
    }

    @AuditLog(description = "createComboApp", type = "update")
    public ComboApp createComboApp(ComboApp comboApp) {
        return comboAppManager.saveOrUpdate(comboApp);
    }

    @AuditLog(description = "deleteComboApp", type = "update")
    public ComboApp deleteComboApp(String comboAppId) {
        return comboAppManager.delete(comboAppId);
    }

    @AuditLog(description = "updateComboAppServerModel", type = "update")
    public ComboAppServerModel updateComboAppServerModel(ComboAppServerModel comboAppServerModel) {
        ComboAppServerModel newComboAppServerModel = comboAppServerModelManager.copyUpdateProps(comboAppServerModel);
        return comboAppServerModelManager.saveOrUpdate(newComboAppServerModel);
    }

    @AuditLog(description = "createComboAppServerModel", type = "update")
    public ComboAppServerModel createComboAppServerModel(ComboAppServerModel comboAppServerModel) {
        return comboAppServerModelManager.saveOrUpdate(comboAppServerModel);
    }

    @AuditLog(description = "deleteComboAppServerModel", type = "update")
    public ComboAppServerModel deleteComboAppServerModel(String comboAppServerModelId) {
        return comboAppServerModelManager.delete(comboAppServerModelId);
    }

    @AuditLog(description = "updateComboPhysicsServerModel", type = "update")
    public ComboPhysicsServerModel updateComboPhysicsServerModel(ComboPhysicsServerModel comboPhysicsServerModel) {
        ComboPhysicsServerModel newComboPhysicsServerModel = comboPhysicsServerModelManager.copyUpdateProps(comboPhysicsServerModel);
        return comboPhysicsServerModelManager.saveOrUpdate(newComboPhysicsServerModel);
    }

    @AuditLog(description = "createComboPhysicsServerModel", type = "update")
    public ComboPhysicsServerModel createComboPhysicsServerModel(ComboPhysicsServerModel comboPhysicsServerModel) {
        return comboPhysicsServerModelManager.saveOrUpdate(comboPhysicsServerModel);
    }

    @AuditLog(description = "deleteComboPhysicsServerModel", type = "update")
    public ComboPhysicsServerModel deleteComboPhysicsServerModel(String comboPhysicsServerModelId) {
        return comboPhysicsServerModelManager.delete(comboPhysicsServerModelId);
    }

    @AuditLog(description = "updateComboDisk", type = "update")
    public ComboDisk updateComboDisk(ComboDisk comboDisk) {
        ComboDisk newComboDisk = comboDiskManager.copyUpdateProps(comboDisk);
        return comboDiskManager.saveOrUpdate(newComboDisk);
    }

    @AuditLog(description = "updateComboLink", type = "update")
    public ComboLink updateComboLink(ComboLink comboLink) {
        ComboLink newComboLink = comboLinkManager.copyUpdateProps(comboLink);
        return comboLinkManager.saveOrUpdate(newComboLink);
    }

    @AuditLog(description = "updateComboOptimize", type = "update")
    public ComboOptimize updateComboOptimize(ComboOptimize comboOptimize) {
        ComboOptimize newComboOptimize = comboOptimizeManager.copyUpdateProps(comboOptimize);
        return comboOptimizeManager.saveOrUpdate(newComboOptimize);
    }

    @AuditLog(description = "createComboDisk", type = "update")
    public ComboDisk createComboDisk(ComboDisk comboDisk) {
        return comboDiskManager.saveOrUpdate(comboDisk);
    }

    @AuditLog(description = "createComboLocalDisk", type = "update")
    public ComboLocalDisk createComboLocalDisk(ComboLocalDisk comboLocalDisk) {
        return comboLocalDiskManager.saveOrUpdate(comboLocalDisk);
    }

    @AuditLog(description = "createComboBind", type = "update")
    public ComboBind createComboBind(ComboBind comboBind) {
        return comboBindManager.saveOrUpdate(comboBind);
    }

    @AuditLog(description = "createComboLink", type = "update")
    public ComboLink createComboLink(ComboLink comboLink) {
        return comboLinkManager.saveOrUpdate(comboLink);
    }

    @AuditLog(description = "createComboOptimize", type = "update")
    public ComboOptimize createComboOptimize(ComboOptimize comboOptimize) {
        return comboOptimizeManager.saveOrUpdate(comboOptimize);
    }

    @AuditLog(description = "deleteComboLocalDisk", type = "update")
    public ComboLocalDisk deleteComboLocalDisk(String comboLocalDiskId) {
        return comboLocalDiskManager.delete(comboLocalDiskId);
    }

    @AuditLog(description = "deleteComboBind", type = "update")
    public ComboLocalDisk deleteComboBind(String comboBindId) {
        return comboLocalDiskManager.delete(comboBindId);
    }

    @AuditLog(description = "deleteComboLink", type = "update")
    public ComboLink deleteComboLink(String comboLinkId) {
        return comboLinkManager.delete(comboLinkId);
    }

    @AuditLog(description = "deleteComboOptimize", type = "update")
    public ComboOptimize deleteComboOptimize(String comboOptimizeId) {
        return comboOptimizeManager.delete(comboOptimizeId);
    }

    @AuditLog(description = "deleteComboDisk", type = "update")
    public ComboDisk deleteComboDisk(String comboDiskId) {
        return comboDiskManager.delete(comboDiskId);
    }

    @AuditLog(description = "updateComboVm", type = "update")
    public ComboVm updateComboVm(ComboVm comboVm) {
        ComboVm newComboVm = comboVmManager.copyUpdateProps(comboVm);
        return comboVmManager.saveOrUpdate(newComboVm);
    }

    @AuditLog(description = "createComboVm", type = "update")
    public ComboVm createComboVm(ComboVm comboVm) {
        return comboVmManager.saveOrUpdate(comboVm);
    }

    @AuditLog(description = "deleteComboVm", type = "update")
    public ComboVm deleteComboVm(String comboVmId) {
        return comboVmManager.delete(comboVmId);
    }

}
