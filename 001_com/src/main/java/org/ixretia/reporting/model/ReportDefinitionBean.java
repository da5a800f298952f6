/*
 * A report definition as an Atom entry that adds the parameters its design declares to the common
 * fields the base class handles. The design itself is held only as an InputStream; writeAtom,
 * readAtom and toJson never touch it, so it travels beside the Atom and JSON forms, not inside
 * them. The parameters round-trip through rptdesignParameter elements and appear in JSON under
 * rptdesignParameters.
 */
package org.ixretia.reporting.model;

import java.io.InputStream;

import org.ixretia.reporting.RptdesignParameterBean;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.type.TextBean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3.x2005.atom.CommonType;
import org.w3.x2005.atom.EntryDocument;

import com.ixretia.x2007.x01.reporting.RptdesignParameterDocument;

/**
 * A report definition: its metadata, its design (.rptdesign) as a stream, and the parameters the
 * design declares when they have been looked up.
 */
public class ReportDefinitionBean extends AtomDocumentBean {

    /**
     * The field is protected so subclasses can set it directly. A stream can be read only once, so
     * reading it through one bean consumes it for every bean that shares it.
     */
    protected InputStream rptdesign;

    private RptdesignParametersBean rptdesignParameters;

    public ReportDefinitionBean() {
    }

    /**
     * Copies every field; the design stream is shared, not read.
     */
    public ReportDefinitionBean(ReportDefinitionBean source) {
        super(source);
        rptdesign = source.rptdesign;
        // The parameters object is shared as well, so adding a parameter through one bean shows up
        // in the copy too.
        rptdesignParameters = source.rptdesignParameters;
    }

    public ReportDefinitionBean(EntryDocument.Entry entry) {
        fromAtom(entry);
    }

    /**
     * A new definition with the default title.
     */
    public static ReportDefinitionBean getDefaultInstance() {
        ReportDefinitionBean bean = new ReportDefinitionBean();
        // The title text is looked up once, here, and stored as fixed text, so it does not follow
        // later locale changes.
        bean.setTitle(new TextBean(new L10nCommons("ReportDefinitionBean.defaultTitle").getString()));
        return bean;
    }

    public InputStream getRptdesign() {
        return rptdesign;
    }

    public void setRptdesign(InputStream rptdesign) {
        this.rptdesign = rptdesign;
    }

    public void setRptdesignParameters(RptdesignParametersBean rptdesignParameters) {
        this.rptdesignParameters = rptdesignParameters;
    }

    protected void writeAtom(CommonType atom, AtomOptions options) {
        super.writeAtom(atom, options);
        if (rptdesignParameters != null) {
            RptdesignParameterBean[] parameters = rptdesignParameters.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                // Each declared parameter becomes one element, even when all its properties are
                // null; only the null properties are left unset.
                RptdesignParameterDocument.RptdesignParameter parameter = atom.addNewRptdesignParameter();
                if (parameters[i].getName() != null) {
                    parameter.setName(parameters[i].getName());
                }
                if (parameters[i].getDisplayName() != null) {
                    parameter.setDisplayName(parameters[i].getDisplayName());
                }
                if (parameters[i].getHelpText() != null) {
                    parameter.setHelpText(parameters[i].getHelpText());
                }
                if (parameters[i].getParameterType() != null) {
                    parameter.setParameterType(parameters[i].getParameterType());
                }
                if (parameters[i].getPromptText() != null) {
                    parameter.setPromptText(parameters[i].getPromptText());
                }
                if (parameters[i].getTypeName() != null) {
                    parameter.setTypeName(parameters[i].getTypeName());
                }
            }
        }
    }

    protected void readAtom(CommonType atom) {
        super.readAtom(atom);
        RptdesignParameterDocument.RptdesignParameter[] parameters = atom.getRptdesignParameterArray();
        // An entry without parameter elements reads back as null, not as an empty set, so toJson
        // then leaves out the key and writeAtom writes nothing. Reading an entry always replaces
        // any parameters held before.
        rptdesignParameters = parameters.length == 0 ? null : new RptdesignParametersBean();
        for (int i = 0; i < parameters.length; i++) {
            RptdesignParameterBean parameter = new RptdesignParameterBean();
            parameter.setName(parameters[i].getName());
            parameter.setDisplayName(parameters[i].getDisplayName());
            parameter.setHelpText(parameters[i].getHelpText());
            parameter.setParameterType(parameters[i].getParameterType());
            parameter.setPromptText(parameters[i].getPromptText());
            parameter.setTypeName(parameters[i].getTypeName());
            // Parameters are added in the order of their elements in the entry.
            rptdesignParameters.addParameter(parameter);
        }
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        if (rptdesignParameters != null) {
            JSONArray array = new JSONArray();
            RptdesignParameterBean[] parameters = rptdesignParameters.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                // Each parameter's JSON comes from its getters: name, displayName, helpText,
                // parameterType, promptText and typeName, with null ones left out.
                array.put(new JSONObject(parameters[i]));
            }
            json.put("rptdesignParameters", array);
        }
        return json;
    }
}
