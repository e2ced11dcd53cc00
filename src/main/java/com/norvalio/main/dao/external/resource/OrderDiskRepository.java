package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderDisk的DAO层
 *
 */
public interface OrderDiskRepository extends BaseRepository<OrderDisk> {

}
