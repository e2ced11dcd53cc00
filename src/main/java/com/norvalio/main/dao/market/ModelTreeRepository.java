package com.norvalio.main.dao.market;

import com.norvalio.main.api.model.market.ModelTree;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * ModelTree的DAO层
 *
 */
public interface ModelTreeRepository extends BaseRepository<ModelTree> {

}
