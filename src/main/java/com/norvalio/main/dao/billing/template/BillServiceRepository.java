/*
 * Spring Data repository for BillService entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.billing.template;

import com.norvalio.main.api.model.billing.template.BillService;
import com.norvalio.main.dao.common.BaseRepository;

public interface BillServiceRepository extends BaseRepository<BillService> {
}
