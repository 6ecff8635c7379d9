/*
 * Gives a JavaPOS service a request/response channel over a USB HID device obtained from
 * USBHIDManager, and recovers when exchanges fail. The device entity is looked up lazily from the
 * service's JposEntry on first use, and this stream registers as its status listener, so status
 * changes flow back through DeviceStatusChanged to the registered DeviceStatusListeners. sendMsg
 * retries failed exchanges through reSetComm with escalating modes. Each mode closes the handle,
 * waits, may refresh the device or reset the USB bus, then reopens the entity. Waits use suspend,
 * which resume can cut short, and the flag set by resume decides whether longer waits for a replug
 * follow.
 */
package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.BaseJposDeviceService;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Vector;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class USBHIDDeviceStream implements DeviceStreamIfc
{
    private static Logger s_Logger = Logger.getLogger( USBHIDDeviceStream.class );

    private String			m_ServiceName;
    private Object			m_oControlName;
    private MessageHandlerClient      m_oClient;

    /**
     * Mirrors the entity's timeout: it is set by setTimeOut and refreshed from the entity by
     * getTimeOut.
     */
    private int				m_nTimeout;		 // Timeout for port reads

    private USBHIDDeviceEntity m_deviceEntity=null;

    private JposEntry m_jposentry;
    private boolean			m_bAckOnly;

    /**
     * Set by setSurrender. When it is true, an ownership change closes this client's connection.
     */
    private boolean			m_bCanSurrenderPort;
    /**
     * Status monitoring
     */
    private Vector<DeviceStatusListener> m_deviceStatusListener;

    public Object			m_oEventMonitor;
    /**
     * Set by resume and cleared at the start of each suspend, so after a suspend it is true only
     * if resume ran during that wait.
     */
    private boolean bnotified=false;



    /**
     * control_name must be a MessageHandlerClient, since it is cast here and used as the client
     * for every send, close and status event.
     */
    public USBHIDDeviceStream(String service_name, Object control_name)
    {
        m_ServiceName  = service_name;
        m_oControlName = control_name;
        m_nTimeout     = 5 * 1000;        // Default timeout is 5 seconds
        m_oClient = (MessageHandlerClient)control_name;
        m_deviceStatusListener = new Vector<DeviceStatusListener>();
        m_oEventMonitor = new Object();
    }

    /**
     * The lookup happens once; later calls return the cached entity whatever argument they pass.
     * With nothing cached and an argument that is not a BaseJposDeviceService, null is returned,
     * which sendMsg reports as detached.
     */
    private USBHIDDeviceEntity getHIDDeviceEntity(Object service_name) throws CommException
    {
        if(m_deviceEntity==null)
        {
            if( service_name instanceof BaseJposDeviceService )
            {
                BaseJposDeviceService entity = (BaseJposDeviceService)service_name;
                // The entry is kept because DeviceStatusChanged reads its properties and reSetComm
                // uses it to refresh and re-fetch the device.
                m_jposentry = entity.getJposEntry();

                m_deviceEntity = USBHIDManager.getInstance().getHIDDeviceEntity( m_jposentry );
                if( m_deviceEntity == null ){
                    s_Logger.error( "Could not find device" );
                    throw new CommException("Device is detached");
                }
                m_deviceEntity.addEventListener(this);
            }
        }
        return m_deviceEntity;
    }

	/**
	 * For each listener, EnablePowerReporting is read from the entry, defaulting to 1. An event
	 * with the client as its source is sent only when that value is positive and not 10, so 0 or
	 * 10 silences status reports. The entry is set by getHIDDeviceEntity, so that lookup must come
	 * first.
	 */
	public void DeviceStatusChanged(int devicestatus)
	{
		for(int i=0;i<m_deviceStatusListener.size();i++)
		{
			DeviceStatusListener deviceStatusListener = m_deviceStatusListener.get(i);
			int nPowerReporting = 1;		
			if( m_jposentry.hasPropertyWithName("EnablePowerReporting" )){
				nPowerReporting = (Integer)m_jposentry.getPropertyValue("EnablePowerReporting");
			}
			if (nPowerReporting > 0 && nPowerReporting != 10) {
				s_Logger.debug("Needs to report status change for this control");
				DeviceStatusEvent devicestatusEvent = new DeviceStatusEvent( m_oClient,devicestatus);
				deviceStatusListener.deviceStatusChanged(devicestatusEvent);
			}
		}	
	}
    /**
     * Ownership change events
     */
    public void ownershipChange( int state ){
		// The surrender flag alone decides whether to close. The close runs inside this callback,
		// and its errors are logged rather than thrown.
		if (m_bCanSurrenderPort )
		{
			s_Logger.info("TAG_INGENICO_. " + ( m_bCanSurrenderPort ? "Can Surrender Port" : "Cannot surrender port" ));
			try
			{
				closeConnection(true);   // Ignore errors - We are still in a callback, everyone cannot wait.
				s_Logger.info("TAG_INGENICO_. COM Port surrendered");
			}
			catch(Exception e)
			{
				s_Logger.fatal("TAG_INGENICO_. Exception while closing connection", e);
			}
		}
    }

    /**
     * Sends a message and returns the reply; on failure the exception text chooses the recovery.
     * Write failures retry up to three times, after reset modes 1, 2 and then 3. Detach failures
     * retry once, after mode 2. Any other failure, or a failed final retry, rethrows the first
     * exception.
     */
    public synchronized byte [] sendMsg( Object service_name, byte [] msg, int msgsize ) throws CommException {
        byte [] result = null;
        USBHIDDeviceEntity device = getHIDDeviceEntity(service_name);
        MessageHandlerClient client = null;

        if(device==null)
        {
            throw new CommException("Device is detached");
        }

        client = m_oClient;
        // Registering the client on each send keeps it counted by the entity, so closeConnection
        // releases the device only once every client has closed.
        device.addClients(client);

        try {
            result = device.sendMsg( msg, msgsize );
            if( s_Logger.isDebugEnabled() ){
                s_Logger.debug( "get response: " + IngenicoUtility.getMsgBytes_(result, result.length)  );
            }
        } catch ( CommException e )
        {
            s_Logger.fatal( "Cannot send and recv message from device port: " + e );
            if( e.getMessage().equalsIgnoreCase( "Could not write message to port" ) )
            {
                s_Logger.warn( "try to recovery and resend the packet for write failure" );
                try
                {
                    // reSetComm works on the field, so the field is pinned to the entity that just
                    // failed.
                    m_deviceEntity = device;
                    reSetComm(1);
                    s_Logger.info( "resend the last packet" );
                    // reSetComm replaces the field with the re-fetched entity, so the resend goes
                    // to that new one.
                    result = m_deviceEntity.sendMsg(msg, msgsize );
                }
                catch (Exception ex2)
                {
                    s_Logger.warn( "could not recovery: "+ex2 );
                    s_Logger.warn( "try it recovery one more time" );
                    try
                    {
                        reSetComm(2);	// again fail
                        result = m_deviceEntity.sendMsg(msg, msgsize );
                    }
                    catch (Exception ex3)
                    {
                        s_Logger.fatal( "Could not recovery from port error: \n" + ex3 );
                        //try to enable/disable port
                        s_Logger.info( "try to enable/disable usb port" );
                        try
                        {
                            reSetComm(3);	// again fail
                            result = m_deviceEntity.sendMsg(msg, msgsize );
                        }
                        catch (Exception ex4)
                        {
                            s_Logger.error( "reset usb port failed" + "\n" + ex4 );
                            throw e;
                        }
                    }
                }
            }
            else if( e.getMessage().equalsIgnoreCase( "Device is detached" ) )
            {
                s_Logger.warn( "try to recovery and resend the packet for detach failure" );
                try
                {
                    reSetComm(2);
                    // resend the packet
                    s_Logger.info( "_resend the last packet_" );
                    result = m_deviceEntity.sendMsg(msg, msgsize );
                }
                catch (Exception ex2)
                {
                    s_Logger.error( "could not recovery: " + ex2 );
                    throw e;
                }
            } else {
                throw e;
            }
        }

        return result;
    }

    public synchronized void setSurrender( boolean surrender ){
        m_bCanSurrenderPort = surrender;
    }

    /**
     * The value is stored locally even when no entity exists yet, but it reaches the device only
     * if an entity is already cached; getHIDDeviceEntity does not apply it.
     */
    public synchronized void setTimeOut( int timeout )
    {
        m_nTimeout = timeout;
        if(m_deviceEntity==null)
        {
            s_Logger.error("Cannot set timeout since device is not initialized");
            return;
        }
        m_deviceEntity.setTimeOut(timeout);
    }

    /**
     * Returns 0 until the entity has been looked up.
     */
    public synchronized int getTimeOut(){
        if(m_deviceEntity==null)
        {
            s_Logger.error("Cannot get timeout since device is not initialized");
            return 0;
        }
        m_nTimeout = m_deviceEntity.getTimeOut();
        return m_nTimeout;
    }

    /**
     * Looks the entity up with the client as argument, so it needs the entity already cached or
     * the client to be a BaseJposDeviceService. It then drops this client, which closes the device
     * when no clients are left.
     */
    public synchronized void closeConnection( boolean existssurrender ) throws CommException {
		getHIDDeviceEntity(m_oClient).close(m_oClient);
    }

    public synchronized byte[] waitOnMsg( int timeout ) throws CommException, Exception {
        return null;
    }

    public synchronized void setAck( boolean sendackonly ){
        m_bAckOnly = sendackonly;
    }

    public synchronized boolean getAck(){
        return m_bAckOnly;
    }

    public synchronized void addDeviceStatusListener( DeviceStatusListener l ){
        m_deviceStatusListener.add( l );
    }

    public synchronized void setClient( MessageHandlerClient passthrough ){
        m_oClient = passthrough;
    }

    public synchronized MessageHandlerClient getClient(){
        return m_oClient;
    }

	/**
	 * Writes a bash script to a fresh temp file and runs it with the serial number to find the
	 * sysfs directory of the matching USB device. It then writes 0 and then 1 to that directory's
	 * authorized file, which makes the kernel disconnect and reconnect the device. A nonzero
	 * script exit or no printed path ends the reset early. I/O errors are logged at debug level
	 * and interruption is ignored.
	 */
	private void reSetHIDBus(String Vendor,String serial)
	{
		String shfile="#!/bin/bash\nfor X in /sys/bus/usb/devices/*; do\n"+
				"\tidVendor=$(cat \"$X/idVendor\" 2>/dev/null) ;\n"+ 
				"\tidProduct=$(cat \"$X/idProduct\" 2>/dev/null);\n"+
				"\tidSerial=$(cat \"$X/serial\" 2>/dev/null);\n"+
				"\tif [ \"$idVendor\" == \"0b00\" ]\n"+
				"\tthen\n"+
				"\t\tif [ \"$idProduct\" == \"0073\" ]\n"+
				"\t\tthen\n"+
				"\t\t\tif [ \"$idSerial\" == \"$1\" ]\n"+
				"\t\t\tthen\n"+
				"\t\t\t\techo $X;\n"+
				"\t\t\tfi\n"+
				"\t\tfi\n"+
				"\tfi\n"+
				"done\n";

		try
		{		
			File fout;
			FileWriter fr;
			BufferedWriter bfr;
	        s_Logger.info("reset HID Bus");
	        String tmpdir = System.getProperty("java.io.tmpdir");

	        // A new file that only this user may write, under a name no other user can foresee.
	        fout = Files.createTempFile(new File(tmpdir).toPath(), "resetbus", ".sh").toFile();
			fr = new FileWriter(fout,false);
			bfr = new BufferedWriter(fr);
			bfr.write(shfile);
			bfr.close();

			String linuxcmd=fout.getAbsolutePath();
			// The script is run directly as a command below, so it must be made executable first.
			ProcessBuilder processBuilder = new ProcessBuilder("chmod","a+x", linuxcmd);   
			Process process = processBuilder.start();   
			int exitValue = process.waitFor();
			s_Logger.info("chmod ret: "+exitValue);

			String [] cmds = new String[2];
			cmds[0] = linuxcmd;cmds[1] = serial;
			processBuilder = new ProcessBuilder();
			processBuilder.command(cmds);
			process = processBuilder.start();
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			exitValue = process.waitFor();
			fout.delete();
			s_Logger.info("linux process ret: "+exitValue);
			
			if(exitValue != 0)
				return;

			String hidbus=null;
			String line;
			// When several devices match, the last path printed is the one used.
			while ((line = br.readLine()) != null) 
			{
				hidbus = line;
				s_Logger.info("find device bus: " + hidbus);
			}
			
			if( hidbus ==null || hidbus.length()==0 )
				return;

			cmds = new String[3];
			cmds[0] = "sh";cmds[1] = "-c"; cmds[2] = "echo 0 > "+hidbus+"/authorized";
			processBuilder.command(cmds);
			processBuilder.redirectErrorStream();
			process = processBuilder.start();
			exitValue = process.waitFor();
			s_Logger.info(cmds+" : "+exitValue);

			while ((line = br.readLine()) != null) 
			{
				s_Logger.info(line);
			}

			cmds = new String[3];
			cmds[0] = "sh";cmds[1] = "-c"; cmds[2] = "echo 1 > "+hidbus+"/authorized";
			processBuilder.command(cmds);
			processBuilder.redirectErrorStream();
			process = processBuilder.start();
			exitValue = process.waitFor();
			s_Logger.info(cmds+" : "+exitValue);

			while ((line = br.readLine()) != null) 
			{
				s_Logger.info(line);
			}
		}
		catch (InterruptedException e)
		{   
		} 
		catch (IOException e_ioexcpetion)
		{
	        s_Logger.debug(e_ioexcpetion);
		}
	}

	/**
	 * Every mode first closes the handle. Mode 0 waits 2 s, or 6 s when the message handler says
	 * the terminal resets its own bus. Mode 2 waits 6 s and then refreshes the device. Mode 3
	 * resets the USB bus on non-Windows hosts, waits 4 s (another 4 s if resume was called), then
	 * refreshes. Any other mode, such as 1, waits 8 s (plus 5 s if resumed) when the terminal
	 * resets its bus, otherwise 3 s. Afterwards the entity is fetched again and reopened.
	 */
	public void reSetComm(int bustype) throws CommException
	{
		if(m_deviceEntity==null )
		{
			s_Logger.error("cannot reset port");
			throw new CommException("Device is detached");
		}
		
		s_Logger.warn("recovery hid device port for "+m_deviceEntity);
		s_Logger.warn("reset hid device mode: "+bustype);
		m_deviceEntity.close();

		if(bustype == 0)
		{	//reset usb
			long delay = 2000;
			if(m_oClient.getMessageHandler().getTerminalResetBus()) // UIA will reset the port itself
			{	//wait UIA reset port
				delay = 6000;
			}
			suspend(delay);
		}
		else if(bustype == 2)
		{
			suspend(6000);
			USBHIDManager.getInstance().refreshDevice(m_jposentry);
		}
		else if(bustype == 3)
		{
			if( !IngenicoUtility.isWindowsPlatform() )
			{	//reset hid bus
				reSetHIDBus(String.format("%04x", m_deviceEntity.m_deviceinfo.getProduct_id()),m_deviceEntity.m_deviceinfo.getSerial_number());
			}
	       
			suspend(4000);
			if(bnotified){
				s_Logger.info("an unplug event, then waiting for plug event");
				suspend(4000);
			}else{
				s_Logger.warn("ignores plug event");
			}
			USBHIDManager.getInstance().refreshDevice(m_jposentry);
		}
		else
		{
			if(m_oClient.getMessageHandler().getTerminalResetBus()) // UIA will reset the port itself
			{	//wait UIA reset port
	    	   	s_Logger.info("waiting for UIA to reset bus");
		    	    suspend(8000);
		    	    if(bnotified){
		    	    	 s_Logger.info("It looks like we may get an unplug event, then waiting for plug event");
		    	        suspend(5000);
		    	    }else{
		    	    	s_Logger.warn("did not get an unplug event for bus reset, ignores plug event as well");
		    	    }
			}
			else
			{
				suspend(3000);// USB HID may not send an unplug event
			}
		}
		//ready to reopen hid device
		m_deviceEntity = USBHIDManager.getInstance().getHIDDeviceEntity(m_jposentry);
		s_Logger.info("reopen device for"+m_deviceEntity);
		// The entity is fetched again because a refresh may have replaced it, or a close dropped
		// it; this stream listens to it, and opening marks it attached.
		m_deviceEntity.addEventListener(this);
		m_deviceEntity.open();
	}
        
	/**
	 * Waits on this object's monitor for up to the given milliseconds and returns early when
	 * resume notifies. wait releases the monitor, so resume can run even while a synchronized
	 * sendMsg is inside reSetComm. Interruption just ends the wait early.
	 */
	public void suspend(long sleepWaitTime) {
         synchronized(this) {
             s_Logger.info(this + " waiting for " +sleepWaitTime);
             bnotified = false;
             try {
                 wait(sleepWaitTime);
             } catch (InterruptedException e) {
             }

             s_Logger.info(this + " thread resumed");
         }
         
     }
	
	  /**
	   * Wakes one waiting thread and sets bnotified, so an ongoing reSetComm adds its extra wait
	   * for a replug.
	   */
	  public void resume() {
          synchronized(this) {
              	s_Logger.info(this + " has been notified");
              	bnotified = true;
              	notify(); // will notify one thread NOT all
          }
	  }
}
