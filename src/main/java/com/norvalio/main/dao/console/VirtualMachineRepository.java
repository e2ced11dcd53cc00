/*
 * Spring Data repository for VirtualMachine entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.dao.common.BaseRepository;

public interface VirtualMachineRepository extends BaseRepository<VirtualMachine> {
}
