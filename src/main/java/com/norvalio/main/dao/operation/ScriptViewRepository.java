package com.norvalio.main.dao.operation;

import com.norvalio.main.api.model.operation.ScriptView;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * ScriptView的DAO层
 *
 */
public interface ScriptViewRepository extends BaseRepository<ScriptView> {

}
