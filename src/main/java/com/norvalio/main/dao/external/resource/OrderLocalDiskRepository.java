package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderLocalDisk的DAO层
 *
 */
public interface OrderLocalDiskRepository extends BaseRepository<OrderLocalDisk> {

}
