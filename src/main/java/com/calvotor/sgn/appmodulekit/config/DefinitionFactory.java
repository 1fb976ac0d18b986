/*
 * Supplies the app's concrete module settings, building a new object on every getter call, so
 * callers get separate instances rather than shared ones; the IAP callback returned is
 * IAPCallbackUnity. Settings kept in static fields, such as IAPDefinition's key, are still shared
 * between those instances.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.DefinitionFactoryInterface;
import com.calvotor.sgn.appmodulekit.atom.AtomDefinitionInterface;
import com.calvotor.sgn.appmodulekit.debug.DebugLogDefinitionInterface;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackInterface;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackUnity;
import com.calvotor.sgn.appmodulekit.iap.IAPDefinitionInterface;
import com.calvotor.sgn.appmodulekit.pnote.PnoteDefinitionInterface;

public class DefinitionFactory implements DefinitionFactoryInterface {
	public DebugLogDefinitionInterface getDebugLogDefinition(){
		return new DebugLogDefinition();
	}

	public IAPDefinitionInterface getIAPDefinition(){
		return new IAPDefinition();
	}

	public IAPCallbackInterface getIAPCallback(){
		return new IAPCallbackUnity();
	}

	public PnoteDefinitionInterface getPnoteDefinition(){
		return new PnoteDefinition();
	}

	public AtomDefinitionInterface getAtomDefinition(){ return new AtomDefinition(); }
}
