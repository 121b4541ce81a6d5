/*
 * Exposes one RPC POST method that adds a word to the Android user dictionary. It maps a textual
 * locale type onto the platform's locale-type constant and inserts the word through the context
 * given at construction. The register and unregister hooks do nothing.
 */
package com.obtazo.android.neroconnect.services.userdictionaryservice;

import android.content.Context;
import android.provider.UserDictionary;

import com.obtazo.android.neroconnect.services.ssdpservice.SsdpService;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;

import java.util.logging.Logger;

@WebService
public class UserDictionaryService extends RPCService
{
	public static Logger log = Logger.getLogger(SsdpService.class.getSimpleName());

	protected final Context mContext;

	public UserDictionaryService(Context context)
	{
		mContext = context;
	}

	@WebMethod(method = WebMethod.Method.POST)
	public void addWord(@WebParam(name = "word") String word, @WebParam(name = "frequency") int frequency,
			@WebParam(name = "localeType") String localeType)
	{
		// Only the exact string "LOCALE_TYPE_CURRENT" selects the current locale;
		// "LOCALE_TYPE_ALL" and any unrecognised value both end up as LOCALE_TYPE_ALL. A null
		// localeType throws NullPointerException at the first equals call.
		boolean isCurrentLanguage = false;

		// LOCALE_TYPE_CURRENT = 1, LOCALE_TYPE_ALL = 0
		if (localeType.equals("LOCALE_TYPE_ALL"))
		{
			isCurrentLanguage = false;
		}
		else
		{
			if (localeType.equals("LOCALE_TYPE_CURRENT"))
				isCurrentLanguage = true;
		}

		UserDictionary.Words.addWord(mContext, word, frequency, isCurrentLanguage ? UserDictionary.Words.LOCALE_TYPE_CURRENT : UserDictionary.Words.LOCALE_TYPE_ALL);
	}

	@Override
	public void onRegister()
	{
	}

	@Override
	public void onUnregister()
	{
	}
}
