/*
 * Empty interface that DebugLogDefinition implements; it declares no methods at all.
 */
package com.calvotor.sgn.appmodulekit.debug;

public interface DebugLogDefinitionInterface {
}
