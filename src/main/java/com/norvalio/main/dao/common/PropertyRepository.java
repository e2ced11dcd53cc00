/*
 * Stores properties keyed by type, target id and key, with lookups and bulk deletion by type and
 * target.
 */
package com.norvalio.main.dao.common;

import com.norvalio.main.api.model.common.Property;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface PropertyRepository extends BaseRepository<Property> {

  /**
   * Derived query matching only the target id, so it spans all property types.
   */
  Optional<List<Property>> findByTargetId(String targetId);

  /**
   * JPQL on the full triple; expects at most one matching row.
   */
  @Query(value = "select t from Property t where t.propType=?1 and t.targetId=?2 and "
                 + "t.propKey=?3", nativeQuery = false)
  Optional<Property> findProperty(String propType, String targetId, String propKey);

  /**
   * Same filter as deleteProperties, so it lists what that call would remove.
   */
  @Query(value = "select t from Property t where t.propType=?1 and t"
                 + ".targetId=?2", nativeQuery = false) Optional<List<Property>> findProperties(
      String propType, String targetId);

  /**
   * Bulk JPQL delete returning the row count, for example 0 when nothing matches.
   */
  @Modifying @Transactional @Query(
      value = "delete from Property t where t.propType=?1 and t" + ".targetId=?2",
      nativeQuery = false) int deleteProperties(String propType, String targetId);
}
