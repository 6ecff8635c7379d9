/*
 * Wraps one HID device handle. Outgoing messages are framed into fixed 32-byte output reports,
 * each with a type byte and a payload-length byte. Incoming reports are reassembled into one
 * message whose length comes from the first report's header. sendMsg runs write then read under
 * the object's lock, so each reply stays paired with its request. The handle is opened lazily by
 * open, write or read and dropped by close, and a failed write closes it. m_attached is set by
 * open and by status callbacks, and write refuses to run while it is false.
 */
package com.alnolix.comm;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.alnolix.jpos.DeviceStatusEventConst;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class USBHIDDeviceEntity implements DeviceStatusEventConst
{
	private HIDDevice m_hiddevice;
	public HIDDeviceInfo m_deviceinfo;
	/**
	 * Each report begins with two header bytes, so 30 of the 32 bytes carry payload, both when
	 * writing and when reassembling a read.
	 */
	private final int m_NumProtocolBytes = 2;
	private final int m_OutputReportByteLength = 32;
	private final int m_ProtocolType = 0x01;
	private final int m_max_packet = 100;
	private static final int BUFSIZE = 2048;

	/**
	 * Milliseconds, passed to readTimeout for each report; 10000 by default and changed through
	 * setTimeOut.
	 */
	private int			m_nTimeout;			// Timeout for port reads
	private int 		m_bpMsgBlock_count=0;
	
    public Vector<MessageHandlerClient> m_clients;

	/**
	 * Holds the reports of the message being read; it is cleared at the start of every read, so it
	 * only ever holds one reply.
	 */
	private Vector<byte []> m_msgvector = new Vector<byte[]>();

	public USBHIDDeviceStream m_deviceStream;
	public boolean m_attached;

    private static Logger s_Logger = Logger.getLogger( USBHIDDeviceEntity.class );

    /**
     * The entity starts out marked attached but with no open handle; the handle is opened on the
     * first open, write or read.
     */
    USBHIDDeviceEntity( HIDDeviceInfo hdi ){
        m_deviceinfo = hdi;
        m_clients = new Vector<MessageHandlerClient>();
        m_nTimeout = 10000;
		m_hiddevice=null;
		m_deviceStream = null;
		m_attached = true;
    }

	/**
	 * Opens only when no handle is held, so repeated calls keep the current handle. Any open
	 * failure marks the entity detached and raises "Device is detached", the text
	 * USBHIDDeviceStream matches to choose its recovery.
	 */
	public synchronized void open() throws CommException{
		try
		{
			if(null==m_hiddevice)
			{
				m_hiddevice = m_deviceinfo.open();
				m_attached = true;
				s_Logger.info("device reopened: " + m_deviceinfo);
			}
		}
		catch(Exception e)
		{
			m_attached = false;
			throw new CommException("Device is detached");	
		}
	}

	public synchronized void addEventListener(USBHIDDeviceStream l)
	{
		m_deviceStream = l;
	}

    /**
     * Duplicates are ignored, so each client is counted once when close(client) decides whether
     * any remain.
     */
    public synchronized void addClients( MessageHandlerClient client ){

        if( m_clients.contains( client ) ) return;

        m_clients.add( client );
        s_Logger.debug( "add client: " + client );
    }

    /**
     * Holding the lock across both steps keeps another thread's request from getting between this
     * write and its reply.
     */
    public synchronized byte [] sendMsg( byte [] msg, int msgsize ) throws CommException {
        write( msg, msgsize );
        return read();
    }

	public synchronized void write( byte [] msg, int msgsize ) throws CommException
	{
		if(!m_attached)
			throw new CommException("Device is detached");
		if(m_hiddevice == null)
		{
			try
			{
				m_hiddevice = m_deviceinfo.open();
				if (m_hiddevice==null)
				{
					s_Logger.fatal("HID device return null handler");
					throw new CommException("Device is detached");	
				}
			}
			catch(Exception e)
			{
				s_Logger.fatal("_cannot open HID device_");
				throw new CommException("Device is detached");		
			}
		}
		s_Logger.debug("device info: "+m_hiddevice);
		//8 bit- 32 bytes
		//the first byte =__Packet Type
		//the second byte =_packet length
		//the rest- data
		try
		{
			int payload_index = 0x00;
			byte [] report = new byte [ m_OutputReportByteLength ];

			int nlen_payload = m_OutputReportByteLength - m_NumProtocolBytes;
			int packet=0;

			// Worked example: msgsize 45 gives two reports, the first with length byte 30 carrying
			// bytes 0..29, the second with length byte 15 carrying bytes 30..44. A msgsize of 0
			// writes no report at all.
			while(payload_index < msgsize)
			{
				int index = 0;
				//configure packet type
				report[index++] = (byte)0x02;
				//configure packet length
				report[index++] = (byte)packet;	
				//30 bytes
				if((msgsize - payload_index) >= nlen_payload)
				{
					System.arraycopy( msg, payload_index, report, index, nlen_payload );
					payload_index += nlen_payload;
					report[1] = (byte)nlen_payload;
				}
				else
				{
					System.arraycopy( msg, payload_index, report, index, (msgsize - payload_index) );
					report[1] = (byte)(msgsize-payload_index);			
					payload_index = msgsize;
				}
				m_hiddevice.write(report);
			}

			if( s_Logger.isDebugEnabled() ) s_Logger.debug( "HID write: " + IngenicoUtility.getMsgBytes_( msg, msgsize ) );
		}
        catch ( Exception ex ){
			s_Logger.fatal("write failed: " + ex);
			s_Logger.warn("close hid port since write fails");
			close();
            throw new CommException( "Could not write message to port", ex );
        }
	}

	public synchronized byte [] read() throws CommException {
		
		try
		{
			int len=0;
			byte [] report = null;
			if(m_hiddevice == null)
			{
				m_hiddevice = m_deviceinfo.open();
				if (m_hiddevice==null)
					throw new CommException("Device is detached");		
			}
			int total_length=0;
			int nlen=0;
			int nIndex=0;
			boolean first=true;

			m_bpMsgBlock_count=0;
			m_hiddevice.enableBlocking();

			report = new byte [ m_OutputReportByteLength ];
			//readtimeout may block
			m_msgvector.clear();
			// The loop ends when a read returns 0 or less, which covers the timeout, or when the
			// payload counted so far reaches the declared length. Each 32-byte report counts as
			// 30, so a declared length of 45 stops after two reports (60 >= 45).
			while((len = m_hiddevice.readTimeout(report, m_nTimeout)) >0)
			{
				total_length += len-m_NumProtocolBytes;
				if(first)
				{
					// message length is in byte 3, or in bytes 4-5 (low byte first) when byte 3 is zero
					nlen = (int)(report[3])&0xFF;
					if(nlen==0)
						nlen= (((int)(report[5])&0xFF) << 8) | ((int)(report[4])&0xFF);
					first=false;
				}
				m_msgvector.add(report);
				report = new byte [ m_OutputReportByteLength ];
				if(total_length>=nlen)
					break;
			}
			m_hiddevice.disableBlocking();

			// Example: declared 45 with 60 counted gives a 45-byte result, 30 from the first
			// report and 15 from the second. If the timeout stops the loop at 30 counted, 30 bytes
			// are copied but the check below still treats the read as a timeout.
			int nlen_total = Math.min(nlen, total_length);
			byte [] readbytes = new byte [nlen_total];
			int nlen_packet = m_OutputReportByteLength - m_NumProtocolBytes;

			nIndex=0;
			for(int i=0;i<m_msgvector.size();i++)
			{
				int nlen_payload = (nlen_total>nlen_packet)?nlen_packet:nlen_total;
				System.arraycopy( m_msgvector.get(i), m_NumProtocolBytes, readbytes, nIndex, nlen_payload);
				nlen_total-=nlen_payload;
				nIndex+=nlen_payload;
			}

            if( s_Logger.isDebugEnabled() ){
                s_Logger.debug( "HID read: " + IngenicoUtility.getMsgBytes_( readbytes, readbytes.length ) );
            }
            // An empty result, whether from no report before the timeout or from a length field of
            // 0, is reported as a read timeout, and so is a message cut short by the timeout.
            if( readbytes != null && readbytes.length != 0 && total_length >= nlen ){
                return readbytes;
            }
            s_Logger.error( "Read timeout" );
            throw new IOException( "Read timout" );
		}
		catch(IOException ex)
		{
			s_Logger.error(ex);
			throw new CommException("Could not receive message from device", ex);
		}
	}
	
    /**
     * Removes the client. Only when none remain is the handle closed and the manager told to drop
     * this device.
     */
    public synchronized void close( MessageHandlerClient client ) throws CommException {
    	s_Logger.debug("close client: " + client.toString());
    	m_clients.remove(client);
        if(m_clients.isEmpty()) // No other listeners from the commport object. Close it
        {
        	close();
			USBHIDManager.getInstance().closedevice(m_deviceinfo);
        }
    }	
	/**
	 * Does nothing when no handle is held. The handle field is cleared only after a successful
	 * close, so a failing close leaves it set.
	 */
	public synchronized void close() throws CommException
    {
    	s_Logger.debug("close HID device");
    	if(m_hiddevice!=null)
    	{
    		try {
				m_hiddevice.close();
				m_hiddevice =null;
			} catch (IOException e) {
				s_Logger.error(e);
				throw new CommException( e.toString(), e );
			}
    	}
    }

	/**
	 * Status 2003 marks the device detached and any other value attached. The event is then
	 * forwarded to the stream registered through addEventListener, which must have been set first.
	 */
	public void USBHIDDeviceEntityStatusChanged(int devicestatus)
	{
		if(devicestatus == 2003)	// unplugged
			m_attached = false;
		else
			m_attached = true;

		s_Logger.info("set device to " +devicestatus);
		m_deviceStream.DeviceStatusChanged(devicestatus);
	}

    public synchronized void setTimeOut( int timeout ){
        m_nTimeout = timeout;
    }

    public int getTimeOut(){
        return m_nTimeout;
    }
}
