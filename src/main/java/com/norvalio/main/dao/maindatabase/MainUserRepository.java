package com.norvalio.main.dao.maindatabase;

import com.norvalio.main.api.model.maindatabase.MainUser;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * UserDAO
 *
 */
public interface MainUserRepository extends BaseRepository<MainUser> {

}
