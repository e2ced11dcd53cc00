/*
 * Gives data access to Role records, with one query that resolves the roles assigned to a user.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface RoleRepository extends BaseRepository<Role> {


    /**
     * Joins roles to UserRole rows for the user; without distinct, two UserRole rows for one role
     * return that role twice.
     */
    @Query(value = "select o from Role o join UserRole uo on o.id = uo.roleId where uo.userId=?1")
    Optional<List<Role>> findByUserId(String userId);


}
