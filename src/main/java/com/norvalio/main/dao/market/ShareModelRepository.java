package com.norvalio.main.dao.market;

import com.norvalio.main.api.model.market.ShareModel;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * ShareModel的DAO层
 *
 */
public interface ShareModelRepository extends BaseRepository<ShareModel> {

}
