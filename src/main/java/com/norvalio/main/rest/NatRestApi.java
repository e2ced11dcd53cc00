/*
 * Serves endpoints under /api/nat that read CloudNat records for a group. deployNat returns a map
 * from each NAT address to its inner address and stamps every record with a sync time; gateway
 * collects the NAT address for each of five known resource types into a GateWayAddress.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.account.UserLoginBean;
import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.module.console.CloudNatManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/nat")
@RestController
public class NatRestApi {
	@Autowired
	private CloudNatManager cloudNatManager;

	/**
	 * 部署nat映射
	 * @param groupid
	 * @return
	 */
	@RequestMapping(value = "/deployNat/{groupid}", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.GET)
	public ResponseBean deployNat(@PathVariable("groupid") String groupid){
		// Duplicate NAT addresses keep the last inner address read. Each record gets the current
		// time and all are saved in one saveOrUpdateAll call; an unknown group gives an empty map.
		List<CloudNat> cloudNats = cloudNatManager.getByFilter("groupId#EQUAL#" + groupid);
		Map<String,String> natMap = new HashMap<>();
		for (CloudNat cloudNat : cloudNats) {
			natMap.put(cloudNat.getNatAddress(), cloudNat.getInnerAddress());
			cloudNat.setSyncTime(new Date());
		}
		cloudNatManager.saveOrUpdateAll(cloudNats);
		return new ResponseBean(200, "complete",natMap);
	}

	/**
	 * 获取网关穿透服务地址
	 * @param groupId
	 * @return
	 */
    @RequestMapping(value = "/gateway/{groupId}", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.GET)
    public UserLoginBean.GateWayAddress gateway(@PathVariable("groupId") String groupId){
        // The filter limits the query to the five resource types; each record is then matched
        // case-insensitively. If a type has several records the last one wins, and a type with
        // none leaves its field unset.
        List<CloudNat> cloudNats = cloudNatManager.getByFilter("resourceType#IN#auth,desktop,manage,order,backend_&_groupId#EQUAL#" + groupId);
        UserLoginBean.GateWayAddress gateWayAddress = new UserLoginBean.GateWayAddress();
        for (CloudNat cloudNat : cloudNats) {
			if(cloudNat.getResourceType().compareToIgnoreCase("auth") == 0){
				gateWayAddress.setAuth(cloudNat.getNatAddress());
			}
        	if(cloudNat.getResourceType().compareToIgnoreCase("desktop") == 0){
				gateWayAddress.setDesktop(cloudNat.getNatAddress());
			}
        	if(cloudNat.getResourceType().compareToIgnoreCase("manage") == 0){
				gateWayAddress.setManage(cloudNat.getNatAddress());
			}
        	if(cloudNat.getResourceType().compareToIgnoreCase("order") == 0){
				gateWayAddress.setOrder(cloudNat.getNatAddress());
			}
        	if(cloudNat.getResourceType().compareToIgnoreCase("backend") == 0){
				gateWayAddress.setBackend(cloudNat.getNatAddress());
			}
		}
		return gateWayAddress;
    }

}
