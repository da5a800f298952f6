package org.ixretia.reporting.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.ixretia.x2007.x01.reporting.ParametersType;

/**
 * Named string parameters of a report document: report, execution or rendering parameters. The
 * prefix is put before every name when the parameters are written into a URL.
 */
public class ParametersBean {

    private String prefix;
    private HashMap map = new HashMap();

    public ParametersBean() {
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The live map, name to value.
     */
    public HashMap getMap() {
        return map;
    }

    /**
     * Replaces all parameters with a copy of the given map.
     */
    public void setParameters(Map parameters) {
        map = parameters == null ? new HashMap() : new HashMap(parameters);
    }

    public void addParameter(String name, String value) {
        map.put(name, value);
    }

    /**
     * The parameters as a URL query, without the "?": prefix "rendering." and {alt=application/pdf}
     * give "rendering.alt=application/pdf". Pairs are joined by "&".
     */
    public String toUrlParametersString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            if (prefix != null) {
                sb.append(prefix);
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Writes the prefix and the parameters into a reporting parameters element.
     */
    public void toAtom(ParametersType atom) {
        if (prefix != null) {
            atom.setPrefix(prefix);
        }
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            ParametersType.Parameter parameter = atom.addNewParameter();
            parameter.setName((String) entry.getKey());
            parameter.setStringValue((String) entry.getValue());
        }
    }

    /**
     * The parameters of a reporting parameters element, or null without one.
     */
    public static ParametersBean fromAtom(ParametersType[] atom) {
        if (atom.length == 0) {
            return null;
        }
        ParametersBean bean = new ParametersBean();
        bean.setPrefix(atom[0].getPrefix());
        ParametersType.Parameter[] parameters = atom[0].getParameterArray();
        for (int i = 0; i < parameters.length; i++) {
            bean.addParameter(parameters[i].getName(), parameters[i].getStringValue());
        }
        return bean;
    }

    /**
     * The JSON form of a parameters bean, null giving null: an object of the parameters.
     */
    public static JSONObject toJson(ParametersBean bean) {
        return bean == null ? null : new JSONObject(bean.map);
    }
}
