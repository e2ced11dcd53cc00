/*
 * Gives data access to User records: single lookups by username, alias, email or id, plus queries
 * that check email uniqueness, find users by property and role or by domain, read a notify
 * setting, and fetch the largest uidNumber.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface UserRepository extends BaseRepository<User> {


    Optional<User> findByUsername(String username);

    Optional<User> findByAlias(String alias);

    Optional<User> findByEmail(String email);

    Optional<User> findById(Integer id);

    /**
     * Finds other users that already hold this email; a non-empty list means the email is taken by
     * someone other than the user with this id.
     */
    @Query(value = "select u from User u where u.id <>?1 and u.email = ?2  ")
    Optional<ArrayList<User>> checkEmail(int id, String email);

    /**
     * Native SQL: users whose 'opp_district' User property equals propValue and who hold a role
     * whose name matches roleName under LIKE, so the caller supplies any % wildcards.
     */
    @Query(value = "select u.* from c_user u JOIN c_property p on u.id = p.target_id where p.prop_type = 'User' and p.prop_key = 'opp_district' and p.prop_value = ?1 and u.id IN (select ur.user_id from c_user_role ur JOIN c_role r on ur.role_id = r.id where r.name like ?2 )", nativeQuery = true)
    Optional<List<User>> findOrgCharger(String propValue,String roleName);


    /**
     * Matches users with this username whose group has the given addomain; the inner join drops
     * users without a group.
     */
    @Query(value = "select u from User u JOIN Group g on u.groupId = g.id where u.username = ?1 and g.addomain = ?2")
    Optional<List<User>> findUsersByNameAndDomain(String username,String domain);

    /**
     * Native MySQL: finds external orders for either account (|| is OR in the default SQL mode),
     * takes their sales users' groups, and returns the largest 'trial_expiration_notify' value
     * among those groups, compared as text.
     */
    @Query(value = "select MAX(d.prop_value) as notify from c_property d join (\n" +
            "\tselect b.group_id from c_user b join (\n" +
            "\t\tselect a.sales from c_external_order a WHERE a.account = ?1 || a.account = ?2\n" +
            "\t) c on b.id = c.sales\n" +
            ") e on d.target_id = e.group_id where d.prop_key = 'trial_expiration_notify'", nativeQuery = true)
    Optional<String> getUserMailExpNotify(String account1,String account2);


    /**
     * Yields null when there are no users, because MAX over no rows has no value.
     */
    @Query(value = "select max(uidNumber) from User")
    Integer findMaxId();

}
