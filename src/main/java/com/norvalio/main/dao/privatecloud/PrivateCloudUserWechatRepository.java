package com.norvalio.main.dao.privatecloud;

import com.norvalio.main.api.model.privatecloud.PrivateCloudUserWechat;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 用户与微信关联
 *
 */
public interface PrivateCloudUserWechatRepository extends BaseRepository<PrivateCloudUserWechat> {

}
