/*
 * Implements a JavaPOS PIN pad device service for a payment terminal that it reaches through a
 * shared message handler. The standard open, claim, enable, EFT transaction and PIN entry calls
 * become terminal variable updates and framed requests. A typical session runs open, claim,
 * setDeviceEnabled(true), beginEFTTransaction, enablePINEntry and endEFTTransaction, and release
 * or close undo those steps in reverse order. The instance is also the Runnable for two threads
 * started in claim: an IO thread that polls the terminal according to the SOPollState bits, and a
 * queue thread that fires queued events to the application. Transaction state lives in inherited
 * fields shared by all of these methods, chiefly __m_bBeginEFTTransaction, __m_bPINEntryEnabled,
 * __m_sEncryptionType and __m_nCurrentKey. Prompt texts can come from a prompts XML file read from
 * the terminal and cached in m_hmPromptsMap, with configuration entries and fixed English text as
 * fallbacks.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoPINPadService113;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BasePINPadService;
import com.alnolix.jpos.services.KeyExchangeManager;
import com.alnolix.util.IngenicoUtility;
import com.alnolix.util.PromptsDOMParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;


/**
 * Both worker threads run this same object, so run() tells them apart by comparing
 * Thread.currentThread() against __m_QueueThread and __m_IOThread. Most state checks and
 * transitions rely on inherited fields and helpers from BasePINPadService.
 */
public class PINPadService
    extends BasePINPadService
    implements IngenicoPINPadService113, Interface5992Const, Runnable
{

    /**
     * Set to 0 by open and to 10 by bWaitOnPIN when a poll fails with JPOS_E_OFFLINE. No other
     * value is assigned in this class.
     */
    private int m_nErrorLocus;
    private static Logger s_Logger = Logger.getLogger(PINPadService.class);
    
    /**
     * Keyed by the lower-cased language key ("lang1", "lang2", "lang3") that
     * updateAvailablePromptsList and setPrompt look up. It stays empty until directIO commands 1
     * or 3 parse a prompts file into it. The LinkedHashMap keeps the file's order, so the language
     * list built from its keys follows that order too.
     */
    private LinkedHashMap <String, PromptsDOMParser.LangWrapper> m_hmPromptsMap;
    /**
     * One parser instance is kept for the life of the service and is handed to parseXmlData on
     * every prompts file load.
     */
    private PromptsDOMParser m_PromptsDOMParser;

    /**
     * Only records the service version and creates the empty prompt cache and parser; no terminal
     * traffic happens until open.
     */
    public PINPadService(String logicalName, JposEntry jposentry) throws JposException
    {
        super(logicalName, jposentry);
        __m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease();
        m_hmPromptsMap = new LinkedHashMap();
        m_PromptsDOMParser = new PromptsDOMParser();
    }

    /**
     * The text holds the hash code, the description and the service version on separate lines, and
     * open writes it to the debug log.
     */
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("\nHash code: ");
        stringbuffer.append(hashCode());
        stringbuffer.append("\nDevice Service Description: ");
        stringbuffer.append(__m_sDeviceServiceDescription);
        stringbuffer.append("\nDevice Service Version: ");
        stringbuffer.append(__m_nDeviceServiceVersion);
        return stringbuffer.toString();
    }
    
    /**
     * Returns the live field rather than a copy, so entries that parseXmlData adds through this
     * getter land in the cache read by setPrompt and the prompt-list builders.
     */
    public LinkedHashMap <String,PromptsDOMParser.LangWrapper> getPromptsMap() {
        return m_hmPromptsMap;
    }
    
    public PromptsDOMParser getPromptsDOMParser() {
        return m_PromptsDOMParser;
    }
    
    /**
     * The value is pushed to the terminal as PINMAXKEY before it is stored locally, so if
     * updateAppVars throws, the local property keeps its old value. No range check is made here.
     * Changing it during PIN entry is refused.
     */
    public void setMaximumPINLength(int maximumPINLength)
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(__m_bPINEntryEnabled)
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - enablePINEntry called");
        else
        {
            updateAppVars((new StringBuilder()).append("PINMAXKEY=").append(maximumPINLength).toString());
            __m_nMaximumPINLength = maximumPINLength;
            return;
        }
    }

    /**
     * Mirrors setMaximumPINLength with the PINMINKEY variable. The same ordering applies: a failed
     * terminal update leaves __m_nMinimumPINLength unchanged.
     */
    public void setMinimumPINLength(int minimumPINLength)
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(__m_bPINEntryEnabled)
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - enablePINEntry called");
        else
        {
            updateAppVars((new StringBuilder()).append("PINMINKEY=").append(minimumPINLength).toString());
            __m_nMinimumPINLength = minimumPINLength;
            return;
        }
    }

    /**
     * Asks the terminal for the read-only variable ro_PINPROMPTLIST first. Only when that lookup
     * throws does it fall back, first to the cached list and then to the prompts file. A
     * successful lookup always replaces the cached list.
     */
    public String getAvailablePromptsList()
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        try
        {
            __m_sAvailablePromptsList = getAppVarReturnValueString("ro_PINPROMPTLIST");
            return __m_sAvailablePromptsList;
        }
        catch(JposException jposexception)
        {
            s_Logger.debug("pinprompt list variable is not supported, try to parse securprompt.xml");
            // A list already built from an earlier file load is reused, so the file is fetched at
            // most once while the list stays non-empty.
            if(__m_sAvailablePromptsList != null && __m_sAvailablePromptsList.length() > 0)
                return __m_sAvailablePromptsList;
            // The file is loaded only when nothing has been parsed yet. If the map already holds
            // entries but the list is still null, the null is returned as is. Loading also
            // rebuilds the language list, replacing whatever open set.
            if(m_hmPromptsMap.isEmpty())
            {
                updateAvailablePromptsList();
                updateAvailableLanguagesList();
            }
            return __m_sAvailablePromptsList;
        }
    }

    /**
     * Builds a semicolon-separated list with one locale per cached language key, compared without
     * regard to case: lang2 becomes es,US, lang3 becomes fr,CA and any other key becomes en,US.
     * For example, keys lang1 then lang3 give "en,US;fr,CA". The trailing separator is trimmed,
     * and an empty map yields an empty string.
     */
    private synchronized void updateAvailableLanguagesList()
        throws JposException
    {
        String langKey;
        Iterator iterator = m_hmPromptsMap.keySet().iterator();
        __m_sAvailableLanguageList = "";
        while(iterator.hasNext()) 
        {
            langKey = String.valueOf(iterator.next());
            if(langKey.equalsIgnoreCase("Lang2"))
                __m_sAvailableLanguageList += "es,US";
            else
            if(langKey.equalsIgnoreCase("Lang3"))
                __m_sAvailableLanguageList += "fr,CA";
            else
                __m_sAvailableLanguageList += "en,US";
            __m_sAvailableLanguageList += ";";
        }
        
        if(__m_sAvailableLanguageList.length() > 0)
            __m_sAvailableLanguageList = __m_sAvailableLanguageList.substring(0, __m_sAvailableLanguageList.length() - 1);
    }
    
    /**
     * Fetches the prompts file from the terminal, parses it into the cache through directIO, and
     * then lists the prompt ids defined for the current prompt language. The request frame is a
     * leading byte 5, the frame length, the get-file command, the file name and a CRC byte.
     */
    private synchronized void updateAvailablePromptsList()
        throws JposException
    {
        s_Logger.debug("update Available Prompts List");
        byte fileName[] = "securprompt.xml".getBytes();
        // "securprompt.xml" is 15 bytes, so the frame is 19 bytes: three header bytes, the name
        // and one CRC byte.
        byte frame[] = new byte[fileName.length + 4];
        String language = null;
        PromptsDOMParser.LangWrapper langwrapper;
        frame[0] = 5;
        int i = 1;
        // The whole frame length, including the CRC byte, is stored in a single byte. Here it is
        // 19.
        frame[i] = (byte)frame.length;
        i++;
        frame[i] = ING_CMD_GET_FILE;
        i++;
        System.arraycopy(fileName, 0, frame, i, fileName.length);
        i += fileName.length;
        // The CRC covers every byte before the last one and is stored in the last slot.
        frame[frame.length - 1] = IngenicoUtility.calcCRC(frame, frame.length - 1);
        // the int overload parses the returned prompts file into the prompts map
        directIO(1, 0, frame);
        String promptId;
        String langKey = "";
        // Exact string matches select the key here, so any language other than es,US or fr,CA,
        // including en,CA, uses the Lang1 prompts.
        language = getPromptLanguage();
        if(language.equalsIgnoreCase("es,US"))
            langKey = "Lang2";
        else
        if(language.equalsIgnoreCase("fr,CA"))
            langKey = "Lang3";
        else
            langKey = "Lang1";
        // Keys are stored lower-cased by the parser's map, so "Lang2" is looked up as "lang2". If
        // that language is missing from the file, the cached list is left as it was.
        langwrapper = m_hmPromptsMap.get(langKey.toLowerCase());
        if(langwrapper != null)
        {
            __m_sAvailablePromptsList = "";
            // Walks the modules under the "pin" item and joins their id attributes with commas.
            // For example, modules with ids 1, 2 and 7 give "1,2,7". The trailing comma is trimmed
            // after the loop.
            for(Iterator iterator = ((PromptsDOMParser.LangItemWrapper)langwrapper.getLangItemWrapperMap().get("pin")).getLangItemModuleWrapperMap().entrySet().iterator(); iterator.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                promptId = ((PromptsDOMParser.LangItemModuleWrapper)entry.getValue()).getAttributeValue("id");
                __m_sAvailablePromptsList += promptId;
                __m_sAvailablePromptsList += ",";
            }

            if(__m_sAvailablePromptsList.length() > 0)
                __m_sAvailablePromptsList = __m_sAvailablePromptsList.substring(0, __m_sAvailablePromptsList.length() - 1);
        }
        return;
    }
