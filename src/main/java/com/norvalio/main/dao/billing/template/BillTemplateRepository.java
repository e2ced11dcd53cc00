/*
 * Spring Data repository for BillTemplate entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.billing.template;

import com.norvalio.main.api.model.billing.template.BillTemplate;
import com.norvalio.main.dao.common.BaseRepository;

public interface BillTemplateRepository extends BaseRepository<BillTemplate> {
}
