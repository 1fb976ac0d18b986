/*
 * Empty implementation of AtomDefinitionInterface that adds no fields or methods.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.atom.AtomDefinitionInterface;

public class AtomDefinition implements AtomDefinitionInterface {
}
