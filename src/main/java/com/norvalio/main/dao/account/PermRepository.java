/*
 * Looks up permissions by a role or by a user, following the RolePerm and UserRole link records
 * through JPQL joins.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface PermRepository extends BaseRepository<Perm> {


    /**
     * Selects permissions linked to the role through RolePerm rows; distinct keeps one copy when
     * several link rows point at the same permission.
     */
    @Query(value = "select distinct p from Perm p join RolePerm rp on p.id=rp.permId where rp.roleId=?1")
    Optional<List<Perm>> findPermsByRoleId(String roleId);

    /**
     * Walks User to UserRole to Role to RolePerm to Perm; distinct makes a permission granted by
     * two of the user's roles appear only once.
     */
    @Query(value = "SELECT distinct p FROM Perm p inner join RolePerm rp on p.id = rp.permId inner join Role  r on r.id = rp.roleId inner join UserRole  ur on r.id = ur.roleId inner join User u on u.id = ur.userId where u.id=?1")
    Optional<List<Perm>> findPermsByUserId(String userId);

}
