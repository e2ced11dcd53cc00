/*
 * Repository for AutoDemo entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.sales;

import com.norvalio.main.api.model.sales.AutoDemo;
import com.norvalio.main.dao.common.BaseRepository;

public interface AutoDemoRepository extends BaseRepository<AutoDemo> {
}
