package org.ixretia.reporting;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Builds the Spring context of the command-line tools: the session manager and the stores they
 * look up by name, on the repository's database settings.
 */
public final class ReportingContext {

    /**
     * Classpath resource of the tools' context, shipped with the tools.
     */
    private static final String TOOLS_CONTEXT = "context/rs-tools-context.xml";

    private ReportingContext() {
    }

    /**
     * Each call builds a new context, since the tools close its session factory when they are done.
     *
     * @return the tools' context
     */
    public static ApplicationContext initialize() {
        return new ClassPathXmlApplicationContext(TOOLS_CONTEXT);
    }
}
