/*
 * Collects the parameters of a report design in the order they are added and hands them out as an
 * array; null or repeated parameters are stored as given.
 */
package org.ixretia.reporting.model;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.reporting.RptdesignParameterBean;

/**
 * The parameters a report design declares, in their order.
 */
public class RptdesignParametersBean {

    private List parameters = new ArrayList();

    public void addParameter(RptdesignParameterBean parameter) {
        parameters.add(parameter);
    }

    public RptdesignParameterBean[] getParameters() {
        // A new array is built on each call, so changing it does not change the list; the
        // parameter beans themselves are shared.
        return (RptdesignParameterBean[]) parameters.toArray(new RptdesignParameterBean[parameters.size()]);
    }
}
