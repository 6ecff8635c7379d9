/*
 * Stand-in for the hidapi Java binding: a USB HID terminal reached over TCP at the address that
 * the system property hidapi.terminal names (host:port). Only what USBHIDManager and
 * USBHIDDeviceEntity call.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.Objects;

public class HIDDeviceInfo
{
	private final String host;
	private final int port;
	private final int vendorId;
	private final int productId;
	private final String serialNumber;

	HIDDeviceInfo(String host, int port, int vendorId, int productId, String serialNumber)
	{
		this.host = host;
		this.port = port;
		this.vendorId = vendorId;
		this.productId = productId;
		this.serialNumber = serialNumber;
	}

	public int getVendor_id()
	{
		return vendorId;
	}

	public int getProduct_id()
	{
		return productId;
	}

	public String getSerial_number()
	{
		return serialNumber;
	}

	public HIDDevice open() throws IOException
	{
		return new HIDDevice(host, port);
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof HIDDeviceInfo))
			return false;
		HIDDeviceInfo info = (HIDDeviceInfo) other;
		return vendorId == info.vendorId && productId == info.productId && Objects.equals(serialNumber, info.serialNumber);
	}

	public int hashCode()
	{
		return Objects.hash(vendorId, productId, serialNumber);
	}

	public String toString()
	{
		return "HIDDeviceInfo[vendor=" + vendorId + ", product=" + productId + ", serial=" + serialNumber + "]";
	}
}
