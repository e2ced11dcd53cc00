package com.norvalio.main.dao.account.dataperm;

import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 权限里的DataPermRepository
 *
 */


public interface DataPermRepository extends BaseRepository<DataPerm> {


}
