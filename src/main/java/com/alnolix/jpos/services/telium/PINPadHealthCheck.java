package com.alnolix.jpos.services.telium;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The window of checkHealth(3): tells the operator that the interactive check runs on the PIN pad.
 */
public class PINPadHealthCheck extends JDialog
{
	public PINPadHealthCheck(Object p_oEventSource, int p_nLevel)
	{
		setTitle("PIN Pad Health Check (level " + p_nLevel + ")");
		add(new JLabel("The interactive health check runs on the PIN pad: ask the customer to enter a PIN.", SwingConstants.CENTER), BorderLayout.CENTER);
		JButton oClose = new JButton("Close");
		oClose.addActionListener(e -> dispose());
		add(oClose, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}
}
