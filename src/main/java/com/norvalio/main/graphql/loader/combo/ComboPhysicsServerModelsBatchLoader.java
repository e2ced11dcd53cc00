/*
 * Resolves the physics server models of many combos at once. queryData runs one query for every
 * model whose comboId is among the keys, groups the rows by comboId, and passes the keys, that map
 * and a new empty list to the inherited convertResult.
 */
package com.norvalio.main.graphql.loader.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.module.billing.combo.resource.ComboPhysicsServerModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ComboPhysicsServerModelsBatchLoader extends GraphQLBatchDataLoader<String, List<ComboPhysicsServerModel>> {

  @Autowired
  private ComboPhysicsServerModelManager comboPhysicsServerModelManager;

  @Override
  public List<List<ComboPhysicsServerModel>> queryData(List<String> keys) {
    // The whole key list goes into one IN filter, so a batch costs one query however many combos
    // are requested.
    List<ComboPhysicsServerModel> comboPhysicsServerModels = comboPhysicsServerModelManager
        .getByFilter("comboId#IN#" + StringUtil.join(keys));
    // Combos without models never appear as map keys.
    Map<String, List<ComboPhysicsServerModel>> dataMap = comboPhysicsServerModels.stream()
        .collect(Collectors.groupingBy(ComboPhysicsServerModel::getComboId));
    return convertResult(keys, dataMap, new ArrayList<>());
  }
}
