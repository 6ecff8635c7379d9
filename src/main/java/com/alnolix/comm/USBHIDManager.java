package com.alnolix.comm;

import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;
import com.alnolix.jpos.DeviceStatusEventConst;
import com.alnolix.jpos.JposDeviceServiceConst;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class USBHIDManager extends HIDManager implements JposDeviceServiceConst, DeviceStatusEventConst{
  public final static String vendorId = "vendorId";
  public final static String productId = "productId";
  public final static String serialNum = "serialNum";
	private static USBHIDManager m_hidmanager;
	private static Object lock = new Object();
	/**
	 * This is a single permit, so refreshDevice, deviceAdded and deviceRemoved run one at a time.
	 * getHIDDeviceEntity and closedevice lock on the instance monitor instead, not on this
	 * semaphore.
	 */
	private static Semaphore  m_Sem    = new Semaphore(1);
	static{
		// The native library loads when the class is first used. If it is missing, an
		// UnsatisfiedLinkError is thrown then.
		System.loadLibrary("hidapi-jni");
	}
	private List<HIDDeviceInfo> m_deviceinfo_list = new ArrayList<HIDDeviceInfo>(); 
	private Hashtable<JposEntry,USBHIDDeviceEntity> m_jposentry_device;
	private static Logger     s_Logger                = Logger.getLogger(USBHIDManager.class);

	/**
	 * The key format is vendor_product_serial in lower case; for example, 2816, 115 and "AB12"
	 * give "2816_115_ab12". A null serial is appended as the text "null".
	 */
	private static String generateKey(int vendorId, int productId, String serialNum)
	{
		StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(vendorId);
        sBuffer.append("_");
        sBuffer.append(productId);
        sBuffer.append("_");
        sBuffer.append(serialNum);
        String returnValue = sBuffer.toString();
        return returnValue.toLowerCase();
	}
	
	public synchronized  USBHIDDeviceEntity getHIDDeviceEntity(JposEntry jposEntry) throws CommException
	{
		 // Entities are cached per entry. On a miss, every listed vendor-2816 device whose key
		 // matches is wrapped, and the last match wins. The method returns null when no attached
		 // device matches.
		 USBHIDDeviceEntity hidEntity = m_jposentry_device.get(jposEntry);
		 if(hidEntity == null)
		 {
			 String jposEntryKey = generateJposEntryKey(jposEntry);
			 for (int i = 0; i < m_deviceinfo_list.size(); i++) {
				// 2816 is the Ingenico vendor id
				if (m_deviceinfo_list.get(i).getVendor_id()== 2816)
				{
					String deviceInfoKey = generateKey(m_deviceinfo_list.get(i).getVendor_id(), m_deviceinfo_list.get(i).getProduct_id(), m_deviceinfo_list.get(i).getSerial_number());
					if(jposEntryKey.equalsIgnoreCase(deviceInfoKey))
					{
						 hidEntity = new USBHIDDeviceEntity(m_deviceinfo_list.get(i));
						 m_jposentry_device.put(jposEntry, hidEntity);
						s_Logger.debug("Find attached device: " + deviceInfoKey);
					}
				}
			 }
		 }
		return hidEntity;
	}
	
	/**
	 * Constructor
	 * @throws IOException
	 */
	protected USBHIDManager() throws IOException {
		lock = new Object();
		m_jposentry_device = new Hashtable<JposEntry,USBHIDDeviceEntity>();
		// This takes a snapshot at construction. An IOException propagates, and getInstance wraps
		// it in CommException.
		m_deviceinfo_list = new ArrayList<HIDDeviceInfo>(Arrays.asList(listDevices()));
		s_Logger.debug("init usbhid manager");
	}

	public void refreshDevice(JposEntry jposEntry)
	{		
		Long ThreadId = Thread.currentThread().getId();
		s_Logger.debug("threadId " +ThreadId +": try to refresh device list");

         boolean acquired = false;
         try 
         {
        	 s_Logger.info("refresh device");
        	 m_Sem.acquire();
        	 acquired = true;
        	 // get the device list after plugout
             try {
            	 // If listing fails, the previous list is kept and matching runs against it.
            	 m_deviceinfo_list = new ArrayList<HIDDeviceInfo>(Arrays.asList(listDevices()));
 				if (m_deviceinfo_list != null)
 					s_Logger.info("device list: " + m_deviceinfo_list);
 			}
 			catch (IOException e) {
            	 s_Logger.warn("cannot get device list");
 			}
 			
        	 // get the client vector to be update
        	 if (m_jposentry_device.get(jposEntry)!=null)
        	 {
        		 String jposEntryKey = generateJposEntryKey(jposEntry);
        		 s_Logger.debug("find device from list: " + jposEntryKey);

        		 // compare from the device list and find the target device
        		 for (int i = 0; i < m_deviceinfo_list.size(); i++)
        		 {
        			String deviceInfoKey = generateKey(m_deviceinfo_list.get(i).getVendor_id(), m_deviceinfo_list.get(i).getProduct_id(), m_deviceinfo_list.get(i).getSerial_number());
        			if(deviceInfoKey.equalsIgnoreCase(jposEntryKey))
        			{
        				s_Logger.debug("find device from HID port list: " + jposEntryKey);

        				// replace the entry from the queue
        				USBHIDDeviceEntity deviceEntity = m_jposentry_device.get(jposEntry);
           	    		m_jposentry_device.remove(jposEntry);
           	    		USBHIDDeviceEntity newHIDEntity = new USBHIDDeviceEntity(m_deviceinfo_list.get(i));

           	    		// restore the client info in the new device entity
           	    		s_Logger.debug("update client lists and device stream event listener");
           	    		newHIDEntity.m_clients = deviceEntity.m_clients;
           	    		newHIDEntity.addEventListener(deviceEntity.m_deviceStream);
           	    		m_jposentry_device.put(jposEntry, newHIDEntity);
        			}   	    			
        		 }

         	}
         	else
         	{
         		s_Logger.error("no match device in device list: " + jposEntry);

         		// try to update device list again
         		Thread.sleep(2000);
               	try {
               		m_deviceinfo_list = new ArrayList<HIDDeviceInfo>(Arrays.asList(listDevices()));
     				if (m_deviceinfo_list != null)
     					s_Logger.info("device list_: " + m_deviceinfo_list);
     			}
     			catch (IOException e) {
               		s_Logger.warn("cannot get device list_");
     			}
               	
     			if (m_jposentry_device.get(jposEntry)!=null)
            	 {
            		 String jposEntryKey = generateJposEntryKey(jposEntry);
            		 s_Logger.debug("Finally find device from list_: " + jposEntryKey);

            		 // compare from the device list and find the target device
            		 for (int i = 0; i < m_deviceinfo_list.size(); i++)
            		 {
            			String deviceInfoKey = generateKey(m_deviceinfo_list.get(i).getVendor_id(), m_deviceinfo_list.get(i).getProduct_id(), m_deviceinfo_list.get(i).getSerial_number());
            			if(deviceInfoKey.equalsIgnoreCase(jposEntryKey))
            			{
            				s_Logger.debug("find device from HID port list_: " + jposEntryKey);

            				// replace the entry from the queue
            				USBHIDDeviceEntity deviceEntity = m_jposentry_device.get(jposEntry);
            				m_jposentry_device.remove(jposEntry);
            				USBHIDDeviceEntity newHIDEntity = new USBHIDDeviceEntity(m_deviceinfo_list.get(i));

               	    		// restore the client info in the new device entity
            				s_Logger.debug("update client lists and device stream event listener_");
            				newHIDEntity.m_clients = deviceEntity.m_clients;
            				newHIDEntity.addEventListener(deviceEntity.m_deviceStream);
            				m_jposentry_device.put(jposEntry, newHIDEntity);

            			}   	    			
            		 }
            	 }
            	 else
            		 s_Logger.error("cannot find device in device list: " + jposEntry.getLogicalName());
         	}
         } 
         catch (InterruptedException e2) 
         {
        	 Thread.currentThread().interrupt();
         }
         finally
         {
			// The permit is released only when it was taken: an interrupt in acquire takes none.
			if (acquired)
				m_Sem.release();
         }


	}
	
	/**
	 * Callers hold m_Sem. Devices from other vendors are ignored here.
	 */
	private void addDeviceEntity(HIDDeviceInfo devInfo)
	{
		// only add ingenico devices
   		if (devInfo.getVendor_id()==2816)
    	{
    		s_Logger.warn("HID device plugg back "  +devInfo);
    		m_deviceinfo_list.add(devInfo);
      	    String deviceInfoKey =generateKey(devInfo.getVendor_id(), devInfo.getProduct_id(),  devInfo.getSerial_number());
    		s_Logger.debug("HID device Added: " + deviceInfoKey + " for " +devInfo );
    		// compare from the entry list and find the match device
    		for (Iterator<JposEntry> itor = new ArrayList<JposEntry>(m_jposentry_device.keySet()).iterator(); itor.hasNext();)
      		 {
    			JposEntry jposEntry = itor.next();
    			String jposEntryKey = generateJposEntryKey(jposEntry);
    			if(jposEntryKey.equalsIgnoreCase(deviceInfoKey))
    			{
    				USBHIDDeviceEntity deviceEntity = m_jposentry_device.get(jposEntry);
    				s_Logger.debug("This device exists in current list");

      	    		// replace the entry from the queue
      	    		m_jposentry_device.remove(jposEntry);
      	    		USBHIDDeviceEntity newHIDEntity = new USBHIDDeviceEntity(devInfo);

      	    		// restore the client info in the new device entity
      	    		s_Logger.debug("update client lists and device stream event listener");
      	    		// The clients and the stream listener move to the new entity before it
      	    		// replaces the old one, so open clients keep working across a replug.
      	    		newHIDEntity.m_clients = deviceEntity.m_clients;
      	    		newHIDEntity.addEventListener(deviceEntity.m_deviceStream);
      	    		m_jposentry_device.put(jposEntry, newHIDEntity);

      	    		// trigger the device ready event
      	    		newHIDEntity.USBHIDDeviceEntityStatusChanged(2001);

      	    		// resume the recovery thread
      	    		deviceEntity.m_deviceStream.resume();
    			}
			
      		 }
    	}

	}
	
	 @Override
	 public void deviceAdded(HIDDeviceInfo devInfo) 
	 {
		 Long ThreadId = Thread.currentThread().getId();
		 s_Logger.info("threadId " +ThreadId +": device added: " + devInfo.toString());
	     boolean acquired = false;
	     try {
			m_Sem.acquire();
			acquired = true;
			if (devInfo.getVendor_id()==2816)  //ingenico device
				addDeviceEntity(devInfo);
			else  // non-ingenico device
			{
				// usbinterruptread will call deviceRemoved() when HID device unplugged
				// but somehow sometime deviceRemoved not be called
				// we will check if any ingenico device is added also in deviceAdded
				s_Logger.debug("attached non-ingenico device");

				// make sure it is ingenico device which is added, otherwise return directly
				s_Logger.info("make sure it is ingenico device which is added");
				try {
					// When a device from another vendor is added, the fresh listing is compared
					// with the previous one by product id and serial. Objects.equals lets null
					// serials match. Only the first unseen vendor-2816 device is handled.
					List<HIDDeviceInfo> deviceinfo_tmp = new ArrayList<HIDDeviceInfo>(Arrays.asList(listDevices()));
					for(int i=0;i<deviceinfo_tmp.size();i++)
	             	{
						boolean inOldList = false;
				    	HIDDeviceInfo deviceinfo_tmpitem = deviceinfo_tmp.get(i);
				    	if(deviceinfo_tmpitem.getVendor_id()==2816)
				    	{
				    		for(int j=0;j<m_deviceinfo_list.size();j++)
			             	{
				    			HIDDeviceInfo deviceinfo_listitem = m_deviceinfo_list.get(j);
				    			if(deviceinfo_listitem.getVendor_id()==2816)
				    				if(deviceinfo_listitem.getProduct_id()==deviceinfo_tmpitem.getProduct_id() && 
				    						Objects.equals(deviceinfo_listitem.getSerial_number(), deviceinfo_tmpitem.getSerial_number()))
				    				{
				    					inOldList = true;
				    					break;
				    				}
			             	}
				    		if(!inOldList)
				    		{
			             		s_Logger.info("the new device is: " +deviceinfo_tmpitem);
				    			addDeviceEntity(deviceinfo_tmpitem);
				    			break;
				    		}
				    	}
	             	}
					
					// update the old list to the latest
					m_deviceinfo_list = deviceinfo_tmp;
				}
				catch (IOException e) {
					s_Logger.warn("_cannot get device list");
				}
			}
		} 
	     catch (InterruptedException e2) 
		{
			s_Logger.warn(e2);
			Thread.currentThread().interrupt();
		} 
		finally
		{
			if (acquired)
				m_Sem.release();
		}

	 }


	 @Override
      public void deviceRemoved(HIDDeviceInfo devInfo) 
      {
		 Long ThreadId = Thread.currentThread().getId();
		 s_Logger.info("threadId " +ThreadId +": device removed: " + devInfo.toString());
	     boolean acquired = false;
	     try {
			m_Sem.acquire();
			acquired = true;
	     	if (devInfo.getVendor_id()==2816)  //ingenico device
	     	{
	     		s_Logger.warn("HID device unplugged " + devInfo);
	     		m_deviceinfo_list.remove(devInfo);
	     		String deviceInfoKey = generateKey(devInfo.getVendor_id(), devInfo.getProduct_id(), devInfo.getSerial_number());
	     		s_Logger.debug("HID device removed: " + deviceInfoKey);
             	for(JposEntry jposEntry:m_jposentry_device.keySet())
             	{
            		String jposEntryKey = generateJposEntryKey(jposEntry);
            		if(jposEntryKey.equalsIgnoreCase(deviceInfoKey))
                 	{
                        USBHIDDeviceEntity deviceEntity = m_jposentry_device.get(jposEntry);
                        try {
                        	// set m_mainDevice as null and release native device object
                            deviceEntity.close();
 
                            // set device as unattached
                            s_Logger.info("set device as unattached");
                            deviceEntity.USBHIDDeviceEntityStatusChanged(2003);

                            // resume the recovery thread which is waiting for unplug event
                            s_Logger.info("try to resume the recovery thread which is waiting for unplug event");
                            deviceEntity.m_deviceStream.resume();

                            s_Logger.debug("close HID device and update status");
                        } catch (CommException e) {
                          s_Logger.error("HID close error: "+e.getMessage());                   
                        }
                 	}
             	}
	     	}
	     	else // non-ingenico device
			{
				// usbinterruptread will call deviceRemoved() when HID device unplugged
				// but somehow sometime deviceRemoved not be called
				// we will check if any ingenico device is removed also in deviceRemoved

	     		s_Logger.info("double check if it is ingenico device which is removed");
				try {
					// When a device from another vendor is removed, the first cached entity whose
					// product id and serial are missing from the fresh listing is treated as the
					// unplugged one. Only that one is closed.
					List<HIDDeviceInfo> deviceinfo_tmp = new ArrayList<HIDDeviceInfo>(Arrays.asList(listDevices()));
					for(JposEntry jposEntry:m_jposentry_device.keySet())
	             	{
						USBHIDDeviceEntity deviceEntity = m_jposentry_device.get(jposEntry);
						HIDDeviceInfo deviceEntityInfo = deviceEntity.m_deviceinfo;
						boolean foundInList = false;
						for (int i=0; i<deviceinfo_tmp.size();i++)
						{
							HIDDeviceInfo deviceinfo_tmpItem = deviceinfo_tmp.get(i);
							if(deviceinfo_tmpItem.getVendor_id()==2816)
							{
								if(deviceEntityInfo.getProduct_id()==deviceinfo_tmpItem.getProduct_id() &&
										Objects.equals(deviceEntityInfo.getSerial_number(), deviceinfo_tmpItem.getSerial_number()))
								{
									foundInList = true;
									break;
								}
								
							}
						}
						if(!foundInList)
						{
							try {
								s_Logger.info("actual device unplugged is: " + deviceEntity);

								// set m_mainDevice as null and release native device object
								deviceEntity.close();
	 
								// set device as unattached
								s_Logger.info("_set device as unattached");
								deviceEntity.USBHIDDeviceEntityStatusChanged(2003);

								// resume the recovery thread which is waiting for unplug event
								s_Logger.info("_try to resume the recovery thread which is waiting for unplug event");
								deviceEntity.m_deviceStream.resume();

								s_Logger.debug("_close HID device and update status");
							} catch (CommException e) {
								s_Logger.error("_HID close error: "+e.getMessage());
							}
							break;
						}
	             	}
					
					// update the old list to the latest
					m_deviceinfo_list = deviceinfo_tmp;
				}
				catch (IOException e) {
					s_Logger.warn("_cannot get device list");
				}
			}
		} 
      catch (InterruptedException e2) 
		{
			s_Logger.warn(e2);
			Thread.currentThread().interrupt();
		} 
		finally
		{
			if (acquired)
				m_Sem.release();
		}
  }

    /**
     * This is a lazy singleton. Static synchronization ensures only one instance is created.
     */
    public static synchronized USBHIDManager getInstance() throws CommException {
    
	if (m_hidmanager == null)
		try {
			m_hidmanager = new USBHIDManager();
		} catch (IOException e) {
			throw new CommException(e.toString(), e);
		}
    return m_hidmanager;
   }
    
    /**
     * This only drops the map entries for the device; it does not close their entities.
     */
    public synchronized void closedevice(HIDDeviceInfo devInfo)
    {
      	if (devInfo.getVendor_id()==2816)
      	{
      		String deviceInfoKey = generateKey(devInfo.getVendor_id(), devInfo.getProduct_id(), devInfo.getSerial_number());
          	for(JposEntry jposEntry:new ArrayList<JposEntry>(m_jposentry_device.keySet()))
          	{
          		String jposEntryKey = generateJposEntryKey(jposEntry);
        		if(jposEntryKey.equalsIgnoreCase(deviceInfoKey))
              	{
          			m_jposentry_device.remove(jposEntry);
              	}
          	}
      	}

    }
    
    private String generateJposEntryKey(JposEntry jposEntry)
    {
        int iVendorId = 0;
        int iProductId = 115;
        String strSerial = null;

        // Missing properties are filled in and written back into the entry, so the first call
        // fixes the vendor, product and serial that every later call reads. A present vendorId or
        // productId value must be an Integer, or the cast throws ClassCastException.
        if(jposEntry.hasPropertyWithName(vendorId))
        {
            iVendorId = (Integer)jposEntry.getPropertyValue(vendorId);
        }
        else
        {
            // With no vendorId property, 2816 is assumed and stored.
            iVendorId = 2816;
            jposEntry.addProperty(vendorId, iVendorId);
        }

        if(jposEntry.hasPropertyWithName(productId))
        {
        	iProductId = (Integer)jposEntry.getPropertyValue(productId);
        }
        else
        {
            String productName = (String)jposEntry.getPropertyValue("productName");
            // product id derived from the product name; this is what gets stored in the entry
            int iNameProductId = iProductId;
            // If more than one name matches, the first check in this order decides. When no name
            // matches, 115 is kept.
            if(productName.lastIndexOf("iSC350")!=-1)
            	iNameProductId = 115;
            else if(productName.lastIndexOf("iSC250")!=-1)
            	iNameProductId = 116;
            else if(productName.lastIndexOf("iSC480")!=-1)
            	iNameProductId = 115;
            else if(productName.lastIndexOf("iPP350")!=-1)
            	iNameProductId = 114;
            else if(productName.lastIndexOf("iPP320")!=-1)
            	iNameProductId = 113;
            else if(productName.lastIndexOf("iUP250")!=-1)
            	iNameProductId = 118;
            iProductId = iNameProductId;
            
            // Search the list of connected devices to find one that matches the value of vendorId
            for (int i = 0; i < m_deviceinfo_list.size(); i++)
            {
                if (iVendorId == m_deviceinfo_list.get(i).getVendor_id())
                {
                	// The key, the serial search below and the entry use the product id of the
                	// first listed device with this vendor id, or the name-derived id if there is
                	// none, so later calls read back the id this key was built with.
                	iProductId = m_deviceinfo_list.get(i).getProduct_id();
                    break; 
                }
            }
            jposEntry.addProperty(productId, iProductId);
        }

        if(jposEntry.hasPropertyWithName(serialNum))
        {
            // A stored serial is trimmed, and the key is compared case-insensitively.
            strSerial = jposEntry.getPropertyValue(serialNum).toString().trim();
        }
        else
        {
            // Search the list of connected devices to find one that matches the vendorId and productId
            for (int i = 0; i < m_deviceinfo_list.size(); i++)
            {
                int ProdID = m_deviceinfo_list.get(i).getProduct_id();
                // The serial comes from the first listed device matching both ids. It is stored
                // even when nothing matched and strSerial is still null, which gives a key such as
                // "2816_115_null".
                if ((iVendorId == m_deviceinfo_list.get(i).getVendor_id()) && iProductId == ProdID)
                {
                    strSerial = m_deviceinfo_list.get(i).getSerial_number();
                    break;
                }
            }
            jposEntry.addProperty(serialNum, strSerial);
        }
        
        String jposEntryKey = generateKey(iVendorId, iProductId, strSerial);
        return jposEntryKey.toLowerCase();
    }
}
