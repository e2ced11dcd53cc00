package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.VirtualMachineModelDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for VirtualMachineModelDisPrice; declares no queries beyond BaseRepository.
 */
public interface VirtualMachineModelDisPriceRepository extends BaseRepository<VirtualMachineModelDisPrice> {}
