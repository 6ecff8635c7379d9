/*
 * Adds to the JavaPOS 1.13 PIN pad service the calls for checking the amount, computing and
 * checking MACs, PIN entry by number, direct IO, and checking and downloading files.
 */
package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import java.io.File;

import jpos.JposException;
import jpos.services.PINPadService113;

/**
 * The PIN pad service's calls beyond JavaPOS, for an application that holds the service.
 */
public interface IngenicoPINPadService113 extends PINPadService113
{
	boolean verifyAmount(int i) throws JposException;

	String computeMAC(int keySlot, int j, String message) throws JposException;

	boolean verifyMAC(int keySlot, String message, String mac) throws JposException;

	void enablePINEntry(int i) throws JposException;

	/**
	 * The source of the returned DirectIOData is the data bytes of the terminal's reply, not its
	 * framing.
	 */
	DirectIOData directIO(int command, int data, Object object) throws JposException;

	boolean validateFile(String p_sFile, boolean p_bCapturePAN) throws JposException;

	void downloadFile(File file) throws JposException;
}
