package com.alnolix.comm;

/**
 * The serial settings of one connection, as read from the JposEntry. The strings may be null for
 * the USB HID link, which reads only the port name and the timeout.
 */
public class CommParameters
{
	private String m_sPortName;
	private String m_sBaudRate;
	private String m_sDataBits;
	private String m_sStopBits;
	private String m_sParity;
	private int m_nTimeOut;

	public CommParameters(String p_sPortName, String p_sBaudRate, String p_sDataBits, String p_sStopBits, String p_sParity, int p_nTimeOut)
	{
		m_sPortName = p_sPortName;
		m_sBaudRate = p_sBaudRate;
		m_sDataBits = p_sDataBits;
		m_sStopBits = p_sStopBits;
		m_sParity = p_sParity;
		m_nTimeOut = p_nTimeOut;
	}

	public String getPortName()
	{
		return m_sPortName;
	}

	public int getBaudRate()
	{
		return m_sBaudRate == null ? 9600 : Integer.parseInt(m_sBaudRate.trim());
	}

	/**
	 * 5 to 8, as javax.comm's DATABITS_5..DATABITS_8.
	 */
	public int getDatabits()
	{
		return m_sDataBits == null ? 8 : Integer.parseInt(m_sDataBits.trim());
	}

	/**
	 * "1" gives STOPBITS_1 (1), "2" STOPBITS_2 (2) and "1.5" STOPBITS_1_5 (3).
	 */
	public int getStopbits()
	{
		if (m_sStopBits == null)
			return 1;
		String s = m_sStopBits.trim();
		return s.equals("1.5") ? 3 : Integer.parseInt(s);
	}

	/**
	 * PARITY_NONE 0, ODD 1, EVEN 2, MARK 3, SPACE 4, by name or by digit.
	 */
	public int getParity()
	{
		if (m_sParity == null)
			return 0;
		String s = m_sParity.trim();
		String[] names = { "None", "Odd", "Even", "Mark", "Space" };
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equalsIgnoreCase(s))
				return i;
		}
		return Integer.parseInt(s);
	}

	public int getTimeOut()
	{
		return m_nTimeOut;
	}

	public String toString()
	{
		return "port=" + m_sPortName + " baud=" + m_sBaudRate + " data=" + m_sDataBits + " stop=" + m_sStopBits
			+ " parity=" + m_sParity + " timeout=" + m_nTimeOut;
	}
}
