/*
 * Keeps expiring flags per user id and state key. saveState stores one record that expires delay
 * milliseconds from now. isStateExist reports whether a live record exists and deletes stale ones.
 */
package com.norvalio.main.module.common;

import com.norvalio.main.api.model.common.State;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.common.StateRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StateManager extends BaseManager<State, StateRepository> {

    @Autowired
    @Override
    public void setRepository(StateRepository stateRepository) {
        this.repository = stateRepository ;
    }

    public boolean isStateExist(String uniqueId, String stateKey) {
        // The filter string uses the syntax of the inherited getByFilter: field#EQUAL#value terms
        // joined by _&_.
        List<State> states = getByFilter("userId#EQUAL#" + uniqueId + "_&_stateKey#EQUAL#" + stateKey);
        if(states.size()>0){
            // Only the first match's expiry is checked; an expire time equal to now already counts
            // as expired, and then every match is removed.
            if(states.get(0).getExpireTime() <= System.currentTimeMillis()){
                deleteAll(states);
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public void saveState(String uniqueId, String stateKey, Long delay) {
        List<State> states = getByFilter("userId#EQUAL#" + uniqueId + "_&_stateKey#EQUAL#" + stateKey);
        if(states.size()>0){
            deleteAll(states);
        }
        State state =new State ();
        state.setStateKey(stateKey);
        state.setUserId(uniqueId);
        // With a delay of 60000 the record expires one minute after saving; a null delay throws
        // NullPointerException on unboxing.
        state.setExpireTime(System.currentTimeMillis() + delay);
        saveOrUpdate(state);
    }


}
