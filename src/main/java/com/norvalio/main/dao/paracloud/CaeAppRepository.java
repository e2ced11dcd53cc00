package com.norvalio.main.dao.paracloud;

import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * CaeApp的DAO层
 *
 */
public interface CaeAppRepository extends BaseRepository<CaeApp> {
}
