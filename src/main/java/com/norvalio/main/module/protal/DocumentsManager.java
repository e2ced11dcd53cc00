package com.norvalio.main.module.protal;

import com.norvalio.main.api.model.protal.Documents;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.protal.DocumentsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to Documents and DocumentsRepository and adds no operations of its own.
 */
@Service
public class DocumentsManager extends BaseManager<Documents, DocumentsRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(DocumentsRepository repository) {
        this.repository = repository;
    }
}
