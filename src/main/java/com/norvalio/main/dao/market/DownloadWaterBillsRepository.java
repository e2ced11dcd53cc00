package com.norvalio.main.dao.market;

import com.norvalio.main.api.model.market.DownloadWaterBills;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * DownloadWaterBills的DAO层
 *
 */

public interface DownloadWaterBillsRepository extends BaseRepository<DownloadWaterBills> {

}
