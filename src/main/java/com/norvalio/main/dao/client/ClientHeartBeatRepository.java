package com.norvalio.main.dao.client;

import com.norvalio.main.api.model.client.ClientHeartBeat;
import com.norvalio.main.dao.common.BaseRepository;

/**
 *
 * @See ClientHeartBeat
 */
public interface ClientHeartBeatRepository extends BaseRepository<ClientHeartBeat> {
}