/**
 * Acquires the shared message handler before the base open, because the base open needs it to talk
 * to the terminal. After a successful open it adjusts capabilities, loads the PIN encryption
 * system, resets the prompt state and, when the handler asks for it, starts a communication
 * daemon.
 */
public synchronized void open(String logicalName, EventCallbacks eventcallbacks)
		throws JposException {
	s_Logger.info("Start to open device: " + logicalName);
	__m_MessageHandler = IngDeviceManager.getInstance().getMessageHandler(this, __m_JposEntry);
	try
	{
		super.open(logicalName, eventcallbacks);
	}
	catch(JposException jposexception)
	{
		// On a failed base open, the handler is returned to the device manager and cleared, so a
		// later open starts from a fresh handler.
		IngDeviceManager.getInstance().closeMessageHandler(this, __m_JposEntry);
		__m_MessageHandler = null;
		throw jposexception;
	}
	m_nErrorLocus = 0;
	// Terminal applications at version 140 or above report language capability 3 and a fixed list
	// of four locales. Older applications keep the inherited defaults.
	if(__m_nAppVersion >= 140)
	{
		__m_nCapLanguage = 3;
		__m_sAvailableLanguageList = "en,US;fr,CA;en,CA;es,US";
	}
	__m_nCapPowerReporting = 0;
	if(__m_JposEntry.hasPropertyWithName("EnablePowerReporting"))
	{
		// The configuration value must be an Integer, or the cast throws. A configured 1 is raised
		// to 10 both in the JposEntry and in the field, so later readers of either see level 10.
		__m_nCapPowerReporting = (Integer)__m_JposEntry.getPropertyValue("EnablePowerReporting");
		s_Logger.info((new StringBuilder()).append("Configuration file has property EnablePowerReporting value set to ").append(__m_nCapPowerReporting).toString());
		if(__m_nCapPowerReporting == 1)
		{
			__m_JposEntry.addProperty("EnablePowerReporting", new Integer(10));
			s_Logger.debug((new StringBuilder()).append("Overwrite the power status report capability").append(" to use level 10").toString());
			__m_nCapPowerReporting = 10;
		}
	}
	if(s_Logger.isDebugEnabled())
		s_Logger.debug(__m_sDeviceServiceDescription);
	readPinEncryptionSystem();
	setOpenedStatus(true);
	__m_nPrompt = 1;
	__m_sPromptLanguage = "en,US";
	// Clearing the cached list makes the next getAvailablePromptsList go back to the terminal or
	// the prompts file.
	__m_sAvailablePromptsList = null;
	// The configured prompt language is stored here without normalization. claim later maps it
	// onto one of es,US, fr,CA or en,US.
	if(__m_JposEntry.hasPropertyWithName("currentPromptLanguage"))
	{
		__m_sPromptLanguage = (String)__m_JposEntry.getPropertyValue("currentPromptLanguage");
	}
	if(__m_MessageHandler.getTerminalResetBus())
		IngDeviceManager.getInstance().DeviceStartCommDaemon(this, __m_JposEntry);
	if(s_Logger.isDebugEnabled())
		s_Logger.debug(toString());
}

    /**
     * Claims the RSA resources, starts the two worker threads if they are not already alive, marks
     * the device claimed and then normalizes the prompt language. A second claim without a release
     * is rejected with JPOS_E_CLAIMED.
     */
    public synchronized void claim(int timeout)
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(!getClaimed())
        {
            // This runs before anything else changes, so if it throws, no threads are started and
            // the device stays unclaimed.
            claimRSA();
            // The alive flag keeps one claim from starting a second queue thread and IO thread on
            // top of a running pair.
            if(!is__m_bIsThreadAlive())
            {
                (__m_QueueThread = new Thread(this, "TAG_INGENICO_PINPadQueue")).start();
                s_Logger.debug((new StringBuilder()).append("start queue thread: ").append(__m_QueueThread).toString());
                (__m_IOThread = new Thread(this, "TAG_INGENICO_PINPadEvents")).start();
                s_Logger.debug((new StringBuilder()).append("start io thread: ").append(__m_IOThread).toString());
                set__m_bIsThreadAlive(true);
            }
            setClaimedStatus(true);
            String language = "en,US";
            if(__m_JposEntry.hasPropertyWithName("currentPromptLanguage"))
            {
                language = (String)__m_JposEntry.getPropertyValue("currentPromptLanguage");
            }
            // Only the primary language id of the configured value matters. A value whose primary
            // id is es becomes es,US, fr becomes fr,CA, and any other value, including a missing
            // property, becomes en,US.
            if(IngenicoUtility.getPrimaryLangID(language).equalsIgnoreCase("es"))
                setPromptLanguage("es,US");
            else
            if(IngenicoUtility.getPrimaryLangID(language).equalsIgnoreCase("fr"))
                setPromptLanguage("fr,CA");
            else
                setPromptLanguage("en,US");
            doClaimFormAction(true);
            s_Logger.debug("PINPad claimed");
        } else
        {
            throw new JposException(JPOS_E_CLAIMED, "Device already claimed");
        }
    }


    /**
     * Tears down in dependency order: disabling first ends any PIN entry or EFT state, SOPollState
     * 1 stops the IO thread from polling, the threads are stopped, and the queue is emptied so
     * stale events cannot fire after the release.
     */
    public synchronized void release()
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        if(getDeviceEnabled())
            setDeviceEnabled(false);
        setSOPollState(1);
        stopThreads();
        vEmptyEventQueue();
        setState(JPOS_S_IDLE);
        setClaimedStatus(false);
        __m_nLevel = 0;
        // The claim form action is reversed only when the terminal is not activated, matching the
        // condition used for the enable form action.
        if(!isTerminalActivated())
            doClaimFormAction(false);
        s_Logger.debug("PINPad released");
    }

    /**
     * Builds the PIN length variables from configuration and also overwrites the local minimum and
     * maximum. For example, minimum 4 and maximum 12 give "PINMINKEY=4\nPINMAXKEY=12". With only
     * the minimum set, the result is "PINMINKEY=4\n". The configured values must be Integers.
     */
    private synchronized String retrieveKeyMinMaxProperties()
    {
        String variables = "";
        if(__m_JposEntry.hasPropertyWithName("PinPadMinDigitKey"))
        {
            variables = variables + "PINMINKEY=";
            variables = variables + (Integer)__m_JposEntry.getPropertyValue("PinPadMinDigitKey");
            variables = variables + '\n';
            __m_nMinimumPINLength = (Integer)__m_JposEntry.getPropertyValue("PinPadMinDigitKey");
        }
        if(__m_JposEntry.hasPropertyWithName("PinPadMaxDigitKey"))
        {
            variables = variables + "PINMAXKEY=";
            variables = variables + (Integer)__m_JposEntry.getPropertyValue("PinPadMaxDigitKey");
            __m_nMaximumPINLength = (Integer)__m_JposEntry.getPropertyValue("PinPadMaxDigitKey");
        }
        return variables;
    }

    /**
     * Any call, enabling or disabling, first ends an active PIN entry or discards a begun EFT
     * transaction. The enabled status itself changes only when it differs or when disabling.
     * Enabling also pushes the tone variables, and the state always ends as idle with the power
     * status updated.
     */
    public void setDeviceEnabled(boolean enable)
        throws JposException
    {
        String variables = "";
        if(!getOpen())
        {
            s_Logger.fatal("Device is not opened");
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        }
        if(!getClaimed())
        {
            s_Logger.fatal("Device is not claimed");
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        }
        // abortPinEntry throws when the device is already disabled or no transaction was begun,
        // and that exception leaves this method before the enabled status changes.
        if(__m_bPINEntryEnabled)
            abortPinEntry();
        else
        if(__m_bBeginEFTTransaction)
        {
            __m_bBeginEFTTransaction = false;
            __m_sEncryptionType = "";
            __m_nCurrentKey = -1;
            __m_sAccountNumber = "";
        }
        // A repeated enable only logs, but it still falls through to resend the tone variables and
        // repeat the form action below.
        if(getDeviceEnabled() && enable)
        {
            s_Logger.info("PINPad already enabled");
        } else
        {
            __m_bPINEntryEnabled = false;
            setDeviceEnabledStatus(enable);
        }
        if(!enable)
        {
            __m_nLevel = 0;
        } else
        {
            // The tone variables are sent only when enabling and only when retrieveToneProperties
            // returns non-empty text.
            variables = variables + retrieveToneProperties();
            if(variables.length() > 0)
                updateAppVars(variables);
        }
        if(!isTerminalActivated())
            doDeviceEnableFormAction(enable);
        setState(JPOS_S_IDLE);
        UpdatePowerStatus(enable);
    }

    /**
     * Validates the device state and parameters, checks the key on the terminal, then sends the
     * transaction variables in a single updateAppVars call. On success it records the encryption
     * type and key slot that enablePINEntry, computeMAC and bWaitOnPIN read later. The MAC system
     * returns early, with no key check and no variables sent.
     */
    public void beginEFTTransaction(String pinPadSystem, int transactionHost)
        throws JposException
    {
        String requestedEncryption = pinPadSystem;
        // A null system falls back to the configured one. The original null is kept so that the
        // warning below can still be logged.
        if(pinPadSystem == null)
            pinPadSystem = getPinEncryptionSystem();
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        if(!getDeviceEnabled())
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        if(__m_bBeginEFTTransaction)
        {
            s_Logger.error("Can not carry out this function while begin eft is enabled");
            throw new JposException(JPOS_E_ILLEGAL, "Device is busy");
        }
        if(__m_bPINEntryEnabled)
        {
            s_Logger.error("Can not carry out this function while PIN entry is enabled");
            throw new JposException(JPOS_E_ILLEGAL, "Device is busy");
        }
        if(requestedEncryption == null)
            s_Logger.warn(String.format("Configure Encryption is %s and supplied Encryption is null", new Object[] {
                getPinEncryptionSystem()
            }));
        // clearInput runs before the account number check. With on-guard enabled it replaces the
        // account number with sixteen zeros, which then passes the length test.
        clearInput();
        // RSA and MAC need no account number. Every other system needs 1 to 24 characters. For
        // example, the 17-character "01234567890123456" used by checkHealth passes, while an empty
        // string fails.
        if(!pinPadSystem.equalsIgnoreCase("RSA") && !pinPadSystem.equalsIgnoreCase("MAC") && (__m_sAccountNumber == null || __m_sAccountNumber.length() < 1 || __m_sAccountNumber.length() > 24))
        {
            s_Logger.error("Account Number is invalid");
            throw new JposException(JPOS_E_ILLEGAL, "Account Number invalid");
        }
        String pinLengthVariables;
        int encryptionCode;
        encryptionCode = 0;
        // M/S and DUKPT accept host slots 0 to 9 and map to encryption codes 0 and 1. RSA takes
        // any slot with code 2, and unknown names are rejected.
        if(pinPadSystem.equalsIgnoreCase("M/S"))
        {
            if(transactionHost < 0 || transactionHost > 9)
                throw new JposException(JPOS_E_ILLEGAL, "Invalid Transaction Host: " + transactionHost);
            __m_nCurrentKey = transactionHost;
            encryptionCode = 0;
        } else
        if(pinPadSystem.equalsIgnoreCase("DUKPT"))
        {
            if(transactionHost < 0 || transactionHost > 9)
                throw new JposException(JPOS_E_ILLEGAL, "Invalid Transaction Host_: " + transactionHost);
            __m_nCurrentKey = transactionHost;
            encryptionCode = 1;
        } else
        if(pinPadSystem.equalsIgnoreCase("RSA"))
        {
        	__m_nCurrentKey = transactionHost;
            encryptionCode = 2;
        }
        else if(pinPadSystem.equalsIgnoreCase("MAC")){
        	__m_nCurrentKey = transactionHost;
            __m_sEncryptionType = "MAC";
            __m_bBeginEFTTransaction = true;
            return;
        }
        else
            throw new JposException(JPOS_E_ILLEGAL, "Invalid PIN Pad Management system");
        try
        {
        	// A missing key and a failed check both reset the key slot to -1 before rethrowing, so
        	// a later call cannot reuse a slot that failed.
        	boolean keyPresent = checkEncryptionKeyStatus(__m_nCurrentKey, encryptionCode);
            if (!keyPresent) {
	        	s_Logger.debug("key check fails");
	            throw new JposException(JPOS_E_EXTENDED, 201, "Encryption key missing");
	        }
        }
        catch(JposException jposexception)
        {
            s_Logger.debug((new StringBuilder()).append("error happens during key check: ").append(jposexception.getMessage()).toString());
            __m_nCurrentKey = -1;
            throw jposexception;
        }
        StringBuffer stringbuffer;
        stringbuffer = new StringBuffer();
        if(encryptionCode != 2)
        {
            // Applications at version 1 to 140 get the shorter variable set. Versions above 140,
            // and a version of 0 or below, get the set with the optional timeouts and
            // s_PINCARDNUMBER. For example, 140 takes the first branch and 141 takes the second.
            if(__m_nAppVersion <= 140 && __m_nAppVersion > 0)
            {
                stringbuffer.append((new StringBuilder()).append("KEYINDEX=").append(__m_nCurrentKey).toString()).append('\n');
                stringbuffer.append((new StringBuilder()).append("CARDNUMBER=").append(__m_sAccountNumber).toString()).append('\n');
                stringbuffer.append("PROMPTINDEX=" + __m_nPrompt).append('\n');
                stringbuffer.append("PINENCRYPTION=" + encryptionCode).append('\n');
            } else
            {
                if(__m_JposEntry.hasPropertyWithName("pinTimeout1"))
                {
                    // Both timeouts are read as Byte values, so configuring them with another type
                    // makes the cast throw.
                    Byte firstTimeout = (Byte)__m_JposEntry.getPropertyValue("pinTimeout1");
                    stringbuffer.append((new StringBuilder()).append("PINFIRSTTIMEOUT=").append(firstTimeout).toString()).append('\n');
                }
                if(__m_JposEntry.hasPropertyWithName("pinTimeout2"))
                {
                    Byte interKeyTimeout = (Byte)__m_JposEntry.getPropertyValue("pinTimeout2");
                    stringbuffer.append((new StringBuilder()).append("PININTERKEYTIMEOUT=").append(interKeyTimeout).toString()).append('\n');
                }
                stringbuffer.append((new StringBuilder()).append("KEYINDEX=").append(__m_nCurrentKey).toString()).append('\n');
                stringbuffer.append((new StringBuilder()).append("CARDNUMBER=").append(__m_sAccountNumber).toString()).append('\n');
                stringbuffer.append((new StringBuilder()).append("s_PINCARDNUMBER=").append(__m_sAccountNumber).toString()).append('\n');
                stringbuffer.append("PROMPTINDEX=" + __m_nPrompt).append('\n');
                stringbuffer.append("PINENCRYPTION=" + encryptionCode).append('\n');
            }
            // Besides supplying text, this call overwrites the local PIN length properties with
            // the configured ones.
            pinLengthVariables = retrieveKeyMinMaxProperties();
            if(pinLengthVariables != null && pinLengthVariables.length() > 0)
                stringbuffer.append(pinLengthVariables).append('\n');
        } else
        {
            // RSA transactions send only the prompt index and the encryption code, with no key
            // index, card number or PIN lengths.
            stringbuffer.append("PROMPTINDEX=" + __m_nPrompt).append('\n');
            stringbuffer.append("PINENCRYPTION=" + encryptionCode).append('\n');
        }
        // The language code goes last and has no trailing newline. For example, DUKPT on version
        // 120 with slot 3 and prompt 1 in English sends
        // "KEYINDEX=3\nCARDNUMBER=<account>\nPROMPTINDEX=1\nPINENCRYPTION=1\nCURRENTLANGUAGE=1".
        if(IngenicoUtility.getPrimaryLangID(getPromptLanguage()).equalsIgnoreCase("es"))
            stringbuffer.append((new StringBuilder()).append("CURRENTLANGUAGE=").append(2).toString());
        else
        if(IngenicoUtility.getPrimaryLangID(getPromptLanguage()).equalsIgnoreCase("fr"))
            stringbuffer.append((new StringBuilder()).append("CURRENTLANGUAGE=").append(3).toString());
        else
            stringbuffer.append((new StringBuilder()).append("CURRENTLANGUAGE=").append(1).toString());
        updateAppVars(new String(stringbuffer));
        // The transaction counts as begun only after the terminal accepted the variables. If
        // updateAppVars throws, the flag stays false.
        __m_bBeginEFTTransaction = true;
        if(encryptionCode == 0)
            __m_sEncryptionType = "M/S";
        else
        if(encryptionCode == 2)
            __m_sEncryptionType = "RSA";
        else
            __m_sEncryptionType = "DUKPT";
        __m_nCurrentKey = transactionHost;
    }

    /**
     * Asks the terminal whether keySlot holds a key for the system encryptionCode. The slot and the system are
     * each sent as one byte. Returns true only for status 0 in byte 3 of the reply.
     */
    private boolean checkEncryptionKeyStatus(int keySlot, int encryptionCode)
        throws JposException
    {
        // With keySlot 3 and encryption code 1, the request body is the two bytes {3, 1}.
        byte request[] = new byte[2];
        request[0]= (byte)keySlot;
        request[1] = (byte)encryptionCode;
        try {
        	byte reply[] = __m_MessageHandler.sendRcvMsg((byte)-93, request, (byte)request.length);
            // Byte 1 of the reply holds its total length. For a 6-byte reply, the CRC of bytes 0
            // to 4 must equal byte 5.
            int replyLength = reply[1] & 0xff;
            if(IngenicoUtility.calcCRC(reply, replyLength - 1) != reply[replyLength - 1])
            {
                s_Logger.error("keystatus response get bad crc");
                throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
            }
            // Status 0 is the only status that yields true. The -9 case differs from other
            // non-zero statuses only in the debug log line it writes.
            switch(reply[3])
            {
            	case 0:
                    s_Logger.debug("check key status successful");
                    return true;
            	case -9:
                    s_Logger.debug("check key status fails");
            			return false;
            	default:
            			return false;
            }
        } catch (JposException e) {
        	throw e;
        }
    }

    /**
     * Starts PIN entry for a begun M/S, DUKPT or RSA transaction by showing the PIN form on the
     * terminal. It then sets poll bit 8, so the IO thread starts calling bWaitOnPIN. A MAC
     * transaction is rejected here, because its type matches none of the three names.
     */
    public void enablePINEntry()
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        if(!getDeviceEnabled())
        {
            s_Logger.error("Device not enabled");
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        }
        if(!__m_bBeginEFTTransaction)
        {
            s_Logger.error("Can not carry out this function while begin eft is not enabled");
            throw new JposException(JPOS_E_DISABLED, "Unsupported functionality.");
        }
        if(__m_bPINEntryEnabled)
        {
            s_Logger.error("PIN entry is enabled.");
            throw new JposException(JPOS_E_FAILURE, "PIN Entry Enabled");
        }
        try
        {
            int encryptionCode = -1;
            if(__m_sEncryptionType.equalsIgnoreCase("M/S"))
                encryptionCode = 0;
            else
            if(__m_sEncryptionType.equalsIgnoreCase("DUKPT"))
                encryptionCode = 1;
            else
            if(__m_sEncryptionType.equalsIgnoreCase("RSA"))
                encryptionCode = 2;
            else
                throw new JposException(JPOS_E_ILLEGAL, 2, (new StringBuilder()).append("unknow encryption: ").append(__m_sEncryptionType).toString());
            // Only M/S keys are checked again here. DUKPT and RSA rely on the check made in
            // beginEFTTransaction.
            if(encryptionCode == 0)
            {
                boolean keyPresent = checkEncryptionKeyStatus(__m_nCurrentKey, encryptionCode);
                if(!keyPresent)
                {
                    s_Logger.debug("M/S key check fails");
                    throw new JposException(JPOS_E_EXTENDED, 201, (new StringBuilder()).append("Encryption key missing for ").append(__m_sEncryptionType).append(" at slot ").append(__m_nCurrentKey).toString());
                }
            }
        }
        catch(JposException jposexception)
        {
            s_Logger.debug((new StringBuilder()).append("error happens during M/S key check: ").append(jposexception.getMessage()).toString());
            throw jposexception;
        }
        // The built-in form name is replaced by the "pinform" property, or else by "PinEntry", if
        // either is configured.
        String form = retrievedDisplayHTML(null);
        if(__m_JposEntry.hasPropertyWithName("pinform"))
            form = (String)__m_JposEntry.getPropertyValue("pinform");
        else
        if(__m_JposEntry.hasPropertyWithName("PinEntry"))
            form = (String)__m_JposEntry.getPropertyValue("PinEntry");
        try
        {
            displayFileTelium(form);
        }
        catch(JposException jposexception1)
        {
            s_Logger.fatal("Could not display form", jposexception1);
            throw jposexception1;
        }
        catch(Exception exception)
        {
            s_Logger.fatal("Could not display form", exception);
            throw new JposException(JPOS_E_FAILURE, "Could not start form", exception);
        }
        // State changes only after the form is displayed, so a display failure leaves the device
        // idle with PIN entry off.
        setState(JPOS_S_BUSY);
        addSOPollState(8);
        __m_bPINEntryEnabled = true;
    }

    /**
     * Only checks that the device is enabled and not already in PIN entry, then sets the same busy
     * state and poll bit as enablePINEntry. It does not check for an EFT transaction and does not
     * display a form.
     */
    public void enablePINEntry(int i)
        throws JposException
    {
        if(!getDeviceEnabled())
        {
            s_Logger.error("Device not enabled");
            throw new JposException(JPOS_E_DISABLED, "Device not enabled");
        }
        if(__m_bPINEntryEnabled)
        {
            s_Logger.error("PIN entry is enabled.");
            throw new JposException(JPOS_E_FAILURE, "PIN Entry Enabled");
        }
        try
        {
            setState(JPOS_S_BUSY);
            addSOPollState(8);
            __m_bPINEntryEnabled = true;
            return;
        }
        catch(Exception exception)
        {
            throw new JposException(JPOS_E_FAILURE, "Could not enable PIN entry", exception);
        }
    }

    /**
     * Ends both the PIN entry and the transaction by clearing their flags, the key slot and poll
     * bit 8. The encryption type and account number are left as they were.
     */
    private void abortPinEntry()
        throws JposException
    {
        if(!getDeviceEnabled())
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        if(!__m_bBeginEFTTransaction)
        {
            throw new JposException(JPOS_E_ILLEGAL, "EFTTransaction never started");
        } else
        {
            __m_nCurrentKey = -1;
            setState(JPOS_S_IDLE);
            removeSOPollState(8);
            __m_bPINEntryEnabled = false;
            __m_bBeginEFTTransaction = false;
            return;
        }
    }

    /**
     * Each thread loops until it is interrupted, doing one unit of work per pass and then sleeping
     * 750 ms. An interrupt during the sleep or before a pass ends the loop.
     */
    public void run()
    {
        Thread thread = Thread.currentThread();
        do
        {
            if(Thread.interrupted())
                break;
            if(thread == __m_QueueThread)
                try
                {
                    // Events wait in the queue while data events are disabled or events are
                    // frozen, and are fired once both allow it.
                    if(getOpen() && getDataEventEnabled() && !getFreezeEvents())
                    {
                        Object event = dequeueEvent();
                        if(event != null)
                        {
                            s_Logger.info((new StringBuilder()).append("PINPad Fire an event: ").append(event != null ? new Integer(event.hashCode()) : null).toString());
                            if(event instanceof DataEvent)
                            {
                                // Data events are switched off before firing, following the
                                // JavaPOS rule that the application must re-enable
                                // DataEventEnabled to get the next one.
                                setDataEventEnabled(false);
                                s_Logger.debug((new StringBuilder()).append("Firing PINPad DataEvent: ").append(event.toString()).append(" with status: ").append(((DataEvent)event).getStatus()).toString());
                                __m_EventCallbacks.fireDataEvent((DataEvent)event);
                                doDataEventFormAction();
                            } else
                            if(event instanceof byte[])
                            {
                                // A raw byte array in the queue becomes a DirectIOEvent. The event
                                // number is a running count, and the data value is the array
                                // length.
                                setDataEventEnabled(false);
                                __m_nDirectIOCount++;
                                s_Logger.debug((new StringBuilder()).append("Firing PINPad DirectIOEvent: ").append(IngenicoUtility.getMsgBytes_((byte[])event)).toString());
                                __m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), __m_nDirectIOCount, ((byte[])event).length, event));
                            } else
                            {
                                // Any queued object that is neither a DataEvent nor a byte array
                                // is treated as an ErrorEvent.
                                __m_EventCallbacks.fireErrorEvent((ErrorEvent)event);
                                s_Logger.debug("Fire an Error event");
                                doErrorEventFormAction();
                            }
                        }
                    }
                }
                catch(JposException jposexception)
                {
                    s_Logger.warn("Caught JposException in Queue Thread ", jposexception);
                }
                catch(Throwable throwable1)
                {
                    s_Logger.fatal(throwable1);
                }
            else
            if(thread == __m_IOThread)
                try
                {
                    // Bit 8 (PIN entry) takes priority over bit 4 and bit 0x10. For example, with
                    // state 8|4 only the PIN is polled in that pass. State 1 has none of these
                    // bits, so the IO thread idles.
                    if((getSOPollState() & 8) == 8)
                        bWaitOnPIN();
                    else
                    if((getSOPollState() & 4) == 4)
                        waitOnButtonData(true);
                    else
                    if((getSOPollState() & 0x10) == 16)
                        waitOnButtonData(false);
                }
                catch(JposException jposexception1)
                {
                    // A failed poll becomes a queued error event. The locus is JPOS_EL_INPUT_DATA
                    // only when data is already counted, and state 1 then stops further polling.
                    enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), jposexception1.getErrorCode(), jposexception1.getErrorCodeExtended(), __m_nDataCount <= 0 ? JPOS_EL_INPUT : JPOS_EL_INPUT_DATA, JPOS_ER_CLEAR), 3);
                    setState(JPOS_S_IDLE);
                    setSOPollState(1);
                }
                catch(Throwable throwable)
                {
                    setSOPollState(1);
                    s_Logger.fatal(throwable);
                }
            try
            {
                Thread.sleep(750L);
            }
            catch(InterruptedException interruptedexception)
            {
                s_Logger.info((new StringBuilder()).append(thread).append(" has been interrupted").toString());
                break;
            }
        } while(true);
        s_Logger.info((new StringBuilder()).append(thread).append(" exits").toString());
    }
    
    private void clearScreenIfNeeded() throws JposException
    {
        // Send the clear screen command if clear screen is set in configuration
        if(__m_JposEntry.hasPropertyWithName("ClearScreenAfterPinEntry"))
        {
            // The setting is a string parsed by Boolean.valueOf, so only "true" in any letter case
            // sends the command. Any other text leaves the screen alone.
            String clearScreen = (String)__m_JposEntry.getPropertyValue("ClearScreenAfterPinEntry");
            s_Logger.info((new StringBuilder()).append("Configuration file has property ClearScreenAfterPinEntry value set to ").append(clearScreen).toString());
            if(Boolean.valueOf(clearScreen).booleanValue())
            {
                __m_MessageHandler.sendRcvMsg((byte)49, null, 0);
            }
        }
    }

    /**
     * Polls the terminal for the PIN result and turns it into exactly one queued event, or an
     * exception. It returns false only while the terminal reports nothing yet, which leaves poll
     * bit 8 set so run() polls again.
     */
    private boolean bWaitOnPIN()
        throws JposException
    {
        byte pinData[] = null;
        boolean done = false;
        UIAMessageMapper uiamessagemapper = null;
        // The reply list is cleared first, so fragments from an earlier PIN entry are not joined
        // into this one.
        getPollDataVector().clear();
        try
        {
            do
            {
                if(done)
                    break;
            	// "\034" is the octal escape for character 28. It is placed before the name of the
            	// form currently displayed.
            	String pollSource = "\034" + __m_currentDisplayForm;
            	
                byte poll[] = pollSource.getBytes();
                // The poll request is encrypted through the key exchange manager before sending.
                // Its reply data is decrypted only after all fragments are joined.
                poll = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, poll);
                byte reply[] = __m_MessageHandler.sendRcvMsg((byte)22, poll, poll.length);
                // Replies shorter than 5 bytes fail here with "Could not get PIN".
                IngenicoUtility.validateLength(reply, 5, JPOS_E_FAILURE, "Could not get PIN", s_Logger);
                uiamessagemapper = UIAMessageMapper.parseUIAPacket(reply);
                // Each reply is stored before its LRC is validated. A corrupt fragment therefore
                // throws, and the whole poll fails.
                getPollDataVector().add(uiamessagemapper);
                uiamessagemapper.validateLRC(JPOS_E_FAILURE, s_Logger);
                uiamessagemapper.getData();
                // ING_STATUS_MORE means input is still in progress, so polling continues inside this call.
                // Any response code not named in the chain below aborts with JPOS_E_FAILURE and
                // clears the account number.
                if(uiamessagemapper.getResponseCode() == ING_STATUS_MORE)
                    continue;
                if(uiamessagemapper.getResponseCode() == ING_STATUS_NOTHING_YET)
                    done = true;
                else
                if(uiamessagemapper.getResponseCode() == -14)
                    done = true;
                else
                if(uiamessagemapper.getResponseCode() == -62)
                    done = true;
                else
                if(uiamessagemapper.getResponseCode() == -63)
                    done = true;
                else
                if(uiamessagemapper.getResponseCode() == -61)
                    done = true;
                else
                if(uiamessagemapper.getResponseCode() == -2)
                {
                    s_Logger.debug((new StringBuilder()).append("polling event source does not match the form displayed: ").append(__m_currentDisplayForm).toString());
                    done = true;
                } else
                if(uiamessagemapper.getResponseCode() == 0)
                    done = true;
                else
                {
                    s_Logger.fatal("Error status from device.  JposException thrown");
                    __m_sAccountNumber = "";
                    throw new JposException(JPOS_E_FAILURE, "Failure Reading Data on PIN");
                }
            } while(true);
            // The account number is cleared as soon as polling ends, whatever the result.
            __m_sAccountNumber = "";
            // The data of all replies is joined in arrival order. After the loop, uiamessagemapper
            // refers to the last reply, and that reply's codes drive every test below.
            for(int i = 0; i < getPollDataVector().size(); i++)
            {
                uiamessagemapper = (UIAMessageMapper)getPollDataVector().elementAt(i);
                pinData = IngenicoUtility.append(pinData, uiamessagemapper.getData());
            }

            byte payload[] = null;
            // When no reply carried data, the payload is the single byte at offset 4 of the last
            // raw reply. The result code is replaced only when decrypted data exists, taken from
            // its first byte.
            if(pinData == null)
            {
                payload = new byte[1];
                payload[0] = uiamessagemapper.getInput()[4];
            } else
            {
                payload = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, pinData);
                uiamessagemapper.setData(payload);
                uiamessagemapper.setResultCode(payload[0]);
            }
            // ING_STATUS_NOTHING_YET returns without queuing an event. SOPollState bit 8 is still set, so run() calls
            // this method again after its sleep.
            if(uiamessagemapper.getResponseCode() == ING_STATUS_NOTHING_YET)
                return false;
            // Each terminal outcome below ends PIN entry the same way: the PIN fields are cleared,
            // the state goes to idle, polling stops, one event is queued and the screen is
            // optionally cleared.
            if(uiamessagemapper.getResponseCode() == -2)
            {
                __m_sEncryptedPIN = "";
                __m_sAdditionalSecurityInformation = "";
                setState(JPOS_S_IDLE);
                setSOPollState(1);
                __m_bPINEntryEnabled = false;
                enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), JPOS_E_EXTENDED, uiamessagemapper.getResponseCode(), __m_nDataCount > 0 ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, JPOS_ER_CLEAR), 3);
                s_Logger.debug((new StringBuilder()).append("Invalid pin poll: ").append(uiamessagemapper.getResponseCode()).toString());
                
                clearScreenIfNeeded();
                return true;
            }
            // Response -14 is reported as a JPOS_E_TIMEOUT error event with no extended code.
            if(uiamessagemapper.getResponseCode() == -14)
            {
            	__m_sEncryptedPIN = "";
            	__m_sAdditionalSecurityInformation = "";
            	setState(JPOS_S_IDLE);
            	setSOPollState(1);
            	__m_bPINEntryEnabled = false;
            	enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), JPOS_E_TIMEOUT, 0, getDataCount() > 0 ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, JPOS_ER_CLEAR), 3);
            	s_Logger.warn("PIN entry timeout");
            	clearScreenIfNeeded();
            	return true;
            }
            // This test uses the result code, not the response code. Result 59 or 61 is logged as
            // a user cancel and reported as a DataEvent with status 2.
            if(uiamessagemapper.getResultCode() == 59 || uiamessagemapper.getResultCode() == 61)
            {
            	__m_sEncryptedPIN = "";
            	__m_sAdditionalSecurityInformation = "";
            	setState(JPOS_S_IDLE);
            	setSOPollState(1);
            	__m_bPINEntryEnabled = false;
            	enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 2), 1);
            	s_Logger.info("PIN entry cancelled by user");
            	clearScreenIfNeeded();
            	return true;
            }
            // These three response codes are logged as a failed two-PIN validation and passed to
            // the application as the extended error code.
            if(uiamessagemapper.getResponseCode() == -63 || uiamessagemapper.getResponseCode() == -62 || uiamessagemapper.getResponseCode() == -61)
            {
            	__m_sEncryptedPIN = "";
                __m_sAdditionalSecurityInformation = "";
                setState(JPOS_S_IDLE);
                setSOPollState(1);
                __m_bPINEntryEnabled = false;
                enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), JPOS_E_EXTENDED, uiamessagemapper.getResponseCode(), __m_nDataCount > 0 ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, JPOS_ER_CLEAR), 3);
                s_Logger.debug((new StringBuilder()).append("Two PINs validation fails with reason: ").append(uiamessagemapper.getResponseCode()).toString());
                clearScreenIfNeeded();
                return true;
            }
            // A 6-byte packet with response 0 carries no PIN block. Its first payload byte becomes
            // the DataEvent status, which is logged as a custom button press.
            if(uiamessagemapper.getResponseCode() == 0 && uiamessagemapper.getPacketLength() == 6)
            {
                __m_sEncryptedPIN = "";
                __m_sAdditionalSecurityInformation = "";
                setState(JPOS_S_IDLE);
                setSOPollState(1);
                __m_bPINEntryEnabled = false;
                enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), payload[0]), 1);
                s_Logger.info("Custom button pressed at PIN entry.");
                clearScreenIfNeeded();
                return true;
            }
            // Any other non-zero response throws. The catch below rethrows it, and run() turns it
            // into an error event.
            if(uiamessagemapper.getResponseCode() != 0)
            {
                s_Logger.fatal("PIN input error status");
                throw new JposException(JPOS_E_FAILURE, "PIN input error");
            }
            if(__m_sEncryptionType.equalsIgnoreCase("DUKPT"))
            {
                // DUKPT payloads under 36 bytes are errors. From 36 to 72 bytes they hold one PIN
                // block, and from 73 bytes they hold two.
                if(payload == null || payload.length < 73)
                {
                    if(payload == null || payload.length < 36)
                    {
                        int dataLength = payload != null ? payload.length : 0;
                        __m_sEncryptedPIN = "";
                        __m_sAdditionalSecurityInformation = "";
                        setState(JPOS_S_IDLE);
                        __m_nPPadSOState = 1;
                        __m_bPINEntryEnabled = false;
                        // The error event uses extended code 300 and the payload length as its
                        // extended value. For example, a 20-byte payload reports 20.
                        enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), 300, dataLength, getDataCount() > 0 ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, JPOS_ER_CLEAR), 3);
                        s_Logger.fatal((new StringBuilder()).append("PIN input error status. Data length is ").append(payload == null ? "0" : String.valueOf(payload.length)).toString());
                        clearScreenIfNeeded();
                        return true;
                    }
                    // Bytes 0 to 15 become the encrypted PIN and bytes 16 to 35 the additional
                    // security information.
                    s_Logger.debug("Got one pin block");
                    __m_sEncryptedPIN = new String(payload, 0, 16);
                    __m_sAdditionalSecurityInformation = new String(payload, 16, 20);
                } else
                {
                    s_Logger.debug("Got two pin blocks");
                    __m_sEncryptedPIN = new String(payload, 0, 16);
                    __m_sAdditionalSecurityInformation = new String(payload, 16, 20);
                    // Byte 36 and bytes 37 to 52 are appended to the first block. For example, a
                    // 73-byte payload gives a 33-character PIN string made of 16, 1 and 16
                    // characters.
                    String secondBlockPrefix = new String(payload, 36, 1);
                    String secondPinBlock = new String(payload, 37, 16);
                    __m_sEncryptedPIN = __m_sEncryptedPIN + secondBlockPrefix + secondPinBlock;
                }
            } else
            if(__m_sEncryptionType.equalsIgnoreCase("M/S"))
            {
                // M/S needs at least 16 bytes. Only the first 16 are kept, and there is no
                // additional security information.
                if(payload == null || payload.length < 16)
                {
                    int dataLength = payload != null ? payload.length : 0;
                    __m_sEncryptedPIN = "";
                    __m_sAdditionalSecurityInformation = "";
                    setState(JPOS_S_IDLE);
                    __m_nPPadSOState = 1;
                    __m_bPINEntryEnabled = false;
                    enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), 300, dataLength, getDataCount() > 0 ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, JPOS_ER_CLEAR), 3);
                    s_Logger.fatal((new StringBuilder()).append("PIN input error status. Data length is ").append(payload == null ? "0" : String.valueOf(payload.length)).toString());
                    clearScreenIfNeeded();
                    return true;
                }
                __m_sEncryptedPIN = new String(payload, 0, 16);
                __m_sAdditionalSecurityInformation = "";
            } else
            if(__m_sEncryptionType.equalsIgnoreCase("RSA"))
            {
            	// The whole RSA payload is Base64 encoded with MIME line breaks of "\n" every 76
            	// characters. For example, 256 bytes encode to 344 characters: four full lines and
            	// one of 40 characters.
            	Base64.Encoder base64encoder = Base64.getMimeEncoder(76, new byte[] {'\n'});
            	__m_sEncryptedPIN = base64encoder.encodeToString(payload);
                __m_sAdditionalSecurityInformation = "";
            }
            // Success clears the key slot, but the transaction flag stays set, so
            // endEFTTransaction is still required. RSA results are signalled with DataEvent status
            // 5 and others with status 1.
            setState(JPOS_S_IDLE);
            setSOPollState(1);
            __m_nCurrentKey = -1;
            __m_bPINEntryEnabled = false;
            if(__m_sEncryptionType.equalsIgnoreCase("RSA"))
                enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 5), 1);
            else
                enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 1), 1);
            clearScreenIfNeeded();
            return true;
        }
        catch(JposException jposexception1)
        {
            s_Logger.fatal((new StringBuilder()).append("Exception at poll for PIN: ").append(jposexception1.getMessage()).toString(), jposexception1);
            String message = "Could not poll for PIN";
            // An offline failure keeps the generic message and skips clearing the screen, since
            // the terminal cannot be reached. Other failures take their message from getLastError.
            // Either way, the original error code is rethrown.
            if(jposexception1.getErrorCode() == JPOS_E_OFFLINE)
                m_nErrorLocus = 10;
            else
            {
                message = getLastError();
                clearScreenIfNeeded();
            }
            throw new JposException(jposexception1.getErrorCode(), message, jposexception1);
        }
    }
    /**
     * Asks the terminal to show the amount for approval and blocks until the IO thread's button
     * polling reports a result. The result is read from __m_bAmountVerified, which is set outside
     * this method. There is no time limit, only the 20 ms checks in the loop below.
     */
    public boolean verifyAmount(int i)
            throws JposException
     {
         if(!getDeviceEnabled())
             throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
         String amount;
         UIAMessageMapper uiamessagemapper = null;
         boolean hasPrompt;
         byte prompt[];
         int j;
         amount = "";
         hasPrompt = false;
         prompt = new byte[0];
         // The amount is the decimal text of __m_lAmount, which must be set before this call.
         amount = Long.toString(__m_lAmount);
         if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK"))
         {
             prompt = ((String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK")).getBytes();
             // The optional prompt may be at most 20 bytes in the platform charset. A longer
             // prompt fails before anything is sent.
             if(prompt.length > 20)
                 throw new JposException(JPOS_E_FAILURE, "Prompt text cannot be greater than twenty");
             hasPrompt = true;
         }
         // The result is reset first, so a verification that never records an answer returns
         // false.
         __m_bAmountVerified = false;
         try
         {
             // The frame is a leading byte 5, its length, command byte 28, the parameter i, the
             // optional prompt, a 0xFF separator, the amount text without its last two characters,
             // and a CRC byte. For example, amount 12345 with no prompt gives 9 bytes: 5, 9, 28,
             // i, 0xFF, '1', '2', '3', CRC.
             byte frame[] = new byte[amount.length() + prompt.length + 4];
        	 int k=0;
             frame[k++] = 5;
             frame[k++] = (byte)frame.length;
             frame[k++] = 28;
             frame[k++] = (byte)i;
             if(hasPrompt)
             {
                 for(j = 0; j < prompt.length; j++)
                     frame[k++] = prompt[j];

             }
             frame[k++] = -1;
             byte amountDigits[] = amount.getBytes();
             for(int l = 0; l < amountDigits.length - 2; l++)
                 frame[k++] = amountDigits[l];

             frame[frame.length - 1] = IngenicoUtility.calcCRC(frame, frame.length - 1);
             byte reply[] = __m_MessageHandler.sendMyMsg(frame, frame.length);
             uiamessagemapper = UIAMessageMapper.parseUIAPacket(reply);
             // The reply's CRC is checked over its stated packet length before its status is
             // trusted.
             if(IngenicoUtility.calcCRC(reply, uiamessagemapper.getPacketLength() - 1) != reply[uiamessagemapper.getPacketLength() - 1])
                 throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
             if(reply[3] == 0)
             {
                 // Setting the poll state to 16 replaces any other bits, so the IO thread switches
                 // to waitOnButtonData(false) for this answer.
                 setSOPollState(16);
                 do
                 {
                     // Checked every 20 ms. The flag is reset after use so the next verification
                     // waits again. A poll that failed ends the poll state without an answer.
                     if(__m_bAmountVerification)
                         break;
                     if((getSOPollState() & 0x10) != 16 && !__m_bAmountVerification)
                         throw new JposException(JPOS_E_FAILURE, "Verify Amount Failed");
                     Sleep(20);
                 } while(true);
                 __m_bAmountVerification = false;
                 return __m_bAmountVerified;
             } else
             {
                 throw new JposException(JPOS_E_FAILURE, "Verify Amount Failed");
             }
         }
         catch(JposException jposexception)
         {
             getLastError();
             throw jposexception;
         }
    }

    /**
     * Ends a begun transaction by clearing poll bit 8, the PIN entry and transaction flags, the
     * key slot and the account number. The encryption type is left as it was. Calling it without a
     * begun transaction throws.
     */
    public void endEFTTransaction(int completionCode)
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        if(!getDeviceEnabled())
        {
            s_Logger.error("Device is not enabled");
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        }
        s_Logger.debug(__m_bBeginEFTTransaction ? "end__m_bBeginEFTTransaction == true" : "__m_bBeginEFTTransaction == false");
        if(!__m_bBeginEFTTransaction)
        {
            s_Logger.error("EFT Transaction never started");
            throw new JposException(JPOS_E_ILLEGAL, "EFTTransaction never started");
        } else
        {
            removeSOPollState(8);
            setState(JPOS_S_IDLE);
            __m_nCurrentKey = -1;
            __m_bPINEntryEnabled = false;
            __m_bBeginEFTTransaction = false;
            __m_sAccountNumber = "";
            return;
        }
    }

    /**
     * Loads a working key for a begun transaction while the device is not busy. Key indexes 0 to 8
     * are accepted, and the key must be 16 or 32 hexadecimal characters, for example
     * "0123456789ABCDEF". Index and key go out in two separate updateAppVars calls, so a failure
     * of the second leaves only the index changed.
     */
    public void updateKey(int keyNum, String key)
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        if(!getDeviceEnabled())
        {
            s_Logger.error("Device is not enabled");
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        }
        if(!__m_bBeginEFTTransaction)
            throw new JposException(JPOS_E_ILLEGAL, "Can not update key before beginEFTTransaction is called");
        if(getState() == JPOS_S_BUSY)
            throw new JposException(JPOS_E_FAILURE, "Device in use");
        // The state is set to idle before the argument checks, so a rejected call still leaves the
        // device idle.
        setState(JPOS_S_IDLE);
        if(keyNum < 0 || keyNum > 8)
            throw new JposException(JPOS_E_ILLEGAL, "Invalid Key Index");
        if(key.length() != 16 && key.length() != 32)
            throw new JposException(JPOS_E_ILLEGAL, "Invalid Working Key Length");
        for(int j = 0; j < key.length(); j++)
            if(IngenicoUtility.isHex(key.charAt(j)) == -1)
                throw new JposException(JPOS_E_ILLEGAL, "Invalid Working Key");

        // This reference comparison matches the "MAC" literal that beginEFTTransaction assigns,
        // because equal string literals share one interned object. MAC transactions set
        // MACKEYINDEX and MACSESSIONKEY, and all others set KEYINDEX and PINSESSIONKEY.
        if(__m_sEncryptionType == "MAC")
        {
            StringBuffer stringbuffer1 = new StringBuffer();
            stringbuffer1.append("MACKEYINDEX=" + keyNum);
            updateAppVars(new String(stringbuffer1));
            StringBuffer stringbuffer2 = new StringBuffer();
            stringbuffer2.append((new StringBuilder()).append("MACSESSIONKEY=").append(key).toString());
            updateAppVars(new String(stringbuffer2));
        } else
        {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("KEYINDEX=" + keyNum);
            updateAppVars(new String(stringbuffer));
            StringBuffer stringbuffer3 = new StringBuffer();
            stringbuffer3.append((new StringBuilder()).append("PINSESSIONKEY=").append(key).toString());
            updateAppVars(new String(stringbuffer3));
        }
    }

    /**
     * Resets the PIN results, the event queue and polling. With on-guard enabled, it also masks
     * the account number as sixteen zeros. beginEFTTransaction calls this before validating the
     * account number.
     */
    public void clearInput()
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        if(__m_bOnGuardEnabled)
            __m_sAccountNumber = "0000000000000000";
        __m_sEncryptedPIN = "";
        __m_sAdditionalSecurityInformation = "";
        vEmptyEventQueue();
        setSOPollState(1);
        setState(JPOS_S_IDLE);
    }

    /**
     * Undoes PIN entry, enable and claim before checking the open state, then ends the message
     * handler, stops the threads and reinitializes the base service.
     */
    public synchronized void close()
        throws JposException
    {
        if(__m_bPINEntryEnabled)
            abortPinEntry();
        if(getDeviceEnabled())
            setDeviceEnabled(false);
        if(getClaimed())
            release();
        if(!getOpen())
        {
            s_Logger.error("Device is not opened");
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        }
        endMessageHandler();
        __m_nLevel = 0;
        stopThreads();
        setOpenedStatus(false);
        super.reinitialize();
        s_Logger.debug((new StringBuilder()).append(this).append(" Closed").toString());
    }

    /**
     * Selects keySlot, then computes the MAC with the active transaction's encryption system.
     */
    public String computeMAC(int keySlot, int j, String message)
        throws JposException
    {
        // The one-element array receives the result from the String overload. The new key slot
        // stays in __m_nCurrentKey after the call.
        String mac[] = new String[1];
    	__m_nCurrentKey = keySlot;
        computeMAC(message, mac);
        return mac[0];
    }

    public boolean verifyMAC(int keySlot, String message, String mac)
        throws JposException
    {
        String macAndMessage = (new StringBuilder()).append(mac).append("\377").append(message).toString();
    	__m_nCurrentKey = keySlot;
        verifyMAC(macAndMessage);
        // The result is true whenever verifyMAC(String) returns without throwing.
        return true;
    }

    /**
     * Requires a begun M/S, DUKPT or RSA transaction and no active PIN entry. The result is
     * written to outMsg[0].
     */
    public void computeMAC(String inMsg, String outMsg[])
        throws JposException
    {
        if(!__m_bBeginEFTTransaction)
            throw new JposException(JPOS_E_DISABLED, "A beginEFTTransaction method has not been performed");
        if(__m_bPINEntryEnabled)
            throw new JposException(JPOS_E_BUSY, "PINEntryEnabled is true. The PIN Pad cannot perform a MAC calculation during PIN Entry");
        int encryptionCode = -1;
        if(__m_sEncryptionType.equalsIgnoreCase("M/S"))
            encryptionCode = 0;
        else
        if(__m_sEncryptionType.equalsIgnoreCase("DUKPT"))
            encryptionCode = 1;
        else
        if(__m_sEncryptionType.equalsIgnoreCase("RSA"))
            encryptionCode = 2;
        else
            throw new JposException(JPOS_E_ILLEGAL, 2, (new StringBuilder()).append("unknow encryption: ").append(__m_sEncryptionType).toString());
        if(inMsg == null || inMsg.length() <= 0)
            throw new JposException(JPOS_E_FAILURE, 2, "input parameter is null or 0 length");
        if(outMsg == null || outMsg.length <= 0)
        {
            throw new JposException(JPOS_E_FAILURE, 1, "output parameter is null or 0 length");
        } else
        {
            s_Logger.debug((new StringBuilder()).append("compute mac: ").append(inMsg).toString());
            // The request is the encryption code, the key slot and then the message bytes. For
            // example, "ABC" under DUKPT at slot 2 gives {1, 2, 'A', 'B', 'C'}.
            byte request[] = new byte[inMsg.length() + 2];
            request[0] = (byte)encryptionCode;
            request[1] = (byte)__m_nCurrentKey;
            // ISO-8859-1 yields one byte per character, so the copy length equals inMsg.length().
            // Characters outside that charset become '?'.
            System.arraycopy(inMsg.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, request, 2, inMsg.length());
            byte reply[] = null;
            UIAMessageMapper uiamessagemapper = null;
            reply = __m_MessageHandler.sendRcvMsg((byte)26, request, request.length);
            uiamessagemapper = UIAMessageMapper.parseUIAPacket(reply);
            if(uiamessagemapper.getResponseCode() != 0)
            {
                s_Logger.fatal("Error status from device: " + uiamessagemapper.getResponseCode());
                String lastError = __m_MessageHandler.getLastError();
                // The failure carries the terminal response code as its extended code and the
                // handler's last error text in its message.
                throw new JposException(JPOS_E_FAILURE, uiamessagemapper.getResponseCode(), (new StringBuilder()).append("Compute MAC Error: ").append(lastError).toString());
            } else
            {
                outMsg[0] = new String(uiamessagemapper.getData());
                s_Logger.debug((new StringBuilder()).append("mac out: ").append(outMsg[0]).toString());
                return;
            }
        }
    }

    /**
     * Clears the PIN results like clearInput, but requires only a claim and leaves the event
     * queue, poll state and device state untouched.
     */
    public void clearInputProperties()
        throws JposException
    {
        if(!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        if(__m_bOnGuardEnabled)
            __m_sAccountNumber = "0000000000000000";
        __m_sEncryptedPIN = "";
        __m_sAdditionalSecurityInformation = "";
        s_Logger.debug("PINPad clearInputProperties: EncryptedPIN, additionSecurityInfo");
    }

    /**
     * Does nothing and leaves result unchanged.
     */
    public void compareFirmwareVersion(String firmwareFileName, int result[])
        throws JposException
    {
    }

    /**
     * Each of these capability getters reports false, and the statistics methods that follow are
     * empty.
     */
    public boolean getCapCompareFirmwareVersion()
        throws JposException
    {
        return false;
    }

    public boolean getCapUpdateFirmware()
        throws JposException
    {
        return false;
    }

    public void updateFirmware(String firmwareFileName)
        throws JposException
    {
        // Passes the file name straight to the inherited firmware update helper.
        updateFirmwareTelium(firmwareFileName);
    }

    public boolean getCapStatisticsReporting()
        throws JposException
    {
        return false;
    }

    public boolean getCapUpdateStatistics()
        throws JposException
    {
        return false;
    }

    public void resetStatistics(String statisticsBuffer)
        throws JposException
    {
    }

    public void retrieveStatistics(String statisticsBuffer[])
        throws JposException
    {
    }

    public void updateStatistics(String statisticsBuffer)
        throws JposException
    {
    }

    public synchronized void directIO(int command, int data[], Object object)
        throws JposException
    {
        // Delegates to the base service under this object's lock.
        super.directIO(command, data, object);
    }

    /**
     * Runs the command through the inherited helper. For commands 1 and 3, the returned source is
     * treated as prompts file bytes and parsed into the prompt cache. Parse and read errors are
     * printed and swallowed, so the caller still gets the data. JposExceptions propagate.
     */
    public DirectIOData directIO(int command, int data, Object object)
            throws JposException
        {
            DirectIOData directioevent = null;
            try
            {
                directioevent = directIOTelium(command, data, object);
                switch(command)
                {
                case 1:
                case 3:
                    if(directioevent != null)
                    {
                        byte promptsFile[] = (byte[])directioevent.getSource();
                        if(promptsFile != null)
                    		parseXmlData(getPromptsMap(), getPromptsDOMParser(), promptsFile);
                    }
                // Commands 1 and 3 fall through to this return after parsing.
                case 2:
                default:
                    return directioevent;
                }
            }
            catch(JposException jposexception)
            {
                getLastError();
                throw jposexception;
            }
            catch(SAXException saxexception)
            {
                getLastError();
                saxexception.printStackTrace();
            }
            catch(IOException ioexception)
            {
                getLastError();
                ioexception.printStackTrace();
            }
            return directioevent;
        }

    public void checkHealth(int level)
        throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        if(!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        if(!getDeviceEnabled())
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        // The level is recorded before validation, so an invalid level is still stored when the
        // exception is thrown.
        __m_nLevel = level;
        // An unset or empty configured system is tested as DUKPT.
        String pinPadSystem = getPinEncryptionSystem();
        if(pinPadSystem == null || pinPadSystem.length() == 0)
            pinPadSystem = "DUKPT";
        boolean passed = true;
        // The slot is the current key slot, or 0 when none is set. A "keyIndex" Byte in
        // configuration overrides it, and a value of the wrong type is logged and ignored.
        int keySlot = __m_nCurrentKey < 0 ? 0 : __m_nCurrentKey;
        try
        {
            if(__m_JposEntry.hasPropertyWithName("keyIndex"))
            {
                Byte keyIndex = (Byte)__m_JposEntry.getPropertyValue("keyIndex");
                keySlot = keyIndex.byteValue();
            }
        }
        catch(Exception exception)
        {
            s_Logger.warn("invalid keyindex configuration");
        }
        switch(level)
        {
        default:
            throw new JposException(JPOS_E_ILLEGAL, "Invalid check value");

        // -1 only reports through checkHealthNotify, with no terminal traffic in this method.
        case -1: 
            checkHealthNotify(true);
            break;

        // The internal check passes when a transaction with a dummy account and prompt 1 can be
        // begun and ended. Any failure propagates as an exception.
        case 1:
            setAccountNumber("01234567890123456");
            setPrompt(1);
            beginEFTTransaction(pinPadSystem, keySlot);
            endEFTTransaction(0);
            vSetHealthText("Internal Health Check Succeeded");
            break;

        // The external check begins a transaction and then verifies the key: M/S through the key
        // status request, RSA by loading the configured key file (GENERIC_T.PEM by default). DUKPT
        // needs no step beyond the begin.
        case 2:
            setAccountNumber("01234567890123456");
            setPrompt(1);
            beginEFTTransaction(pinPadSystem, keySlot);
            int encryptionCode = -1;
            if(pinPadSystem.equalsIgnoreCase("M/S"))
                encryptionCode = 0;
            else
            if(pinPadSystem.equalsIgnoreCase("DUKPT"))
                encryptionCode = 1;
            else
            if(pinPadSystem.equalsIgnoreCase("RSA"))
                encryptionCode = 2;
            else
            {
                // Reached for MAC, which beginEFTTransaction accepts but which has no encryption
                // code here.
                s_Logger.error((new StringBuilder()).append("Unknow Pin System: ").append(pinPadSystem).toString());
                endEFTTransaction(0);
                vSetHealthText("External Health Check Failed");
                break;
            }
            passed = true;
            if(encryptionCode == 0)
            {
                passed = checkEncryptionKeyStatus(keySlot, encryptionCode);
                if(!passed)
                    s_Logger.error("check M/S key error");
            } else
            if(encryptionCode == 2)
            {
                String keyFileName = "GENERIC_T.PEM";
                if(__m_JposEntry.hasPropertyWithName("KEYFILENAME"))
                    keyFileName = (String)__m_JposEntry.getPropertyValue("KEYFILENAME");
                try
                {
                    String rsaKeyVariable = (new StringBuilder()).append("RSA_KEY=").append(keyFileName).toString();
                    updateAppVarsReturnBytes(rsaKeyVariable);
                }
                catch(JposException jposexception)
                {
                    s_Logger.error((new StringBuilder()).append("check rsa key failed. ").append(jposexception).toString());
                    passed = false;
                }
            }
            if(!passed)
                vSetHealthText("External Health Check Failed");
            else
                vSetHealthText("External Health Check Succeeded");
            endEFTTransaction(0);
            break;

        // The interactive check enables data events, begins a transaction, checks an RSA key file
        // like the external check, then starts real PIN entry and shows the health check window.
        // The transaction and PIN entry stay active after this method returns.
        case 3:
            setAccountNumber("01234567890123456");
            setPrompt(1);
            if(!getDataEventEnabled())
                setDataEventEnabled(true);
            beginEFTTransaction(pinPadSystem, keySlot);
            int systemCode = -1;
            if(pinPadSystem.equalsIgnoreCase("M/S"))
                systemCode = 0;
            else
            if(pinPadSystem.equalsIgnoreCase("DUKPT"))
                systemCode = 1;
            else
            if(pinPadSystem.equalsIgnoreCase("RSA"))
                systemCode = 2;
            else
            {
                s_Logger.error((new StringBuilder()).append("Unknow Pin System: ").append(pinPadSystem).toString());
                endEFTTransaction(0);
                vSetHealthText("External Health Check Failed");
                break;
            }
            passed = true;
            if(systemCode == 2)
            {
                String keyFileName = "GENERIC_T.PEM";
                if(__m_JposEntry.hasPropertyWithName("KEYFILENAME"))
                    keyFileName = (String)__m_JposEntry.getPropertyValue("KEYFILENAME");
                try
                {
                    String rsaKeyVariable = (new StringBuilder()).append("RSA_KEY=").append(keyFileName).toString();
                    updateAppVarsReturnBytes(rsaKeyVariable);
                }
                catch(JposException jposexception1)
                {
                    s_Logger.error((new StringBuilder()).append("check rsa key failed. ").append(jposexception1).toString());
                    vSetHealthText("Interactive Health Check Failed");
                    endEFTTransaction(0);
                    break;
                }
            }
            enablePINEntry();
            PINPadHealthCheck pinpadhealthcheck = new PINPadHealthCheck(__m_EventCallbacks.getEventSource(), 3);
            pinpadhealthcheck.setVisible(true);
            vSetHealthText("Interactive Health Check Completed");
            break;
        }
    }


    public void setPrompt(int prompt)
            throws JposException
    {
        if(!getOpen())
            throw new JposException(JPOS_E_ILLEGAL, "Device is not opened");
        if(__m_bPINEntryEnabled)
        {
            s_Logger.warn("Can not set Prompt property");
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - enablePINEntry called");
        }
        // Prompt numbers must be at least 1. Numbers without a text, for example 14, are accepted
        // with an empty prompt string.
        if(prompt <= 0)
            throw new JposException(JPOS_E_ILLEGAL, "Invalid Prompt Selected");
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("\nPrompt 1: ");
        String language = getPromptLanguage();
        String langKey;
        // As in updateAvailablePromptsList, en,CA and any other language use the Lang1 prompts
        // from the file.
        if(language.equalsIgnoreCase("es,US"))
            langKey = "Lang2";
        else
        if(language.equalsIgnoreCase("fr,CA"))
            langKey = "Lang3";
        else
            langKey = "Lang1";
        boolean found = false;
        // a prompt defined in the terminal prompts file takes precedence over the configured ones
        PromptsDOMParser.LangWrapper langwrapper = m_hmPromptsMap.get(langKey.toLowerCase());
        if(langwrapper != null)
        {
            // A file prompt matches when its id attribute equals the decimal text of the number.
            // For example, prompt 2 matches id "2", and its message attribute becomes the PIN
            // prompt.
            for(Iterator iterator = ((PromptsDOMParser.LangItemWrapper)langwrapper.getLangItemWrapperMap().get("pin")).getLangItemModuleWrapperMap().entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                if(((PromptsDOMParser.LangItemModuleWrapper)entry.getValue()).getAttributeValue("id").equals(Integer.toString(prompt)))
                {
                    __m_sPINPrompt = ((PromptsDOMParser.LangItemModuleWrapper)entry.getValue()).getAttributeValue("message");
                    found = true;
                    break;
                }
            }
        }
        // Without a file entry, the number selects configured text with fixed English fallbacks.
        if(!found)
        switch(prompt)
        {
        default:
            __m_sPINPrompt = "";
            break;

        // Each case tries the configuration key for the current language and falls back to fixed
        // English text. For example, fr,CA without PPAD_MSG_ENTERPIN_FRCA gets the fixed text, not
        // the en,US key.
        case 1:
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS");
            } else
            {
                stringbuffer.append("Enter your PIN number");
                __m_sPINPrompt = "Enter your PIN number";
            }
            break;

        case 2:
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT");
            } else
            {
                stringbuffer.append("The system is processing. Wait.");
                __m_sPINPrompt = "The system is processing. Wait.";
            }
            break;

        case 3:
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN");
            } else
            {
                stringbuffer.append("Invalid PIN. Enter correct PIN number.");
                __m_sPINPrompt = "Invalid PIN. Enter correct PIN number.";
            }
            break;

        case 4:
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED");
            } else
            {
                stringbuffer.append("Invalid PIN.  Maximum tries exceeded.");
                __m_sPINPrompt = "Invalid PIN.  Maximum tries exceeded.";
            }
            break;

        case 5:
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED");
            } else
            {
                stringbuffer.append("The request has been approved.");
                __m_sPINPrompt = "The request has been approved.";
            }
            break;

        case 6:
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED");
            } else
            {
                stringbuffer.append("Request declined by EFT host.");
                __m_sPINPrompt = "Request declined by EFT host.";
            }
            break;

        case 7:
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED");
            } else
            {
                stringbuffer.append("The request is cancelled.");
                __m_sPINPrompt = "The request is cancelled.";
            }
            break;

        case 8: // '\b'
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK");
            } else
            {
                stringbuffer.append("Enter yes/no to approve the amount.");
                __m_sPINPrompt = "Enter yes/no to approve the amount.";
            }
            break;

        case 9: // '\t'
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY");
            } else
            {
                stringbuffer.append("PIN Pad is not ready for use.");
                __m_sPINPrompt = "PIN Pad is not ready for use.";
            }
            break;

        case 10: // '\n'
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE");
            } else
            {
                stringbuffer.append("The system is idle.");
                __m_sPINPrompt = "The system is idle.";
            }
            break;

        // Prompts 11 to 13 have a single configuration key each and ignore the language.
        case 11:
            if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD");
            } else
            {
                stringbuffer.append("Slide card through the MSR card slot.");
                __m_sPINPrompt = "Slide card through the MSR card slot.";
            }
            break;

        case 12: // '\f'
            if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD");
            } else
            {
                stringbuffer.append("Insert smart card.");
                __m_sPINPrompt = "Insert smart card.";
            }
            break;

        case 13: // '\r'
            if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE");
            } else
            {
                stringbuffer.append("Select card type.");
                __m_sPINPrompt = "Select card type.";
            }
            break;

        case 31: 
            if(getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_ENCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ENCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ENCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_FRCA"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_FRCA"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_FRCA");
            } else
            if(getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_ESUS"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ESUS"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ESUS");
            } else
            if(getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL"))
            {
                stringbuffer.append((String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL"));
                __m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL");
            } else
            {
                stringbuffer.append("PayPal PCAN capture.");
                __m_sPINPrompt = "PayPal PCAN capture.";
            }
            break;
        }
        // The index is stored whether or not any text was found, and beginEFTTransaction sends it
        // as PROMPTINDEX.
        __m_nPrompt = prompt;
        if(s_Logger.isDebugEnabled())
            s_Logger.debug((new StringBuilder()).append("Prompt index: ").append(__m_nPrompt).toString());
    }
    
    public void parseXmlData(LinkedHashMap <String, PromptsDOMParser.LangWrapper> promptsMap, PromptsDOMParser promptsDOMParser, byte bytes[]) 
    throws SAXException, IOException
    {
        // A null map, parser or byte array returns without parsing.
        if(promptsMap == null || promptsDOMParser == null || bytes == null) return;
        
        // Reading the bytes as ISO-8859-1 maps each byte to one character. Because the InputSource
        // gets a character stream, the parser reads the text as decoded here rather than decoding
        // the bytes itself.
        InputStreamReader inputstreamreader = new InputStreamReader(new ByteArrayInputStream(bytes), Charset.forName("ISO-8859-1"));
        promptsDOMParser.parseXml(new InputSource(inputstreamreader), promptsMap);
    }
}
