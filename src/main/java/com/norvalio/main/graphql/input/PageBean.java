/*
 * Either built empty and filled through setters, or built in one step from a Spring Data Page and
 * the PageInput that requested it.
 */
package com.norvalio.main.graphql.input;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * One page of results: data, total row count, total pages, page size (rows) and the 0-based page.
 */
public class PageBean<T> {
    private List<T> data;
    private long total;
    private int totalPage;
    private int rows;
    private int page;

    public PageBean() {
    }

    /**
     * Total and totalPage come from the result, while rows and page echo the request, so the page
     * size stays as asked even on a short last page: with 25 rows in total and a request for rows
     * 10, page 2, data holds 5 items and totalPage is 3.
     */
    public PageBean(Page<T> result, PageInput input) {
        this.data = result.getContent();
        this.total = result.getTotalElements();
        this.totalPage = result.getTotalPages();
        this.rows = input.getRows();
        this.page = input.getPage();
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
