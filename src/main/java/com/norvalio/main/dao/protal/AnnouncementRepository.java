/*
 * Repository for Announcement entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.protal;

import com.norvalio.main.api.model.protal.Announcement;
import com.norvalio.main.dao.common.BaseRepository;

public interface AnnouncementRepository extends BaseRepository<Announcement> {
}
