package com.alnolix.api.jpos;

/**
 * Constants of the PIN pad service's extensions, for applications.
 */
public interface IngenicoPINPadConst
{
}
