/*
 * Builds a JavaPOS service from a jpos.xml entry by reflection: it reads the entry's serviceClass
 * name, looks up that class's public (String, JposEntry) constructor and calls it with the logical
 * name and the entry. Every failure comes back as a JposException with JPOS_E_NOSERVICE, except
 * one the constructor throws itself.
 */
package com.alnolix.jpos.services;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * The factoryClass of this project's jpos.xml entries: creates the entry's serviceClass with its
 * (String, JposEntry) constructor.
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory
{
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
	{
		if (!entry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME))
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "No serviceClass in the entry " + logicalName);
		String sClass = (String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
		try
		{
			Constructor<?> oConstructor = Class.forName(sClass).getConstructor(String.class, JposEntry.class);
			return (JposServiceInstance) oConstructor.newInstance(logicalName, entry);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// A JposException thrown inside the service's constructor keeps its own code and
			// message, so the caller sees why the service refused to start.
			if (e.getCause() instanceof JposException)
				throw (JposException) e.getCause();
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create " + sClass, e);
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create " + sClass, e);
		}
	}
}
