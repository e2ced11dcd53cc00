/*
 * Stores PersistentToken records keyed by String id and finds or purges them by user or by age.
 */
package com.norvalio.main.dao.activiti.idm;

import com.norvalio.main.api.model.activiti.idm.PersistentToken;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;

/**
 * Spring Data JPA repository for the PersistentToken entity.
 */

public interface PersistentTokenRepository extends JpaRepository<PersistentToken, String> {

    List<PersistentToken> findByUser(String user);

    /**
     * Returns tokens whose tokenDate is strictly earlier than someDate.
     */
    List<PersistentToken> findByTokenDateBefore(Date someDate);

    /**
     * Derived delete of the tokens older than someDate, returning how many rows were removed.
     */
    @Modifying
    Long deleteByTokenDateBefore(Date someDate);
}
