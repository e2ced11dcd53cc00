/*
 * Holds paging arguments as a mutable bean and turns them into a Spring Data Pageable through the
 * static getPageable, which reads only the getters, so any instance can be passed, including the
 * one from getDefault.
 */
package com.norvalio.main.graphql.input;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Paging request: page is 0-based, rows is the page size; sort names the attribute to order by,
 * order its direction (ASC when not given).
 */
public class PageInput {
    private int page = 0;
    private int rows = 10;
    private String sort;
    private Sort.Direction order;

    /**
     * Returns a new instance on each call, which getPageable turns into the first ten rows,
     * unsorted.
     */
    public static PageInput getDefault() {
        return new PageInput();
    }

    /**
     * PageRequest.of rejects a negative page or a row count below one; page 2 with 10 rows starts
     * at row offset 20.
     */
    public static Pageable getPageable(PageInput input) {
        if (input.getSort() == null || input.getSort().isEmpty()) {
            return PageRequest.of(input.getPage(), input.getRows());
        }
        Sort.Direction direction = input.getOrder() == null ? Sort.Direction.ASC : input.getOrder();
        return PageRequest.of(input.getPage(), input.getRows(), Sort.by(direction, input.getSort()));
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public Sort.Direction getOrder() {
        return order;
    }

    public void setOrder(Sort.Direction order) {
        this.order = order;
    }
}
