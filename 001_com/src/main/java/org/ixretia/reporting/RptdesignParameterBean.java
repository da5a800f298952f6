/*
 * A plain mutable holder of six string properties for one design parameter, with no checks; every
 * field starts as null. ReportDefinitionBean copies each non-null property into a reporting Atom
 * element, reads them back, and builds its JSON form from these getters.
 */
package org.ixretia.reporting;

/**
 * One parameter a report design declares, as the report engine describes it.
 */
public class RptdesignParameterBean {

    private String name;
    private String displayName;
    private String helpText;
    /**
     * The type is kept as text rather than a number, so it passes unchanged to the Atom element's
     * setParameterType.
     */
    private String parameterType;
    private String promptText;
    private String typeName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    /**
     * The engine's numeric parameter type as a decimal string.
     */
    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
