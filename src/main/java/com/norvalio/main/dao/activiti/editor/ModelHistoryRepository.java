/*
 * Gives data access to ModelHistory records keyed by String id, where a set removalDate marks a
 * removed entry.
 */
package com.norvalio.main.dao.activiti.editor;

import com.norvalio.main.api.model.activiti.editor.ModelHistory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModelHistoryRepository extends JpaRepository<ModelHistory, String> {

    /**
     * Histories by one creator and model type that have not been removed.
     */
    List<ModelHistory> findByCreatedByAndModelTypeAndRemovalDateIsNull(String createdBy, Integer modelType);

    /**
     * Live versions of a model, newest version first.
     */
    List<ModelHistory> findByModelIdAndRemovalDateIsNullOrderByVersionDesc(String modelId);

    /**
     * Every version of a model, removed ones included, newest first.
     */
    List<ModelHistory> findByModelIdOrderByVersionDesc(String modelId);

}
