/*
 * Declares the data-access interface for DownloadUser records, relying entirely on
 * BaseRepository's inherited operations.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.DownloadUser;
import com.norvalio.main.dao.common.BaseRepository;

public interface DownloadUserRepository  extends BaseRepository<DownloadUser> {
}
