/*
 * Gives data access to VirtualMachineAutoPool records; it adds no methods, so every operation
 * comes from BaseRepository.
 */
package com.norvalio.main.dao.console.pool;

import com.norvalio.main.api.model.console.pool.VirtualMachineAutoPool;
import com.norvalio.main.dao.common.BaseRepository;

public interface VirtualMachineAutoPoolRepository extends BaseRepository<VirtualMachineAutoPool> {
}
