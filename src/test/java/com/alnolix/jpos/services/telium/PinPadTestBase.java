package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.services.IngenicoPINPadService113;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jpos.JposException;
import jpos.PINPad;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.BeforeClass;

import standin.TerminalStandIn;

/**
 * Opens PIN pads by logical name through JavaPOS against one terminal stand-in on 127.0.0.1.
 * Each test gets its own entry, so the loader creates the service through the project's factory.
 */
public abstract class PinPadTestBase
{
	protected static TerminalStandIn terminal;
	private static final AtomicInteger s_Count = new AtomicInteger();

	/** The control as an application that holds the service's extensions sees it. */
	public static class Pad extends PINPad
	{
		public final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		public Pad()
		{
			addDataListener(events::add);
			addErrorListener(events::add);
			addDirectIOListener(events::add);
			addStatusUpdateListener(events::add);
		}

		public IngenicoPINPadService113 ext()
		{
			return (IngenicoPINPadService113) service;
		}

		public PINPadService svc()
		{
			return (PINPadService) service;
		}

		public Object nextEvent() throws InterruptedException
		{
			Object event = events.poll(20, TimeUnit.SECONDS);
			if (event == null)
				throw new AssertionError("no event came");
			return event;
		}
	}

	protected Pad pad;

	@BeforeClass
	public static void startTerminal() throws Exception
	{
		if (terminal == null)
		{
			terminal = new TerminalStandIn();
			terminal.start();
		}
	}

	/**
	 * Puts the terminal's options back to their defaults, and clears its variables, after each test.
	 */
	@After
	public void closePad() throws Exception
	{
		if (pad != null)
		{
			try
			{
				pad.close();
			}
			catch (JposException e)
			{
				// already closed
			}
		}
		TerminalStandIn defaults = new TerminalStandIn();
		for (String option : new String[] { "pin", "outcome", "amount", "keys", "typing-polls" })
			terminal.set(option, defaults.options.get(option));
		for (String option : new String[] { "prompt-list-var", "reject-downloads", "transport-key", "onguard" })
			terminal.options.remove(option);
		terminal.vars.clear();
	}

	/**
	 * An Ethernet entry for the stand-in, with the properties given as name, value pairs (a null
	 * value leaves the property out).
	 */
	protected static SimpleEntry entry(Object... props)
	{
		SimpleEntry entry = new SimpleEntry("PINPad.test" + s_Count.incrementAndGet(), null);
		entry.addProperty(jpos.config.JposEntry.SI_FACTORY_CLASS_PROP_NAME, "com.alnolix.jpos.services.ServiceInstanceFactory");
		entry.addProperty("serviceClass", PINPadService.class.getName());
		entry.addProperty("productName", "Ingenico iSC250");
		entry.addProperty("deviceBus", "Ethernet");
		entry.addProperty("ipaddress", "127.0.0.1");
		entry.addProperty("port", terminal.getPort());
		for (int i = 0; i < props.length; i += 2)
		{
			if (props[i + 1] == null)
				entry.removeProperty((String) props[i]);
			else
				entry.addProperty((String) props[i], props[i + 1]);
		}
		JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);
		return entry;
	}

	protected Pad open(Object... props) throws JposException
	{
		pad = new Pad();
		pad.open(entry(props).getLogicalName());
		return pad;
	}

	/** Open, claimed, enabled and delivering data events. */
	protected Pad ready(Object... props) throws JposException
	{
		open(props);
		pad.claim(1000);
		pad.setDeviceEnabled(true);
		pad.setDataEventEnabled(true);
		return pad;
	}
}
