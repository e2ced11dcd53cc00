package com.norvalio.main.module.process;

import com.norvalio.main.api.model.process.Process;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.process.ProcessRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to Process and ProcessRepository and adds no operations of its own.
 */
@Service
public class ProcessManager extends BaseManager<Process, ProcessRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(ProcessRepository repository) {
        this.repository = repository;
    }
}
