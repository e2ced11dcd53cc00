/*
 * Declares the data-access interface for CloudOrder records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.billing;

import com.norvalio.main.api.model.billing.CloudOrder;
import com.norvalio.main.dao.common.BaseRepository;

public interface CloudOrderRepository  extends BaseRepository<CloudOrder> {
}
