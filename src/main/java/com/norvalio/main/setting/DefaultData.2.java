package com.norvalio.main.setting;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.model.account.RolePerm;
import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.GroupBusManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.OrgManager;
import com.norvalio.main.module.account.PermManager;
import com.norvalio.main.module.account.RoleManager;
import com.norvalio.main.module.account.RolePermManager;
import com.norvalio.main.module.account.dataperm.DataPermManager;
import com.norvalio.main.module.account.dataperm.QueryCriteriaManager;
import com.norvalio.main.module.common.SettingManager;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultData implements ApplicationRunner, ApplicationContextAware {
    @Autowired
    private BusinessManager businessManager;
    @Autowired
    private PermManager permManager;
    @Autowired
    private RoleManager roleManager;
    @Autowired
    private RolePermManager rolePermManager;
    @Autowired
    private DataPermManager dataPermManager;
    @Autowired
    private QueryCriteriaManager queryCriteriaManager;
    @Autowired
    private GroupManager groupManager;
    @Autowired
    private GroupBusManager groupBusManager;
    @Autowired
    private OrgManager orgManager;
    @Autowired
    private SettingManager settingManager;

    // The ensure* helpers look up an existing record by its key and reuse its id,
    // so that saving updates the record instead of creating a duplicate.
    private Business ensureBusiness(Business business) {
        List<Business> lst = businessManager.getByFilter("name#EQUAL#" + business.getName());
        // If several records share the key, the first one returned is updated and the others are
        // left untouched.
        if (lst.size() > 0)
            business.setId(lst.get(0).getId());
        return businessManager.saveOrUpdate(business);
    }
    private Perm ensurePerm(Perm perm) {
        List<Perm> lst = permManager.getByFilter("perm#EQUAL#" + perm.getPerm());
        if (lst.size() > 0)
            perm.setId(lst.get(0).getId());
        return permManager.saveOrUpdate(perm);
    }
    private Setting ensureSetting(Setting setting) {
        List<Setting> lst = settingManager.getByFilter("pkey#EQUAL#" + setting.getPkey());
        if (lst.size() > 0)
            setting.setId(lst.get(0).getId());
        return settingManager.saveOrUpdate(setting);
    }
    private Role ensureRole(Role role) {
        List<Role> lst = roleManager.getByFilter("name#EQUAL#" + role.getName());
        if (lst.size() > 0)
            role.setId(lst.get(0).getId());
        return roleManager.saveOrUpdate(role);
    }

    /**
     * Both role and perm must already be saved, because the link is matched on their ids. An
     * existing link is left as is, and only a missing one is inserted.
     */
    private void ensureRolePerm(Role role, Perm perm) {
        List<RolePerm> lst = rolePermManager.getByFilter(
                "roleId#EQUAL#" + role.getId() + "_&_" +
                "permId#EQUAL#" + perm.getId());
        if (lst.size() == 0) {
            rolePermManager.saveOrUpdate(new RolePerm(role.getId(), perm.getId()));
        }
    }

    private void ensureDataPerm(DataPerm dataPerm, QueryCriteria queryCriteria) {
        List<DataPerm> lst = dataPermManager.getByFilter(
                "key#EQUAL#" + dataPerm.getKey() + "_&_" +
                "resource#EQUAL#" + dataPerm.getResource() + "_&_" +
                "roleId#EQUAL#" + dataPerm.getRoleId());
        if (lst.size() > 0)
            dataPerm.setId(lst.get(0).getId());
        dataPerm = dataPermManager.saveOrUpdate(dataPerm);
        // Criteria are looked up by the data perm's id, so each data perm keeps at most one
        // criteria row. The data perm must be saved first so that this id exists.
        List<QueryCriteria> lst2 = queryCriteriaManager.getByFilter("dataPermId#EQUAL#" + dataPerm.getId());
        if (lst2.size() > 0)
            queryCriteria.setId(lst2.get(0).getId());
        // Set after the lookup so a newly created criteria is also linked to the saved data perm.
        queryCriteria.setDataPermId(dataPerm.getId());
        queryCriteria = queryCriteriaManager.saveOrUpdate(queryCriteria);
    }

    private Group ensureGroup(Group group, List<Business> buses) {
        List<Group> lst = groupManager.getByFilter("name#EQUAL#" + group.getName());
        if (lst.size() > 0)
            group.setId(lst.get(0).getId());
        group = groupManager.saveOrUpdate(group);
        // Every business must already carry an id. Links are only added, so a business dropped
        // from the list stays linked to the group.
        for (Business bus : buses) {
            List<GroupBus> lst2 = groupBusManager.getByFilter(
                    "groupId#EQUAL#" + group.getId() + "_&_" +
                            "busId#EQUAL#" + bus.getId());
            if (lst2.size() == 0) {
                GroupBus groupBus = new GroupBus(group.getId(), bus.getId());
                groupBus= groupBusManager.saveOrUpdate(groupBus);
            }
        }
        return group;
    }

    private Org ensureGroupOrg(Group group, Org org) {
        // Org names are matched within one group only, so the group must be saved before this
        // call.
        List<Org> lst = orgManager.getByFilter("name#EQUAL#" + org.getName() + "_&_groupId#EQUAL#" + group.getId());
        if (lst.size() > 0)
            org.setId(lst.get(0).getId());
        return orgManager.saveOrUpdate(org);
    }

}
