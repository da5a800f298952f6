/*
 * Makes report execution asynchronous by putting each request on a JMS queue instead of running it
 * in the calling thread. asyncExecuteAndClean wraps the arguments, together with the caller's
 * current security context, into a JMSExecutionMessage and sends it with the injected JmsTemplate.
 * The listener on the other end later runs execute and clean. Storing the finished document is
 * left to the inherited implementation.
 */
package com.ixretia.reporting.execution;

import com.hp.ixretia.security.auth.SecurityContext;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Dispatches report execution through a JMS queue.
 */
public class JMSExecutionService extends ExecutionServiceImpl {

    private static final Log logger = LogFactory.getLog(JMSExecutionService.class);
    private JmsTemplate sender;

    public JmsTemplate getSender() {
        return sender;
    }

    public void setSender(JmsTemplate sender) {
        this.sender = sender;
    }

    public void asyncExecuteAndClean(final String reportDefinitionName,
                    final String executionID,
                    final Map reportParameters,
                    final Map executionParameters,
                    final Locale locale,
                    final String user) {

        // The security context is captured inside the message creator at send time, so the
        // receiving side runs the report with the caller's context.
        sender.send(new MessageCreator() {
            public Message createMessage(Session session) throws JMSException {
                return session.createObjectMessage(new JMSExecutionMessage(reportDefinitionName,
                        executionID,
                        reportParameters,
                        executionParameters,
                        locale,
                        user,
                        SecurityContext.current()));
            }
        });
        // The execution state is recorded only after send returns; if send throws, the state is
        // left unchanged.
        getStore().setExecutionState(reportDefinitionName, executionID, 1);
        logger.debug("Sent to execution: " + reportDefinitionName + '/' + executionID);
    }


    @Override
    protected void storeReportDocument(String reportDefinitionName, 
                                       String executionID, 
                                       Date expirationDate, 
                                       IDocArchiveWriter reportDocumentArchive, 
                                       Map executionParameters)
            throws IOException {
        
        // Passes all arguments unchanged to the inherited implementation.
        super.storeReportDocument(reportDefinitionName, executionID, expirationDate, reportDocumentArchive, executionParameters);
    }
}
