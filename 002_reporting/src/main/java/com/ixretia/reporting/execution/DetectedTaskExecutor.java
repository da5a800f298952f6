package com.ixretia.reporting.execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;

/**
 * TaskExecutor bound to a TaskExecutor with given name,
 * if there are commonj classes available in classpath,
 * otherwise default TaskExecutor is used.
 */
public class DetectedTaskExecutor
        implements TaskExecutor, BeanFactoryAware, InitializingBean {
    private static final Log cat = LogFactory.getLog(DetectedTaskExecutor.class);

    private static final String[] requiredClassesForCommonJ =
            {"commonj.work.WorkManager"};
    private static final String[] requiredClassesForWAS =
            {"com.ibm.websphere.naming.WsnInitialContextFactory"};

    protected String detectedExecutorName = "commonjExecutor";
    protected boolean alwaysUseCommonjIfAvailable = false;

    protected boolean useCommonj = true;
    protected BeanFactory beanFactory = null;
    protected TaskExecutor defaultTaskExecutor = null;

    /**
     * list of classes that are used to detect the classpath, if task executor
     * should be default or from beans factory
     */
    protected List useIfClassAvailableList = new ArrayList();

    /**
     * Runs once the properties are set, so the list and alwaysUseCommonjIfAvailable take effect.
     */
    protected void detectCommonj() {

        // commonj is used only if every class in the list can be loaded

        // set up a list of classes that should be available in order to
        // use commonj
        useIfClassAvailableList.addAll(Arrays.asList(requiredClassesForCommonJ));

        if (!alwaysUseCommonjIfAvailable) {
            useIfClassAvailableList.addAll(Arrays.asList(requiredClassesForWAS));
        }
        else {
            cat.info("Commonj is forced to use if available.");
        }

        // are the classes loadable
        // if true -> use commonj task executor
        // if false -> use default executor
        String className = null;
        try {
            if (useIfClassAvailableList != null) {
                Iterator iter = useIfClassAvailableList.iterator();
                while (iter.hasNext()) {
                    className = (String) iter.next();
                    // load the class if we found something
                    Class.forName(className);
                }
            }
        } catch (Exception e) {
            cat.debug("Class " + className
                       + " not available, default task executor will be used.");
            useCommonj = false;
        }

        if(useCommonj) {
            try {
                Class.forName("commonj.work.WorkManager");
            } catch (Exception e) {
                cat.debug("commonj.work.WorkManager not found in classpath, using default task manager");
                useCommonj = false;
            }
        }
        cat.debug("Task executor uses commonj: " + useCommonj);
    }

    public void execute(Runnable task) {
        if (useCommonj
                && (detectedExecutorName != null)
                && (detectedExecutorName.length() > 0)) {
            // use commonj task executor
            TaskExecutor executor = (TaskExecutor) beanFactory.getBean(detectedExecutorName);
            executor.execute(task);
        } else {
            // no commonj available, use default executor
            defaultTaskExecutor.execute(task);
        }
    }

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    public void afterPropertiesSet() throws Exception {
        detectCommonj();
        // set default task executor
        if (defaultTaskExecutor == null) {
            defaultTaskExecutor = new SimpleAsyncTaskExecutor();
        }
    }

    public void setDetectedExecutorName(String beanName) {
        detectedExecutorName = beanName;
    }

    public void setDefaultExecutor(TaskExecutor defaultTaskExecutor) {
        this.defaultTaskExecutor = defaultTaskExecutor;
    }

    public void setUseIfClassAvailableList(List useIfClassAvailableList) {
        this.useIfClassAvailableList = useIfClassAvailableList;
    }

    public void setAlwaysUseCommonjIfAvailable(boolean value) {
        this.alwaysUseCommonjIfAvailable = value;
    }

}
