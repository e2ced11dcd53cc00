/*
 * Adds lookup and bulk deletion of Property records by property type and target id to the
 * inherited BaseManager operations.
 */
package com.norvalio.main.module.common;

import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.common.PropertyRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PropertyManager extends BaseManager<Property, PropertyRepository> {

    @Autowired
    @Override
    public void setRepository(PropertyRepository propertyRepository) {
        this.repository = propertyRepository;
    }

    public Property findProperty(String propType, String targetId, String propKey) {
        PropertyRepository propertiesRepository = repository;
        // A missing property yields a fresh empty Property instead of null, so callers can read it
        // without checking for null.
        return propertiesRepository.findProperty(propType,targetId,propKey).orElse(new Property());
    }

    public void deleteProperties(String propType, String targetId) {
        PropertyRepository propertiesRepository = repository;
        // Deletion takes only type and target, with no key argument.
        propertiesRepository.deleteProperties(propType,targetId);
    }
}
