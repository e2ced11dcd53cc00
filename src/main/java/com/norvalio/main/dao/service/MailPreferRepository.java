package com.norvalio.main.dao.service;

import com.norvalio.main.api.model.service.MailPrefer;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 邮箱首选
 *
 */
public interface MailPreferRepository extends BaseRepository<MailPrefer> {


}
