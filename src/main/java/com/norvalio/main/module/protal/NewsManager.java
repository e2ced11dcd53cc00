package com.norvalio.main.module.protal;

import com.norvalio.main.api.model.protal.News;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.protal.NewsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to News and NewsRepository and adds no operations of its own.
 */
@Service
public class NewsManager extends BaseManager<News, NewsRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(NewsRepository repository) {
        this.repository = repository;
    }
}
