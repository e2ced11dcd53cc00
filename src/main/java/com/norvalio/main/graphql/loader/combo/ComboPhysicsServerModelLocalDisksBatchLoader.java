/*
 * Fetches local disk records for a batch of parent resource ids with a single filtered query and
 * groups them so each requested id can be matched to its own disks. The grouped map, the key list
 * and a new empty list go to the inherited convertResult, which builds the value list that
 * queryData returns.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.module.billing.combo.resource.ComboLocalDiskManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboPhysicsServerModelLocalDisksBatchLoader extends GraphQLBatchDataLoader<String, List<ComboLocalDisk>> {

  @Autowired
  private ComboLocalDiskManager comboLocalDiskManager;

  @Override
  public List<List<ComboLocalDisk>> queryData(List<String> keys) {
    List<ComboLocalDisk> comboDisks = comboLocalDiskManager.getByFilter("parentResourceId#IN#" + StringUtil.join(keys));
    // Each group keeps the order in which getByFilter returned the disks. An id with no disks gets
    // no entry in the map at all.
    Map<String, List<ComboLocalDisk>> dataMap = comboDisks.stream()
        .collect(Collectors.groupingBy(ComboLocalDisk::getParentResourceId));
    return convertResult(keys, dataMap, new ArrayList<>());
  }
}
