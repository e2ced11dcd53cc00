/*
 * Reads a user's messages and marks them complete, so the incomplete-only query drops them
 * afterwards.
 */
package com.norvalio.main.dao.common;

import com.norvalio.main.api.model.common.Message;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface MessageRepository extends BaseRepository<Message> {

  /**
   * Native SQL: that user's incomplete messages only, newest first, at most ten.
   */
  @Query(value = "select * from c_message where user_id = ?1 AND complete = false ORDER BY "
      + "create_time desc LIMIT 10", nativeQuery = true) Optional<List<Message>> findTop10ByUserId(
      Integer userId);

  /**
   * Query derived from the method name, so it returns complete messages too.
   */
  Optional<List<Message>> findAllByUserId(Integer userId);

  /**
   * Bulk native update of every message for the user; Modifying is required for non-select
   * statements.
   */
  @Transactional @Modifying @Query(value = "update c_message  set complete=true where  user_id=?1",
      nativeQuery = true) void updateComplete(String userId);
}
