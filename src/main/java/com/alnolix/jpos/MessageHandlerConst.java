/*
 * Has no members, so a class that implements it gains nothing.
 */
package com.alnolix.jpos;

public interface MessageHandlerConst
{
}
