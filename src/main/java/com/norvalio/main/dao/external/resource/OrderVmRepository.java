package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderVm的DAO层
 *
 */
public interface OrderVmRepository extends BaseRepository<OrderVm> {
}
