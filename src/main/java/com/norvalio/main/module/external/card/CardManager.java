/*
 * Spring service that gives Card entities the shared BaseManager operations, working over a
 * CardRepository.
 */
package com.norvalio.main.module.external.card;

import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.card.CardRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CardManager extends BaseManager<Card,CardRepository> {
    /**
     * Spring calls this setter when it builds the bean and passes in the CardRepository bean,
     * which is kept in the inherited repository field.
     */
    @Autowired
    @Override
    public void setRepository(CardRepository repository){
        this.repository = repository;
    }
}
