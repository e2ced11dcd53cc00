package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for VirtualMachineModelPrice; declares no queries beyond BaseRepository.
 */
public interface VirtualMachineModelPriceRepository extends BaseRepository<VirtualMachineModelPrice> {}
