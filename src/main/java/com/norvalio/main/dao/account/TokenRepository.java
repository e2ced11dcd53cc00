/*
 * Gives data access to Token records, looked up by their token value.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.Token;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;

public interface TokenRepository extends BaseRepository<Token> {

    /**
     * Returns a list, so every record sharing the value comes back.
     */
    List<Token> findByToken(String token);

}
