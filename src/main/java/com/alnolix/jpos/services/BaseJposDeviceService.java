package com.alnolix.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.telium.IngDeviceManager;
import com.alnolix.util.IngenicoUtility;

import java.io.File;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * The JavaPOS base of the services: open, claim and enable state, events, power reporting, and
 * the terminal calls that the services share (variables, forms, files, button and card data).
 */
public abstract class BaseJposDeviceService implements BaseService, JposServiceInstance, MessageHandlerClient, IngenicoConst, JposConst
{
	private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);

	protected JposEntry __m_JposEntry;
	protected MessageHandler __m_MessageHandler;
	protected EventCallbacks __m_EventCallbacks;
	protected Thread __m_IOThread;
	protected Thread __m_QueueThread;
	protected byte[] __m_Track1DatabyteArray;
	protected byte[] __m_Track2DatabyteArray;
	protected byte[] __m_Track3DatabyteArray;
	protected int __m_nTerminalModel;
	protected int __m_nAppVersion;
	protected boolean __m_bOnGuardEnabled;
	protected int __m_nCapPowerReporting;
	protected String __m_sDeviceServiceDescription;
	protected String __m_sPhysicalDeviceName;
	protected String __m_sPhysicalDeviceDescription;
	protected int __m_nDeviceServiceVersion;
	protected int __m_nDirectIOCount;
	protected int __m_nLevel;
	protected String __m_currentDisplayForm = "";
	protected String m_sRawData = "";

	private boolean m_bOpened;
	private boolean m_bClaimed;
	private boolean m_bDeviceEnabled;
	private boolean m_bFreezeEvents;
	private boolean m_bDataEventEnabled;
	private int m_nState = 1;
	private int m_nPowerNotify;
	private int m_nPowerState = JPOS_PS_UNKNOWN;
	private String m_sCheckHealthText = "";
	private Vector<UIAMessageMapper> m_DIOPollDataVector = new Vector<UIAMessageMapper>();

	public BaseJposDeviceService(String p_sServiceDescription, JposEntry p_oJposEntry) throws JposException
	{
		__m_JposEntry = p_oJposEntry;
		__m_sDeviceServiceDescription = p_sServiceDescription;
		String sProduct = p_oJposEntry.hasPropertyWithName("productName") ? (String) p_oJposEntry.getPropertyValue("productName") : "";
		__m_sPhysicalDeviceName = sProduct;
		__m_sPhysicalDeviceDescription = sProduct;
	}

	public JposEntry getJposEntry()
	{
		return __m_JposEntry;
	}

	public BaseJposDeviceService getJposService()
	{
		return this;
	}

	public MessageHandler getMessageHandler()
	{
		return __m_MessageHandler;
	}

	/**
	 * Takes the terminal's model, application version and OnGuard flag from the message handler,
	 * which the service has opened before, and begins the key exchange when the entry turns it on.
	 */
	public void open(String p_sLogicalName, EventCallbacks p_oCallbacks) throws JposException
	{
		if (m_bOpened)
			throw new JposException(JPOS_E_ILLEGAL, "Device is already opened");
		if (__m_MessageHandler == null)
			throw new JposException(JPOS_E_FAILURE, "No message handler for " + p_sLogicalName);
		__m_EventCallbacks = p_oCallbacks;
		__m_nTerminalModel = __m_MessageHandler.getTerminalModel();
		__m_nAppVersion = __m_MessageHandler.getAppVer();
		__m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();
		KeyExchangeManager.beginKeyExchange(__m_JposEntry, __m_MessageHandler);
		m_nState = 2;
	}

	/**
	 * Returns the JavaPOS state to closed.
	 */
	protected void reinitialize() throws JposException
	{
		m_bOpened = false;
		m_bClaimed = false;
		m_bDeviceEnabled = false;
		m_bFreezeEvents = false;
		m_bDataEventEnabled = false;
		m_nPowerNotify = 0;
		m_nPowerState = JPOS_PS_UNKNOWN;
		m_sCheckHealthText = "";
		__m_currentDisplayForm = "";
		m_nState = 1;
	}

	public void deleteInstance() throws JposException
	{
	}

	public boolean getOpen()
	{
		return m_bOpened;
	}

	public void setOpenedStatus(boolean p_bOpened)
	{
		m_bOpened = p_bOpened;
	}

	public boolean getClaimed() throws JposException
	{
		return m_bClaimed;
	}

	public void setClaimedStatus(boolean p_bClaimed)
	{
		m_bClaimed = p_bClaimed;
	}

	public boolean getDeviceEnabled() throws JposException
	{
		return m_bDeviceEnabled;
	}

	public void setDeviceEnabled(boolean p_bEnabled) throws JposException
	{
		setDeviceEnabledStatus(p_bEnabled);
	}

	public void setDeviceEnabledStatus(boolean p_bEnabled)
	{
		m_bDeviceEnabled = p_bEnabled;
	}

	public int getState()
	{
		return m_nState;
	}

	public void setState(int p_nState)
	{
		m_nState = p_nState;
	}

	public boolean getFreezeEvents() throws JposException
	{
		return m_bFreezeEvents;
	}

	public void setFreezeEvents(boolean p_bFreeze) throws JposException
	{
		m_bFreezeEvents = p_bFreeze;
	}

	public boolean getDataEventEnabled() throws JposException
	{
		return m_bDataEventEnabled;
	}

	public void setDataEventEnabled(boolean p_bEnabled) throws JposException
	{
		m_bDataEventEnabled = p_bEnabled;
	}

	public String getCheckHealthText() throws JposException
	{
		return m_sCheckHealthText;
	}

	public void vSetHealthText(String p_sText)
	{
		m_sCheckHealthText = p_sText;
	}

	public String getDeviceServiceDescription() throws JposException
	{
		return __m_sDeviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException
	{
		return __m_nDeviceServiceVersion;
	}

	public String getPhysicalDeviceDescription() throws JposException
	{
		return __m_sPhysicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException
	{
		return __m_sPhysicalDeviceName;
	}

	public int getCapPowerReporting() throws JposException
	{
		return __m_nCapPowerReporting;
	}

	public int getPowerNotify() throws JposException
	{
		return m_nPowerNotify;
	}

	/**
	 * Allowed only while disabled, and on a device that reports power.
	 */
	public void setPowerNotify(int p_nPowerNotify) throws JposException
	{
		if (!m_bOpened)
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		if (m_bDeviceEnabled)
			throw new JposException(JPOS_E_ILLEGAL, "Device is enabled");
		if (__m_nCapPowerReporting == 0 && p_nPowerNotify != 0)
			throw new JposException(JPOS_E_ILLEGAL, "Power reporting is not supported");
		m_nPowerNotify = p_nPowerNotify;
	}

	public int getPowerState() throws JposException
	{
		return m_nPowerState;
	}

	/**
	 * On enable with PowerNotify on, the terminal counts as online and that is reported; on
	 * disable the power state is unknown again.
	 */
	public void UpdatePowerStatus(boolean p_bEnabled)
	{
		if (!p_bEnabled)
			m_nPowerState = JPOS_PS_UNKNOWN;
		else if (m_nPowerNotify == JPOS_PN_ENABLED)
			deviceStatusChanged(JPOS_SUE_POWER_ONLINE);
	}

	/**
	 * 2001 attached, 2003 detached: a StatusUpdateEvent while enabled with PowerNotify on.
	 */
	public void deviceStatusChanged(int p_nStatus)
	{
		s_Logger.info("device status changed: " + p_nStatus);
		if (m_bDeviceEnabled && m_nPowerNotify == JPOS_PN_ENABLED && __m_EventCallbacks != null)
		{
			m_nPowerState = p_nStatus;
			__m_EventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(__m_EventCallbacks.getEventSource(), p_nStatus));
		}
	}

	/**
	 * The terminal's last error as text, or why it could not be read.
	 */
	public String getLastError()
	{
		try
		{
			return __m_MessageHandler.getLastError();
		}
		catch (Exception e)
		{
			s_Logger.warn("Could not get last error", e);
			return e.getMessage();
		}
	}

	public void Sleep(long p_lMillis)
	{
		try
		{
			Thread.sleep(p_lMillis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Ends the queue and IO threads, which stop at their next sleep.
	 */
	public void stopThreads()
	{
		Thread[] threads = { __m_QueueThread, __m_IOThread };
		__m_QueueThread = null;
		__m_IOThread = null;
		for (Thread thread : threads)
		{
			if (thread != null && thread != Thread.currentThread())
			{
				thread.interrupt();
				try
				{
					thread.join(2000);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
		((BasePINPadService) this).set__m_bIsThreadAlive(false);
	}

	public void endMessageHandler() throws JposException
	{
		if (__m_MessageHandler != null)
			IngDeviceManager.getInstance().closeMessageHandler(this, __m_JposEntry);
		__m_MessageHandler = null;
	}

	public void setTerminalActivated(boolean p_bActivated)
	{
		__m_MessageHandler.setTerminalActivated(p_bActivated);
	}

	public boolean isTerminalActivated()
	{
		return __m_MessageHandler.getTerminalActivated();
	}

	/**
	 * The tone settings of the entry as terminal variables, one a line, or "".
	 */
	public String retrieveToneProperties()
	{
		StringBuilder sb = new StringBuilder();
		String[][] props = { { "toneFrequency", "TONEFREQUENCY" }, { "toneDuration", "TONEDURATION" }, { "toneVolume", "TONEVOLUME" } };
		for (String[] prop : props)
		{
			if (__m_JposEntry.hasPropertyWithName(prop[0]))
				sb.append(sb.length() > 0 ? "\n" : "").append(prop[1]).append('=').append(__m_JposEntry.getPropertyValue(prop[0]));
		}
		return sb.toString();
	}

	/**
	 * checkHealth(-1): a turnaround test whose outcome the health text tells.
	 */
	public void checkHealthNotify(boolean p_bNotify) throws JposException
	{
		try
		{
			__m_MessageHandler.pingPort();
			vSetHealthText("Health Check Notify: terminal online");
		}
		catch (JposException e)
		{
			vSetHealthText("Health Check Notify: terminal offline");
			if (p_bNotify)
				deviceStatusChanged(JPOS_SUE_POWER_OFFLINE);
		}
	}

	/**
	 * The default form of a kind (4: PIN entry).
	 */
	public String getDefaultHTM(int p_nKind, int p_nModel, int p_nOption)
	{
		return p_nKind == 4 ? "PINENTRY.HTM" : "IDLE.HTM";
	}

	public Vector<UIAMessageMapper> getDIOPollDataVector()
	{
		return m_DIOPollDataVector;
	}

	/**
	 * Sends one command and checks the reply's LRC and status 0.
	 */
	private UIAMessageMapper sendCommand(byte p_bCommand, byte[] p_abData, String p_sFailure) throws JposException
	{
		byte[] abReply = __m_MessageHandler.sendRcvMsg(p_bCommand, p_abData, p_abData == null ? 0 : p_abData.length);
		UIAMessageMapper oReply = UIAMessageMapper.parseValidUIAPacket(abReply, p_sFailure, s_Logger);
		if (oReply.getResponseCode() != ING_STATUS_OK && oReply.getResponseCode() != ING_STATUS_MORE
				&& oReply.getResponseCode() != ING_STATUS_NOTHING_YET)
			throw new JposException(JPOS_E_FAILURE, oReply.getResponseCode(), p_sFailure + ": " + getLastError());
		return oReply;
	}

	/**
	 * Reads the card's tracks, which the terminal separates by 0x1C.
	 */
	public void getMSRData() throws JposException
	{
		byte[] abData = sendCommand(ING_CMD_CARD, null, "Could not read card data").getData();
		String[] asTracks = new String(abData, java.nio.charset.StandardCharsets.ISO_8859_1).split("\034", -1);
		__m_Track1DatabyteArray = asTracks.length > 0 ? asTracks[0].getBytes() : new byte[0];
		__m_Track2DatabyteArray = asTracks.length > 1 ? asTracks[1].getBytes() : new byte[0];
		__m_Track3DatabyteArray = asTracks.length > 2 ? asTracks[2].getBytes() : new byte[0];
	}

	/**
	 * Sends a command with objData (or anData) as data and returns the data of the reply; with
	 * p_bAllParts the command is repeated while the terminal answers 0x80 and the parts are joined.
	 * p_bCheckLRC rejects a reply whose LRC is wrong.
	 */
	public byte[] directIOU32(int p_nCommand, int[] p_anData, Object p_oData, boolean p_bAllParts, boolean p_bCheckLRC) throws JposException
	{
		byte[] abData = toBytes(p_anData, p_oData);
		byte[] abResult = null;
		UIAMessageMapper oReply;
		do
		{
			byte[] abReply = __m_MessageHandler.directIOCall((byte) p_nCommand, abData);
			IngenicoUtility.validateLength(abReply, 5, JPOS_E_FAILURE, null, s_Logger);
			oReply = UIAMessageMapper.parseUIAPacket(abReply);
			if (p_bCheckLRC)
				oReply.validateLRC(JPOS_E_FAILURE, s_Logger);
			if (oReply.getResponseCode() != ING_STATUS_OK && oReply.getResponseCode() != ING_STATUS_MORE)
				throw new JposException(JPOS_E_FAILURE, oReply.getResponseCode(), "DirectIO " + p_nCommand + " failed: " + getLastError());
			abResult = IngenicoUtility.append(abResult, oReply.getData());
		} while (p_bAllParts && oReply.getResponseCode() == ING_STATUS_MORE);
		return abResult == null ? new byte[0] : abResult;
	}

	private static byte[] toBytes(int[] p_anData, Object p_oData)
	{
		if (p_oData instanceof byte[])
			return (byte[]) p_oData;
		if (p_oData != null)
			return p_oData.toString().getBytes();
		if (p_anData == null)
			return null;
		byte[] abData = new byte[p_anData.length];
		for (int i = 0; i < abData.length; i++)
			abData[i] = (byte) p_anData[i];
		return abData;
	}

	/**
	 * 1: objData is a whole frame to send; 3: objData names a file to read; any other: the command
	 * j with objData as data. Returns the data of the reply.
	 */
	public DirectIOData directIOTelium(int p_nCommand, int p_nData, Object p_oData) throws JposException
	{
		byte[] abData;
		if (p_nCommand == 1)
		{
			byte[] abFrame = (byte[]) p_oData;
			byte[] abReply = __m_MessageHandler.sendMyMsg(abFrame, abFrame.length);
			UIAMessageMapper oReply = UIAMessageMapper.parseValidUIAPacket(abReply, null, s_Logger);
			if (oReply.getResponseCode() != ING_STATUS_OK)
				throw new JposException(JPOS_E_FAILURE, oReply.getResponseCode(), "DirectIO failed: " + getLastError());
			abData = oReply.getData();
		}
		else if (p_nCommand == 3)
			abData = directIOU32(ING_CMD_GET_FILE & 0xFF, null, p_oData, true, true);
		else
			abData = directIOU32(p_nData, null, p_oData, false, true);
		return new DirectIOData(abData);
	}

	/**
	 * Shows a form by name and remembers it as the form on screen.
	 */
	public void displayFileTelium(String p_sForm) throws JposException
	{
		sendCommand(ING_CMD_SHOW_FORM, p_sForm.getBytes(), "Could not display form " + p_sForm);
		__m_currentDisplayForm = p_sForm;
	}

	private void doFormAction(String p_sProperty) throws JposException
	{
		if (__m_JposEntry.hasPropertyWithName(p_sProperty))
			displayFileTelium((String) __m_JposEntry.getPropertyValue(p_sProperty));
	}

	/**
	 * Shows the entry's ClaimForm on claim, its ReleaseForm on release.
	 */
	public void doClaimFormAction(boolean p_bClaim) throws JposException
	{
		doFormAction(p_bClaim ? "ClaimForm" : "ReleaseForm");
	}

	public void doDeviceEnableFormAction(boolean p_bEnable) throws JposException
	{
		doFormAction(p_bEnable ? "EnableForm" : "DisableForm");
	}

	public void doDataEventFormAction() throws JposException
	{
		doFormAction("DataEventForm");
	}

	public void doErrorEventFormAction() throws JposException
	{
		doFormAction("ErrorEventForm");
	}

	/**
	 * Polls once for the key the customer pressed. Nothing yet: poll again later. For the amount
	 * check (false) key 1 is yes; otherwise (true) the key comes as a DataEvent.
	 */
	public void waitOnButtonData(boolean p_bButtonData) throws JposException
	{
		UIAMessageMapper oReply = sendCommand(ING_CMD_BUTTON, null, "Could not read button data");
		if (oReply.getResponseCode() != ING_STATUS_OK)
			return;
		BasePINPadService oPad = (BasePINPadService) this;
		byte bKey = oReply.getData().length > 0 ? oReply.getData()[0] : 0;
		if (p_bButtonData)
			oPad.enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), bKey), 1);
		else
		{
			oPad.__m_bAmountVerified = bKey == 1;
			oPad.__m_bAmountVerification = true;
		}
		// Cleared after the answer, so that verifyAmount never sees the poll ended without it.
		oPad.setSOPollState(1);
	}

	/**
	 * Sets terminal variables, NAME=VALUE lines.
	 */
	public void updateAppVars(String p_sVariables) throws JposException
	{
		updateAppVarsReturnBytes(p_sVariables);
	}

	public byte[] updateAppVarsReturnBytes(String p_sVariables) throws JposException
	{
		s_Logger.debug("update variables: " + p_sVariables);
		return sendCommand(ING_CMD_SET_VARS, p_sVariables.getBytes(), "Could not update terminal variables").getData();
	}

	public String getAppVarReturnValueString(String p_sVariable) throws JposException
	{
		return new String(sendCommand(ING_CMD_GET_VAR, p_sVariable.getBytes(), "Could not read terminal variable " + p_sVariable).getData());
	}

	/**
	 * Downloads the firmware file, has the terminal install it and restart, and refuses all other
	 * traffic until the terminal answers again (at most firmwareRestartTimeout ms, 120000).
	 */
	public void updateFirmwareTelium(String p_sFile) throws JposException
	{
		File oFile = new File(p_sFile);
		((BasePINPadService) this).downloadFile(oFile);
		sendCommand(ING_CMD_FIRMWARE, oFile.getName().getBytes(), "Could not install firmware " + p_sFile);
		int nTimeout = __m_JposEntry.hasPropertyWithName("firmwareRestartTimeout") ? (Integer) __m_JposEntry.getPropertyValue("firmwareRestartTimeout") : 120000;
		long lEnd = System.currentTimeMillis() + nTimeout;
		setTerminalActivated(true);
		while (true)
		{
			Sleep(1000);
			setTerminalActivated(false);
			try
			{
				__m_MessageHandler.pingPort();
				s_Logger.info("terminal is back after the firmware update");
				return;
			}
			catch (JposException e)
			{
				if (System.currentTimeMillis() > lEnd)
					throw new JposException(JPOS_E_FAILURE, "Terminal did not come back after the firmware update", e);
				setTerminalActivated(true);
			}
		}
	}
}
