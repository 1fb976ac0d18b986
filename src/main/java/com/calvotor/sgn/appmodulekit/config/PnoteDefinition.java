package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.pnote.PnoteDefinitionInterface;

public class PnoteDefinition implements PnoteDefinitionInterface {
	/**
	 * Static, like IAPDefinition's key: every instance returns the values from the last setter calls.
	 * An empty sender id means push registration is not defined.
	 */
	public static String s_senderID="";
	public static String s_serverURL="";

	public String getSenderID(){
		return s_senderID;
	}

	public String getServerURL(){
		return s_serverURL;
	}

	public static void setSenderID(String sender_id){
		s_senderID = sender_id;
	}

	public static void setServerURL(String server_url){
		s_serverURL = server_url;
	}
}
