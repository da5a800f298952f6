package com.ixretia.reporting.rest.resources;

import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ixretia.reporting.model.ParametersBean;
import org.ixretia.reporting.model.ReportDocumentBean;

/**
 * A mutable holder for the inputs of a synchronous report execution: definition, request and
 * response, document bean, locale, rendering parameters, execution parameters and name.
 */
public class SyncExecutionCtx {
    
    /**
     * Fields are package-private, so code in this package can read or change them without the
     * setters.
     */
    String definitionName;
    HttpServletRequest request;
    HttpServletResponse response;
    ReportDocumentBean bean;
    Locale locale;
    ParametersBean renderingParameters;
    HashMap executionParametersAsMap;
    String name;
            
    
    
    /**
     * Every argument is stored exactly as given, with no null checks.
     */
    public SyncExecutionCtx(String definitionName, HttpServletRequest request,
                            HttpServletResponse response, ReportDocumentBean bean,
                            Locale locale, ParametersBean renderingParameters,
                            HashMap executionParametersAsMap, String name) {
        super();
        this.definitionName = definitionName;
        this.request = request;
        this.response = response;
        this.bean = bean;
        this.locale = locale;
        this.renderingParameters = renderingParameters;
        this.executionParametersAsMap = executionParametersAsMap;
        this.name = name;
    }
    
    /**
     * @return the bean
     */
    public ReportDocumentBean getBean() {
        return bean;
    }
    /**
     * @param bean the bean to set
     */
    public void setBean(ReportDocumentBean bean) {
        this.bean = bean;
    }
    /**
     * @return the definitionName
     */
    public String getDefinitionName() {
        return definitionName;
    }
    /**
     * @param definitionName the definitionName to set
     */
    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }
    /**
     * @return the executionParametersAsMap
     */
    public HashMap getExecutionParametersAsMap() {
        // Returns the map that was passed in, not a copy. Changes made through it are seen by
        // every holder of this context.
        return executionParametersAsMap;
    }
    /**
     * @param executionParametersAsMap the executionParametersAsMap to set
     */
    public void setExecutionParametersAsMap(HashMap executionParametersAsMap) {
        this.executionParametersAsMap = executionParametersAsMap;
    }
    /**
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }
    /**
     * @param locale the locale to set
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return the renderingParameters
     */
    public ParametersBean getRenderingParameters() {
        return renderingParameters;
    }
    /**
     * @param renderingParameters the renderingParameters to set
     */
    public void setRenderingParameters(ParametersBean renderingParameters) {
        this.renderingParameters = renderingParameters;
    }
    /**
     * @return the request
     */
    public HttpServletRequest getRequest() {
        return request;
    }
    /**
     * @param request the request to set
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
    /**
     * @return the response
     */
    public HttpServletResponse getResponse() {
        return response;
    }
    /**
     * @param response the response to set
     */
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }
    
    
    

}
