/*
 * Gives data access to Org records and ways to walk the org tree, from the root orgs down to the
 * children of a parent.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface OrgRepository extends BaseRepository<Org> {

    /**
     * Root orgs are those whose parent equals the empty string; a row whose parent is null does
     * not satisfy the comparison and is left out.
     */
    @Query(value = "select o from Org o where o.parent=''")
    Optional<List<Org>> findRootOrgs();

    /**
     * Derived query returning the orgs whose parent field equals the given value.
     */
    Optional<List<Org>> findByParent(Integer parent);

    Optional<Org> findById(Integer id);
}
