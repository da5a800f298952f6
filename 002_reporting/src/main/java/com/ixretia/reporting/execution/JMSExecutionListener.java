/*
 * Consumes report execution requests from a JMS queue and runs them. Each message first fixes the
 * localization context locale, read once from configuration and cached. An ObjectMessage carrying
 * a JMSExecutionMessage is executed and then cleaned by the execution service, under the security
 * context captured when the request was sent, with profiling around the dispatch. A TextMessage is
 * treated as a self-test and only logged and printed; any other message type is rejected.
 */
package com.ixretia.reporting.execution;

import com.hp.ixretia.configuration.PropertiesReader;
import com.hp.ixretia.security.auth.SecurityContext;
import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.tools.Profiler;

import java.util.Locale;
import java.util.concurrent.Callable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.localization.L10n;
import org.ixretia.reporting.execution.ExecutionService;

/**
 * Listens to JMS queue, and executes and cleans
 * the reports requested by the received messages.
 */
public class JMSExecutionListener
    implements MessageListener {

    /**
     * Key under which the received JMS message itself is placed into the execution parameters
     * before execution.
     */
    public static final String MESSAGE_PARAM_KEY = "jms-message";
    
    private static final Log logger = LogFactory.getLog(JMSExecutionListener.class);

    private ExecutionService executionService;
    private Profiler profiler;

    /**
     * Cached locale string; null until the first message triggers the configuration lookup.
     */
    private String localeString;
    
    public ExecutionService getExecutionService() {
        return executionService;
    }

    public void setExecutionService(ExecutionService executionService) {
        this.executionService = executionService;
    }

    public Profiler getProfiler() {
        return profiler;
    }

    public void setProfiler(Profiler profiler) {
        this.profiler = profiler;
    }


    /**
     * Unwrap the JMSExecution message and call ExecutionService.execute and ExecutionService.clean.
     *
     * @param message jms message wrapping JMSExecutionMessage
     */
    public void onMessage(Message message) {
        // Runs before any message handling so that all localized log and error texts for this
        // message use the configured locale.
        setLocale();
        try {
            logger.debug("Receiving new message: " + message.getJMSMessageID());
            if(message instanceof ObjectMessage && ((ObjectMessage)message).getObject() instanceof JMSExecutionMessage) {
                final JMSExecutionMessage execMessage = (JMSExecutionMessage) ((ObjectMessage)message).getObject();

                logger.debug("Processing document:" + execMessage.getReportDefinitionName() + '/' + execMessage.getExecutionID());
                // Puts the message into the request's own execution parameters map, so both
                // execute and clean receive it.
                execMessage.getExecutionParameters().put(MESSAGE_PARAM_KEY, message);
                try {
                    Profiler.enter(profiler, execMessage.getReportDefinitionName(), "execution dispatch (asynchronous part 2)");
                    // The callable runs execute and then clean; if execute throws, clean in this
                    // callable is not reached.
                    SecurityContext.doAs(execMessage.getSecurityContext(), new Callable() {
                        public Object call() {
                            executionService.execute(execMessage.getReportDefinitionName(),
                                    execMessage.getExecutionID(),
                                    execMessage.getReportParameters(),
                                    execMessage.getExecutionParameters(),
                                    execMessage.getLocale());
                            executionService.clean(execMessage.getReportDefinitionName(),
                                    execMessage.getExecutionID(),
                                    execMessage.getExecutionParameters(),
                                    execMessage.getUser());
                            return null;
                        }
                    });
                } catch (Exception e) {
                    logger.error(new L10nWar("JMSExecutionListener.execution-error").arg(execMessage.getReportDefinitionName()), e);
                } finally {
                    Profiler.leave(profiler, execMessage.getReportDefinitionName(), "execution dispatch (asynchronous part 2)");
                }
                return;
            }
            if (message instanceof TextMessage) {
                L10n log = new L10nWar("JMSExecutionListener.selftest.message").arg(((TextMessage) message).getText());
                logger.info(log);
                System.out.println(log);
                return;
            }
            // Messages that are neither an execution request nor text are rejected with a
            // localized IllegalArgumentException.
            throw new IllegalArgumentException(new L10nWar("JMSExecutionListener.unsupported-jms-message").arg(message.getJMSMessageID()).getString());
        } catch (JMSException e) {
            // Checked JMS exceptions cannot leave onMessage, so they are wrapped in
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads "shared.default.locale" from the configuration bean only when nothing is cached yet; a
     * missing or empty value falls back to English, for example "en". The cached value is applied
     * to L10n on every call, not only the first.
     */
    private void setLocale() {
        BeanFactoryHelper.use();
        if( localeString == null ) {
            PropertiesReader propertiesReader = (PropertiesReader)BeanFactoryHelper.getBean("configuration.propertiesReader");
            String localeStr = propertiesReader.getProperties().getProperty( "shared.default.locale" );
            if( localeStr == null || "".equals(localeStr) ) {
                logger.warn( "No locale settings found, fallback to English." );
                localeStr = Locale.ENGLISH.toString();
            }
            localeString = localeStr;
            logger.info( "Setting locale to " + localeString );
        }
        L10n.setContextLocale( localeString );
    }
}
