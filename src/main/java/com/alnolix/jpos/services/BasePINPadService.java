/*
 * Implements the shared JavaPOS PIN pad service for a family of terminal models, on top of
 * BaseJposDeviceService. It holds the PIN pad properties and checks every property write. It talks
 * to the terminal through __m_MessageHandler using framed byte packets whose status byte is at
 * index 3. The expected call order is: constructor; open, which names the model and sets working
 * values; claim, which may push an RSA capture form and its images to the terminal; enable and
 * transaction work; then close, which aborts PIN entry, disables, releases and calls reinitialize.
 * Replies reach the application through __m_VectorOfEventsQueue, with enqueueEvent adding at the
 * head, dequeueEvent taking from the tail and __m_nDataCount counting queued data.
 */
package com.alnolix.jpos.services;

import com.alnolix.api.jpos.IngenicoPINPadConst;
import com.alnolix.form.ICGForm;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.util.IngenicoUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Abstract and meant to be extended. The constructor seeds only the queue, state and poll fields;
 * the remaining PIN pad properties get their working values in open and go back to defaults in
 * reinitialize.
 */
public abstract class BasePINPadService extends BaseJposDeviceService implements IngenicoPINPadConst, Interface5992Const
{
	/**
	 * Capability values are fixed by open: display 3, language 2 or 3, and keyboard, MAC and tone
	 * false. reinitialize zeroes them, and nothing else in this class changes them.
	 */
	protected int __m_nCapDisplay;
	/**
	 * Selects the branch taken in setPromptLanguage. Capability 2 allows only the current
	 * language; capability 3 allows any entry of __m_sAvailableLanguageList.
	 */
	protected int __m_nCapLanguage;
	protected boolean __m_bCapKeyboard;
	protected boolean __m_bCapMACCalculation;
	protected boolean __m_bCapTone;
	/**
	 * Holds 1 to 24 digit characters when written through setAccountNumber. clearInput overwrites
	 * it with sixteen zeros when __m_bOnGuardEnabled is set.
	 */
	protected String __m_sAccountNumber;
	protected String __m_sAdditionalSecurityInformation;
	/**
	 * Writable only until the begin-EFT flag is set; stored as given with no scaling.
	 */
	protected long __m_lAmount;
	protected String __m_sAvailableLanguageList;
	protected String __m_sAvailablePromptsList;
	/**
	 * open sets it to "" and reinitialize sets it to null; clearInput empties it again.
	 */
	protected String __m_sEncryptedPIN;
	/**
	 * PIN length bounds stay at 4 and 12, because both setters reject every write on an open
	 * device.
	 */
	protected int __m_nMinimumPINLength;
	protected int __m_nMaximumPINLength;
	protected String __m_sMerchantID;
	/**
	 * While true, setPrompt and verifyMAC refuse to run and setPromptLanguage refuses at language
	 * capability 3. close calls abortPinEntry first when it is set.
	 */
	protected boolean __m_bPINEntryEnabled;
	/**
	 * Index 1 to 14 of the prompt last chosen by setPrompt; open starts it at 1.
	 */
	protected int __m_nPrompt;
	/**
	 * Language code such as "en,US". setPrompt compares it without case against the four codes it
	 * knows; setPromptLanguage checks it against __m_sAvailableLanguageList.
	 */
	protected String __m_sPromptLanguage;
	protected String __m_sTerminalID;
	protected byte[] __m_Track4DatabyteArray;
	protected int __m_nTransactionType;
	/**
	 * Prompt text for PIN entry. setPrompt fills it from configuration or built-in text, and
	 * setPINPrompt can replace it with caller text of up to 40 characters.
	 */
	protected String __m_sPINPrompt;
	/**
	 * Eight or sixteen characters accepted by isHex, writable only when __s_bMacEnabled is set.
	 * open starts both MAC strings at "00000000".
	 */
	protected String __m_sPINPromptMAC;
	protected String __m_sFormatSpecifier;
	protected String __m_sFormatSpecifierMac;
	/**
	 * Set in open from the boolean "mac" configuration property. It gates both the reading and
	 * writing of the PINPromptMAC and FormatSpecifierMAC values.
	 */
	protected boolean __s_bMacEnabled = false;
	protected boolean __m_bAmountVerification;
	protected boolean __m_bAmountVerified;
	protected boolean __m_nDataReady = false;
	/**
	 * Read by verifyMAC and abortPinEntry, which compare it without case to M/S, DUKPT and RSA.
	 * Within this class it is only ever reset to null.
	 */
	protected String __m_sEncryptionType;
	/**
	 * Set to -1 by open and by a successful abortPinEntry. verifyMAC sends its low byte, so -1
	 * goes out as 0xFF.
	 */
	protected int __m_nCurrentKey;  // current key used in encryption
	/**
	 * Cleared by reinitialize, the constructor and abortPinEntry; exposed through
	 * is__m_bIsThreadAlive and set__m_bIsThreadAlive.
	 */
	protected boolean __m_bIsThreadAlive;
	/**
	 * While set, setAmount, setMerchantID, setTerminalID, the four track setters and
	 * setTransactionType all throw JPOS_E_ILLEGAL. verifyMAC and abortPinEntry require it to be
	 * set, and this class only resets it to false.
	 */
	protected boolean __m_bBeginEFTTransaction;
	/**
	 * Starts at 1 from the constructor. release, clearInput and abortPinEntry all return it to 1.
	 */
	protected int __m_nPPadSOState;
	/**
	 * Empty unless readPinEncryptionSystem found a recognized PINPadSystem value.
	 */
	private String m_sPinEncryptionSystem;
	
	/**
	 * reinitialize replaces this with a fresh Vector, so a reference taken from getPollDataVector
	 * before close no longer tracks the service afterwards.
	 */
	protected Vector<UIAMessageMapper> m_PollDataVector = new Vector(); 
	private static Logger s_Logger = Logger.getLogger(BasePINPadService.class);
	/**
	 * Newest event at index 0 and oldest at the end. dequeueEvent takes from the end, so data
	 * events leave in arrival order. Guarded by synchronizing on the Vector itself.
	 */
	protected Vector __m_VectorOfEventsQueue;
	/**
	 * Count of queued data events, raised by enqueueEvent and lowered by dequeueEvent. An error
	 * event goes to the dequeue end only while this count is above zero.
	 */
	protected int __m_nDataCount;
	
	public boolean is__m_bIsThreadAlive()
	{
		return __m_bIsThreadAlive;
	}

	public void set__m_bIsThreadAlive(boolean mBIsThreadAlive)
	{
		__m_bIsThreadAlive = mBIsThreadAlive;
	}

	/**
	 * The IO thread's poll bits: 8 PIN entry, 4 button data, 0x10 amount check; 1 polls nothing.
	 */
	public int getSOPollState()
	{
		return __m_nPPadSOState;
	}

	public void setSOPollState(int nState)
	{
		__m_nPPadSOState = nState;
	}

	/**
	 * ORs the bits in and leaves the others set; from state 1, addSOPollState(8) gives 9.
	 */
	public void addSOPollState(int nBits)
	{
		__m_nPPadSOState |= nBits;
	}

	/**
	 * Clears only the given bits; from 9, removeSOPollState(8) gives 1 again.
	 */
	public void removeSOPollState(int nBits)
	{
		__m_nPPadSOState &= ~nBits;
	}

	/**
	 * Returns the live vector, not a copy, so callers see and change the service's own list.
	 */
	public Vector<UIAMessageMapper> getPollDataVector()
	{
		return m_PollDataVector;
	}

	/**
	 * Returns the service to its pre-open condition after close. It calls the base reinitialize,
	 * blanks the PIN pad properties, and ends by reseeding the same queue, state and poll fields
	 * the constructor sets. These defaults differ from open's (prompt 0, current key 0, null
	 * strings), and open overwrites them, so they matter only while the service is closed.
	 */
	protected void reinitialize() throws JposException
	{
		super.reinitialize();
		s_Logger.info("zero out pinpad properties");
		__m_nCapDisplay = 0;
		__m_nCapLanguage = 0;
		__m_bCapKeyboard = false;
		__m_bCapMACCalculation = false;
		__m_bCapTone = false;
		s_Logger.info("zero out account number");
		__m_sAccountNumber = "";
		__m_sAdditionalSecurityInformation = null;
		__m_lAmount = 0L;
		__m_sAvailableLanguageList = null;
		__m_sAvailablePromptsList = null;
		__m_sEncryptedPIN = null;
		__m_nMinimumPINLength = 4;
		__m_nMaximumPINLength = 12;
		__m_sMerchantID = null;
		__m_bPINEntryEnabled = false;
		__m_nPrompt = 0;
		__m_sPromptLanguage = "en,US";
		__m_sTerminalID = null;
		__m_nTransactionType = 1;
		__m_Track4DatabyteArray = null;
		__m_sPINPrompt = null;
		__m_sPINPromptMAC = null;
		__m_sFormatSpecifier = null;
		__m_sFormatSpecifierMac = null;
		__s_bMacEnabled = false;
		__m_bAmountVerification = false;
		__m_bAmountVerified = false;
		__m_nDataReady = false;
		__m_sEncryptionType = null;
		__m_nCurrentKey = 0;
		__m_bIsThreadAlive = false;
		__m_bBeginEFTTransaction = false;
		__m_nPPadSOState = 0;
		
		m_PollDataVector = new Vector<UIAMessageMapper>();
		
		// Overrides the 0 written a few lines above. 1 is the value every teardown path in this
		// class uses for the poll state.
		__m_nPPadSOState = 1;
        // A new queue drops any events left from the last session. Once the state is
        // JPOS_S_CLOSED, the state-checked getters throw until the next open.
        __m_VectorOfEventsQueue = new Vector();
        this.setState(JPOS_S_CLOSED);
        __m_bIsThreadAlive = false;
        this.__m_nCapPowerReporting = 0;
		
		m_sPinEncryptionSystem = "";
	}
	
