/*
 * Spring Data repository for ServiceItem entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.billing.template;

import com.norvalio.main.api.model.billing.template.ServiceItem;
import com.norvalio.main.dao.common.BaseRepository;

public interface ServiceItemRepository extends BaseRepository<ServiceItem> {
}
