package com.norvalio.main.dao.paracloud;

import com.norvalio.main.api.model.paracloud.ParaJob;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * ParaJob的DAO层
 *
 */
public interface ParaJobRepository extends BaseRepository<ParaJob> {

}
