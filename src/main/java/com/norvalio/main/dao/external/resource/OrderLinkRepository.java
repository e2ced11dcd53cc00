package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderLink的DAO层
 *
 */
public interface OrderLinkRepository extends BaseRepository<OrderLink> {

}
