/*
 * Stand-in for the title module's Hibernate context: builds the SessionFactory from
 * hibernate.cfg.xml; the current session is bound to the container's JTA transaction.
 */
package com.tandbergtv.watchpoint.pmm.dao.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateContext {

    private static HibernateContext context;

    private final SessionFactory sessionFactory = new Configuration().configure().buildSessionFactory();

    public static synchronized HibernateContext getContext() {
        if (context == null) {
            context = new HibernateContext();
        }
        return context;
    }

    public Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }
}
