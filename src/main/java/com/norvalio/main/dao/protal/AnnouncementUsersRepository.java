/*
 * Repository for AnnouncementUsers entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.protal;

import com.norvalio.main.api.model.protal.AnnouncementUsers;
import com.norvalio.main.dao.common.BaseRepository;

public interface AnnouncementUsersRepository extends BaseRepository<AnnouncementUsers> {
}
