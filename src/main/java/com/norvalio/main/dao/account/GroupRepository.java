/*
 * Gives data access to Group records, plus one JPQL query that picks groups by a property attached
 * to them.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface GroupRepository extends BaseRepository<Group> {


    /**
     * Matches groups that have a Property row keyed 'create_belong' whose value equals propValue;
     * the inner join drops groups without that property.
     */
    @Query(value="SELECT g FROM Group g inner join Property p on p.targetId = g.id where p.propKey='create_belong' and p.propValue=?1")
    Optional<List<Group>> findRetailGroups(String propValue);


}
