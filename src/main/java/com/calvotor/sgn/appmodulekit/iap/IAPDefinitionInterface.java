/*
 * Gives the Base64-encoded public key; IAPDefinition returns the value the game set.
 */
package com.calvotor.sgn.appmodulekit.iap;

public interface IAPDefinitionInterface {
	String getBase64EncodedPublicKey();
}
