package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderApp的DAO层
 *
 */
public interface OrderAppRepository extends BaseRepository<OrderApp> {

}
