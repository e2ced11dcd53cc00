/*
 * Reads the query criteria attached to data permissions, filtered by role, resource and key.
 */
package com.norvalio.main.dao.account.dataperm;

import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

/**
 * 权限里的QueryCriteriaRepository
 */


public interface QueryCriteriaRepository extends BaseRepository<QueryCriteria> {


    /**
     * Collects criteria from every DataPerm whose roleId is any of roleIds and whose resource and
     * key both match; criteria from several roles are merged into one list.
     */
    @Query(value = "select t from QueryCriteria t join DataPerm d on t.dataPermId = d.id where d.roleId in ?1 and d.resource=?2 and d.key=?3")
    Optional<List<QueryCriteria>> getByRoleIdAndResource(List<String> roleIds,String resource,String key);




}
