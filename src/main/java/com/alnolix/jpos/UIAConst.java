/*
 * Declares nothing, so implementing it gives a class no constants.
 */
package com.alnolix.jpos;

public interface UIAConst
{
}
