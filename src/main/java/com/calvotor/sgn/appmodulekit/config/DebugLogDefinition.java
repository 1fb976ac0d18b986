/*
 * Empty implementation of DebugLogDefinitionInterface that adds no fields or methods.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.debug.DebugLogDefinitionInterface;

public class DebugLogDefinition implements DebugLogDefinitionInterface {
}
