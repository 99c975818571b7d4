/*
 * Unchecked exception, so decoder failures need no throws clause.
 */
package com.syvobex.express.component.codec;

public class DecoderException extends RuntimeException {

	public DecoderException(){
		super();
	}
	
	public DecoderException(String detailMessage){
		super(detailMessage);
	}
}
