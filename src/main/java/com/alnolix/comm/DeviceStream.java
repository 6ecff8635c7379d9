/*
 * Sends a request over a javax.comm serial port and collects the device's response. The length of
 * that response is announced in its first bytes. sendMsg runs on the caller's thread: it opens the
 * port on first use, resets the receive state and writes the request. It then blocks on
 * m_oEventMonitor until serialEvent, on the driver's event thread, has stored as many bytes as the
 * header announced, or until the timeout ends. Both threads change the receive counters, the chunk
 * list and the stored read error only under m_oEventMonitor, and handleSerialErrors turns their
 * final state into a result or a CommException. Carrier-detect events track attachment, report
 * power status to the listener and wake either the waiting sender or the recovery delay in
 * reSetComm. setClient must be called before the port is opened, because opening and status
 * reporting read the JPOS entry through the client.
 */
package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Serves as its own serial event listener and port ownership listener, so openConnection registers
 * this same object for both and closeConnection removes both again.
 */
public class DeviceStream implements DeviceStreamIfc, SerialPortEventListener, CommPortOwnershipListener {

    /**
     * Set once the length header of the current response has been parsed; cleared by sendMsg
     * before each write.
     */
    private boolean m_bGotVli = false;
    /**
     * While true, serialEvent reads incoming data and throws it away instead of storing it; set
     * when a response is complete and cleared by sendMsg when listening starts.
     */
    private boolean m_bDisregardSerialEvent = false;
    /**
     * Expected total length in bytes of the current response, taken from its header; zero until
     * the header is parsed.
     */
    private int m_nVLI = 0;
    /**
     * Running count of bytes stored for the current response, summed over all chunks.
     */
    private int m_nNdx = 0;
    /**
     * Raw byte arrays in arrival order, one per DATA_AVAILABLE read; created by sendMsg, so it is
     * null until the first send.
     */
    private Vector m_VectorOfMsgs;
    private String m_ServiceName;
    /**
     * Replaced by each sendMsg with the caller's control object; reSetComm casts it to
     * MessageHandlerClient.
     */
    private Object m_oControlName;
    private DeviceStatusListener m_DeviceStatusListener;
    private MessageHandlerClient m_oClient;
    /**
     * Whether the device counts as attached: set by openConnection and signalOnline, cleared by
     * signalOffline, and checked both before writing and by handleSerialErrors.
     */
    private boolean m_attached = false;
    /**
     * Set on the non-Sun driver when carrier drops from a high value, so that the next carrier-up
     * event wakes a reSetComm waiting on this object.
     */
    private boolean m_busreset = false;
    /**
     * Chosen at the end of openConnection by probing for a driver class; it decides which event
     * values serialEvent acts on.
     */
    private boolean m_isSunCommAPIImpl = true;
    private static Logger s_Logger = Logger.getLogger(DeviceStream.class);

    /**
     * Only stores names and defaults; the port is opened lazily by sendMsg. Because the
     * constructor logs toString, a null service or control name throws NullPointerException here.
     */
    public DeviceStream(String sServiceName, Object oControlName) {
        m_bIsPortOpen = false;
        m_oEventMonitor = new Object();
        // Milliseconds for the response wait in vWaitOnMsg, until setConnectionParameters replaces
        // it with the value from the comm parameters when that succeeds.
        m_nTimeout = 3000;
        m_CommParameters = null;
        m_CommParameters_saved = null;
        m_bAckOnly = false;
        // Ownership requests from other applications make this stream give up the port unless
        // setSurrender(false) is called.
        m_bCanSurrenderPort = true;
        m_DeviceStatusListener = null;
        m_ServiceName = sServiceName;
        m_oControlName = oControlName;
        s_Logger.info("TAG_INGENICO_. " + toString());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TAG_INGENICO_DeviceStream: ");
        sb.append(hashCode());
        sb.append('\n');
        sb.append("Jpos Device Service Name: " + m_ServiceName.toString() + ". Jpos Control Name: " + m_oControlName.toString());
        return sb.toString();
    }

