/*
 * Gives data access to VirtualMachineAutoPoolModel records; it adds no methods, so every operation
 * comes from BaseRepository.
 */
package com.norvalio.main.dao.console.pool;

import com.norvalio.main.api.model.console.pool.VirtualMachineAutoPoolModel;
import com.norvalio.main.dao.common.BaseRepository;

public interface VirtualMachineAutoPoolModelRepository extends BaseRepository<VirtualMachineAutoPoolModel> {
}
