/*
 * Empty interface that IAPCallbackUnity implements; it declares no methods at all.
 */
package com.calvotor.sgn.appmodulekit.iap;

public interface IAPCallbackInterface {
}
