/*
 * Serializable request that carries everything needed to run and then clean one report execution
 * across a JMS queue. It is built by the sending service and unwrapped by the listener, so every
 * field value, including the contents of both maps and the security context, must be serializable
 * for the message to be sent.
 */
package com.ixretia.reporting.execution;

import com.hp.ixretia.security.auth.SecurityContext;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Report execution request is wrapped in this message.
 */
public class JMSExecutionMessage
    implements Serializable
{
    /**
     * Keeps the serialized form compatible between the sending and receiving sides as long as it
     * is left unchanged.
     */
    private static final long serialVersionUID = 6886567819605777471L;
    
    private String reportDefinitionName;
    private String executionID;
    /**
     * Parameters for the report itself, kept apart from executionParameters, which control
     * execution and also reach clean.
     */
    private Map reportParameters;
    private Map executionParameters;
    private Locale locale;
    private String user;
    /**
     * Set only through the constructor; no setter exists, so the context chosen at creation stays
     * with the request.
     */
    private SecurityContext securityContext;


    public JMSExecutionMessage(String reportDefinitionName, 
                               String executionID, 
                               Map reportParameters, 
                               Map executionParameters,
                               Locale locale,
                               String user,
                               SecurityContext securityContext) {
        this.reportDefinitionName = reportDefinitionName;
        this.executionID = executionID;
        this.reportParameters = reportParameters;
        this.executionParameters = executionParameters;
        this.locale = locale;
        this.user = user;
        this.securityContext = securityContext;
    }

    public String getReportDefinitionName() {
        return reportDefinitionName;
    }

    public void setReportDefinitionName(String reportDefinitionName) {
        this.reportDefinitionName = reportDefinitionName;
    }

    public String getExecutionID() {
        return executionID;
    }

    public void setExecutionID(String executionID) {
        this.executionID = executionID;
    }


    public Map getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(Map reportParameters) {
        this.reportParameters = reportParameters;
    }

    public Map getExecutionParameters() {
        return executionParameters;
    }

    public void setExecutionParameters(Map executionParameters) {
        this.executionParameters = executionParameters;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }
    
    

}
