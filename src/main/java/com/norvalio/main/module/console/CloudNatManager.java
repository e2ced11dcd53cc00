/*
 * Builds a gateway address for a group from its CloudNat records. It fetches the group's records
 * of five resource types, then copies each record's NAT address into the matching GateWayAddress
 * field.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.account.UserLoginBean;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.CloudNatRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CloudNatManager extends BaseManager<CloudNat, CloudNatRepository> {

    @Autowired
    @Override
    public void setRepository(CloudNatRepository cloudNatRepository) {
        this.repository = cloudNatRepository ;
    }

    public UserLoginBean.GateWayAddress gateway(String groupId) {

        // The IN list here and the checks below must name the same five types; a type added to
        // only one of them is either fetched and ignored or never fetched.
        List<CloudNat> cloudNats=getByFilter("resourceType#IN#auth,desktop,manage,order,backend_&_groupId#EQUAL#"+groupId);

        UserLoginBean.GateWayAddress gateWayAddress=new UserLoginBean.GateWayAddress();

        // Matching is case-insensitive, and if two records share a type the later one wins. A type
        // with no record keeps the GateWayAddress default, so records auth→A and desktop→B fill
        // only auth and desktop.
        for ( CloudNat cloudNat:cloudNats) {

            if(cloudNat.getResourceType().compareToIgnoreCase("auth")==0){
                gateWayAddress.setAuth(cloudNat.getNatAddress());
            }
            if(cloudNat.getResourceType().compareToIgnoreCase("desktop")==0){
                gateWayAddress.setDesktop(cloudNat.getNatAddress());
            }
            if(cloudNat.getResourceType().compareToIgnoreCase("manage")==0){
                gateWayAddress.setManage(cloudNat.getNatAddress());
            }
            if(cloudNat.getResourceType().compareToIgnoreCase("order")==0){
                gateWayAddress.setOrder(cloudNat.getNatAddress());
            }
            if(cloudNat.getResourceType().compareToIgnoreCase("backend")==0){
                gateWayAddress.setBackend(cloudNat.getNatAddress());
            }
        }


        return gateWayAddress;
    }
}
