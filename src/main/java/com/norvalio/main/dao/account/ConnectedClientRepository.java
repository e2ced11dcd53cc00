/*
 * Declares the data-access interface for ConnectedClient records, adding nothing beyond
 * BaseRepository's inherited operations.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.ConnectedClient;
import com.norvalio.main.dao.common.BaseRepository;

public interface ConnectedClientRepository  extends BaseRepository<ConnectedClient> {
}
