package com.calvotor.sgn.appmodulekit.pnote;

public interface PnoteDefinitionInterface {
	String getSenderID();
	/** Base URL of the game's push server, which PnoteUtil posts to. */
	String getServerURL();
}
