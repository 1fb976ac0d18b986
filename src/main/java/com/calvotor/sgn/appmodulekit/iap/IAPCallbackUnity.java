/*
 * Empty implementation of IAPCallbackInterface that adds no fields or methods.
 */
package com.calvotor.sgn.appmodulekit.iap;

public class IAPCallbackUnity implements IAPCallbackInterface {
}
