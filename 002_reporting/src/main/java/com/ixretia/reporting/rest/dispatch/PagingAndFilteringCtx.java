package com.ixretia.reporting.rest.dispatch;

import com.ixretia.reporting.rest.RestConfiguration;

import org.ixretia.reporting.persistency.CategoryFilter;

/**
 *  Transfer of paging and filtering parameters to dispatch method.
 */
public class PagingAndFilteringCtx {
    /**
     * Stays null when the object is built from RestConfiguration, so readers of the filter must
     * accept null.
     */
    public CategoryFilter categoryFilter = null;
    public int startIndex;
    public int maxResults;

    /** 
     * Create object allowing to pass CategoryFilter to query dispatcher.
     * @param categoryFilter
     * @param startIndex
     * @param pageSize
     */
    public PagingAndFilteringCtx(CategoryFilter categoryFilter, int startIndex, int pageSize){
       this.categoryFilter = categoryFilter;
       this.startIndex = startIndex;
       this.maxResults = pageSize;
    }

    /** 
     * Create object with default values.
     */
    public PagingAndFilteringCtx(RestConfiguration restConfig){
        // Defaults are the first index (0) and the page size configured for REST paging.
        startIndex = 0;
        maxResults = restConfig.getRestPagingPageSize();
    }

    public CategoryFilter getCategoryFilter() {
        return categoryFilter;
    }

    public void setCategoryFilter(CategoryFilter categoryFilter) {
        this.categoryFilter = categoryFilter;
    }

    /**
     * The page size is stored in maxResults, so getPageSize/setPageSize and the public field are
     * one value.
     */
    public int getPageSize() {
        return maxResults;
    }

    public void setPageSize(int pageSize) {
        this.maxResults = pageSize;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }


}
