package com.norvalio.main.dao.paracloud;

import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * ParaCloud的DAO层
 *
 */
public interface ParaCloudRepository extends BaseRepository<ParaCloud> {

}
