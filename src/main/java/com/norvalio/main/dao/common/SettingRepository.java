/*
 * Spring Data repository for Setting entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.common;

import com.norvalio.main.api.model.common.Setting;

public interface SettingRepository extends BaseRepository<Setting> {
}
