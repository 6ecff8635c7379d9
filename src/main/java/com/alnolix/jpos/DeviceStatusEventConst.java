/*
 * Declares no constants, so implementing it adds nothing to a class.
 */
package com.alnolix.jpos;

public interface DeviceStatusEventConst
{
}
