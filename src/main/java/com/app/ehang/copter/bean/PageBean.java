package com.app.ehang.copter.bean;

/**
 * Paging over totalRows rows, pageSize a page, at page currentPage (from 1).
 */
public class PageBean {
    private final int pageSize;
    private final int currentPage;
    private final int totalRows;

    public PageBean(int pageSize, int currentPage, int totalRows) {
        this.pageSize = pageSize;
        this.currentPage = currentPage;
        this.totalRows = totalRows;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public int getTotalPages() {
        return (totalRows + pageSize - 1) / pageSize;
    }

    /** offset of the current page's first row */
    public int getStartNum() {
        return (currentPage - 1) * pageSize;
    }
}
