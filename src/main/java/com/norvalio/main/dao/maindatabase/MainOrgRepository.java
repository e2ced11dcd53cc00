package com.norvalio.main.dao.maindatabase;

import com.norvalio.main.api.model.maindatabase.MainOrg;
import com.norvalio.main.dao.common.BaseRepository;

/**
 *  OrgDAO
 *
 */
public interface MainOrgRepository extends BaseRepository<MainOrg> {

}
