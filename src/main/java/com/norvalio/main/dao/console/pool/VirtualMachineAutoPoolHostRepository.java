/*
 * Gives data access to VirtualMachineAutoPoolHost records; it adds no methods, so every operation
 * comes from BaseRepository.
 */
package com.norvalio.main.dao.console.pool;

import com.norvalio.main.api.model.console.pool.VirtualMachineAutoPoolHost;
import com.norvalio.main.dao.common.BaseRepository;

public interface VirtualMachineAutoPoolHostRepository extends BaseRepository<VirtualMachineAutoPoolHost> {
}
