/*
 * Gives data access to Card records, with every operation taken from BaseRepository.
 */
package com.norvalio.main.dao.external.card;

import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.dao.common.BaseRepository;

public interface CardRepository extends BaseRepository<Card> {

}