    /**
     * Runs on the driver's event thread, at the same time as a sender blocked in vWaitOnMsg; the
     * two coordinate only through m_oEventMonitor and the fields it guards.
     */
    public void serialEvent(SerialPortEvent sevnt) {
        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug("TAG_INGENICO_. SerialPortEvent info. " + sevnt.toString());
            s_Logger.debug("TAG_INGENICO_. DeviceStream info. " + this.toString());
            s_Logger.debug("TAG_INGENICO_. Current thread info. " + Thread.currentThread().toString());
            s_Logger.debug("TAG_INGENICO_. Current thread name: " + Thread.currentThread().getName());
        }
        // The listening branch builds the current response; the else branch at the end runs after
        // a response is complete and only drains data and tracks the carrier.
        if (m_bDisregardSerialEvent == false) {
            s_Logger.debug("New Value: " + sevnt.getNewValue());
            s_Logger.debug("Event type: " + sevnt.getEventType());
            // With the Sun implementation only events whose new value is true are handled here and
            // the rest go to the next branch; with the other driver every event is handled here.
            if ((m_isSunCommAPIImpl && sevnt.getNewValue()) || (!m_isSunCommAPIImpl)) {
                switch (sevnt.getEventType()) {
                    default:
                        s_Logger.debug("TAG_INGENICO_. " + "_Got a serial event: " + sevnt.getEventType());
                        break;

                    case SerialPortEvent.DATA_AVAILABLE: // 1
                        synchronized(m_oEventMonitor) {
                            try {
                                try {
                                   // The short wait lets more bytes arrive, so fewer and larger
                                   // chunks are read; wait releases m_oEventMonitor for that time.
                                   m_oEventMonitor.wait(25);
                                } catch(InterruptedException iex) {
                                   s_Logger.debug("ignore Interrupted Exception: " + iex.getCause());
                                } 
                                int nAvailableBytes = m_InputStream.available();       
                                // The length sits in bytes 1 to 3 of the response, so at least
                                // four bytes are needed until the header is parsed. With fewer,
                                // nothing is read and the bytes stay in the stream for the next
                                // DATA_AVAILABLE event; the break leaves the switch and skips the
                                // completion check.
                                if(nAvailableBytes < 4 && (m_bGotVli == false)) {
                                    s_Logger.debug("TAG_INGENICO_. only available bytes: " + nAvailableBytes );
                                    s_Logger.debug("TAG_INGENICO_. delay read till we get enough bytes to retrieve UIA message length");
                                    break;
                                }
                                if(nAvailableBytes > 0) { 
                                    // Reads everything available as one chunk; once the header is
                                    // parsed, any chunk size is accepted.
                                    byte[] bytes = new byte[nAvailableBytes];
                                    m_InputStream.read(bytes, 0, nAvailableBytes);
                                     if (s_Logger.isDebugEnabled()) {
                                        s_Logger.debug("TAG_INGENICO_. available bytes: " +  nAvailableBytes);
                                        s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(bytes, nAvailableBytes));
                                     }
                                    if(m_bGotVli == false) {    // If no message length determined yet...
                                        if(bytes[1] == 0) {     // If the length byte is zero...
                                            m_bGotVli = true;   // Use the 2-byte length in bytes 2..3
                                            // Worked example: bytes 1 to 3 of 0x00, 0x2C, 0x01
                                            // give 0x01 * 256 + 0x2C = 300, so bytes 2 and 3 form
                                            // a little-endian 16-bit length. Masking with 0xFF
                                            // keeps the signed bytes positive.
                                            m_nVLI =
                                                (bytes[3] & 0xFF) * 256
                                              + (bytes[2] & 0xFF);
                                        }
                                        else if((bytes[1] & 0xFF) > 0) {    // If length byte greater than zero...
                                            m_bGotVli = true;   // Use the 1-byte length
                                            // For example, a byte 1 of 0x20 sets an expected
                                            // length of 32, counted against every byte received
                                            // for the response.
                                            m_nVLI = bytes[1] & 0xFF;
                                        }
                                    }

                                    // Each chunk is kept whole; baReceiveMessage trims anything
                                    // past m_nVLI when it joins them.
                                    m_VectorOfMsgs.add(bytes);
                                    m_nNdx += nAvailableBytes;
                                }
                            } catch(Exception e) {
                               s_Logger.fatal("TAG_INGENICO_. " + "Caught Exception while reading bytes from port", e);
                               // A read failure is stored rather than thrown, since this thread
                               // has no caller. vWaitOnMsg skips its wait when an error is already
                               // stored, and handleSerialErrors rethrows it.
                               m_ExceptionSerial = e;
                            }
                            // If message length determined and complete...
                            if(m_nVLI >= 5 && m_nVLI <= m_nNdx) {
                                // Completion needs a parsed length of at least 5 and at least that
                                // many bytes counted. For example, with m_nVLI = 32, chunks of 20
                                // and 15 bytes give m_nNdx = 35 and complete on the second event.
                                // From then on nothing more is stored until the next sendMsg turns
                                // listening back on.
                                m_bDisregardSerialEvent = true;
                                if (s_Logger.isDebugEnabled()) {
                                    s_Logger.debug("TAG_INGENICO_. " + "Notifying. m_nVLI = " + m_nVLI);
                                }
                           // Wakes the sender blocked in vWaitOnMsg; it resumes only after this
                           // synchronized block is left.
                           m_oEventMonitor.notify();
                            }
                        }
                        break;

                    case SerialPortEvent.CD: // 6
                        // Carrier Detect
                        s_Logger.info("TAG_INGENICO_. " + (sevnt.getNewValue() ? "_EventObject: newValue" : sevnt.getOldValue() ? "_EventObject: newValue=false oldValue=true" : "_EventObject: Impossible! newValue=false oldValue=false."));
                        if (sevnt.getNewValue()) {
                            s_Logger.warn("TAG_INGENICO_. _Device Attached!");
                            m_attached = true;
                            this.signalOnline(2001);
                            // On the other driver the waiter in reSetComm is woken only after a
                            // bus reset was seen; with the Sun implementation it is woken on every
                            // carrier-up event.
                            if (m_isSunCommAPIImpl || (!m_isSunCommAPIImpl && m_busreset)) {
                                // wake up main thread that is waiting for USB bus reset.
                                s_Logger.warn("TAG_INGENICO_. " + "_wake up main thread just in case!");
                                // reSetComm waits on this object, not on m_oEventMonitor, so this
                                // notify can end its recovery delay early.
                                synchronized(this) {
                                    this.notify();
                                }
                               m_busreset = false;
                            }
                         } else if(sevnt.getOldValue()){
                           s_Logger.debug("TAG_INGENICO_. _SerialPortEvent.CD sevnt.getOldValue()");
                           if (!m_isSunCommAPIImpl) {
                                //  USB bus reset event, set busreset flag. 
                                s_Logger.debug("TAG_INGENICO_. " + "Serial IO event for USB bus reset");
                                m_busreset = true;
                            }
                        } else if (sevnt.getOldValue() == false) {
                            s_Logger.warn("TAG_INGENICO_. _Device Unattached!");
                            // signalOffline clears m_attached first, so the notify below makes
                            // handleSerialErrors in the woken sender throw "Device is detached".
                            this.signalOffline(2003);
                            synchronized(m_oEventMonitor) {
                                s_Logger.debug("notify recv thread to abort");
                                m_oEventMonitor.notify();
                            }
                        } else {
                            // this case will not happen.
                            s_Logger.warn("TAG_INGENICO_. " + "_SerialPortEvent.CD of unknown value!");
                        }
                        break;
                }
            } else if (m_isSunCommAPIImpl && !sevnt.getNewValue()) {
                // only reached for the sun implementation
                switch (sevnt.getEventType()) {
                    default:
                        s_Logger.debug("Ignore this serial event for sun implementaion with no New value: " + sevnt.getEventType());
                        break;
                     // This wakes the waiter without clearing m_attached. The sender then gets
                     // "Timeout On Read Data" unless the whole response had already arrived.
                     case SerialPortEvent.CD: // 6
                        s_Logger.warn("TAG_INGENICO_. ___Device Unattached___!, this may be caused by UIA reset bus");
                        synchronized(m_oEventMonitor) {
                            s_Logger.warn("notify event monitor to abort waiting for response");
                            m_oEventMonitor.notify();
                        }
                        break; 
                 }
            } else {
                s_Logger.warn("Ignore this serial event: "+sevnt.getEventType());
            }
        } else {
            s_Logger.debug("TAG_INGENICO_. " + "Disregarding Serial Event");
            s_Logger.debug("TAG_INGENICO_. " + (sevnt.getEventType() == SerialPortEvent.DATA_AVAILABLE ? "DATA_AVAILABLE" : "Not of type DATA_AVAILABLE"));
            // Once a response is complete, bytes are read only to empty the driver's buffer and
            // are then dropped.
            if(sevnt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                try {
                    int nAvailableBytes = m_InputStream.available();
                    if (nAvailableBytes > 0) {
                        byte[] bytes = new byte[nAvailableBytes];
                        m_InputStream.read(bytes, 0, nAvailableBytes);
                        if (s_Logger.isDebugEnabled()) {
                            s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(bytes, nAvailableBytes));
                        }
                    }
                } catch (IOException ioe) {
                    s_Logger.fatal("TAG_INGENICO_. " + "IOException at read while disregarding serial event." + ioe.getMessage());
                }
            } else if (sevnt.getEventType() == SerialPortEvent.CD) {
                s_Logger.info("TAG_INGENICO_. " + (sevnt.getNewValue() ? "EventObject: newValue" : sevnt.getOldValue() ? "EventObject: newValue=false oldValue=true" : "EventObject: Impossible! newValue=false oldValue=false."));
                // Unlike the listening branch, this one does not set m_attached directly;
                // signalOnline sets it.
                if (sevnt.getNewValue()) {
                    s_Logger.warn("TAG_INGENICO_. " + "Device Attached!");
                    this.signalOnline(2001);
                    if (m_isSunCommAPIImpl || (!m_isSunCommAPIImpl && m_busreset)) {
                        // wake up main thread that is waiting for USB bus reset.
                        s_Logger.warn("TAG_INGENICO_. " + "wake up main thread just in case!");
                        synchronized(this) {
                            this.notify();
                        }
                        m_busreset = false;
                    }
                } else if(sevnt.getOldValue()) {
                    // Here a drop from a high value reports offline on either driver, while the
                    // listening branch only records a bus reset.
                    s_Logger.debug("TAG_INGENICO_. " + "SerialPortEvent.CD sevnt.getOldValue()");
                    s_Logger.warn("TAG_INGENICO_. " + "Serial IO Driver Device Unattached!");
                    this.signalOffline(2003);
                    synchronized(m_oEventMonitor) {
                        s_Logger.debug("notify recv thread to abort");
                        m_oEventMonitor.notify();
                    }
                } else if (sevnt.getOldValue() == false) {
                    s_Logger.warn("TAG_INGENICO_. " + "Device Unattached!");
                    this.signalOffline(2003);
                    synchronized(m_oEventMonitor) {
                        s_Logger.debug("notify recv thread to abort");
                        m_oEventMonitor.notify();
                    }
                } else {
                    s_Logger.warn("TAG_INGENICO_. " + "SerialPortEvent.CD of unknown value!");
                }
            } else {
                s_Logger.debug("TAG_INGENICO_. " + "Got a serial event: " + sevnt.getEventType());
            }
        }
    }

    /**
     * Clears attachment before anything else, so a sender checking m_attached sees the detach even
     * when no report is sent. EnablePowerReporting is read from the client's JPOS entry and must
     * hold an Integer, or the cast throws ClassCastException.
     */
    public void signalOffline(int ecode) {
        s_Logger.warn("device is off line");
        m_attached = false;
        JposEntry jpe = m_oClient.getJposService().getJposEntry();
        int pwr_report = 0;
        if (jpe.hasPropertyWithName("EnablePowerReporting")) {
            pwr_report = ((Integer) jpe.getPropertyValue("EnablePowerReporting")).intValue();
        }
        // Reports only for positive values other than 10; zero, negative values and 10 send
        // nothing. The event carries code 2003.
        if ((pwr_report > 0) && (pwr_report != 10)) {
            s_Logger.debug("signal offiline");
            m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(m_oClient, 2003));
        } else {
            //  Power status is only reported for EnablePowerReporting values other than 0 and 10.
            s_Logger.debug("no need of power status report, ignore this event");
        }
    }

    /**
     * Mirrors signalOffline with code 2001. m_attached is set after the property lookup, so a
     * missing client or a wrong property type throws before the flag changes.
     */
    public void signalOnline(int ecode) {
        s_Logger.warn("device is back online");
        JposEntry jpe = m_oClient.getJposService().getJposEntry();
        int pwr_report = 0;
        if (jpe.hasPropertyWithName("EnablePowerReporting")){
            pwr_report = ((Integer) jpe.getPropertyValue("EnablePowerReporting")).intValue();
        }
        m_attached = true;
        if ((pwr_report > 0) && (pwr_report != 10)) {
            s_Logger.debug("signal online");
            m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(m_oClient, 2001));
        } else {
            //  Power status is only reported for EnablePowerReporting values other than 0 and 10.
            s_Logger.debug("no need of power status report, ignore this event");
        }
    }

    /**
     * The stored value is passed straight to Object.wait in vWaitOnMsg, which takes milliseconds.
     */
    public void setTimeOut(int nSecs) {
        m_nTimeout = nSecs;
    }

    public int getTimeOut() {
        return m_nTimeout;
    }

    public boolean getAck() {
        return m_bAckOnly;
    }

    public void setAck(boolean bAckOnly) {
        m_bAckOnly = bAckOnly;
    }

    public SerialPort getSerialPort() {
        return m_SerialPort;
    }

    /**
     * Blocks once, for at most m_nTimeout milliseconds, until serialEvent signals a complete
     * response or a detach. A wait can end by notify or by timeout and nothing here tells them
     * apart, so handleSerialErrors decides the outcome from the shared fields.
     */
    protected void vWaitOnMsg() throws CommException, Exception {
        synchronized(m_oEventMonitor) {
            if (s_Logger.isDebugEnabled()) {
                s_Logger.debug("TAG_INGENICO_. " + (m_nVLI == 0 ? "vWaitOnMsg VLI is 0" : "vWaitOnMsg VLI = " + m_nVLI));
                s_Logger.debug("TAG_INGENICO_. " + "m_nTimeout=" +  m_nTimeout);
            }
            // When the event thread has already stored a read error, the wait is skipped and the
            // error is reported at once.
            if (m_ExceptionSerial == null) {
                try {
                   m_oEventMonitor.wait(m_nTimeout);
                   s_Logger.debug("TAG_INGENICO_. " + "Notified!");
                } catch (InterruptedException iex) {
                   s_Logger.debug("Interrupted: " + iex.getCause());
                   s_Logger.debug("ignore Interrupted Exception, still waiting for response");
                   // After an interrupt the wait starts again for a full m_nTimeout. A second
                   // interrupt escapes as InterruptedException, since the sibling catch below does
                   // not cover this block, and handleSerialErrors is then not called.
                   m_oEventMonitor.wait(m_nTimeout);
                } catch (Exception e) {
                   s_Logger.fatal("TAG_INGENICO_. " + "Caught Exception during WAIT", e);
                   throw new CommException("Could not wait for serial event", e);
                }
               handleSerialErrors();
            } else {
                s_Logger.debug("TAG_INGENICO_. " + "Handling serial errors");
                handleSerialErrors();
            }
        }
    }

    public byte[] waitOnMsg(int amount) throws Exception {
        byte[] buf = null;
        return buf;
    }

    /**
     * Joins the stored chunks into one array of exactly m_nVLI bytes. sendMsg calls it only after
     * handleSerialErrors passed, which needs a nonzero m_nVLI and at least that many bytes
     * counted.
     */
    public byte[] baReceiveMessage() throws CommException {
        byte[] byaVLI = null;
        if(m_nVLI > 0) {
            int ndx = 0;
            byaVLI = new byte[m_nVLI];
            Enumeration en = m_VectorOfMsgs.elements();
            while(en.hasMoreElements()) {
                int offset = 0;
                byte[] bytes = (byte[])en.nextElement();
                offset = bytes.length;
                // Make sure not to store received garbage past VLI
                if((ndx + bytes.length) > m_nVLI) {
                    s_Logger.warn("TAG_INGENICO_.DeviceStream: ignore garbage data");
                    // For example, with m_nVLI = 10 and chunks of 4, 4 and 5 bytes, the third
                    // chunk starts at ndx 8 and only 10 - 8 = 2 of its bytes are copied.
                    offset = m_nVLI - ndx;
                }
                System.arraycopy(bytes, 0, byaVLI, ndx, offset);
                ndx += bytes.length;
            }
        }// end if vli indicates a message
        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(byaVLI, byaVLI.length));
        }
        return byaVLI;
    }

    /**
     * The order matters: a detach wins over a stored read error, which wins over a timeout. A
     * timeout before the whole length arrived is a timeout too.
     */
    private void handleSerialErrors() throws CommException, Exception {
        if (m_attached == false) {
            s_Logger.error("TAG_INGENICO_." + this.toString() + ": Device unplugged");
            throw new CommException("Device is detached");
        } else if (m_ExceptionSerial != null) {
            s_Logger.fatal("TAG_INGENICO_. " + "Exception occurred: ", m_ExceptionSerial);
            // Rethrows the exception stored by serialEvent unchanged, which is why this method
            // declares Exception; sendMsg then closes the port unless it is a CommException.
            throw m_ExceptionSerial;
        } else if(m_nVLI == 0 || m_nNdx < m_nVLI) {
            // m_nVLI of zero means no header was parsed within the wait.
            s_Logger.fatal("TAG_INGENICO_. Timeout on read data -vli = " + m_nVLI);
            throw new CommException("Timeout On Read Data");
        }
        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug("TAG_INGENICO_. VLI = " + m_nVLI);
        }
    }

    /**
     * Synchronized on this, like sendMsg and openConnection, so a close from ownershipChange waits
     * until a running send has finished. m_bIsPortOpen is cleared first, so the next sendMsg
     * reopens the port even if closing the streams fails.
     */
    public synchronized void closeConnection(boolean forceReadParms) throws CommException {
        if (m_SerialPort != null) {
            try {
                s_Logger.info("TAG_INGENICO_. " + "Closing port");
                m_bIsPortOpen = false;
                m_OutputStream.close();
                m_InputStream.close();
            } catch(IOException ioe) {
                s_Logger.fatal("TAG_INGENICO_. " + "Exception at close", ioe);
                // This CommException still passes through the finally block below, so the
                // listeners are removed and the port released before it reaches the caller.
                throw new CommException("Serial Connection streams failed to close");
            } finally {
                if(forceReadParms) {
                    // Clearing the parameters makes the next sendMsg fetch them again from
                    // CommManager; reSetComm and reOpenConnection restore them from
                    // m_CommParameters_saved instead.
                    m_CommParameters = null;
                }
                s_Logger.debug("TAG_INGENICO_. " + "Port will be closed.");
                try {
                    m_SerialPort.removeEventListener();
                    m_CommPortIdentifier.removePortOwnershipListener(this);
                    m_SerialPort.close();
                } catch(Exception e) {
                    // Failures while releasing the port are only logged, so they cannot replace
                    // the outcome of closing the streams.
                    s_Logger.debug("Exception during port close" + e);
                }
                s_Logger.debug("TAG_INGENICO_. " + "Port is now closed.");
            }
        }
    }

    public boolean isOpen() {
        return m_bIsPortOpen;
    }

    /**
     * Synchronized, so exchanges on one stream run one at a time, and the lock is held for the
     * whole wait for the response.
     */
    public synchronized byte[] sendMsg(Object oControlName, byte[] msg, int len) throws CommException {
        byte[] byaRecvMsg = null;
        // Parameters are fetched on the first send and after closeConnection(true). If CommManager
        // returns null while the port is closed, getPortName below throws NullPointerException.
        if(m_CommParameters == null) {
            m_CommParameters = (CommParameters) CommManager.getRS232Parms(oControlName);
            s_Logger.debug("TAG_INGENICO_. " + (m_CommParameters == null ? "Parms is NULL" : m_CommParameters));
            m_CommParameters_saved = m_CommParameters;
        }
        if(isOpen() == false) {
            openConnection(m_CommParameters.getPortName());
        }
        // Get a jpos control number for notifying client
        m_oControlName = oControlName;
        // State is reset before writing so every byte counted belongs to this response. The event
        // thread reads it under the same monitor, and listens again only once it is reset.
        synchronized(m_oEventMonitor) {
            m_bGotVli = false;
            m_nVLI = 0;
            m_nNdx = 0;
            m_VectorOfMsgs = new Vector();
            // Enable SerialEvents...
            m_bDisregardSerialEvent = false;     // Start listening for a message
        }
        // Checked after listening is enabled; a detach reported by signalOffline stops the send
        // here before anything is written.
        if (m_attached == false) {
            s_Logger.error("device is detached");
            throw new CommException("Device is detached");
        }
        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(msg, len));
        }

        // Attempt To Write the Message To the Port
        try {
            // A read error left from the previous exchange is dropped just before writing, so only
            // errors from this response reach handleSerialErrors.
            m_ExceptionSerial = null;
            m_OutputStream.write(msg, 0, len);
            m_OutputStream.flush();
        } catch(IOException e) {
            s_Logger.fatal("TAG_INGENICO_. " + "Could not write message to port", e);
            //
            // try to recover after write failure.
            //
            s_Logger.warn("try to reopen the port for recovery");
            // nretry-- > 0 starting from 2 allows two recovery attempts. Each waits in reSetComm,
            // 2 or 12 seconds plus the 1500 millisecond reopen pause, before writing the same
            // bytes again.
            int nretry = 2;
            boolean retry = true;
            while((nretry--) > 0 && (retry)) {
                try {
                    reSetComm(3);
                    s_Logger.info("resend the last packet data");
                    // Receive state is reset before writing again, so nothing the event thread
                    // stored since the first write counts toward the response.
                    synchronized(m_oEventMonitor) {
                        m_bGotVli = false;
                        m_nVLI = 0;
                        m_nNdx = 0;
                        m_VectorOfMsgs.clear();
                        m_bDisregardSerialEvent = false;
                    }
                    m_OutputStream.write(msg, 0, len);
                    m_OutputStream.flush();
                    retry = false;
                    s_Logger.info("recovery success: " + nretry);
                } catch (Exception oposx) {
                    s_Logger.info("cannot recovery: " + nretry);
                    // A failed attempt closes the port, so the next attempt or the next sendMsg
                    // opens it afresh.
                    closeConnection(false);
                }
            }
            if(retry) {
                // Only the original write error is wrapped; errors from the recovery attempts are
                // only logged.
                throw new CommException("Could not write message to port", e);
            }
        }
        // Attempt To Read the Response From the Port
        try {
            s_Logger.debug("TAG_INGENICO_. " + "Wait on message");
            vWaitOnMsg();
            s_Logger.debug("TAG_INGENICO_. " + "Get message bytes");
            byaRecvMsg = baReceiveMessage();
        } catch (CommException cex) {
            s_Logger.fatal("TAG_INGENICO_.  Comm Exception during recv", cex);
            // CommExceptions such as a timeout or a detach are passed on with the port left open.
            throw cex;
        } catch(Exception e) {
            s_Logger.fatal("TAG_INGENICO_. Could not receive message from device", e);
            // Any other failure closes the port, so the next send reopens it; this includes a
            // stored read error rethrown by handleSerialErrors or a second interrupt in
            // vWaitOnMsg.
            closeConnection(false);
            throw new CommException("Could not receive message from device", e);
        } finally {
            if (s_Logger.isDebugEnabled()) {
                s_Logger.debug("TAG_INGENICO_. " + (byaRecvMsg == null ? "No message bytes received" : IngenicoUtility.getMsgBytes_(byaRecvMsg, byaRecvMsg.length)));
            }
        }
        try {
            // A short pause after each exchange, taken before the lock is released and another
            // send can start.
            Thread.sleep(10);
        } catch(InterruptedException iex) {
            s_Logger.fatal("TAG_INGENICO_. InterruptedException", iex.getCause());
        }
        return byaRecvMsg;
    }
    /**
     * Sets up the port in this order: identifier, open, parameters, streams, event listener, event
     * flags, receive timeout, ownership listener. m_bIsPortOpen is set only when all of these
     * succeed.
     */
    private synchronized void openConnection(String portName) throws CommException {
        try {
            s_Logger.debug("TAG_INGENICO_. " + portName);
            m_CommPortIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            // Finding the port identifier counts as attached, so the check in sendMsg passes right
            // after a fresh open.
            m_attached = true;
        } catch(NoSuchPortException e){
            s_Logger.fatal("TAG_INGENICO_. NoSuchPortException", e);
            // The available port names are only logged, to show what existed when the requested
            // name was not found.
            for (Enumeration listports = CommPortIdentifier.getPortIdentifiers();listports.hasMoreElements();){
                CommPortIdentifier pid = (CommPortIdentifier)listports.nextElement();
                s_Logger.info("Available port: " + pid.getName());
            }
            throw new CommException("Device is detached", e);
        }
        try {
            // Default 5000 milliseconds, replaced by an openTimeOut property on the client's JPOS
            // entry, which must hold an Integer.
            int openTimeOut = 5000;
            if (m_oClient.getJposService().getJposEntry().hasPropertyWithName("openTimeOut")){
                openTimeOut = ((Integer) m_oClient.getJposService().getJposEntry().getPropertyValue("openTimeOut")).intValue();
            }
            s_Logger.info("set open Timeout to: " + openTimeOut + "ms");
            //
            //  Open with a driver API level timeout.
            //
            m_SerialPort = (SerialPort) m_CommPortIdentifier.open("Ingenico", openTimeOut);
            s_Logger.info("TAG_INGENICO_. " + (m_SerialPort == null ? "Port is NULL" : "Port open"));
        } catch(PortInUseException pex) {
            s_Logger.warn("TAG_INGENICO_. " + portName + " Current owner: " + m_CommPortIdentifier.getCurrentOwner());
            s_Logger.fatal("TAG_INGENICO_. " + pex.getMessage(), pex);
            throw new CommException(pex.getMessage(), pex);
        }
        s_Logger.info("TAG_INGENICO_. " + portName + " Current owner: " + m_CommPortIdentifier.getCurrentOwner());
        // If setting parameters, getting the streams, adding the listener or setting the receive
        // timeout fails, the port is closed before throwing so it is not left owned.
        try{
            setConnectionParameters();
        } catch(CommException e) {
            s_Logger.fatal("TAG_INGENICO_. Could not set connection parameters", e);
            s_Logger.debug("TAG_INGENICO_. " + "Port will be closed.");
            m_SerialPort.close();
            s_Logger.debug("TAG_INGENICO_. " + "Port is now closed.");
            throw new CommException(e.getMessage(), e);
        }
        try {
            // Open the i/o streams...
            m_OutputStream = m_SerialPort.getOutputStream();
            s_Logger.debug("TAG_INGENICO_. " + (m_OutputStream == null ? "OutputStream is NULL" : "Got OutputStream"));
            m_InputStream = m_SerialPort.getInputStream();
            s_Logger.debug("TAG_INGENICO_. " + (m_InputStream == null ? "InputStream is NULL" : "Got InputStream"));
        } catch(IOException e) {
            s_Logger.fatal("TAG_INGENICO_. " + "Could not get stream", e);
            s_Logger.debug("TAG_INGENICO_. " + "Port will be closed.");
            m_SerialPort.close();
            s_Logger.debug("TAG_INGENICO_. " + "Port is now closed.");
            throw new CommException("Error opening i/o streams", e);
        }
        try {
            // Add the serial event listeners...
            s_Logger.info("TAG_INGENICO_. " + "Adding SerialPortEventListener");
            m_SerialPort.addEventListener(this);
        } catch(TooManyListenersException ex) {
            // should never happen!
            s_Logger.fatal("TAG_INGENICO_. "+"TooManyListeners", ex);
            s_Logger.debug("TAG_INGENICO_. " + "Port will be closed.");
            m_SerialPort.close();
            s_Logger.debug("TAG_INGENICO_. " + "Port is now closed.");
            throw new CommException("Too many listners for port", ex);
        }
        //
        // DeviceStream supports carrier detection for power management events.
        //
        m_SerialPort.notifyOnCarrierDetect(true);
        // Data notifications drive receiving; the carrier-detect notifications enabled just above
        // drive the attach and detach handling in serialEvent.
        m_SerialPort.notifyOnDataAvailable(true);
        //
        //  Driver API to support receive timeout
        //
        try {
            // Default 30 milliseconds, replaced by an enableReceiveTimeout property. A driver that
            // accepts the call but reports the timeout disabled is only logged.
            int receiveTimeOut = 30;
            if (m_oClient.getJposService().getJposEntry().hasPropertyWithName("enableReceiveTimeout")){
                receiveTimeOut = ((Integer) m_oClient.getJposService().getJposEntry().getPropertyValue("enableReceiveTimeout")).intValue();
            }
            s_Logger.info("set enableReceiveTimeout Timeout to: " + receiveTimeOut + "ms");
            m_SerialPort.enableReceiveTimeout(receiveTimeOut);
            if(m_SerialPort.isReceiveTimeoutEnabled()) {
                s_Logger.info("received timeout is supported");
            } else {
                s_Logger.warn("receive timeout is not supported!");
            }
        } catch(UnsupportedCommOperationException uex) {
            s_Logger.fatal("TAG_INGENICO_. Caught UnsupportedCommOperationException", uex);
            m_SerialPort.close();
            throw new CommException("Can not set port timeout", uex);
        }
        // Registered last, so an ownership request cannot close the port while it is still being
        // configured.
        m_CommPortIdentifier.addPortOwnershipListener(this);
        
        m_bIsPortOpen = true;
        s_Logger.debug("TAG_INGENICO_. " + "SerialPort is physically open");
        
        try {
            // The class is looked up without being initialized, only to tell which javax.comm
            // implementation is on the class path; its absence means the Sun implementation.
            Class.forName("javax.comm.JSPDriver", false, this.getClass().getClassLoader());
            m_isSunCommAPIImpl = false;
            s_Logger.info("Use Serial IO lib");
        } catch(ClassNotFoundException cnfe) {
            m_isSunCommAPIImpl = true;
            s_Logger.info("Use Sun Comm Implementation");
        }
    }

    /**
     * Needs m_CommParameters loaded and m_SerialPort open. A failure to read the timeout is logged
     * and the previous m_nTimeout kept, while a failure to apply baud rate, data bits, stop bits
     * and parity aborts the open.
     */
    public void setConnectionParameters() throws CommException {
        try{
            setTimeOut(m_CommParameters.getTimeOut());
        } catch(Exception te) {
            s_Logger.fatal("TAG_INGENICO_. Setting timeout in SerialParameters", te);
        }
        try{
            m_SerialPort.setSerialPortParams(
                m_CommParameters.getBaudRate(),
                m_CommParameters.getDatabits(),
                m_CommParameters.getStopbits(),
                m_CommParameters.getParity());
        } catch(Exception sps) {
            s_Logger.fatal("TAG_INGENICO_. Could not set SerialParameters",sps);
            s_Logger.fatal("Serial parameters: " + m_CommParameters.toString());
            throw new CommException("Invalid Serial Parameter", sps);
        }
        s_Logger.debug("TAG_INGENICO_. " + "Connection parameters set");
    }
    
    // private attributes
    private OutputStream m_OutputStream;
    private InputStream m_InputStream;
    private CommPortIdentifier m_CommPortIdentifier;
    private SerialPort m_SerialPort;
    private CommParameters m_CommParameters;
    /**
     * Last parameters fetched by sendMsg. closeConnection never clears this copy, so recovery can
     * reopen the port after an ownership surrender.
     */
    private CommParameters m_CommParameters_saved;
    private boolean m_bIsPortOpen;
    /**
     * Read error caught on the event thread, kept until handleSerialErrors rethrows it on the
     * sender's thread.
     */
    private Exception m_ExceptionSerial;
    /**
     * Guards the receive state shared with serialEvent and carries the wait and notify between the
     * sender and the event thread.
     */
    private Object m_oEventMonitor;
    private int m_nTimeout;
    private boolean m_bAckOnly;
    private boolean m_bCanSurrenderPort;

    public void setSurrender(boolean bOkToSurrender) {
        m_bCanSurrenderPort = bOkToSurrender;
    }

    /**
     * Called by the driver when another application asks for the port or ownership changes.
     */
    public void ownershipChange(int i) {
        if(s_Logger.isInfoEnabled()) {
            s_Logger.info("TAG_INGENICO_. " + "ownershipChange event occurred: Type: " + i);
            s_Logger.info("TAG_INGENICO_. " +  (m_bCanSurrenderPort ? "Can surrender port" : "Can not surrender port"));
        }
        switch(i) {
            default:
                break;
            case CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED:
                s_Logger.info("TAG_INGENICO_. CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED");
                // When comm port ownership requested, surrender comm port by default
                if(m_bCanSurrenderPort) {
                    s_Logger.info("TAG_INGENICO_. " + (m_bCanSurrenderPort ? "Can Surrender Port" : "Cannot surrender port"));
                    try {
                        // Closing with forceReadParms true clears the parameters, so the next
                        // sendMsg loads them again and reopens the port.
                        closeConnection(true);
                        s_Logger.info("TAG_INGENICO_. " + "COM Port surrendered");
                    } catch(Exception e) {
                        s_Logger.fatal("TAG_INGENICO_. " + "Exception while closing connection", e);
                    }
                }
                break;
            case CommPortOwnershipListener.PORT_UNOWNED:
                s_Logger.info("TAG_INGENICO_. CommPortOwnershipListener.PORT_UNOWNED");
                break;
            case CommPortOwnershipListener.PORT_OWNED:
                s_Logger.info("TAG_INGENICO_. CommPortOwnershipListener.PORT_OWNED");
                break;
        }
    }

    public void addDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
        m_DeviceStatusListener = deviceStatusListener;
    }
    
    public void setClient(MessageHandlerClient oClient) {
        m_oClient = oClient;
    }
    
    public MessageHandlerClient getClient() {
        return m_oClient;
    }

    /**
     * Restores the saved parameters, waits for the device to come back, then reopens the port. It
     * tries twice, 500 milliseconds apart, and a second failure reaches the caller.
     */
    public void reSetComm(int resetpath) throws CommException {
        int waittime; 
        s_Logger.warn("reset comm device mode: " + resetpath);
        if (m_CommParameters == null) {
            m_CommParameters = m_CommParameters_saved;
        }
        // m_oControlName must be a MessageHandlerClient here, or the cast throws
        // ClassCastException. If the terminal resets its bus, the wait is 12000 milliseconds
        // instead of 2000.
        if (!(((MessageHandlerClient)m_oControlName).getMessageHandler().getTerminalResetBus())) {
            waittime = 2000;
         } else {
           //  terminal resets its bus: wait longer
           waittime = 12000;
        }
        try {
            synchronized(this) {
                s_Logger.info("wait for recovery: " + waittime);
                // Waiting on this releases the lock held by the synchronized sendMsg. A carrier-up
                // event in serialEvent notifies this object, so the delay can end before waittime
                // when the device reattaches.
                this.wait(waittime);
            }
        } catch(InterruptedException iex) {
            s_Logger.warn("_Thread sleep interrypted: " + iex.getCause());
        }
        try {
            s_Logger.info("try to open connection");
            reOpenConnection();
        } catch (Exception oposx) {
            s_Logger.warn("try to reopen connection");
            try {
                Thread.sleep(500);
            } catch(InterruptedException iex) {
                s_Logger.warn("Thread sleep interrypted: " + iex.getCause());
            }
            reOpenConnection();
        }
    }

    /**
     * Closes without clearing the parameters and restores them from the saved copy if an ownership
     * surrender cleared them. It then pauses 1500 milliseconds and opens the port by the same
     * name.
     */
    private void reOpenConnection() throws CommException {
        s_Logger.info("try to re-open connection");
        closeConnection(false);
        if (m_CommParameters == null) {
            m_CommParameters = m_CommParameters_saved;
        }
        try {
            Thread.sleep(1500);
        } catch(InterruptedException iex) {
            s_Logger.warn("_Thread sleep interrypted: " + iex.getCause());
        }
        CommPortIdentifier.getPortIdentifiers(); // enumerate ports once before reopening
        openConnection(m_CommParameters.getPortName());
    }    
}
