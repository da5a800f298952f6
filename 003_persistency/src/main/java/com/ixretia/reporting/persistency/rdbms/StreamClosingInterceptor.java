/*
 * AOP method interceptor that closes input streams registered during an intercepted call. The
 * outermost intercepted call on a thread creates a per-thread Resources record, while nested calls
 * simply proceed. When that outer call returns or throws, every stream added through
 * addStreamToClose is closed and the record is cleared. Streams added outside any intercepted call
 * stay open until closeOpenStreams is called.
 */
package com.ixretia.reporting.persistency.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class StreamClosingInterceptor implements MethodInterceptor {
    private SessionFactory sessionFactory;

    /**
     * Holds this thread's Resources record, or null when no intercepted call is open.
     */
    private ThreadLocal currentResources = new ThreadLocal();

    static class Resources {
        Session session;

        List streamsToClose;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private void closeOpenStreams(Resources resources) {
        // Clearing the thread-local first means later registrations on this thread start a new
        // record.
        currentResources.set(null);

        if (resources.streamsToClose != null) {
            Iterator iterator = resources.streamsToClose.iterator();
            while (iterator.hasNext()) {
                InputStream inputStream = (InputStream) iterator.next();
                try {
                    // A failed close is printed and the loop goes on to close the remaining
                    // streams.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resources.streamsToClose.clear();
        }
    }

    public void closeOpenStreams() {
        Resources resources = (Resources) currentResources.get();
        if (resources != null) {
            closeOpenStreams(resources);
        }
    }

    public Object invoke(MethodInvocation methodInvocation) throws Throwable {

        // Only the outermost call owns the record; nested calls share it and leave closing to the
        // outer call.
        if (currentResources.get() == null) {
            Resources resources = new Resources();
            currentResources.set(resources);

            try {
                return methodInvocation.proceed();
            } finally {
                // close resources
                closeOpenStreams(resources);
            }
        }

        return methodInvocation.proceed();
    }

    public void addStreamToClose(InputStream is) {
        Resources resources = (Resources) currentResources.get();
        // With no open call, a record is created anyway, so the stream waits for closeOpenStreams
        // or the end of the next intercepted call.
        if (resources == null) {
            resources = new Resources();
            currentResources.set(resources);
        }

        if (resources.streamsToClose == null) {
            resources.streamsToClose = new ArrayList();
        }
        resources.streamsToClose.add(is);
    }
}
