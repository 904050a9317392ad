/*
 * Declares a single string constant for code that references or implements this interface.
 */
package com.ibm.jac.proxy.util;

public interface Constants {
	public static final String LOGGER_NAME = "com.ibm.jac.proxy";
}
