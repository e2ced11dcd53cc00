/*
 * Spring Data repository for VirtualMachineModel entities, with String ids and every query from
 * BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.dao.common.BaseRepository;

public interface VirtualMachineModelRepository
    extends BaseRepository<VirtualMachineModel> {
}
