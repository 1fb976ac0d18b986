package com.calvotor.sgn.appmodulekit.pnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the game's push server at the definition's URL: registers the device token with the
 * GUID and NoahID, removes it, and counts opened messages. Each request posts form fields and
 * succeeds only on HTTP 200.
 */
public class PnoteUtil {
	private static String TAG="PnoteUtil";

	private static PnoteDefinitionInterface s_definition;
	private static String s_guid="";
	private static String s_noahid="";

	public static void SetDefinition(PnoteDefinitionInterface definition){
		s_definition = definition;
	}

	public static void setGUID(String guid){
		s_guid = guid;
	}

	public static void setNoahID(String noahid){
		s_noahid = noahid;
	}

	/**
	 * Returns whether the server took the token. A taken token is kept for the later requests.
	 */
	public static boolean registDevice(Context context, String token){
		if(!post("regist", "token", token, "guid", s_guid, "noahid", s_noahid))
			return false;
		prefs(context).edit().putString("token", token).apply();
		return true;
	}

	public static void unregistDevice(Context context){
		if(post("unregist", "token", prefs(context).getString("token", "")))
			prefs(context).edit().remove("token").apply();
	}

	public static void sendMessageCounter(Context context, String mid){
		post("open", "token", prefs(context).getString("token", ""), "mid", mid);
	}

	private static SharedPreferences prefs(Context context){
		return context.getSharedPreferences("pnote", Context.MODE_PRIVATE);
	}

	/**
	 * fields holds name, value pairs. Returns false on any failure.
	 */
	private static boolean post(String path, String... fields){
		try {
			StringBuilder body = new StringBuilder();
			for(int i=0;i<fields.length;i+=2){
				body.append(i==0 ? "" : "&").append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i+1] == null ? "" : fields[i+1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(s_definition.getServerURL() + "/" + path).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			Log.d(TAG, path + ": " + code);
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.e(TAG, path + ": " + e);
			return false;
		}
	}
}
