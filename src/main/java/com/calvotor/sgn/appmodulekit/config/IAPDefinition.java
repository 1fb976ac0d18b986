/*
 * Keeps one public key string in a static field, so every instance returns whatever value was last
 * set through the static setter.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.iap.IAPDefinitionInterface;

public class IAPDefinition implements IAPDefinitionInterface {
	public static String s_base64encodedpublickey="";

	public String getBase64EncodedPublicKey(){
		return s_base64encodedpublickey;
	}

	public static void setBase64encodedpublickey(String key_str){
		s_base64encodedpublickey = key_str;
	}
}
