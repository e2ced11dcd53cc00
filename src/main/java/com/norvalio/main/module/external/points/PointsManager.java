/*
 * Spring service that gives Points records the BaseManager operations; PointsChargeManager saves
 * one through it for each approved charge.
 */
package com.norvalio.main.module.external.points;

import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.points.PointsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PointsManager extends BaseManager<Points,PointsRepository> {
    /**
     * Spring calls this setter when it builds the bean, keeping the PointsRepository in the
     * inherited repository field.
     */
    @Autowired
    @Override
    public void setRepository(PointsRepository repository){
        this.repository = repository;
    }
}
