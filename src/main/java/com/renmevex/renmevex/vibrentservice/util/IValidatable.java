package com.renmevex.renmevex.vibrentservice.util;

/**
 * Defines a validity check for data.
 */
public interface IValidatable {

	/**
	 * Validates the instance status.
	 * 
	 * @return boolean
	 */
	boolean isValid ();
}
