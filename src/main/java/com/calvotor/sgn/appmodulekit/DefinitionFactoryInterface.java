/*
 * Supplies per-module configuration objects (debug log, IAP definition and callback, Pnote
 * definition, Atom definition) to whoever holds the factory. AppModuleHook stores one and passes
 * it to each onCreate callback, and PnoteHandler takes its Pnote definition from it.
 */
package com.calvotor.sgn.appmodulekit;

import com.calvotor.sgn.appmodulekit.atom.AtomDefinitionInterface;
import com.calvotor.sgn.appmodulekit.debug.DebugLogDefinitionInterface;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackInterface;
import com.calvotor.sgn.appmodulekit.iap.IAPDefinitionInterface;
import com.calvotor.sgn.appmodulekit.pnote.PnoteDefinitionInterface;

public interface DefinitionFactoryInterface {
	abstract DebugLogDefinitionInterface getDebugLogDefinition();
	abstract IAPDefinitionInterface getIAPDefinition();
	abstract IAPCallbackInterface getIAPCallback();
	abstract PnoteDefinitionInterface getPnoteDefinition();
	abstract AtomDefinitionInterface getAtomDefinition();
}
