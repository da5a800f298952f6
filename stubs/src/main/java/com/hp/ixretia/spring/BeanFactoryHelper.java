package com.hp.ixretia.spring;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Stand-in for the platform's access to its shared Spring bean factory, for classes that Spring
 * does not wire (such as JMS listeners looking up settings). The Spring context declares this
 * class as a bean, which hands it the context's bean factory.
 */
public class BeanFactoryHelper implements BeanFactoryAware {

    private static BeanFactory beanFactory;

    public void setBeanFactory(BeanFactory factory) {
        beanFactory = factory;
    }

    /**
     * Makes sure a bean factory has been handed over before beans are looked up.
     */
    public static void use() {
        if (beanFactory == null) {
            throw new IllegalStateException("No Spring context has declared a BeanFactoryHelper bean");
        }
    }

    public static Object getBean(String name) {
        return beanFactory.getBean(name);
    }
}
