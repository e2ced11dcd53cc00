/*
 * Resolves a batch of group ids to single Group records with one id#IN# query on GroupManager. The
 * results are indexed by id in a HashMap, and the keys, that map and a null third argument go to
 * convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserGroupBatchLoader extends GraphQLBatchDataLoader<String, Group> {

	@Autowired
	private GroupManager groupManager;

	@Override
	public List<Group> queryData(List<String> keys) {

		List<Group> groups = groupManager.getByFilter("id#IN#" + StringUtil.join(keys));
		Map<String, Group> dataMap = new HashMap<>();
		for (Group group : groups) {
			// An id the query did not return has no map entry, and an id returned twice keeps its
			// later record.
			dataMap.put(group.getId(), group);
		}

		return convertResult(keys, dataMap, null);
	}
}
