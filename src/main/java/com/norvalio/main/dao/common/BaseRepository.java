/*
 * Shared parent for the repositories: String ids, CRUD, paging and Specification queries.
 */
package com.norvalio.main.dao.common;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * NoRepositoryBean keeps Spring Data from building a bean for the generic type itself.
 */
@NoRepositoryBean public interface BaseRepository<T>
    extends JpaRepository<T, String>, JpaSpecificationExecutor<T> {
}
