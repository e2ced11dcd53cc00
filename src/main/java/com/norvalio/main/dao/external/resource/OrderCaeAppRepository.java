package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderCaeApp的DAO层
 *
 */
public interface OrderCaeAppRepository extends BaseRepository<OrderCaeApp> {

}
