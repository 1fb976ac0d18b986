/*
 * Empty interface that AtomDefinition implements; it declares no methods.
 */
package com.calvotor.sgn.appmodulekit.atom;

public interface AtomDefinitionInterface {
}
