/*
 * A checked throwable that carries only a message.
 */
package com.quarera.common;

public class UserInputException extends Throwable{
	
	private static final long serialVersionUID = 5194902770490695095L;

	public UserInputException(String msg){
		super(msg);
	}

}