	/**
	 * Seeds only the event queue, the closed state, poll state 1 and the thread flag. The PIN pad
	 * properties keep Java defaults (nulls, zeros, false) until open assigns them.
	 */
	public BasePINPadService(String serviceDecsription, JposEntry jposEntry) throws JposException {
		super(serviceDecsription, jposEntry);
		__m_nPPadSOState = 1;
        __m_VectorOfEventsQueue = new Vector();
        this.setState(JPOS_S_CLOSED);
        __m_bIsThreadAlive = false;
        this.__m_nCapPowerReporting = 0;		
		
		m_sPinEncryptionSystem = "";
	}
	
	/**
	 * Reports hash code, service description and service version on separate lines. After open has
	 * run, the description holds the model-specific text.
	 */
	public String toString() {
        StringBuffer sbuff = new StringBuffer();
        sbuff.append("\nHash code: ");
        sbuff.append(hashCode());
        sbuff.append("\nDevice Service Description: ");
        sbuff.append(__m_sDeviceServiceDescription);
        sbuff.append("\nDevice Service Version: ");
        sbuff.append(__m_nDeviceServiceVersion);
        return sbuff.toString();
    }
	
	/**
	 * Accepts only DUKPT, M/S or RSA, compared without case after trimming, and keeps the spelling
	 * as configured; any other value becomes "". A null property value turns into the text "null"
	 * through String.valueOf and is then rejected. When the property is absent, the field keeps
	 * its previous value.
	 */
	public void readPinEncryptionSystem()
	{
		if(__m_JposEntry.hasPropertyWithName("PINPadSystem"))
		{
        	m_sPinEncryptionSystem = String.valueOf(__m_JposEntry.getPropertyValue("PINPadSystem")).trim();
        	s_Logger.info("Encryption type: " + m_sPinEncryptionSystem);

        	if(!m_sPinEncryptionSystem.equalsIgnoreCase("DUKPT") && !m_sPinEncryptionSystem.equalsIgnoreCase("M/S") && !m_sPinEncryptionSystem.equalsIgnoreCase("RSA"))
        		m_sPinEncryptionSystem = "";
        
		}
	}
	
	public String getPinEncryptionSystem()
	{
		return m_sPinEncryptionSystem;
	}

	/**
	 * After the base open, sets the MAC flag, the model descriptions and the working property
	 * values. The language capability and the prompt list come last, because they depend on
	 * __m_nAppVersion and on the configuration entry.
	 */
	public synchronized void open(String logicalName, EventCallbacks cbs) throws JposException {
    	
        super.open(logicalName, cbs);
        
        //
        // check the MAC JPOS properties - set the flag
        //
        if(__m_JposEntry.hasPropertyWithName("mac") && ((Boolean)__m_JposEntry.getPropertyValue("mac")).booleanValue() == true) {
            __s_bMacEnabled = true;
            s_Logger.debug("MAC enabled");
        }
        
        // Picks the three description strings from the model number. A model not listed here
        // leaves whatever values the fields already had.
        switch(__m_nTerminalModel) {
        case 350:
            __m_sDeviceServiceDescription = "Ingenico iSC350 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico iSC350";
            __m_sPhysicalDeviceDescription = "Ingenico iSC350 PINPad";
            break;
        case 250:
            __m_sDeviceServiceDescription = "Ingenico iSC250 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico iSC250";
            __m_sPhysicalDeviceDescription = "Ingenico iSC250 PINPad";
            break;
        case 220:
        	 __m_sDeviceServiceDescription = "Ingenico iSC220 PINPad JPOS Service Driver";
             __m_sPhysicalDeviceName = "Ingenico iSC220";
             __m_sPhysicalDeviceDescription = "Ingenico iSC220 PINPad";
             break;
        case 1320:
       	 __m_sDeviceServiceDescription = "Ingenico iPP320 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico iPP320";
            __m_sPhysicalDeviceDescription = "Ingenico iPP320 PINPad";
            break;            
        case 480:
            __m_sDeviceServiceDescription = "Ingenico iSC480 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico iSC480";
            __m_sPhysicalDeviceDescription = "Ingenico iSC480 PINPad";
            break;
		case 1350:
			__m_sDeviceServiceDescription = "Ingenico iPP350 PINPad JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico iPP350";
			__m_sPhysicalDeviceDescription = "Ingenico iPP350 PINPad";
			break;
        case 3070:
            __m_sDeviceServiceDescription = "Ingenico 3070 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 3070";
            __m_sPhysicalDeviceDescription = "Ingenico 3070 PINPad";
            break;

        case 6510:
            __m_sDeviceServiceDescription = "Ingenico 6510 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6510";
            __m_sPhysicalDeviceDescription = "Ingenico 6510 PINPad";
            break;
        case 6550:
            __m_sDeviceServiceDescription = "Ingenico 6550 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6550";
            __m_sPhysicalDeviceDescription = "Ingenico 6550 PINPad";
            break;
        case 6580:
            __m_sDeviceServiceDescription = "Ingenico 6580 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6580";
            __m_sPhysicalDeviceDescription = "Ingenico 6580 PINPad";
            break;

        case 6780:
            __m_sDeviceServiceDescription = "Ingenico 6780 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6780";
            __m_sPhysicalDeviceDescription = "Ingenico 6780 PINPad";
            break;
        case 1000:
            __m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 PINPad JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
            __m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 PINPad";
            break;
        	
		case 6770:
       	 __m_sDeviceServiceDescription = "Ingenico 6770 PINPad JPOS Service Driver";
           __m_sPhysicalDeviceName = "Ingenico 6770";
           __m_sPhysicalDeviceDescription = "Ingenico 6770 PINPad";
           break;            
        }
        
        // Each open starts with a data count of zero, matching the queue that the constructor or
        // reinitialize created.
        resetDataCount();
        
        // initialize jpos properties
        
        __m_bCapMACCalculation = false;
        __m_nCapDisplay = 3;
        __m_nCapLanguage = 2;
        __m_bCapKeyboard = false;
        __m_bCapTone = false;
        __m_nPrompt = 1;
        __m_sAvailableLanguageList = "en,US";
        __m_sPromptLanguage = "en,US";
        __m_sAccountNumber = "";
        __m_lAmount = 0;
        __m_sMerchantID = "";
        __m_sTerminalID = "";
        // Track arrays start empty rather than null, so the getters return a usable array before
        // any track is set.
        __m_Track1DatabyteArray = new byte[0];
        __m_Track2DatabyteArray = new byte[0];
        __m_Track3DatabyteArray = new byte[0];
        __m_Track4DatabyteArray = new byte[0];
        __m_nTransactionType = 1;
        __m_nMinimumPINLength = 4;
        __m_nMaximumPINLength = 12;
        __m_bPINEntryEnabled = false;
        __m_sEncryptedPIN = "";
        __m_sAdditionalSecurityInformation = "";
        __m_sPINPrompt = "";
        // Both MAC strings start as eight zero characters, a length the MAC setters themselves
        // accept.
        __m_sPINPromptMAC = "00000000";
        __m_sFormatSpecifier = "";
        __m_sFormatSpecifierMac = "00000000";
        __m_bBeginEFTTransaction = false;
        __m_bAmountVerification = false;
        // -1 marks that no key is in use yet; verifyMAC would send it as 0xFF.
        __m_nCurrentKey = -1;
        
        // Application version 301 or later gets four languages and capability 3, which lets
        // setPromptLanguage switch among them. Earlier versions keep capability 2 with only en,US.
        if(__m_nAppVersion >= 301) {
            __m_nCapLanguage = 3;
            __m_sAvailableLanguageList = "en,US;fr,CA;en,CA;es,US";
        }
        // Built from the configuration entry once per open, so later edits to the entry show up
        // only after the next open.
        __m_sAvailablePromptsList = makeAvailablePromptList();
        
     }

