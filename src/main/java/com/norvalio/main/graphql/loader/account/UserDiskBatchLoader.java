/*
 * Resolves the UserDisk record of each user in a batch with one userId#IN# query. The disks are
 * indexed by user id, and the keys, the map and a null third argument go to convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.module.resource.UserDiskManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserDiskBatchLoader extends GraphQLBatchDataLoader<String, UserDisk> {

	@Autowired
	private UserDiskManager userDiskManager;
	
	@Override
	public List<UserDisk> queryData(List<String> userIds) {
		
		List<UserDisk> userDisks = userDiskManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
		Map<String, UserDisk> dataMap = new HashMap<>();	 
		for (UserDisk userDisk : userDisks) {
			// The map is keyed by user id, so if a user has several disks, the one iterated last
			// replaces the others and only it is returned.
			dataMap.put(userDisk.getUserId(), userDisk);
		}
		
		return convertResult(userIds, dataMap, null);
	}

}
