/*
 * Repository for News entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.protal;

import com.norvalio.main.api.model.protal.News;
import com.norvalio.main.dao.common.BaseRepository;

public interface NewsRepository extends BaseRepository<News> {
}
