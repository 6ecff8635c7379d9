/*
 * Provides the shared transport layer for a terminal device service. The constructor reads the
 * JposEntry configuration, picks a terminal model code from productName, and builds either a
 * serial/USB stream or an Ethernet connection according to deviceBus. open() then runs optional
 * downloads, a turnaround ping, openDevice and configureDevice in that order, and closes the port
 * if any of the last three fails. Commands framed with a header, length and CRC by sendRcvMsg or
 * sendLongMsg go out through sendMyMsg, which routes by m_nConnectionType and maps transport
 * errors to JPOS codes. Serial streams are cached in CommManager by port name, Ethernet
 * connections are looked up in NetManager, and static fields track an external server process
 * shared by all instances.
 */
package com.alnolix.jpos;

import com.alnolix.comm.CommException;
import com.alnolix.comm.CommParameters;
import com.alnolix.comm.DeviceStreamIfc;
import com.alnolix.comm.EthernetConnect;
import com.alnolix.comm.NetManager;
import com.alnolix.comm.Rs232Connect_Default;
import com.alnolix.comm.Rs232Connect_I6k;
import com.alnolix.comm.Rs232Connect_Ibm4690;
import com.alnolix.comm.Rs232Connect_IbmLinux;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.SortedMap;
import java.util.TreeMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Abstract base implementation of MessageHandler.
 * This class defines a subset of MessageHandler functionality.
 * Classes that extend this one will provide sub-actions to MessageHandler
 * interface methods.
 *
 */
