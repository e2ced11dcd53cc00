package com.norvalio.main.dao.paracloud;

import com.norvalio.main.api.model.paracloud.UserOtp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * UserOtp的DAO层
 *
 */
public interface UserOtpRepository extends BaseRepository<UserOtp> {

}
