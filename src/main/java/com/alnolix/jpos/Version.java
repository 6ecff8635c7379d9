package com.alnolix.jpos;

/**
 * The service version as JavaPOS counts it: major * 1000000 + minor * 1000 + release.
 */
public class Version
{
	public static final int MAJOR = 1;
	public static final int MINOR = 13;
	public static final int RELEASE = 0;

	public static int getServiceVersionMajorMinorRelease()
	{
		return MAJOR * 1000000 + MINOR * 1000 + RELEASE;
	}
}
