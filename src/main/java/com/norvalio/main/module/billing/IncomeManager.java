/*
 * Finds or creates income records keyed by a target id. getCloudIncome resolves the target through
 * the group with a fixed name, and getSalesIncome takes a group id directly. Both return the first
 * stored record and create one with a zero balance when none exists.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.billing.account.Income;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.IncomeRepository;
import com.norvalio.main.module.account.GroupManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IncomeManager extends BaseManager<Income, IncomeRepository> {

    @Autowired
    private GroupManager groupManager;
    @Override
    @Autowired
    public void setRepository(IncomeRepository repository) {
        this.repository = repository;
    }

    /**
     * 获取云平台收益
     */
    public Income getCloudIncome(){
        // groups.get(0) throws IndexOutOfBoundsException if no group has this name. When several
        // groups match, only the first is used.
        List<Group> groups =  groupManager.getByFilter("name#EQUAL#管理域");
        Group group = groups.get(0);
        List<Income> incomes = this.getByFilter("targetId#EQUAL#"+group.getId());
        // A missing record is created and saved with balance 0, so a later call finds it instead
        // of creating another one.
        if(incomes.size() == 0) {
            Income income = new Income();
            income.setTargetId(group.getId());
            income.setBalance(0d);
            income = this.saveOrUpdate(income);
            incomes.add(income);
        }
        // When several incomes share the target id, only the first returned is used.
        return incomes.get(0);
    }

    /**
     * 获取销售收益
     */
    public Income getSalesIncome(String groupId){
        // A null groupId is concatenated as the text "null" into the filter.
        List<Income> incomes = this.getByFilter("targetId#EQUAL#"+groupId);
        if(incomes.size() == 0) {
            Income income = new Income();
            income.setTargetId(groupId);
            income.setBalance(0d);
            income = this.saveOrUpdate(income);
            incomes.add(income);
        }
        return incomes.get(0);
    }
}