    /**
     * Runs claimRSA before marking the device claimed. A failure to validate or download the RSA
     * form therefore leaves the device unclaimed, and the exception reaches the caller. A second
     * claim while already claimed throws JPOS_E_CLAIMED instead of returning quietly.
     */
    public synchronized void claim(int timeout) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        }
        if (!getClaimed()) {
            claimRSA(); // RSA
            setClaimedStatus(true);
        } else {
            throw new JposException(JPOS_E_CLAIMED, "Device already claimed");
        }
    }
    
    /**
     * Asks the terminal whether a file is present and usable, using a short one-byte-length frame.
     * The name may be at most 12 bytes in the platform default charset, the longest 8.3 form, such
     * as ABCDEFGH.XYZ. Returns true on status 0x00 and false on 0xF6 or 0x12; claimRSA treats
     * false as the cue to download.
     */
    public boolean validateFile(String p_sFile, boolean p_bCapturePAN) throws JposException {
        byte[] byteFile = p_sFile.trim().getBytes();
        if(byteFile.length > 12) {
            s_Logger.fatal("Can not display file. File name must be 8.3");
            throw new JposException(JPOS_E_FAILURE, "File name must be 8.3");
        } else {
            int i = 0;
            try {
                // Frame layout: 5, total length, opcode 0x95, PAN-capture flag (2 when true, 1
                // when false), the name bytes, then the CRC. For FORM.FRM the frame is 13 bytes
                // and its length byte is 13.
                byte[] abFrame = new byte[byteFile.length + 5];
                abFrame[i++] = 5;
                abFrame[i++] = (byte)(byteFile.length + 5);
                abFrame[i++] = (byte)0x95;
                abFrame[i++] = (byte)(p_bCapturePAN ? 2 : 1);
                System.arraycopy(byteFile, 0, abFrame, i, byteFile.length);
                i += byteFile.length;
                // The CRC covers every byte before the last one and is written into that last
                // slot.
                abFrame[abFrame.length - 1] = IngenicoUtility.calcCRC(abFrame, abFrame.length - 1);
                byte[] abResponse = __m_MessageHandler.sendMyMsg(abFrame, abFrame.length);
                //verify response
                if (abResponse[3] ==0x00) {
                	s_Logger.debug("Got a status code of 0x00");
                	return true;
                }
                else if (abResponse[3]==(byte)0xF6) {
                	s_Logger.fatal("Got a status code of 0xF6");
                	return false;
                }
                else if (abResponse[3] == (byte)0x12) {
                	s_Logger.fatal("One of the referenced image file does not exist.");
                	return false;
                }
                else if (abResponse[3] != (byte) 0xF8) {
                	s_Logger.fatal("Specified file is a form that did not parse correctly.");
            		throw new JposException(JPOS_E_FAILURE, "Specified file is a form that did not parse correctly.");
                }
                else {
                	if (abResponse[3] != 0x00) {
                		s_Logger.fatal("Invalid response code from device");
                		throw new JposException(JPOS_E_FAILURE, "Could not validate form");
                	}
                }
            } catch (Exception e) {
                getLastError();
                s_Logger.fatal("Could not validate file", e);
                throw new JposException(JPOS_E_FAILURE, "Could not validate file", e);
            }
        }
        return false;
    }
    
    /**
     * Sends a file to the terminal as a series of opcode 0x91 frames: data frames of up to 1000
     * bytes each, then a closing frame that carries only the name. Every frame must get status
     * 0x00 at reply byte 3, or the transfer stops with JPOS_E_FAILURE. The terminal sees only the
     * last path element as the file name, limited to 12 bytes.
     */
    public void downloadFile(File file) throws JposException {
    	  byte[] byteFile = file.getName().getBytes();
    	  if (byteFile.length > 12) {
    	      throw new JposException(JPOS_E_FAILURE, "File name must be 8.3");
    	  }	
    	  BufferedInputStream input = null;
    	  byte[] abFrame;
    	  int nSize = -1;  // number of bytes remaining to transmit.
    	  int nIndex = 0;
    	  try
    	  {
    	  	input = new BufferedInputStream(new FileInputStream(file));
    	  	// available() on a file stream gives the bytes left to read. An empty file sends only
    	  	// the closing frame.
    	  	nSize = input.available();
    	  	// Sends full 1000-byte chunks while more than 1000 bytes remain, so the final data
    	  	// frame carries 1 to 1000 bytes. For 2500 bytes the frames carry 1000, 1000, then 500
    	  	// in the remainder frame. For exactly 2000 bytes the loop sends 1000 and the remainder
    	  	// frame sends the other 1000.
    	  	while (nSize - 1000 > 0)
    	  	{
    	  		
    	  		// Data frame size: five header bytes, the name, a 255 separator, 1000 data bytes
    	  		// and the CRC, which comes to 1007 plus the name length.
    	  		abFrame = new byte[1007 + byteFile.length];
    	  		abFrame[nIndex++] = 5;
    	  		// A zero in byte 1 is followed by a two-byte little-endian length. With a 12-byte
    	  		// name the length is 1019, written as 0xFB then 0x03.
    	  		abFrame[nIndex++] = 0;
    	  		abFrame[nIndex++] = (byte)((1007 + byteFile.length)&0xFF);
    	  		abFrame[nIndex++] = (byte)((1007 + byteFile.length)>>8);
    	  		abFrame[nIndex++] = (byte)0x91;
	            System.arraycopy(byteFile, 0, abFrame, nIndex, byteFile.length);
	            nIndex += byteFile.length;
	            // The 255 byte separates the name from the file contents that follow.
	            abFrame[nIndex++] = (byte)255;
	            input.read(abFrame, nIndex, 1000);
    	  		// Reset so the next frame is built from index 0.
    	  		nIndex = 0;
		        abFrame[abFrame.length-1] = IngenicoUtility.calcCRC(abFrame, abFrame.length - 1);
		        byte[] abResponse = __m_MessageHandler.sendMyMsg(abFrame, abFrame.length);
		        if (abResponse[3] != 0x00)
		        {
		        	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
		    		throw new JposException(JPOS_E_FAILURE, "Could not load file");
		        }
	            nSize -= 1000;
    	  	}
    	  	if (nSize > 0)
    	  	{
    	  		// Same layout as the loop frame, but with nSize data bytes: 7 + nSize + name
    	  		// length. For 500 bytes and an 8-byte name that is 515.
    	  		abFrame = new byte[7 + nSize + byteFile.length];
    	  		abFrame[nIndex++] = 5;
    	  		abFrame[nIndex++] = 0;
    	  		abFrame[nIndex++] = (byte)((7 + nSize + byteFile.length)&0xFF);
    	  		abFrame[nIndex++] = (byte)((7 + nSize + byteFile.length)>>8);
    	  		abFrame[nIndex++] = (byte)0x91;
	            System.arraycopy(byteFile, 0, abFrame, nIndex, byteFile.length);
	            nIndex += byteFile.length;
	            abFrame[nIndex++] = (byte)255;
	            input.read(abFrame, nIndex, nSize);
    	  		nIndex = 0;
		        abFrame[abFrame.length-1] = IngenicoUtility.calcCRC(abFrame, abFrame.length - 1);
		        byte[] abResponse = __m_MessageHandler.sendMyMsg(abFrame, abFrame.length);
		        if (abResponse[3] != 0x00)
		        {
		        	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
		    		throw new JposException(JPOS_E_FAILURE, "Could not load file");
		        }
    	  	}
    	  	// The closing frame uses the short one-byte length form: 5, length, 0x91, name, 255,
    	  	// CRC. That is 13 bytes for an 8-byte name, with no file data.
    	  	abFrame = new byte[5 + byteFile.length];
    	  	abFrame[nIndex++] = 5;
    	  	abFrame[nIndex++] = (byte)abFrame.length;
    	  	abFrame[nIndex++] = (byte)0x91;
            System.arraycopy(byteFile, 0, abFrame, nIndex, byteFile.length);
            nIndex += byteFile.length;
            abFrame[nIndex++] = (byte)255;
	        abFrame[abFrame.length-1] = IngenicoUtility.calcCRC(abFrame, abFrame.length - 1);
	        byte[] abResponse = __m_MessageHandler.sendMyMsg(abFrame, abFrame.length);
	        if (abResponse[3] != 0x00)
	        {
	        	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
	    		throw new JposException(JPOS_E_FAILURE, "Could not load file");
	        }
    	  	input.close();
    	  }
    	  catch (JposException jpe)
    	  {
    	      // Device-status failures are logged and rethrown unchanged. Any other exception,
    	      // including stream errors, is wrapped as "Could not load file".
    	      s_Logger.fatal("Could not download file", jpe);
    		  getLastError();
    	      throw jpe;
    	  }
          catch (Exception e) {
              getLastError();
              s_Logger.fatal("Could not download file", e);
              throw new JposException(JPOS_E_FAILURE, "Could not load file", e);
          }
          finally  
          {
        	  // Closes the stream on every path. A failure to close throws JPOS_E_FAILURE, which
        	  // by Java rules replaces any exception already leaving the method.
        	  try
        	  {
        		  if (input != null)
        		  {
        			  input.close();
        		  }
        	  }
        	  catch (IOException ioe)
          	  {
        		  s_Logger.fatal("Could not close stream", ioe);
        		  throw new JposException(JPOS_E_FAILURE, "Could not close io stream", ioe);
            }
          }
    }
    
    /**
     * Acts only when PINPadSystem is RSA (trimmed, any case). It checks whether the
     * PCANCAPTUREFORM form is already on the terminal and, if not, downloads the form and every
     * image file the form refers to. Any other encryption type, or a missing property, returns
     * without device traffic.
     */
    public synchronized void claimRSA() throws JposException {
        String sEncryptionType = "";
        //
        // check the Pin Encryption type. Can be M/S, RSA, or DUKPT
        //
        if(__m_JposEntry.hasPropertyWithName("PINPadSystem")) {
            sEncryptionType = (String)__m_JposEntry.getPropertyValue("PINPadSystem");
            s_Logger.info("claimRSA(). Encryption type: " + sEncryptionType);
        }
    	if (sEncryptionType.trim().equalsIgnoreCase("RSA"))
    	{
    		// RSA requires both PCANCAPTUREFORM and ConfigPath; a missing one throws before
    		// anything is sent.
    		if(!__m_JposEntry.hasPropertyWithName("PCANCAPTUREFORM")) {
                throw new JposException(JPOS_E_FAILURE, "Configuration entry error for RSA. Missing PCANCAPTUREFORM property");
            }
    		File file = null;
    		StringBuffer sbuff = new StringBuffer();
    		if(__m_JposEntry.hasPropertyWithName("ConfigPath")) {
            	// The path is ConfigPath and PCANCAPTUREFORM joined as plain text with no
            	// separator added, so ConfigPath must carry its own trailing separator.
            	sbuff.append((String)__m_JposEntry.getPropertyValue("ConfigPath"));
            	sbuff.append((String)__m_JposEntry.getPropertyValue("PCANCAPTUREFORM"));
            	file = new File(sbuff.toString());
    		}
    		else 
    		{
                throw new JposException(JPOS_E_FAILURE, "Configuration entry error");
    		}
    	    // Only the bare file name goes to validateFile; the full path is used for reading and
    	    // downloading.
    	    if(!validateFile(file.getName(), true))  
    	    {        	   
    		
	    	   // The form is downloaded first and then parsed locally to learn which image names
	    	   // it references.
	    	   ICGForm form = new ICGForm();
	    	   try {
	    		   downloadFile(file);
	    		   form.vReadData(file);
	    	   } catch (Exception e) {
	    		   s_Logger.fatal("Exception", e);
	    		   // The message names the full path of the form; the original exception is only
	    		   // logged.
	    		   throw new JposException(JPOS_E_FAILURE, String.format("Could not download %s", sbuff.toString()));
	    	   }
	    	   // Each image name is opened as given, which Java resolves against the working
	    	   // directory when it is not absolute. Images are downloaded in the set's iteration
	    	   // order, and the first failure stops the loop, leaving the later images unsent.
	    	   Set setOfImages = form.getImgFileSet();
	    	   Iterator iter = setOfImages.iterator();
	    	   while (iter.hasNext())
	    	   {
	    		   String sTmp = (String)iter.next();
	    		   File sImgFile = new File(sTmp);
	    		   try
	    		   {
	    			   downloadFile(sImgFile);
	    		   }
	    	       catch (Exception e) {
	    	           s_Logger.fatal("Could not download file", e);
	    	           throw new JposException(JPOS_E_FAILURE, "Could not download file", e);
	    	       }
	    	   }
    	    }
    	}
    }

    /**
     * The capability, security, list, encrypted-PIN and PIN-entry getters test getState() against
     * JPOS_S_CLOSED, while most property accessors test getOpen(). Both gate on the device being
     * open, but these throw JPOS_E_FAILURE.
     */
    public int getCapDisplay() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        }
        return __m_nCapDisplay;
    }

    public int getCapLanguage() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        }
        return __m_nCapLanguage;
    }

    public boolean getCapKeyboard() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        }
        return __m_bCapKeyboard;
    }

    public boolean getCapMACCalculation() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        }
        return __m_bCapMACCalculation;
    }

    public boolean getCapTone() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        }
        return __m_bCapTone;
    }
    
    /**
     * Returns "" after open unless setAccountNumber stored digits; clearInput may replace the
     * value with sixteen zeros.
     */
    public String getAccountNumber() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        }
        return __m_sAccountNumber;
    }

    /**
     * Accepts 1 to 24 characters that Character.isDigit accepts, which includes non-ASCII Unicode
     * digits. "4111111111111111" is stored, while "4111-1111" fails at the hyphen with
     * JPOS_E_ILLEGAL. An empty string fails the length check before the digit loop runs.
     */
    public void setAccountNumber(String sAccountNumber) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else if(sAccountNumber == null) {
            throw new JposException(JPOS_E_FAILURE, "AccountNumber property is null");
        } else if (sAccountNumber.length() < 1 || sAccountNumber.length() > 24) {
            throw new JposException(JPOS_E_ILLEGAL, "AccountNumber property can not hold more than twenty-four digits");
        } else {
            
            for(int i=0; i<sAccountNumber.length(); ++i) {
                if(!Character.isDigit(sAccountNumber.charAt(i))) {
                    throw new JposException(JPOS_E_ILLEGAL, "AccountNumber property can not hold invalid numberic digits");
                }
            }
            __m_sAccountNumber = sAccountNumber;
        }
    }
    
    public String getAdditionalSecurityInformation() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else {
            return __m_sAdditionalSecurityInformation;
        }
    }

    public long getAmount() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            return __m_lAmount;
        }
    }

    /**
     * Accepts any long, including zero and negatives. Apart from the open check, the only gate is
     * the begin-EFT flag.
     */
    public void setAmount(long lAmount) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if (__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - beginEFTRanscation called");
        } else {
            __m_lAmount = lAmount;
            if(s_Logger.isDebugEnabled()) {
                s_Logger.debug("Amount set to: " + __m_lAmount);
            }
        }
    }

    public String getAvailableLanguagesList() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else {
            return __m_sAvailableLanguageList;
        }
    }

    public String getAvailablePromptsList() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else {
            return __m_sAvailablePromptsList;
        }
    }
    
    /**
     * Empty after open and after clearInput; no method in this class fills it from device replies.
     */
    public String getEncryptedPIN() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else {
            return __m_sEncryptedPIN;
        }
    }

    public int getMaximumPINLength() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            return __m_nMaximumPINLength;
        }
    }

    /**
     * Rejects every write on an open device, so the maximum stays at the 12 set by open; a closed
     * device gets JPOS_E_CLOSED instead.
     */
    public void setMaximumPINLength(int nMaximumPINLength) throws JposException {
        if(!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else {
            s_Logger.fatal("Can not set MaximumPINLength");
            throw new JposException(JPOS_E_ILLEGAL, "Can not set MaximumPINLength");
        }
    }
    
    public int getMinimumPINLength() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            return __m_nMinimumPINLength;
        }
    }

    /**
     * Same rule as setMaximumPINLength: an open device always answers JPOS_E_ILLEGAL, and the
     * minimum stays at 4.
     */
    public void setMinimumPINLength(int nMinimumPINLength) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else {
            s_Logger.fatal("Can not set MinimumPINLength");
            throw new JposException(JPOS_E_ILLEGAL, "Can not set MinimumPINLength");
        }
    }

    /**
     * Logs the merchant ID at debug level on each read.
     */
    public String getMerchantID() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            if(s_Logger.isDebugEnabled()) {
                s_Logger.debug("MerchantID: " + __m_sMerchantID);
            }
            return __m_sMerchantID;
        }
    }

    /**
     * Stores the value as given, null included; only the open check and the begin-EFT flag can
     * block it.
     */
    public void setMerchantID(String sMerchantID) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if (__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "Cannot set property - beginEFTRanscation called");
        } else {
            __m_sMerchantID = sMerchantID;
            return;
        }
    }
    
    public boolean getPINEntryEnabled() throws JposException {
        if (getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else {
            return __m_bPINEntryEnabled;
        }
    }

    public int getPrompt() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else {
            return __m_nPrompt;
        }
    }

    /**
     * Chooses prompt text for index 1 to 14 and stores both the index and the text. For most
     * indexes the text comes from a configuration property whose name suffix (_ENCA, _FRCA, _ESUS,
     * or none for en,US) matches the current prompt language. When that property is absent,
     * built-in English text is used. Indexes 11 to 13 read a single property whatever the
     * language.
     */
    public void setPrompt(int nPrompt) throws JposException        
    {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } 
        else if (__m_bPINEntryEnabled) 
        {
                s_Logger.warn("Can not set Prompt property");
                throw new JposException(JPOS_E_ILLEGAL, "Can not set property - enablePINEntry called");
        } 
        else 
        {
        	// The range check runs before any lookup; 0, negatives and values of 15 or more throw
        	// JPOS_E_ILLEGAL.
        	if (nPrompt<=0 || nPrompt > 14)
        	{
        		throw new JposException(JPOS_E_ILLEGAL, "Invalid Prompt Selected");
        	}
            StringBuffer sbuff = new StringBuffer();
            sbuff.append("\nPrompt 1: ");
            switch (nPrompt) 
            {
                case 1: 
                {
                	// With language "fr,CA" and PPAD_MSG_ENTERPIN_FRCA configured, that value is
                	// used. With "fr,CA" but no such property, the chain ends at the built-in
                	// English text, not at the en,US property. Language tests ignore case.
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA"));
                		// The property value is cast to String, so these prompt entries must hold
                		// text.
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ESUS"))
                	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS");
                	}
                	else
                	{
                		sbuff.append("Enter your PIN number");
                		__m_sPINPrompt = "Enter your PIN number";
                	}
                }
                break;
                // Please-wait prompt, using the same language chain and fallback rule as index 1.
                case 2:
            	{
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ESUS"))
                	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT");
                	}
                	else
                	{
                		sbuff.append("The system is processing. Wait.");
                		__m_sPINPrompt = "The system is processing. Wait.";                		
                	}
            	}
            	break;
                // Retry prompt after a bad PIN, using the same language chain.
                case 3:
                {
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ESUS"))
                	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN");
                	}
                	else
                	{
                		sbuff.append("Invalid PIN. Enter correct PIN number.");
                		__m_sPINPrompt = "Invalid PIN. Enter correct PIN number.";                		
                	}
                }                    
                break;
                // Retries-exhausted prompt, using the same language chain.
                case 4:
            	{
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ESUS"))
                	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED");
                	}
                	else
                	{
                		sbuff.append("Invalid PIN.  Maximum tries exceeded.");
                		__m_sPINPrompt = "Invalid PIN.  Maximum tries exceeded.";                		
                	}
            	}
                break;
                case 5:
            	{
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ENCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_ESUS"))
                	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ESUS");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED");
                	}
                	else
                	{
                		sbuff.append("The request has been approved.");
                		__m_sPINPrompt = "The request has been approved.";                		
                	}
            	}
                break;
                case 6:
            	{
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ENCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_ESUS"))
                	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ESUS");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED");
                	}
                	else
                	{
                		sbuff.append("Request declined by EFT host.");
                		__m_sPINPrompt = "Request declined by EFT host.";                		
                	}
            	}
                break;
                case 7:
            	{
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ENCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_ESUS"))
                	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ESUS");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED");
                	}
                	else
                	{                		
                		sbuff.append("The request is cancelled.");
                		__m_sPINPrompt = "The request is cancelled.";                		
                	}
            	}
                break;
                // Amount-confirmation prompt; the language tests run in the same order as the
                // other indexes.
                case 8:
            	{
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ESUS"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK");
                	}
                	else
                	{
                		sbuff.append("Enter yes/no to approve the amount.");
                		__m_sPINPrompt = "Enter yes/no to approve the amount.";
                	}
            	}
                break;
                case 9:
           	    {
           	    	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_ENCA"))
           	    	{
           	    		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ENCA"));
           	    		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ENCA");
           	    	}
           	    	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_FRCA"))
           	    	{
           	    		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_FRCA"));
           	    		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_FRCA");
           	    	}
           	    	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_ESUS"))
           	    	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ESUS"));
           	    		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ESUS");
              	    }
           	    	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY"))
           	    	{
           	    		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY"));
           	    		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY");
           	    	}
           	    	else
           	    	{
           	    		sbuff.append("PIN Pad is not ready for use.");
           	    		__m_sPINPrompt = "PIN Pad is not ready for use.";
           	    	}
           	    }
           	    break;
           	    
                case 10:
           	    {
           	    	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ENCA"))
           	    	{
           	    		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ENCA"));
           	    		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ENCA");
           	    	}
           	    	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_FRCA"))
           	    	{
           	    		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
           	    		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA");
           	    	}
           	    	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ESUS"))
           	    	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ESUS"));
           	    		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ESUS");
              	    }
           	    	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE"))
           	    	{
           	    		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
           	    		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE");
           	    	}
           	    	else
           	    	{
           	    		sbuff.append("The system is idle.");
           	    		__m_sPINPrompt = "The system is idle.";
           	    	}
           	    }
           	    break;
           	    
                case 11:
                {
                 	// No language suffix is tried for this index, so every language gets the same
                 	// configured or built-in text.
                 	if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD");
                	}
                	else
                	{
                		sbuff.append("Slide card through the MSR card slot.");
                		__m_sPINPrompt = "Slide card through the MSR card slot.";                		
                	}
                }
                break;                
                
                // Also language-independent, like index 11.
                case 12:
                {
                	if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD");
                	}
                	else
                	{
                		sbuff.append("Insert smart card.");
                		__m_sPINPrompt = "Insert smart card.";                		
                	}               	
                }
                break;
                
                // Also language-independent, like indexes 11 and 12.
                case 13:
                {
                	if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE");
                	}
                	else
                	{
                		sbuff.append("Select card type.");
                		__m_sPINPrompt = "Select card type.";                		
                	}
                }
                break;
                
                
                // Index 14 goes back to the full language chain with its own property set.
                case 14:
                {
                	if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_ENCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ENCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ENCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_FRCA"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_FRCA"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_FRCA");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL_ESUS"))
                	{
              			sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ESUS"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL_ESUS");
                	}
                	else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL"))
                	{
                		sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL"));
                		__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL");
                	}
                	else
                	{
                		sbuff.append("PayPal PCAN capture.");
                		__m_sPINPrompt = "PayPal PCAN capture.";
                	}  
                }
                break;
                
                
                default:
                	__m_sPINPrompt = "";
                	break;

            }
            // The index and the text are updated together here. setPINPrompt can later change the
            // text without touching this index.
            __m_nPrompt = nPrompt;
            if(s_Logger.isDebugEnabled())
            {
                s_Logger.debug("Prompt index: " + __m_nPrompt);
            }
        }
    }

    /**
     * Builds the semicolon-separated prompt list in the same order as setPrompt's indexes 1 to 14,
     * so entry n describes prompt n. Only the unsuffixed en,US properties are read, with the same
     * built-in fallbacks. The result has 14 entries, 13 semicolons and no trailing separator.
     */
    public String makeAvailablePromptList() {
        StringBuffer sbuff = new StringBuffer();
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN")) {
            // Property values are appended as Objects, so a non-String value appears through its
            // toString text.
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN"));
        } else {
            sbuff.append("Enter your PIN number");
        }
        sbuff.append(';');
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
        } else {
            sbuff.append("The system is processing. Wait.");
        }
        sbuff.append(';');
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
        } else {
            sbuff.append("Invalid PIN. Enter correct PIN number.");
        }
        sbuff.append(';');
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
        } else {
            sbuff.append("Invalid PIN.  Maximum tries exceeded.");
        }
        sbuff.append(';');
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED"));
        } else {
            sbuff.append("The request has been approved.");
        }
        sbuff.append(';');
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED"));
        } else {
            sbuff.append("Request declined by EFT host.");
        }
        sbuff.append(';');
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED"));
        } else {
            sbuff.append("The request is cancelled.");
        }
        sbuff.append(';');
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK"));
        } else {
            sbuff.append("Enter yes/no to approve the amount.");
        }
        sbuff.append(';');
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY"));
        } else {
            sbuff.append("PIN Pad is not ready for use.");
        }
        sbuff.append(';');
        
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE"));
        } else {
            sbuff.append("The system is idle.");
        }   
        sbuff.append(';');
        
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
        } else {
            sbuff.append("Slide card through the MSR card slot.");
        }           
        sbuff.append(';');
        
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD"));
        } else {
            sbuff.append("Insert smart card.");
        }           
        sbuff.append(';');   

        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
        } else {
            sbuff.append("Select card type.");
        }           
        sbuff.append(';');   
        
        if(__m_JposEntry.hasPropertyWithName("PPAD_MSG_PAYPAL")) {
            sbuff.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PAYPAL"));
        } else {
            sbuff.append("PayPal PCAN capture.");
        }    

        
        return sbuff.toString();
    }

   	/**
   	 * Returns "en,US" after open unless setPromptLanguage changed it.
   	 */
   	public String getPromptLanguage() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            return __m_sPromptLanguage;
        }
    }

    /**
     * Capability 2 accepts only the language already set, ignoring case, so the stored value can
     * change only in letter case. Capability 3 refuses while PIN entry is enabled and requires the
     * value to appear in __m_sAvailableLanguageList. Any other capability value accepts anything.
     */
    public void setPromptLanguage(String sPromptLanguage) throws JposException {
        if(!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else {
            if(__m_nCapLanguage == 2) {
                if(!sPromptLanguage.equalsIgnoreCase(__m_sPromptLanguage)) {
                    throw new JposException(JPOS_E_ILLEGAL, "Device supports only one language.");
                }
            } else if(__m_nCapLanguage == 3) {
                if(getPINEntryEnabled()) {
                    throw new JposException(JPOS_E_BUSY, "PINEntryEnabled is true.");
                }
                // A case-sensitive substring search of the list. "fr,CA" is found at index 6 of
                // "en,US;fr,CA;en,CA;es,US"; "de,DE" gives -1 and throws.
                if(__m_sAvailableLanguageList.lastIndexOf(sPromptLanguage) == -1) {
                    throw new JposException(JPOS_E_ILLEGAL, "Device does not support selected language.");
                }
            }
            __m_sPromptLanguage = sPromptLanguage;
            return;
        }
    }

    public String getTerminalID() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            return __m_sTerminalID;
        }
    }

    /**
     * Stores the terminal ID as given, null included, under the same open and begin-EFT gates as
     * setMerchantID.
     */
    public void setTerminalID(String sTerminalID) throws JposException {
        if(!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if(__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - beginEFTRanscation called");
        } else {
            __m_sTerminalID = sTerminalID;
            return;
        }
    }

    /**
     * Track getters return the stored array itself, so a caller who modifies it changes the
     * service's stored data.
     */
    public byte[] getTrack1Data() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            return __m_Track1DatabyteArray;
        }
    }

    /**
     * Track setters store the caller's array reference as given, null included. Like the other
     * transaction inputs, they are blocked once the begin-EFT flag is set.
     */
    public void setTrack1Data(byte[] abyteTrack1Data) throws JposException {
        if(!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if(__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - beginEFTRanscation called");
        } else {
            __m_Track1DatabyteArray = abyteTrack1Data;
            return;
        }
    }
    
    public byte[] getTrack2Data() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            return __m_Track2DatabyteArray;
        }
    }

    public void setTrack2Data(byte[] abyteTrack2Data) throws JposException {
        if(!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if(__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - beginEFTRanscation called");
        } else {
            __m_Track2DatabyteArray = abyteTrack2Data;
            return;
        }
    }

    public byte[] getTrack3Data() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else {
            return __m_Track3DatabyteArray;
        }
    }

    public void setTrack3Data(byte[] abyteTrack3Data) throws JposException {
        if(!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if(__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - beginEFTRanscation called");
        } else {
            __m_Track3DatabyteArray = abyteTrack3Data;
            return;
        }
    }

    public byte[] getTrack4Data() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else {
            return __m_Track4DatabyteArray;
        }
    }

    public void setTrack4Data(byte[] abyteTrack4Data) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if (__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - beginEFTRanscation called");
        } else {
            __m_Track4DatabyteArray = abyteTrack4Data;
            return;
        }
    }

    public int getTransactionType() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else {
            return __m_nTransactionType;
        }
    }

    /**
     * Any int is accepted; open and reinitialize both reset the value to 1.
     */
    public void setTransactionType(int nTransactionType) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if (__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "Can not set property - beginEFTRanscation called");
        } else {
            __m_nTransactionType = nTransactionType;
        }
        
    }
    
    /**
     * Sends a MAC to the terminal for verification as opcode 27, and returns silently when the
     * reply's response code is 0. Preconditions are checked in this order: open, claimed, enabled,
     * begin-EFT flag set, PIN entry not enabled. Each failed check throws its own error code.
     */
    public void verifyMAC(String sAMac) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if (!getClaimed()) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        } else if (!getDeviceEnabled()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not enabled");
        } else if (!__m_bBeginEFTTransaction) {
            s_Logger.fatal("Can not carry out this function while begin eft is not enabled");
            throw new JposException(JPOS_E_DISABLED, "A beginEFTTransaction method has not been performed");
        } else if (__m_bPINEntryEnabled) {
            s_Logger.fatal("PIN entry is enabled.");
            throw new JposException(JPOS_E_BUSY, "PIN Entry Enabled. The PIN Pad cannot perform a MAC Verfication during PIN Entry");
        } else {
        	byte bEncryptionType;
        	// Maps the encryption type to the payload's first byte: M/S 0, DUKPT 1, RSA 2. Any
        	// other value throws JPOS_E_ILLEGAL before a frame is sent.
        	if (__m_sEncryptionType.equalsIgnoreCase("M/S"))
        		bEncryptionType = 0;
        	else if (__m_sEncryptionType.equalsIgnoreCase("DUKPT"))
        		bEncryptionType = 1;
        	else if (__m_sEncryptionType.equalsIgnoreCase("RSA"))
        		bEncryptionType = 2;
        	else
                throw new JposException(JPOS_E_ILLEGAL,
                        "unknow encryption: " + __m_sEncryptionType);
            
            // 1. dkbMac data format byte[0] is mac encryption type
            // 2. key index
            // 3. the rest of bytes are mac
            if (sAMac!=null && sAMac.length()>0)
            {
                String logmac = sAMac;
                s_Logger.debug("verify mac: " + logmac);
                // The payload is the type byte, the key byte, then the MAC text. For DUKPT, key 5
                // and MAC "1A2B3C4D", that gives 10 bytes: 1, 5, then the eight ASCII characters.
                byte[] dkbMac = new byte[sAMac.length()+2];
                dkbMac[0] = (byte) bEncryptionType;  // encryption
                dkbMac[1] = (byte)__m_nCurrentKey; // key number
                // ISO-8859-1 yields one byte per char, so copying sAMac.length() bytes covers the
                // whole encoded MAC.
                System.arraycopy(sAMac.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, dkbMac, 2, sAMac.length());
                UIAMessageMapper oReply = null;
                String sMsg = null;
                
                byte[] abResponse = 
                    __m_MessageHandler.sendRcvMsg((byte) 27, dkbMac, dkbMac.length);
                oReply = UIAMessageMapper.parseUIAPacket(abResponse);
                if (oReply.getResponseCode() != 0) {
                    s_Logger.fatal("Error status from device: " + oReply.getResponseCode());
                    // On a non-zero code, the terminal's last error text goes into the message and
                    // the response code becomes the extended error code.
                    sMsg = __m_MessageHandler.getLastError();
                    throw new JposException(JPOS_E_FAILURE, oReply.getResponseCode(),
                            "Failed to Verify MAC: " +  sMsg);
                } else {
                    s_Logger.debug("mac was successfully verified");
                }
            }
            else
            {
                // A null or empty MAC is rejected with extended code 2 without contacting the
                // device.
                throw new JposException(JPOS_E_FAILURE, 2, "input parameter is null or 0 length");
            }
        }
	}

    /**
     * Stores caller text of up to 40 characters, replacing whatever setPrompt chose; __m_nPrompt
     * is left unchanged.
     */
    public void setPINPrompt(String sPINPrompt) throws JposException {
    	
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
        } else if (sPINPrompt.length() > 40) {
            throw new JposException(JPOS_E_ILLEGAL, "Invalid Prompt String");
        } else {
            __m_sPINPrompt = sPINPrompt;
            s_Logger.debug(__m_sPINPrompt);
            return;
        }
    }

    public String getPINPrompt() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else {
            return __m_sPINPrompt;
        }
    }

    /**
     * Requires the MAC flag from open and a value of exactly 8 or 16 characters, none of which may
     * make isHex return -1. A 12-character value fails the length test with JPOS_E_FAILURE; a bad
     * character fails with JPOS_E_ILLEGAL.
     */
    public void setPINPromptMAC(String sPINPromptMAC) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else if (!__s_bMacEnabled) {
            throw new JposException(JPOS_E_FAILURE, "Mac not enabled");
        } else if(sPINPromptMAC.length() != 8 & sPINPromptMAC.length() != 16) {
            throw new JposException(JPOS_E_FAILURE, "PromptMAC invalid length");
        } else { 
            for(int i=0; i<sPINPromptMAC.length(); ++i) {
                if(IngenicoUtility.isHex(sPINPromptMAC.charAt(i)) == -1) {
                    throw new JposException(JPOS_E_ILLEGAL, "Invalid MAC value");
                }
            }
            __m_sPINPromptMAC = sPINPromptMAC;
            s_Logger.debug(__m_sPINPromptMAC);
        }
    }

    /**
     * Reading also requires the MAC flag, so a device opened without "mac" throws here even though
     * open set a value.
     */
    public String getPINPromptMAC() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else if (!__s_bMacEnabled) {
            throw new JposException(JPOS_E_FAILURE, "Mac not enabled");
        } else {
            return __m_sPINPromptMAC;
        }
    }

    /**
     * Same 40-character limit as setPINPrompt, but an over-long value throws JPOS_E_FAILURE
     * instead of JPOS_E_ILLEGAL.
     */
    public void setFormatSpecifier(String sFormatSpecifier) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else if (sFormatSpecifier.length() > 40) {
            throw new JposException(JPOS_E_FAILURE, "Format Specifier string too long");
        } else {
            __m_sFormatSpecifier = sFormatSpecifier;
            s_Logger.debug(__m_sFormatSpecifier);
            return;
        }
    }

    public String getFormatSpecifier() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else {
            return __m_sFormatSpecifier;
        }
    }
    
    /**
     * Mirrors setPINPromptMAC for the format specifier MAC: flag check, length 8 or 16, then a
     * per-character isHex check.
     */
    public void setFormatSpecifierMAC(String sFormatSpecifierMAC) throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else if (!__s_bMacEnabled) {
            throw new JposException(JPOS_E_FAILURE, "Mac not enabled");
        } else if(sFormatSpecifierMAC.length() != 8 && sFormatSpecifierMAC.length() != 16) {
            throw new JposException(JPOS_E_FAILURE, "Format Specifier MAC string invalid length");
        } else {
            for(int i = 0; i < sFormatSpecifierMAC.length(); ++i) {
                if(IngenicoUtility.isHex(sFormatSpecifierMAC.charAt(i)) == -1) {
                    throw new JposException(JPOS_E_ILLEGAL, "Invalid MAC value");
                }
            }
            __m_sFormatSpecifierMac = sFormatSpecifierMAC;
            s_Logger.debug(__m_sFormatSpecifierMac);
            return;
        }
    }

    public String getFormatSpecifierMAC() throws JposException {
        if (!getOpen()) {
            throw new JposException(JPOS_E_FAILURE, "Device is not opened");
        } else if (!__s_bMacEnabled) {
            throw new JposException(JPOS_E_FAILURE, "Mac not enabled");
        } else {
            return __m_sFormatSpecifierMac;
        }
    }
    
    /**
     * Always throws JPOS_E_ILLEGAL, whatever the state or arguments.
     */
    public String computeMAC(int nMacSpecifier, String sMessageData) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "computeMAC(int String) not supported by device");
    }

    /**
     * After the open, claimed and enabled checks, each level only sets a fixed health text through
     * vSetHealthText; no frame goes to the terminal. Levels outside 1 to 3 throw JPOS_E_ILLEGAL.
     */
    public void checkHealth(int nLevel) throws JposException {
        if(!getOpen()) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        } else if(!getClaimed()) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        } else if(!getDeviceEnabled()) {
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        } else {
        switch(nLevel) {
            case 1:
                vSetHealthText("Internal Health Check succeeded");
                break;
            case 2:
                vSetHealthText("External Health Check succeeded");
                break;
            case 3:
                vSetHealthText("Interactive Health Check not implemented");
                break;
            default:
                throw new JposException(JPOS_E_ILLEGAL, "Invalid check value");
            }
        }
    }
    
    /**
     * Ends an active PIN entry during close. It drops the IO and queue thread references, returns
     * polling to state 1 and sends the terminal an abort opcode. On success it clears the key, the
     * PIN-entry and begin-EFT flags, and returns to idle. The device must be enabled and the
     * begin-EFT flag set, or it throws before changing anything.
     */
    private void abortPinEntry() throws JposException {
        if (!getDeviceEnabled()) {
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        } else if (!__m_bBeginEFTTransaction) {
            throw new JposException(JPOS_E_ILLEGAL, "EFTTransaction never started");
        } else {
            try {
                // The thread flag is cleared before the references are dropped. Only the
                // references are cleared; no join or interrupt takes place here.
                __m_bIsThreadAlive = false;
                
                // PIN entry in progress so abort PIN entry
                __m_IOThread = null;
                __m_QueueThread = null;
            } catch (Exception e) {
                s_Logger.fatal("Exception at endEFTTransaction", e);
                throw new JposException(JPOS_E_FAILURE, "Could not enable/disable device", e);
            }
        }
        // Poll state 1 is set before the abort frame is sent and is set again after success.
        __m_nPPadSOState = 1;
        boolean bDeviceFailed = false;
        try {
            if (__m_bPINEntryEnabled) {
                byte[] abbuff = new byte[1];
                byte[] abResponse = null;
                // DUKPT uses opcode 98 with data byte 0x72; every other encryption type uses
                // opcode 97 with 0x51.
                if (__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
                    abbuff[0] = 0x72;
                    
                    abResponse = __m_MessageHandler.
                    sendRcvMsg((byte) 98, abbuff, 1);
                } else {
                    abbuff[0] = 0x51;
                    abResponse = __m_MessageHandler.
                        sendRcvMsg((byte) 97, abbuff, 1);
                }
                // Reply byte 1 holds the total length, and the last byte must equal the CRC of the
                // bytes before it. For a 6-byte reply, bytes 0 to 4 are checked against byte 5.
                // Byte 3 holds the status.
                int nResponse = abResponse[1] & 0xFF;
                
                {
                    if(IngenicoUtility.calcCRC(abResponse, nResponse - 1) == abResponse[nResponse - 1]) {
                        if((abResponse[3] & 0xFF) != 0) {
                            // Marks a device-reported error, as opposed to a CRC or transport
                            // failure, so the catch block fetches the terminal's last error text
                            // for the log.
                            bDeviceFailed = true;
                            s_Logger.fatal("Error response from device");
                            throw new JposException(JPOS_E_FAILURE, "Device Termination Failure");
                        }
                    } else {
                        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
                    }
                }
            }
        } catch (Exception e) {
            // The status and CRC exceptions thrown above are caught here too and rewrapped as
            // "Could not end PIN transaction". The flags stay set, and close propagates the
            // exception without going on to disable or release.
            s_Logger.fatal("Could not end PIN transaction. Get last error.  Throw JposException", e);
            if(bDeviceFailed) {
                s_Logger.fatal("Getting last error from device");
                try {
                    String sMsg = null;
                    sMsg = __m_MessageHandler.getLastError();
                    s_Logger.fatal(sMsg == null ? "Could not get last error" : sMsg);
                } catch(Exception e1) {
                    s_Logger.fatal("Could not get last error", e1);
                }
            }
            throw new JposException(JPOS_E_FAILURE, "Could not end PIN transaction", e);
        }
        // Reached only when no abort was needed or the terminal returned status 0.
        __m_nCurrentKey = -1;
        setState(JPOS_S_IDLE);
        __m_nPPadSOState = 1;
        __m_bPINEntryEnabled = false;
        __m_bBeginEFTTransaction = false;
    }
    
    /**
     * Discards collected input. It empties the PIN and security fields, empties the event queue
     * (which also zeroes the data count), returns the poll state to 1 and sets the state to idle.
     * Only the enabled check is applied.
     */
    public void clearInput() throws JposException {
        if(!getDeviceEnabled()) {
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        } else {
            // With __m_bOnGuardEnabled set, the account number is overwritten with sixteen zeros;
            // otherwise it is left as it is.
            if(__m_bOnGuardEnabled) {
                // masked account number
                __m_sAccountNumber = "0000000000000000";
            }
            __m_sEncryptedPIN = "";
            __m_sAdditionalSecurityInformation = "";
            vEmptyEventQueue();
            __m_nPPadSOState = 1;
            setState(JPOS_S_IDLE);
            return;
        }
    }

    /**
     * Tears down in dependency order: key exchange, PIN entry, enable, claim, then the message
     * handler and opened status. reinitialize runs last, so fields return to defaults only after
     * the device link is closed. The open check comes after release, so endKeyExchange runs even
     * when the device was never opened.
     */
    public synchronized void close() throws JposException 
    {
        
    	// if key exchange is enabled, end it 
    	KeyExchangeManager.endKeyExchange(__m_JposEntry, this, __m_MessageHandler);

    	if(__m_bPINEntryEnabled) {
            // Aborted first, because abortPinEntry requires the device to still be enabled.
            abortPinEntry();
        }
        if(getDeviceEnabled()) {
            setDeviceEnabled(false);
        }
        if(getClaimed()) {
            // release requires the device to be open and claimed, so it must run before
            // setOpenedStatus(false).
            release();
        }
        if (!getOpen()) {
            s_Logger.fatal("Device is not opened");
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        }
        setTerminalActivated(false);
        __m_MessageHandler.close();
        setOpenedStatus(false);
        reinitialize();
        return;
    }
    
    /**
     * Disables the device if needed, empties the event queue, drops the thread references, returns
     * to idle with poll state 1 and clears the claim. Throws JPOS_E_CLOSED or JPOS_E_NOTCLAIMED
     * instead of releasing partway.
     */
    public synchronized void release() throws JposException 
    {
        if ( !getOpen() ) {
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        }else if( !getClaimed() ) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        }else{
            if( getDeviceEnabled() )
                setDeviceEnabled( false );
            vEmptyEventQueue();
            __m_QueueThread = null;
            __m_IOThread = null;
            this.setState(JPOS_S_IDLE);
            __m_nPPadSOState = 1;
            setClaimedStatus(false);
        }
    }
    
    /**
     * Sends a raw command to the terminal and queues the reply as a type 2 data event. Opcode 161
     * sends a string payload and checks the reply CRC itself. Opcode 148 goes through directIOU32
     * and only records raw data. Every other opcode goes through directIOCall in a loop that
     * gathers multi-part replies, joins their data and rewraps it as one message.
     */
    public void directIO(int nCommand, int anData[], Object objData) throws JposException {
        if(!getDeviceEnabled()) {
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        }        
        int nIndex = 0;
        byte[] abbuff = null;
        byte[] abResponse = null;
        byte[] abResp = null;
        UIAMessageMapper oReply = null;
        
        // Cleared first, so the poll vector and m_sRawData reflect only this call.
        getDIOPollDataVector().clear();
        this.m_sRawData = "";
        if(nCommand == 161) {
            // Needs application version 0x122 (290) or later and a non-null objData, which is cast
            // to String.
            if(__m_nAppVersion < 0x122 || objData == null) {
                throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
            }
            byte[] abData = ((String) objData).getBytes();
            try {
                abResponse = 
                        __m_MessageHandler.sendRcvMsg((byte)nCommand, abData, abData.length);
                // Same length and CRC layout as abortPinEntry: byte 1 is the reply length and the
                // last byte is the CRC of the bytes before it. A mismatch throws with codes 200
                // and 214.
                int nResponse = abResponse[nIndex + 1] & 0xFF;
                if(IngenicoUtility.calcCRC(abResponse, nResponse - 1) != abResponse[nResponse - 1]) {
                	 throw new JposException(200, 214, "Invalid LRC");
                }
            } catch(JposException e) {
                // A JposException, including the CRC one above, is logged and rethrown unchanged;
                // other exceptions are wrapped as JPOS_E_FAILURE.
                s_Logger.fatal("Could not send DirectIO", e);
                throw e;
            } catch (Exception e) {
                s_Logger.fatal("Could not directIO to terminal");
                throw new JposException(JPOS_E_FAILURE, "Could not directIO", e);
            }            
            
            // On status 0 with __m_bOnGuardEnabled set, MSR data is fetched before the reply is
            // queued. A failure there is rethrown and nothing is queued.
            if(abResponse[3] == 0x00 && __m_bOnGuardEnabled) {                
                try {
                    getMSRData();
                } catch (JposException e) {
                    s_Logger.fatal("Could not get MSR data");
                    throw new JposException(JPOS_E_FAILURE, "Could not get MSR data", e);
                }
            }                
            // The whole raw reply, header and CRC included, is queued.
            enqueueEvent(abResponse, 2);
        }
        else if(nCommand == 148) {
        	abResponse = directIOU32(nCommand, anData, objData, true, true);
        	if(abResponse != null)
        	{
        		// The raw data string is decoded with the platform default charset.
        		this.m_sRawData = new String(abResponse);
        	}
        }
        else {
            // Payload choice: objData wins when both are given, used as a byte[] unchanged or as
            // its toString() bytes. anData alone is narrowed to the low byte of each int, so 300
            // becomes 44. With neither, the payload is null.
            if(objData != null && anData != null) {
                if(objData instanceof byte[]) {
                    abbuff = (byte[])objData;
                } else {
                	abbuff = objData.toString().getBytes();
                }
            } else if(anData != null) {                
                abbuff = new byte[anData.length];
                for(int i = 0; i < abbuff.length; ++i) {
                    abbuff[i] = (byte)anData[i];
                }                
            } else if(objData != null) {
                if(objData instanceof byte[]) {
                    abbuff = (byte[])objData;
                } else {
                	abbuff = objData.toString().getBytes();
                }
            }
            int nResponseCount = 0;
            try {
                // poll the terminal until all response packets are collected
                do {
                    // Counts terminal exchanges; a count above one means the reply arrived in
                    // parts.
                    ++nResponseCount;
                    abResponse = 
                            __m_MessageHandler.directIOCall((byte)nCommand, abbuff);
                    if (KeyExchangeManager.IsImplementKeyEchange(__m_JposEntry))
                    {
                    	// With key exchange configured, opcode 167's reply is not parsed. It is
                    	// wrapped as a UIA message with code 0 and recorded as raw data, the poll
                    	// vector is cleared, and the loop ends after one exchange.
                    	if (nCommand == 167)
                        {
                    		abResp = UIAMessageMapper.generateUIAMessage((byte) nCommand, (byte) 0x00, abResponse);
                    		abResponse = abResp;
                    		this.m_sRawData = this.m_sRawData + new String(abResponse);
                            getDIOPollDataVector().clear();
                            break;
                        }
                        else
                        {
	                        // Each reply must be at least 5 bytes. It is parsed and added to the
	                        // poll vector before its LRC is checked, so a failing reply is still
	                        // in the vector when the exception leaves.
	                        IngenicoUtility.validateLength(abResponse, 5,JPOS_E_FAILURE,null,s_Logger);
	                        oReply = UIAMessageMapper.parseUIAPacket(abResponse);
	                        getDIOPollDataVector().add(oReply);//save the collected data from the readCardData opcode
	                        oReply.validateLRC(JPOS_E_FAILURE, s_Logger);
	                        abResp = oReply.getData();
	                        // ING_STATUS_MORE asks for another exchange (continue jumps to the
	                        // always-true condition). ING_STATUS_NOTHING_YET and 0 end the loop,
	                        // and any other code throws.
	                        if(oReply.getResponseCode() == ING_STATUS_MORE) {
	                            continue;
	                        } else if (oReply.getResponseCode() == ING_STATUS_NOTHING_YET) {
	                            break;
	                        } else if(oReply.getResponseCode() != 0) {
	                            s_Logger.fatal("Error status from device.  JposException thrown");
	                            throw new JposException(JPOS_E_FAILURE, "Failure Reading Card Data");
	                        } else {
	                            break;
	                        }
                        }
                    }
                    else
                    {
	                    // Same handling as in the key-exchange branch, used when key exchange is
	                    // not configured, opcode 167 included.
	                    IngenicoUtility.validateLength(abResponse, 5,JPOS_E_FAILURE,null,s_Logger);
	                    oReply = UIAMessageMapper.parseUIAPacket(abResponse);
	                    getDIOPollDataVector().add(oReply);//save the collected data from the readCardData opcode
	                    oReply.validateLRC(JPOS_E_FAILURE, s_Logger);
	                    abResp = oReply.getData();
	                    if(oReply.getResponseCode() == ING_STATUS_MORE) {
	                        continue;
	                    } else if (oReply.getResponseCode() == ING_STATUS_NOTHING_YET) {
	                        break;
	                    } else if(oReply.getResponseCode() != 0) {
	                        s_Logger.fatal("Error status from device.  JposException thrown");
	                        throw new JposException(JPOS_E_FAILURE, "Failure Reading Card Data");
	                    } else {
	                        break;
	                    }
                    }
                } while(true);
            
                // now create one big stream if the data came back in multiple responses
                if(nCommand != 167)
                {
                	// Joins the data of every collected reply in arrival order. A first reply with
                	// ING_STATUS_MORE carrying ABC and a second with code 0 carrying DEF give
                	// ABCDEF, wrapped with the last reply's code.
                	this.m_sRawData = "";
	                abResponse = null;
	                for(int i = 0; i < getDIOPollDataVector().size(); ++i) {
	                	oReply = (UIAMessageMapper)(getDIOPollDataVector().elementAt(i));
	                    abResponse = IngenicoUtility.append(abResponse, oReply.getData());
	                }
	                
		            // Opcode 13's joined data goes through KeyExchangeManager.decrypt. When
		            // terminal data is also reported encrypted, replaceTermNum is applied to the
		            // decrypted block before wrapping.
		            if (nCommand == 13)
		            {
		                // now the pin has been collected so decrypt it.
	            		byte[] abPIN = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, abResponse);
	            		
		                if (KeyExchangeManager.isTerminalDataEncrypted(__m_JposEntry, this, __m_MessageHandler) == true)
		                {
				            byte[] abOutput = KeyExchangeManager.replaceTermNum(__m_JposEntry, this, __m_MessageHandler, abPIN);
	                    	abResp = UIAMessageMapper.generateUIAMessage((byte) nCommand, (byte) oReply.getResponseCode(), abOutput);
		                }
		                else
		                {
		                	// terminal data not encrypted, wrap the decrypted block as it is
		                	abResp = UIAMessageMapper.generateUIAMessage((byte) nCommand, (byte) oReply.getResponseCode(), abPIN);
		                }
		            }
		            else
		            {
		            	abResp = UIAMessageMapper.generateUIAMessage((byte) nCommand, (byte) oReply.getResponseCode(), abResponse);
		            }
		            abResponse = abResp;
            
	                // When wrapping yields null, abResp becomes a one-byte array holding byte 4 of
	                // the last raw reply. Otherwise the wrapped message also becomes m_sRawData.
	                if(abResp == null) {
	                    // 3 data length
	                    // 4 repsonse code
	                    abResp = new byte[1];
	                    abResp[0] = oReply.getInput()[4];
	                } else {
	                    this.m_sRawData = new String(abResp);
	                }
                }
            } catch(JposException e) {
                s_Logger.fatal("Could not send DirectIO", e);
                throw e;
            } catch (Exception e) {
                s_Logger.fatal("Could not directIO to terminal");
                throw new JposException(JPOS_E_FAILURE, "Could not directIO", e);
            }
            
            // After a multi-part reply, the wrapped message in abResp is queued. After a single
            // exchange abResponse is queued, which for opcode 167 is either the message built in
            // the loop or the raw reply.
            if(nResponseCount > 1) {
                enqueueEvent(abResp, 2);
            } else {
                enqueueEvent(abResponse, 2);
            }
        }
    }
    
    /**
     * Removes and returns the oldest event, which sits at the end of the Vector because
     * enqueueEvent inserts at index 0. Returns null when the queue is empty or was never created.
     * Removing a DataEvent, String or byte[] lowers __m_nDataCount by one, and waiters on the
     * Vector are notified either way.
     */
    protected synchronized Object dequeueEvent() throws JposException {
        Object obj = null;
        if(__m_VectorOfEventsQueue == null) {
            s_Logger.fatal("PINPAD EventsQueue is not initialized");
            return null;
        }
        synchronized(__m_VectorOfEventsQueue) {
            if(__m_VectorOfEventsQueue.size() > 0) {
                obj = __m_VectorOfEventsQueue.elementAt(__m_VectorOfEventsQueue.size() - 1);
                __m_VectorOfEventsQueue.removeElementAt(__m_VectorOfEventsQueue.size() - 1);
                if(obj instanceof DataEvent || obj instanceof String || obj instanceof byte[]) {
                    setDataCount(-1);
                }
                s_Logger.debug("deque event: " + (obj==null?"null":obj.hashCode()));
            }
            __m_VectorOfEventsQueue.notifyAll();
        }
        return obj;
    }

    /**
     * Adds an event by type. Types 1 and 2 go to index 0 and raise the data count. Type 3 sets the
     * state to JPOS_S_ERROR; it goes to the end of the Vector, to be dequeued next, while data
     * events are pending, and to index 0 otherwise. Any other type adds nothing but still notifies
     * waiters.
     */
    protected synchronized void enqueueEvent(Object obj, int type) {
        if(__m_VectorOfEventsQueue == null) {
            __m_VectorOfEventsQueue = new Vector();
        }
        // obj must not be null, since its hashCode is logged before anything else.
        s_Logger.debug("enqueue event: " + obj.hashCode()
            + " type: " + type);
        synchronized(__m_VectorOfEventsQueue) {
            switch(type)
            {
            case 3:
                // Queue [D2, D1] with count 2 plus error E gives [D2, D1, E], so E is dequeued
                // before D1. With count 0 and an empty queue, the result is [E].
                __m_VectorOfEventsQueue.insertElementAt(obj, __m_nDataCount > 0 ? __m_VectorOfEventsQueue.size() : 0);
                setState(JPOS_S_ERROR);
                break;
            case 2:
                __m_VectorOfEventsQueue.insertElementAt(obj, 0);
                setDataCount(1);
                break;
            case 1:
                __m_VectorOfEventsQueue.insertElementAt(obj, 0);
                setDataCount(1);                
                break;
            }
            s_Logger.info("Queue size: " + __m_VectorOfEventsQueue.size());
            __m_VectorOfEventsQueue.notifyAll();
        }
    }
    
    /**
     * Drops every queued event and zeroes the data count under the queue lock, then wakes waiters.
     * Does nothing if the queue was never created.
     */
    protected void vEmptyEventQueue() {
        if(__m_VectorOfEventsQueue == null) {
            return;
        }
        synchronized(__m_VectorOfEventsQueue) {
            __m_VectorOfEventsQueue.setSize(0);
            resetDataCount();
            __m_VectorOfEventsQueue.notifyAll();
        }
    }

    protected void resetDataCount() {
        __m_nDataCount = 0;
    }
    
    /**
     * Adds nCount to the counter rather than replacing it; enqueueEvent passes 1 and dequeueEvent
     * passes -1.
     */
    protected void setDataCount(int nCount) {
        __m_nDataCount += nCount;
    }

    /**
     * Gated on the closed state and throws JPOS_E_CLOSED, unlike the capability getters, which
     * throw JPOS_E_FAILURE.
     */
    public int getDataCount() throws JposException {
        if(getState() == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "Device is not opened");
        else
            return __m_nDataCount;
    }
    
    private Object oGetLastDataEvent() {
        for (int i = __m_VectorOfEventsQueue.size() - 1; i >= 0; i--) {
            if (__m_VectorOfEventsQueue.elementAt(i) instanceof String) {
                return __m_VectorOfEventsQueue.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the caller's location unchanged, untrimmed, when it holds non-blank text. Otherwise
     * it asks getDefaultHTM with 4, the terminal model and 0. A string of only spaces counts as
     * blank.
     */
    public String retrievedDisplayHTML(String htmlDefaultLoc)
    {
    	String sReturn = null;
    	if (htmlDefaultLoc == null || htmlDefaultLoc.trim().length() == 0)
    		sReturn = getDefaultHTM(4, this.__m_nTerminalModel, 0); 
    	else
    		sReturn = htmlDefaultLoc;
    	return sReturn;
    }
}