public abstract class MessageHandler_Base implements MessageHandler,
		MessageHandlerConst, UIAConst, JposConst, JposDeviceServiceConst, DeviceStatusListener {

	/**
	 * Stream used for serial and USB connections. requestRNIService sets it, either by reusing one
	 * from CommManager or by creating one, and it stays null when deviceBus was absent or is
	 * Ethernet.
	 */
	private DeviceStreamIfc m_SerialConnection;

	private CommParameters m_SerialParameters; //Contains the parameters for serial connection

	/**
	 * Address and port of the Ethernet connection. Together with the client they are the key for
	 * every NetManager lookup, and close() resets them to null and 0.
	 */
	private String m_sIPAddress;

	private int m_nPortNumber;

	/**
	 * Client that receives status changes and is handed to every stream, CommManager registration
	 * and NetManager lookup.
	 */
	protected MessageHandlerClient __m_oClient = null;

	/**
	 * Configuration entry read in the constructor and read again by open() and resetTimeOut().
	 */
	protected JposEntry  __m_JposEntry;

	/**
	 * Created once by initEthernetParameters. Sends and timeout changes fetch the connection again
	 * through NetManager instead of using this field.
	 */
	protected EthernetConnect m_EthernetConnection = null;

	 //0 = serial, 1 = USB, 2 = ethernet
    private int m_nConnectionType;

    /**
     * Selects the alternate USB HID stream class in requestRNIService. It is set only when
     * deviceBus is HID, from useCodeMindersDriver.
     */
    private boolean m_usecodeminders = false;

    /**
     * Current read timeout handed to the stream. It starts at 3000 and may be replaced by the
     * timeOut2 property, setTimeOut or resetTimeOut.
     */
    private int m_nTimeout;

    /**
     * The constructor copies m_nTimeout into this before timeOut2 is read, so it starts at 3000
     * whatever that property says; only setSaveTimeOut changes it.
     */
    private int m_nSaveTimeOut;

	protected  String  m_sSoftwareInfo;

	protected  int  __m_nAppVersion;

	protected  int  __m_nBuildNumber;

	/**
	 * Created lazily by getDeviceInfoMap; a TreeMap keeps its keys in sorted order.
	 */
	protected SortedMap<String, String> __m_oSoftwareInfoMap = null;

	protected boolean __CapkeyExchange = false;
	
	private static Logger s_Logger = Logger.getLogger(MessageHandler_Base.class);

	/**
	 * Static, so one flag covers every handler instance: open() starts the external server only
	 * while it is false.
	 */
	private static boolean eftServerRunning = false;
	
	/**
	 * Process handles recorded by startEftServer and startEftDownload.
	 */
	private static Process eftServerProcess;
	private static Process sendProcess;

	/**
	 * Model code chosen in the constructor from productName, where 0 means no listed tag matched.
	 * close() skips the actual close for model 3070.
	 */
	protected int __m_nTerminalModel;
	
	protected int __m_nTerminalVendorID;
	
	/**
	 * Stays 0 unless assigned elsewhere, and validateVendorIDProductID fails while it is 0.
	 */
	protected int __m_nTerminalProductID;
	
	protected boolean  __m_bOnGuardEnabled;
	
	protected boolean  __m_bMacEnabled;
	
	protected boolean  __m_bCodeSignEnabled;

	// Using New GetLastError From Ingenico UIA
	private byte[] __m_bGetLastError = null;

	/**
	 * Decoded parts of the last reply to the last-error command; getLastError resets them to empty
	 * and then refills them.
	 */
	private String __m_sGetLastError = "";
	
	private String __m_sGetLastErrorCode = "";

	private String __m_sGetLastErrorDescription = "";
	
	// Pause/ResumePing
	protected boolean  __m_bEnablePing;

	/**
	 * While true, sendMyMsg refuses every send with an offline error; it is set through
	 * setTerminalActivated.
	 */
	protected boolean  __m_nTerminalActivated = false;
	
	/**
	 * Sets the defaults, optionally configures Log4J from the configlog file, applies timeOut2,
	 * derives the model code and builds the connection for deviceBus. Configuration failures are
	 * reported through throwIfCondition with JPOS_E_FAILURE.
	 */
	public MessageHandler_Base(MessageHandlerClient p_oClient, JposEntry p_oJposEntry) throws JposException
	{
		__m_nTerminalModel = 0;
		__m_nTerminalVendorID = 2816;
		__m_nTerminalProductID = 0;
		__m_bOnGuardEnabled = false;
		__m_bMacEnabled = false;
		__m_bCodeSignEnabled = false;
		__m_oClient = p_oClient;
		__m_JposEntry = p_oJposEntry;
		m_nPortNumber = 0;
		m_sIPAddress = null;
		__m_nAppVersion = 0;
		__m_nBuildNumber = 0;
		m_nConnectionType = 0;
		m_nTimeout = 3000;
		m_nSaveTimeOut = m_nTimeout;
		__m_bEnablePing = true;

		// if the properties file indicates logging information, then we set it up.
		if (p_oJposEntry.hasPropertyWithName("configlog")) {
			String sConfigFile = (String) p_oJposEntry.getPropertyValue("configlog");
			// Set up Log4J
			try {
				// DOMConfigurator reads an XML Log4J configuration from the given path; any
				// failure loading it is reported as JPOS_E_FAILURE.
				DOMConfigurator.configure(sConfigFile);
			}
			catch (Exception e) {
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE,
					"Could not set up Log4J Configuration", e);
			}
		}

//		 set the time-out value to either the default, or the value specified
//		 in the properties file
		if (__m_JposEntry.hasPropertyWithName("timeOut2")) {
			// The property value must be an Integer object, since any other type fails this cast.
			int value = (Integer) __m_JposEntry.getPropertyValue("timeOut2");
			m_nTimeout = value;
		}

		// Each tag is tested with lastIndexOf as a contains check, in the listed order, so the
		// first tag found anywhere in productName decides the code. For example, a name containing
		// the fifth tag maps to 2250, and a name matching none leaves 0.
		String deviceName = (String) __m_JposEntry.getPropertyValue("productName");
		if (deviceName.lastIndexOf("iSC350") != -1) {
			__m_nTerminalModel = 350;
		} else if (deviceName.lastIndexOf("iSC250") != -1) {
			__m_nTerminalModel = 250;
		} else if (deviceName.lastIndexOf("iSC220") != -1) {
			__m_nTerminalModel = 220;
		} else if (deviceName.lastIndexOf("iSC480") != -1) {
			__m_nTerminalModel = 480;
		} else if (deviceName.lastIndexOf("iUP250") != -1) {
			__m_nTerminalModel = 2250;
		} else if (deviceName.lastIndexOf("iPP350") != -1) {
			__m_nTerminalModel = 1350;
		} else if (deviceName.lastIndexOf("iPP320") != -1) {
			__m_nTerminalModel = 1320;
		} else if (deviceName.lastIndexOf("eN-Touch 1000") != -1) {
			__m_nTerminalModel = 1000;
		} else if (deviceName.lastIndexOf("Ingenico 6550") != -1) {
			__m_nTerminalModel = 6550;
		} else if (deviceName.lastIndexOf("Ingenico 6770") != -1) {
			__m_nTerminalModel = 6770;
		} else if (deviceName.lastIndexOf("Ingenico 6780") != -1) {
			__m_nTerminalModel = 6780;
		} else if (deviceName.lastIndexOf("Ingenico 6580") != -1) {
			__m_nTerminalModel = 6580;
		} else if (deviceName.lastIndexOf("Ingenico 6510") != -1) {
			__m_nTerminalModel = 6510;
		} else if (deviceName.lastIndexOf("Ingenico 3070") != -1) {
			__m_nTerminalModel = 3070;
		} else {
			__m_nTerminalModel = 0;
		}

		m_usecodeminders = false;


		// Without a deviceBus property, initParameters is never called: no stream or Ethernet
		// connection is built and the connection type stays 0.
		String sConnectionType = "RS232";

		if(__m_JposEntry.hasPropertyWithName("deviceBus"))
		{
			sConnectionType = (String) __m_JposEntry.getPropertyValue("deviceBus");
			if (s_Logger.isDebugEnabled())
        	    s_Logger.debug("deviceBus property has a value: " + sConnectionType);

			// The HID driver choice is made before initParameters because requestRNIService reads
			// m_usecodeminders when it picks the stream class.
			if(sConnectionType.equalsIgnoreCase("HID")) {
				m_usecodeminders = useCodeMindersDriver();
			}

			//set the parameters based on the connection type
			initParameters(sConnectionType);
		}
 		else
	    {
			// Construction still succeeds here, but later sends on the default serial path find
			// m_SerialConnection null and fail with JPOS_E_NOHARDWARE.
			s_Logger.warn("Property 'deviceBus' does not exist in configuration file");
		}

		s_Logger.debug("Constructor MessageHandler_Base");
	}

	/**
	 * Brings the device up in a fixed order: optional terminal download, optional external
	 * download server, surrender setting, turnaround ping, openDevice, then configureDevice. Each
	 * of the last three steps closes the port on failure and reports JPOS_E_OFFLINE for the two
	 * known read/write messages and JPOS_E_FAILURE for anything else.
	 */
	public synchronized void open() throws JposException
	{
		m_sSoftwareInfo = "";
		__m_bEnablePing = true;
		// Only the USB case acts here, and only by logging; the connection itself was built in the
		// constructor.
		switch (m_nConnectionType)
		{
			case  0 :
				//serial
				break;

			case 1:
				//USB
				s_Logger.debug("Done opening USB");
			break;

			case 2:
				//Ethernet
				break;

			default:
				break;
		}


		// The download property must be a Boolean. Surrender is switched on before download() and
		// off after it, and the base download() sends nothing and returns false.
		if(__m_JposEntry.hasPropertyWithName("download")  && (Boolean)__m_JposEntry.getPropertyValue("download"))
		{
			if (m_SerialConnection != null) {
			 	m_SerialConnection.setSurrender(true);
			}
			download();
			if (m_SerialConnection != null) {
			 	m_SerialConnection.setSurrender(false);
			}
		}

		if(__m_JposEntry.hasPropertyWithName("edownload")  && (Boolean)__m_JposEntry.getPropertyValue("edownload"))
		{
			if(__m_JposEntry.hasPropertyWithName("eserver")) {
				// The server is started only while the static flag is false, so one start serves
				// every handler until killEftServer. The fixed 10 second sleep gives the process
				// time to start before the etrigger command runs, and an interrupted sleep is only
				// logged.
				if(!eftServerRunning) {
					String eserver = (String)__m_JposEntry.getPropertyValue("eserver");
					startEftServer(eserver);
					// wait for the server process to start
					try {
						Thread.sleep(10000);
					} catch(InterruptedException ex) {
						s_Logger.warn("Eft server sleep interrupted",ex);
					}
					String etrigger = (String)__m_JposEntry.getPropertyValue("etrigger");
					startEftDownload(etrigger);
				}
			}
		}

		// Only an explicit false value acts here; a missing property or true leaves the stream's
		// surrender setting unchanged.
		if(__m_JposEntry.hasPropertyWithName("surrenderPort")  && !(Boolean)__m_JposEntry.getPropertyValue("surrenderPort"))
		{
			if (m_SerialConnection != null) {
				m_SerialConnection.setSurrender(false);
			}
		}


		try
		{
			s_Logger.debug("Sending a message turnaround test 0x71");
			// The turnaround test runs before openDevice, so an unreachable terminal is detected
			// and the port closed before any device setup is attempted.
			this.pingPort();
		}
		catch(JposException e)
		{
			s_Logger.fatal("Caught Exception message turnaround test 0x71. ", e);
			try
			{
				s_Logger.debug("Attempt to close the Port");
				// Closing is best effort: its own failure is only logged, so the original ping
				// error is the one reported.
				this.close();
			}
			catch(Exception ex)
			{
				s_Logger.debug("Closing the Port failed. " + ex.getMessage());
			}

			// Only these two exact messages, compared case-insensitively, become JPOS_E_OFFLINE;
			// any other message becomes JPOS_E_FAILURE with a prefix added.
			if (e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
					e.getMessage().equalsIgnoreCase("Could not write message to port"))
				IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
			else
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send a message turnaround test 0x71. " + e.getMessage(), e);
		}

		try
		{
			s_Logger.debug("Calling openDevice");
			// Failure handling matches the ping: close the port, then map the message to offline
			// or failure.
			openDevice();
		}
		catch(JposException e)
		{
			s_Logger.fatal("Caught JposException at openDevice. " + e);
			try
			{
				s_Logger.debug("Attempt to close the Port");
				this.close();
			}
			catch(Exception ex)
			{
				s_Logger.debug("Closing the Port failed. " + ex.getMessage());
			}

			if (e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
					e.getMessage().equalsIgnoreCase("Could not write message to port"))
				IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
			else
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not open device. " + e.getMessage(), e);
		}

		try
		{
			s_Logger.debug("Calling configureDevice");
			configureDevice();
		}
		catch(JposException e)
		{
			s_Logger.fatal("Caught JposException at configure device", e);
			try
			{
				s_Logger.debug("Attempt to close the Port");
				this.close();
			}
			catch(Exception ex)
			{
				s_Logger.debug("Closing the Port failed. " + ex.getMessage());
			}

			if (e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
					e.getMessage().equalsIgnoreCase("Could not write message to port"))
				IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
			else
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not configure device" + e.getMessage(), e);
		}

	}

	/**
	 * Passes for any nonzero product ID. The model code is not compared, only printed in the
	 * message.
	 */
	public synchronized void validateVendorIDProductID() throws JposException
	{
		IngenicoUtility.throwIfCondition(
				__m_nTerminalProductID == 0,
				JPOS_E_FAILURE,
				"Product ID : " + __m_nTerminalProductID + " does not match terminal model: " + __m_nTerminalModel);
	}

	/**
	 * open() resets this string to empty before the device is opened.
	 */
	public synchronized String getDeviceInfo() throws JposException
	{
		return m_sSoftwareInfo;
	}


	public synchronized int getConnectionType() throws JposException
	{
		return m_nConnectionType;
	}


	/**
	 * Creates the map on the first call and returns the same live instance afterwards, so entries
	 * added by one caller are seen by later callers.
	 */
	public synchronized SortedMap<String, String> getDeviceInfoMap() {
    	if (__m_oSoftwareInfoMap == null)
    		__m_oSoftwareInfoMap = new TreeMap<String, String>();

        return (__m_oSoftwareInfoMap);
      }



    public synchronized int getAppVer ()
    {
		return (__m_nAppVersion);
    }

    public synchronized int getBuildNumber ()
    {
		return (__m_nBuildNumber);
    }

    public synchronized boolean getMockUpModel ()
    {
		return false;
    }

    /**
     * Fixed value of 10240; nothing in this class checks packet sizes against it.
     */
    public synchronized int getMaxPacketLength() {
    	return 10240;
    }
	 /**
	  * Initializes the connection type and port
	  */
	private synchronized void initParameters(String p_sConnectionType) throws JposException {
	     // RS232, HID and USB all call initSerialParameters before requestRNIService, because the
	     // latter reads the port name from m_SerialParameters.
	     if (p_sConnectionType.equalsIgnoreCase("RS232")) {
	         s_Logger.debug(String.format("Connection type: %s", p_sConnectionType.toUpperCase()) + " - Default");
	         m_nConnectionType = 0;
	         initSerialParameters();
	         requestRNIService("SerialPort");
	         // Registering this handler as a listener makes device attach and detach events arrive
	         // at deviceStatusChanged, which forwards them to the client.
	         m_SerialConnection.addDeviceStatusListener(this);
	         m_SerialConnection.setClient(__m_oClient);
	     }
	     else if (p_sConnectionType.equalsIgnoreCase("HID")) {
	         s_Logger.debug(String.format("Connection type: %s", p_sConnectionType.toUpperCase()));
	         m_nConnectionType = 1;

	         initSerialParameters();
	         requestRNIService("usbhid");
	         m_SerialConnection.addDeviceStatusListener(this);
	         m_SerialConnection.setClient(__m_oClient);
	     }
	     else if (p_sConnectionType.equalsIgnoreCase("USB")) {
             s_Logger.debug(String.format("Connection type: %s", p_sConnectionType.toUpperCase()));
             m_nConnectionType = 1;
         	 initSerialParameters();
         	 requestRNIService("usbhid");
        	 m_SerialConnection.addDeviceStatusListener(this);
        	 m_SerialConnection.setClient(__m_oClient);
	     }
	     else if (p_sConnectionType.equalsIgnoreCase("Ethernet")) {
         s_Logger.debug(String.format("Connection type: %s", p_sConnectionType.toUpperCase()));
         m_nConnectionType = 2;
         initEthernetParameters();

         // Ethernet creates no stream, so m_SerialConnection stays null for this connection type.
         m_EthernetConnection.addDeviceStatusListener(this);
         m_EthernetConnection.setClient(__m_oClient);
	     }
	     else {
	         // Any other deviceBus value, such as a misspelling, is rejected with JPOS_E_FAILURE.
	         s_Logger.fatal("Connection type not specified: deviceBus property has invalid value. " +
	                 String.format("Connection type: %s", p_sConnectionType.toUpperCase()));
	         IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE,
	                 "deviceBus property has invalid value " + p_sConnectionType);
	     }
	}

	 /**
	  * Initializes Serial Parameters
	  */
	 private synchronized void initSerialParameters() throws JposException {
	 		// Builds CommParameters from the port name, the baudRate, dataBits, stopBits and
	 		// parity properties and the current timeout, then registers them with CommManager for
	 		// the client. The portName property is mandatory for serial; for USB it is optional,
	 		// but when present it must contain HID.
	 		m_SerialParameters = null;

			String sport = null; //Value from the properties file

			//get port name
			if(m_nConnectionType == 0)
			{
				// A JposException raised inside this try is caught by the catch below and replaced
				// with the port-name error, which carries the inner message.
				try
				{
					if(__m_JposEntry.hasPropertyWithName("portName"))
						sport = (String)__m_JposEntry.getPropertyValue("portName");
					else
					{
						s_Logger.fatal("No Port Name specified.");
						IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No system port available for portName property described in config file.\n\t: Port does not exist: " + (String)__m_JposEntry.getPropertyValue("portName"));
					}

					if (sport == null)
					{
						s_Logger.debug("Port name is null");
						IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting port name.  No system port available");
					}

					s_Logger.debug("Using port: " + sport);
				}
				catch(Exception ep)
				{
					s_Logger.fatal("Caught Exception. Could not get system port.", ep);
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting port name in initSerialPort()\nOrigin msg\t: " + ep.getMessage(), ep);
				}
			}
			else if(m_nConnectionType == 1)
			{
				if(__m_JposEntry.hasPropertyWithName("portName"))
				{
					try
					{
						sport = (String)__m_JposEntry.getPropertyValue("portName");
						if (s_Logger.isDebugEnabled())
						{
							s_Logger.debug("Port name specified in config");
							s_Logger.debug(sport);
						}

						// The check is case-sensitive, so a portName such as hid1 is rejected.
						if(sport.lastIndexOf("HID") == -1)
						{
							s_Logger.debug("Port name is not valid");
							IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No USB HID system port available");
						}
					}
					catch(Exception ep)
					{
						s_Logger.fatal("Caught Exception. Could not get system USB HID port.", ep);
						IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting usb hid port name in initSerialPort()\nOrigin msg\t: " + ep.getMessage(), ep);
					}

				}
				else
				{
					// With no portName, sport stays null and is passed to CommParameters as the
					// port name.
					s_Logger.debug("No port described in config file");
				}
			}

			try
			{
				// The four serial properties are cast to String, so a value of another type fails
				// here and is reported as JPOS_E_FAILURE.
				m_SerialParameters = new CommParameters(sport,
					(String)__m_JposEntry.getPropertyValue("baudRate"),
				 	(String)__m_JposEntry.getPropertyValue("dataBits"),
				 	(String)__m_JposEntry.getPropertyValue("stopBits"),
				 	(String)__m_JposEntry.getPropertyValue("parity"),
				 	m_nTimeout);

			}
			catch(Exception e)
			{
				s_Logger.fatal("Caught Exception. Could not initialize serial parameters", e);
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error in initSerialPort()", e);
		   	}



		   	CommManager.addRS232Parms(__m_oClient, m_SerialParameters);
	 }


	 /**
	  * Initializes Ethernet Parameters
	  */
	private synchronized void initEthernetParameters() throws JposException {
        // Both port and ipaddress must exist; port must be an Integer and ipaddress a String.
        if (!__m_JposEntry.hasPropertyWithName("port") || !__m_JposEntry.hasPropertyWithName("ipaddress"))
        {
	        s_Logger.fatal("No port/ipaddress specified in configuration");
	        IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No port/ipadm_nPorts specified");
        }

      	String sIPAddress = "";

     	int nPort = 0;

     	// The connection is created only once per handler; a second call keeps the existing
     	// connection and does not reread the properties.
     	if(null==m_EthernetConnection)
     	{

            nPort = ((Integer) __m_JposEntry.getPropertyValue("port")).intValue();

	        sIPAddress = (String)__m_JposEntry.getPropertyValue("ipaddress");

			m_nPortNumber = nPort;
			m_sIPAddress = sIPAddress;

			try
			{
				// NetManager supplies the connection for this address, port and client, and the
				// same triple is used for every later lookup in sends, timeout changes and close.
				m_EthernetConnection = (EthernetConnect)NetManager.getEthernetConnect(sIPAddress, nPort, __m_oClient);
			}
			catch(Exception e)
			{
				s_Logger.fatal("Caught JposException when getting EthernetConnection", e);
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "", e);
			}
        }
	}

	/**
	 * Requests an RNI service, serial port or USB HID port
	 */
	private synchronized void requestRNIService(String p_sPortType) throws JposException {
		// A null port type is rejected with JPOS_E_ILLEGAL before any stream is touched.
		if (p_sPortType == null) {
		    	s_Logger.fatal("Port type is null");
		    	IngenicoUtility.throwIfCondition(true, JPOS_E_ILLEGAL, "Malformed RNIService request");
		}

		// Only the exact strings SerialPort and usbhid pass, and the accepted string later becomes
		// the first constructor argument of the reflected stream class.
		if (!p_sPortType.equals("SerialPort") && !p_sPortType.equals("usbhid")) {
				s_Logger.fatal("Port type is not SerialPort");
		   	IngenicoUtility.throwIfCondition(true, JPOS_E_ILLEGAL, "Port type not supported");
		}

		// implementation type; 0 creates the stream class by reflection
		int nImpl = 0;

		try
		{
			DeviceStreamIfc oRs232Connect = null;
			String portName = m_SerialParameters.getPortName();
			if (s_Logger.isDebugEnabled())
				s_Logger.debug("port name: " + portName);
			// A stream already registered in CommManager for this port name is reused, so handlers
			// opened on the same port share one stream object.
			if(!CommManager.isRS232ConnectEmpty() && CommManager.getRS232Connect(portName) != null) {
				try {
					m_SerialConnection = (DeviceStreamIfc) CommManager.getRS232Connect(portName);
				} catch (Exception e) {
					s_Logger.fatal("Could not get SerialPort", e);
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "", e);
				}
			} else switch (nImpl) {
				case 1:
				{
					try
					{
						s_Logger.debug("Implementation type: Rs232Connect_Ibm4690");
						oRs232Connect = new Rs232Connect_Ibm4690();
						m_SerialConnection = oRs232Connect;
						CommManager.addRS232Connect(portName, oRs232Connect);
						return;
					}
					catch(Exception e)
					{
						s_Logger.fatal("Could not get SerialPort", e);
					}
				}
				break;
				case 2:
				{
					try
					{
						s_Logger.debug("Implementation type: Rs232Connect_IbmLinux");
						oRs232Connect = new Rs232Connect_IbmLinux();
						m_SerialConnection = oRs232Connect;
						CommManager.addRS232Connect(portName, oRs232Connect);
						return;
					}
					catch(Exception e)
					{
						s_Logger.fatal("Could not get SerialPort", e);
					}
				}
				break;
				case 3:
				{
					try
					{
						s_Logger.debug("Implementation type: Rs232Connect_I6k");
						oRs232Connect = new Rs232Connect_I6k();
						m_SerialConnection = oRs232Connect;
						CommManager.addRS232Connect(portName, oRs232Connect);
						return;
					}
					catch(Exception e)
					{
						s_Logger.fatal("Could not get SerialPort", e);
					}
				}
				break;
				case 4:
				{
					try
					{
						s_Logger.debug("Implementation type: Rs232Connect_Default");
						oRs232Connect = new Rs232Connect_Default();
						m_SerialConnection = oRs232Connect;
						CommManager.addRS232Connect(portName, oRs232Connect);
						return;
					}
					catch(Exception e)
					{
						s_Logger.fatal("Could not get SerialPort", e);
					}
				}
				break;
				// The default label falls through into case 0, so any unlisted implementation
				// value also takes the reflection path.
				default:
				{
					s_Logger.debug("Unknown value for impl property. Use default");
				}
				case 0: {
					try {
						s_Logger.debug("Implementation type: Rs232Connection");
						oRs232Connect = null;
						Class oDriverClass;
						Class[] oConstructorParamTypes = { String.class, Object.class };
						Constructor oConstructor;
						Object[] oConstructorParams;
						// The class is chosen in this order: an explicit commClass property wins,
						// then the alternate HID stream when the type is USB/HID and
						// m_usecodeminders is set, otherwise DeviceStream. Every candidate needs a
						// public constructor taking (String, Object).
						if(__m_JposEntry.hasPropertyWithName("commClass")) {
							String commclass = (String)__m_JposEntry.getPropertyValue("commClass");
							oDriverClass = Class.forName(commclass);
							s_Logger.debug("create comm class: " + commclass);
						} else if(m_nConnectionType == 1 && m_usecodeminders) {
               oDriverClass = Class.forName("com.alnolix.comm.USBHIDDeviceStream");
               s_Logger.debug("create comm class: USBHIDDeviceStream");
						} else {
							oDriverClass = Class.forName("com.alnolix.comm.DeviceStream");
							s_Logger.debug("create comm class: DeviceStream");
						}
						oConstructor = oDriverClass.getConstructor(oConstructorParamTypes);
						oConstructorParams = new Object[2];
						oConstructorParams[0] = (Object) p_sPortType;
						oConstructorParams[1] = (Object) __m_oClient;
						// The new stream is stored in CommManager under the port name, so the
						// reuse check above finds it on the next request for that port.
						oRs232Connect = (DeviceStreamIfc) oConstructor.newInstance(oConstructorParams);
						m_SerialConnection = oRs232Connect;
						CommManager.addRS232Connect(portName, oRs232Connect);
					} catch (Exception e) {
						s_Logger.fatal("Could not get SerialPort", e);
						IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not get SerialConnection", e);
					}
					break;
				}
			}
		} // try
		catch(JposException je) {
		    	// A JposException from inside the switch is logged and rethrown unchanged; any
		    	// other exception becomes JPOS_E_FAILURE.
		    	s_Logger.fatal("Could not get SerialPort", je);
		    	throw(je);
		  	}
		catch(Exception e)
		{
			s_Logger.fatal("Could not get SerialPort", e);
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not get SerialConnection", e);
		}// try catch serial
	}


	 /**
	 * Pauses the ping thread
	 */
	public synchronized void pausePing() {
		// Clears the ping flag. For Ethernet it also looks up the shared connection in NetManager,
		// and a lookup failure is only logged.
		__m_bEnablePing = false;

		switch (m_nConnectionType)
		{
			case 2:
				//Ethernet
				EthernetConnect oEthernetConnect = null;

				try
		        {
		        	oEthernetConnect = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
		        }
		        catch(Exception e)
		        {
		        	s_Logger.fatal("Caught Exception while pausePing(). " + e.getMessage(), e);
		        }
		     	break;
	     }
   }

   /**
    * Resumes the ping thread
    */
    public synchronized void resumePing() {
		// Sets the ping flag back to true, as open() also does; Ethernet repeats the same
		// NetManager lookup with the same logging.
		__m_bEnablePing = true;

		switch (m_nConnectionType)
		{
			case 2:
				//Ethernet
				EthernetConnect oEthernetConnect = null;

				try
		        {
		        	oEthernetConnect = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
		        }
		        catch(Exception e)
		        {
		        	s_Logger.fatal("Caught Exception while pausePing(). " + e.getMessage(), e);
		        }
		     	break;
	     }
   }


	/**
	 * Sends an already framed packet and returns the device reply. It refuses null packets, and
	 * refuses every send while the terminal-activated flag is set. Ethernet goes through the
	 * NetManager connection and every other type through m_SerialConnection, with transport
	 * failures translated into JPOS error codes.
	 */
	public synchronized byte[] sendMyMsg(byte [] p_bPacket, int p_nPacketLen) throws JposException
	   {
			byte [] apResult = null;


			if (p_bPacket == null)
			{
				s_Logger.fatal("Message is null");

				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Packet can not be null");
			}


			if (getTerminalActivated())
			{
				// This refusal uses JPOS_E_OFFLINE with extended code 12.
				throw new JposException(JPOS_E_OFFLINE, 12, "Device is rebooting");
			}


			switch (m_nConnectionType)
			{
				case 2: //Ethernet
				{
					EthernetConnect oEthernetConnect = null;

					try
		        	{
			        	oEthernetConnect = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
			            apResult = oEthernetConnect.sendEMsg(p_bPacket, p_nPacketLen, true);
			        }
			        catch(JposException je)
			        {
			        	// A JposException from the connection keeps its message but is always
			        	// reported as JPOS_E_OFFLINE.
			        	IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, je.getMessage(), je);
			        }
			        catch(Exception e)
			        {
					   // Any other failure removes the connection from NetManager before the error
					   // is mapped to offline or failure.
					   NetManager.removeEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient, true, s_Logger);
			        	s_Logger.fatal("Caught Exception while sending message to device", e);
			        	if (e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
			        		e.getMessage().equalsIgnoreCase("Could not write message to port"))
						IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
			        	else
			        	   IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not communicate with device" + e.getMessage(), e);
					}

		     		break;
				}

				default: //serial, USB
				{
					// A null stream means no serial or USB connection was built, for example when
					// deviceBus was missing.
					if (m_SerialConnection == null)
					{
			 			s_Logger.fatal("Serial port is NULL");

			 			IngenicoUtility.throwIfCondition(true, JPOS_E_NOHARDWARE, "No Port Available");
					}

					try
					{
			            apResult = m_SerialConnection.sendMsg(__m_oClient, p_bPacket, p_nPacketLen);
			        }
				     catch(Exception e)
				     {
				      	 s_Logger.fatal("Caught Exception while sending message to device", e);
				      	 // Mapping by exact message: a write failure becomes JPOS_E_OFFLINE with
				      	 // 10, a detached device JPOS_E_OFFLINE with 11, a read failure or read
				      	 // timeout JPOS_E_TIMEOUT with 10, and anything else JPOS_E_FAILURE.
				      	 if (e.getMessage().equalsIgnoreCase("Could not write message to port"))
							IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, 10, e.getMessage(), e);
						 else if (e.getMessage().equalsIgnoreCase("Device is detached"))
							IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, 11, e.getMessage(), e);
					 	 else if (e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
					 		  e.getMessage().equalsIgnoreCase("Timeout On Read Data"))
							IngenicoUtility.throwIfCondition(true, JPOS_E_TIMEOUT, 10, e.getMessage(), e);
				     		else
				      			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not communicate with device" + e.getMessage(), e);
				     	}// catch exception
					break;
			  		}
	     	}	//switch

			return apResult;
		}

	/**
	 * Frames a command byte and an optional payload, then sends the frame through sendMyMsg.
	 * Payloads under 250 bytes use the short frame: 5, total length, command, data, CRC. Larger
	 * payloads use the long frame, with a zero marker and a two-byte little-endian total length.
	 * For example, a 10-byte payload gives a 14-byte frame with 14 in byte 1 and the CRC in byte
	 * 13.
	 */
	public synchronized byte[] sendRcvMsg(byte p_bSendMessage, byte [] p_bPacket, int p_nPacketLen) throws JposException
	{
		byte [] databuf;

		// A null packet is allowed when the length is 0, which gives a 4-byte frame of 5, 4, the
		// command and the CRC.
		if (p_bPacket == null && p_nPacketLen > 0)
		{
			s_Logger.fatal("Message is NULL");

			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Packet can not be null");
		}

		int nOffset_Tmp = 0;

		databuf = null;
		// At 249 payload bytes the short total is 253, which still fits the single length byte;
		// from 250 bytes upward the long form is used.
		if (p_nPacketLen < 250)
		{
	 		databuf = new byte[(1 + 1 + 1 + 1 + p_nPacketLen)];
 			databuf[nOffset_Tmp++] = 5;
	 		databuf[nOffset_Tmp++] = (byte)(1 + 1 + 1 + 1 + p_nPacketLen);
		}
		else
		{
	 		databuf = new byte[(1 + 1 + 2 + 1 + p_nPacketLen + 1)];
	 		databuf[nOffset_Tmp++] = 5;
	 		databuf[nOffset_Tmp++] = 0;
	 		// Addition binds tighter than & and >>, so these lines split the whole total into low
	 		// and high bytes: a 300-byte payload gives a total of 306, so the low byte is 50 and
	 		// the high byte is 1.
	 		databuf[nOffset_Tmp++] = (byte)(1 + 1 + 2 + 1 + p_nPacketLen + 1 & 0xFF);
			databuf[nOffset_Tmp++] = (byte)(1 + 1 + 2 + 1 + p_nPacketLen + 1 >> 8);
		}

		databuf[nOffset_Tmp++] = p_bSendMessage;
		if (p_nPacketLen > 0)
		{
			try
			{
				// Copy failures, such as a packet shorter than p_nPacketLen, are reported as
				// JPOS_E_FAILURE.
				System.arraycopy(p_bPacket, 0, databuf, nOffset_Tmp, p_nPacketLen);
			}
			catch(Exception e)
			{
				s_Logger.fatal("Could not copy array", e);

				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send long message", e);
			}
		}

		// calculate CRC
		//IF adding more places in the array for something, then make sure to change this value
		databuf[databuf.length - 1] = IngenicoUtility.calcCRC(databuf, databuf.length - 1);

		return sendMyMsg(databuf, databuf.length);
	}


	/* Sends a message as a long packet with a 2 byte length:
     * LongPacket = 0x05 + 0x00 + LEN_LO + LEN_HI + MSG + DATA + CRC
     */
	public synchronized byte[] sendLongMsg(byte msg, byte[] data, int datalen) throws JposException
    {
    	// Always uses the long frame, even for small payloads: for datalen 3 the frame is 9 bytes,
    	// with 9 in byte 2 and 0 in byte 3.
    	int nOffset_Tmp = 0;
     	byte [] msgbuf = new byte[(1 + 1 + 2 + 1 + datalen + 1)];

	    msgbuf[nOffset_Tmp++] = 5;
	    msgbuf[nOffset_Tmp++] = 0;
	 	msgbuf[nOffset_Tmp++] = (byte)(1 + 1 + 2 + 1 + datalen + 1 & 0xFF);
	    msgbuf[nOffset_Tmp++] = (byte)(1 + 1 + 2 + 1 + datalen + 1 >> 8);
	 	msgbuf[nOffset_Tmp++] = msg;

	 	try
		{
			// A null data array, or a datalen beyond the array's length, fails the copy and is
			// reported as JPOS_E_FAILURE.
			System.arraycopy(data, 0, msgbuf, nOffset_Tmp, datalen);
		}
		catch(Exception e)
		{
			s_Logger.fatal("Could not copy array", e);

			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send long message", e);
 		}

 		//calculate CRC
 		msgbuf[msgbuf.length - 1] = IngenicoUtility.calcCRC(msgbuf, msgbuf.length - 1);

 		return sendMyMsg(msgbuf, msgbuf.length);
    }


   /**
    * Closes the down the port
    */
   public synchronized void close() throws JposException
   {
      // The cases fall through: default and USB continue into the serial case, so every
      // non-Ethernet type closes m_SerialConnection. Model 3070 skips the actual close in both
      // branches.
      switch (m_nConnectionType)
      {
			default:
				s_Logger.debug("case close default?");
			case  1 :	//usb
				s_Logger.debug("case close usb");
			case  0 :
   				//serial
   				try {
						// A CommException from closing becomes JPOS_E_FAILURE carrying its
						// message.
						if(__m_nTerminalModel != 3070)
							m_SerialConnection.closeConnection(true);
   	         }
   			    catch(CommException ce)
   			    { IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, ce.getMessage(), ce); }
   			    break;
   			case  2 :
   			 	// Ethernet close removes the NetManager entry and clears the address, port and
   			 	// connection field.
   			 	if (__m_nTerminalModel != 3070 && m_EthernetConnection != null) {
					NetManager.removeEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient, true, s_Logger);
					m_nPortNumber = 0;
					m_sIPAddress = null;
					m_EthernetConnection = null;
			   		}
			   	// ethernet
			   	s_Logger.debug("case close ethernet");
   				break;
   }
}

   public synchronized void setTimeOut(int nVal)
   {
		// The value is stored first, so it is kept even if applying it fails. The default case
		// falls into the serial case, and Ethernet applies the value through the NetManager
		// connection, where failures are only logged.
		m_nTimeout = nVal;
		s_Logger.debug("set timeout to: " + m_nTimeout);

		switch (m_nConnectionType) {
			default:
				s_Logger.debug("case close default?");
			case  0 :
			case  1 :
				s_Logger.debug("case setTimeOut RS232");
				m_SerialConnection.setTimeOut(m_nTimeout);
   				break;
			case  2:
				// ethernet
				s_Logger.debug("case setTimeOut ethernet");
				EthernetConnect oEthernetConnect = null;
		        try
		        {
			       	oEthernetConnect = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
			       	oEthernetConnect.setTimeOut(m_nTimeout);
			     }
		   	    catch(Exception e)
		      	 { s_Logger.error("Caught Exception setting timeout. " + e.getMessage(), e); }
   			 break;
   	 }
   }

    /**
    * Reset the timeout to default value or timeOut2 value if specified
    */
   public synchronized void resetTimeOut()
   {
		// Recomputes the timeout the way the constructor does, 3000 unless timeOut2 is set, then
		// pushes it to the active connection.
		m_nTimeout = 3000;

		//Set it to the value specified in the properties file, if present
		if(__m_JposEntry.hasPropertyWithName("timeOut2"))
		{
			int value = (Integer)__m_JposEntry.getPropertyValue("timeOut2");
			m_nTimeout = value;
		}

		s_Logger.debug("reset timeout to: " + m_nTimeout);

		switch (m_nConnectionType) {
			default:
				s_Logger.debug("case close default?");
			case  0 :
			case  1 :
				s_Logger.debug("case resetTimeOut RS232");
				m_SerialConnection.setTimeOut(m_nTimeout);
   				break;
			case  2:
				// ethernet
				s_Logger.debug("case resetTimeOut ethernet");
	            EthernetConnect oEthernetConnect = null;
		        try
		        {
			       	oEthernetConnect = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
			       	oEthernetConnect.setTimeOut(m_nTimeout);
			    }
		   	    catch(Exception e)
		      	 { s_Logger.error("Caught Exception resetting timeout. " + e.getMessage(), e); }
   			 break;
   	 	}
   }

    public synchronized int getTimeOut()
   {
		// Serial and USB report the stream's own value; Ethernet and any other type return 3000,
		// not m_nTimeout.
		int n = 3000;

		switch (m_nConnectionType) {
			case  0 :
			case  1 :
				n = m_SerialConnection.getTimeOut();
				break;
			default:
				break;
		}

		return n;
   }

   public synchronized void clearTerminalScreen() throws JposException
	{
		try
		{
			// Sends the clear command up to twice and stops early when byte 3 of the reply is 0. A
			// second nonzero reply ends the loop without an error.
			for(int j = 0; j<2; j++)
			{
				//clear the terminal
				byte[] returnmsg = sendMyMsg(Interface5992Const.I92_MSG_X31, Interface5992Const.I92_MSG_X31.length);
				s_Logger.info("DEBUG:MessageHandler_Baseln720 Returned from sending message");


				// Only the one-byte length of the short frame is read. The CRC over the first
				// packetlen - 1 bytes is compared with the byte at packetlen - 1; for a 6-byte
				// reply, the CRC of bytes 0 to 4 is checked against byte 5.
				int packetlen = returnmsg[1] & 0xFF;
				//			 check for CRC
				if (IngenicoUtility.calcCRC(returnmsg, packetlen-
						1) != returnmsg[packetlen - 1]) {
					s_Logger.info("DEBUG:MessageHandler_Baseln723 Throwing an Exception");
					IngenicoUtility.
							throwIfCondition(true,  JPOS_E_FAILURE,
								"Invalid CRC");
 				}
				else if(returnmsg[3] == 0)
				{
					s_Logger.info("DEBUG:MessageHandler_Baseln728 Message received");
	 				// Setting j to 2 ends the loop after this pass.
	 				j = 2;
	 			}
			}

		}
		catch(JposException ep)
		{
			// Every JposException from sending or from the CRC check is rewrapped as a
			// clear-screen failure.
			s_Logger.info("DEBUG:MessageHandler_Baseln733 " + ep.getOrigException());
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not clear screen", ep);
		}
	}

   /**
    * Logs attach and detach events and forwards every status, including unlisted ones, to the
    * client.
    */
   public synchronized void deviceStatusChanged(DeviceStatusEvent p_oEvent) {
   	switch (p_oEvent.getStatus()) {

	    	case  JPOS_SUE_POWER_ONLINE:
	        //device has been attached
	        	s_Logger.warn("Device status changed: device attached.");
   				break;
 			case  JPOS_SUE_POWER_OFFLINE:
    		//device has become unattached
    			s_Logger.warn("Device status changed: device unattached.");
 				break;
 			default:
		} //switch

		 __m_oClient.deviceStatusChanged(p_oEvent.getStatus());
   } //deviceStatusChanged


    /**
     * Runs the configured command as a separate process and records it in the static fields. The
     * flag ends up true only if Runtime.exec returned without an IOException.
     */
    private static synchronized boolean startEftServer(String command) {
	    eftServerRunning = false;
	    try {
		    eftServerProcess = Runtime.getRuntime().exec(command);
		    eftServerRunning = true;
	    } catch (IOException ioe) {
	        eftServerRunning = false;
	        ioe.printStackTrace();
	    }
       return(eftServerRunning);
    }

    /**
     * Destroys the server process and clears the flag, so a later open() with edownload starts the
     * server again; the method always returns false.
     */
    public static boolean killEftServer() {
 	    eftServerProcess.destroy();
 	    eftServerRunning = false;
   	    return(false);
    }

    /**
     * Runs the trigger command only while the server flag is set. The result is true whenever the
     * flag was set on entry, even if exec failed; in that case the flag is cleared, so later calls
     * return false.
     */
    public static boolean startEftDownload(String command) {
        boolean status = false;
        if (eftServerRunning) {
      	    try {
                 sendProcess = Runtime.getRuntime().exec(command);
      	    } catch (IOException ioe) {
              eftServerRunning = false;
              ioe.printStackTrace();
             }
           status = true;
        }
        return(status);
    }
	public int getTerminalModel() throws JposException  {
		return __m_nTerminalModel;
	}
	public boolean  onGuardEnabled() throws JposException {
		return __m_bOnGuardEnabled;
		
	}
	public boolean  codeMacEnabled() throws JposException {
		return __m_bMacEnabled;
		
	}
	public boolean codeSignEnabled() throws JposException {
		return __m_bCodeSignEnabled;
		
	}
	/**
	 * The base implementation sends nothing and returns false; open() calls it when the download
	 * property is true.
	 */
	public boolean download() throws JposException {
		return false;
	}
	
	/**
	 * Only stored here; getSaveTimeOut is the only reader in this class.
	 */
	public void setSaveTimeOut(int nSaveTimeOut) {
		 m_nSaveTimeOut = nSaveTimeOut;
	}
	public int getSaveTimeOut() {
			return m_nSaveTimeOut;
	}
	
	/**
	 * Raw data of the last reply to the last-error command, as set by getLastError. It is null
	 * when that reply carried no data or was an error status.
	 */
	public byte[] getBytesGetLastError() {
		return __m_bGetLastError;
	}	
	public void setBytesGetLastError(byte[] bGetLastError) {
		__m_bGetLastError = bGetLastError;
	}

	public String getStringGetLastError() {
		return __m_sGetLastError;
	}	
	public void setStringGetLastError(String sGetLastError) {
		__m_sGetLastError = sGetLastError;
	}

	public String getStringGetLastErrorCode() {
		return __m_sGetLastErrorCode;
	}
	public void setStringGetLastErrorCode(String sGetLastErrorCode) {
		__m_sGetLastErrorCode = sGetLastErrorCode;
	}

	public String getStringGetLastErrorDescription() {
		 return __m_sGetLastErrorDescription;
	}
	public void setStringGetLastErrorDescription(String sGetLastErrorDescription) {
		__m_sGetLastErrorDescription = sGetLastErrorDescription;
	}

	public void resetCommunication(int resetType) throws JposException {

		// Serial and USB pass the reset type to the stream and turn a CommException into
		// JPOS_E_FAILURE; Ethernet only logs and leaves the connection untouched.
		switch (m_nConnectionType) {
			case  0 :
			case  1 :
				if (m_SerialConnection == null)
				{
			 		s_Logger.fatal("Serial port is NULL");
			 		IngenicoUtility.throwIfCondition(true, JPOS_E_NOHARDWARE, "No Port Available");
				}
				try {
					m_SerialConnection.reSetComm(resetType);
				} catch (CommException e) {
					s_Logger.fatal("Cannot reset port: " + e);
					throw new JposException(JPOS_E_FAILURE, e.getMessage());
				}
				break;
			case  2 :
				// Ethernet
				s_Logger.warn("try to reset ethernet");
				break;
			default:
				break;
		} // switch
	} // resetCommunication(int resetType)

	// Return last error, if there was an error
	public static synchronized UIAMessageMapper getLastError(final MessageHandler messageHandler, final Logger s_Logger) throws JposException
	{
		// Static, so it can run on any MessageHandler. It clears the four stored last-error
		// fields, sends the last-error command and checks the CRC. Response 0 stores the data,
		// code and description; response -16 leaves the fields empty and returns the mapper; any
		// other response throws JPOS_E_FAILURE.
		byte[] bMessageReceive = null;

		UIAMessageMapper   oUIAMessageMapper = null;

		try
		{
    		messageHandler.setBytesGetLastError(null);

			messageHandler.setStringGetLastError("");

			messageHandler.setStringGetLastErrorCode("");

			messageHandler.setStringGetLastErrorDescription("");

    		bMessageReceive = messageHandler.sendMyMsg(IngenicoConst.ING_CMD_X81, IngenicoConst.ING_CMD_X81.length);

		    oUIAMessageMapper = UIAMessageMapper.parseUIAPacket(bMessageReceive);

		    // The CRC covers the first packet length minus one bytes and is compared with the byte
		    // at that position. A mismatch throws JPOS_E_FAILURE before the response code is
		    // examined.
		    if (IngenicoUtility.calcCRC(bMessageReceive, oUIAMessageMapper.getPacketLength() - 1) != bMessageReceive[oUIAMessageMapper.getPacketLength() - 1])
		    {
					// Each message in this method is logged once, at the first enabled level among
					// debug, info and trace, otherwise at warn.
					if (s_Logger.isDebugEnabled())
					{
						s_Logger.debug("MessageHandler. In-valid CRC on Got LastError Data");
					}
					else if (s_Logger.isInfoEnabled())
					{
						s_Logger.info("MessageHandler. In-valid CRC on Got LastError Data");
					}
					else if (s_Logger.isTraceEnabled())
					{
						s_Logger.trace("MessageHandler. In-valid CRC on Got LastError Data");
					}
					else
					{
						s_Logger.warn("MessageHandler. In-valid CRC on Got LastError Data");
					}

					throw new JposException(JPOS_E_FAILURE, "MessageHandler. In-valid CRC on Got LastError Data");
		    } // if crc does not agree


			switch(oUIAMessageMapper.getResponseCode())
			{
				case -16:
				{
					if (s_Logger.isDebugEnabled())
					{
						s_Logger.debug("MessageHandler. Got LastError Data returned no data");
					}
					else if (s_Logger.isInfoEnabled())
					{
						s_Logger.info("MessageHandler. Got LastError Data returned no data");
					}
					else if (s_Logger.isTraceEnabled())
					{
						s_Logger.trace("MessageHandler. Got LastError Data returned no data");
					}
					else
					{
						s_Logger.warn("MessageHandler. Got LastError Data returned no data");
					}

				}
				break;

				case 0:
				{
					if (s_Logger.isDebugEnabled())
					{
						s_Logger.debug("MessageHandler. Got LastError Data returned some data");
					}
					else if (s_Logger.isInfoEnabled())
					{
						s_Logger.info("MessageHandler. Got LastError Data returned some data");
					}
					else if (s_Logger.isTraceEnabled())
					{
						s_Logger.trace("MessageHandler. Got LastError Data returned some data");
					}
					else
					{
						s_Logger.warn("MessageHandler. Got LastError Data returned some data");
					}


					messageHandler.setBytesGetLastError(oUIAMessageMapper.getData());

					if (messageHandler.getBytesGetLastError() != null)
					{
						// The whole data, including the two code bytes, is also kept as one string
						// decoded with the platform default charset.
						messageHandler.setStringGetLastError(new String(messageHandler.getBytesGetLastError()));
					} // if GetLastError has data

					if (messageHandler.getBytesGetLastError() != null && messageHandler.getBytesGetLastError().length > 1)
					{
						byte lowError = messageHandler.getBytesGetLastError()[0];

						byte highError = messageHandler.getBytesGetLastError()[1];

						// The first two data bytes form a little-endian code, so bytes 0x34 and
						// 0x12 give 0x1234, printed as 0x1234. The %02X format pads only to two
						// digits, so 0x05 and 0x00 print as 0x05.
						int errorCode = ((highError & 0xFF) << 8) | (lowError & 0xFF);

						messageHandler.setStringGetLastErrorCode(String.format("0x%02X", errorCode));

						// Bytes after the first two become the description; with exactly two bytes
						// the description stays empty.
						if (messageHandler.getBytesGetLastError().length > 2)
						{
							int i = 2;

							byte[] tmp = new byte[messageHandler.getBytesGetLastError().length - 2];

							for(; i < messageHandler.getBytesGetLastError().length; i++)
							{
								tmp[i - 2] = messageHandler.getBytesGetLastError()[i];
							} // loop thru error description

							messageHandler.setStringGetLastErrorDescription(new String(tmp));

							if (s_Logger.isDebugEnabled())
							{
								s_Logger.debug(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s",
										messageHandler.getStringGetLastErrorCode(), messageHandler.getStringGetLastErrorDescription()));
							}
							else if (s_Logger.isInfoEnabled())
							{
								s_Logger.info(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s",
										messageHandler.getStringGetLastErrorCode(), messageHandler.getStringGetLastErrorDescription()));
							}
							else if (s_Logger.isTraceEnabled())
							{
								s_Logger.trace(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s",
										messageHandler.getStringGetLastErrorCode(), messageHandler.getStringGetLastErrorDescription()));
							}
							else
							{
								s_Logger.warn(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s",
										messageHandler.getStringGetLastErrorCode(), messageHandler.getStringGetLastErrorDescription()));
							}
						} // if GetLastError has more data
						else
						{
							if (s_Logger.isDebugEnabled())
							{
								s_Logger.debug(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s",
										messageHandler.getStringGetLastErrorCode(), messageHandler.getStringGetLastErrorDescription()));
							}
							else if (s_Logger.isInfoEnabled())
							{
								s_Logger.info(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s",
										messageHandler.getStringGetLastErrorCode(), messageHandler.getStringGetLastErrorDescription()));
							}
							else if (s_Logger.isTraceEnabled())
							{
								s_Logger.trace(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s",
										messageHandler.getStringGetLastErrorCode(), messageHandler.getStringGetLastErrorDescription()));
							}
							else
							{
								s_Logger.warn(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s",
										messageHandler.getStringGetLastErrorCode(), messageHandler.getStringGetLastErrorDescription()));
							}
						} // else if GetLastError has no more data
					} // if GetLastError has data
					else
					{
						if (s_Logger.isDebugEnabled())
						{
							s_Logger.debug("MessageHandler. Last Error received. No Error Code and No Error Description available");
						}
						else if (s_Logger.isInfoEnabled())
						{
							s_Logger.info("MessageHandler. Last Error received. No Error Code and No Error Description available");
						}
						else if (s_Logger.isTraceEnabled())
						{
							s_Logger.trace("MessageHandler. Last Error received. No Error Code and No Error Description available");
						}
						else
						{
							s_Logger.warn("MessageHandler. Last Error received. No Error Code and No Error Description available");
						}
					} // else if GetLastError has no data
				}
				break;

				default:  // the device returned an error status

					if (s_Logger.isDebugEnabled())
					{
						s_Logger.debug(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", oUIAMessageMapper.getResponseCode()));
					}
					else if (s_Logger.isInfoEnabled())
					{
						s_Logger.info(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", oUIAMessageMapper.getResponseCode()));
					}
					else if (s_Logger.isTraceEnabled())
					{
						s_Logger.trace(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X",oUIAMessageMapper.getResponseCode()));
					}
					else
					{
						s_Logger.warn(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", oUIAMessageMapper.getResponseCode()));
					}

				throw new JposException(JPOS_E_FAILURE, String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X",oUIAMessageMapper.getResponseCode()));
			}  // switch to determine how the message should be handled
		} // try
		catch(JposException je)
		{
			// A JposException, including the CRC and status errors above, passes through
			// unchanged; any other exception is logged and reported as JPOS_E_FAILURE.
			throw je;
		} // catch jpos exception
		catch(Exception e)
		{
			if (s_Logger.isDebugEnabled())
			{
				s_Logger.debug(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
			}
			else if (s_Logger.isInfoEnabled())
			{
				s_Logger.info(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
			}
			else if (s_Logger.isTraceEnabled())
			{
				s_Logger.trace(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
			}
			else
			{
				s_Logger.warn(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
			}

			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);

		} // catch

		return(oUIAMessageMapper);

	}


	// this function figures out the use of the codeminders driver
	private synchronized boolean useCodeMindersDriver() {
	    // If the port name explicitly reads HIDX, use the CodeMinders driver
	    if ("HIDX".equalsIgnoreCase((String)__m_JposEntry.getPropertyValue("portName")))
	    {
	    		s_Logger.debug("device port is HIDX, let's use CodeMinders Driver");
					return true;
	    }

	    // If the config file explicitly has a productId, use the CodeMinders driver
	    if (__m_JposEntry.hasPropertyWithName("productId")) {

	    		s_Logger.debug("use CodeMinders Driver");
					return true;
	    }

		// Reached only when the portName is not HIDX and there is no productId property. The name
		// is lowercased, so any os.name containing win in any case takes the Windows branch.
		String os = System.getProperty("os.name").toLowerCase();
		s_Logger.debug("os.name: " + os);
		// non-Windows systems use the CodeMinders driver
		if(os.indexOf("win") >= 0)
		{
			String osArch = System.getProperty("os.arch").toLowerCase();
			s_Logger.debug("os.arch: " + osArch);
			// on Windows it should use CodeMinders driver for 64bit
			if(osArch.equalsIgnoreCase("amd64"))
			{
					return true;
			}

			// if the usbhid driver is present, CodeMinders is not used
			try {
				// Looks the class up without initializing it, only to test whether this class's
				// loader can find it.
				Class.forName("com.alnolix.comm.UsbhidDriver", false, this.getClass().getClassLoader());
				return false;
			} catch (ClassNotFoundException e) {
				return true;
			}

		}
		else
		{
			return true;
		}
	} // private synchronized boolean useCodeMindersDriver()
	
	/**
	 * Always false, and the matching setter ignores its argument.
	 */
	public boolean getTerminalResetBus()
	{
		return false;
	}
	
	public void setTerminalResetBus(boolean  __m_ResetBus)
	{
		
	}
	/**
	 * While true, sendMyMsg rejects every packet with JPOS_E_OFFLINE.
	 */
	public void setTerminalActivated(boolean nTerminalActivated)
	{
		__m_nTerminalActivated = nTerminalActivated;
	}
	
	public boolean getTerminalActivated()
	{
		return __m_nTerminalActivated;
	}

} // class
