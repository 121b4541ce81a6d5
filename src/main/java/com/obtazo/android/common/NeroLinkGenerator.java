/*
 * Builds a link URI from a fixed base address plus three query parameters: a generation id read
 * from a string resource, the default locale, and the topic id passed in by the caller.
 */
package com.obtazo.android.common;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

public class NeroLinkGenerator
{
	public static final int TOPIC_ID_DELL_CLOUD_UPGRADE = 742;

	private static final String KEY_GENERATION = "gen_id";
	private static final String KEY_LANGUAGE = "la";
	private static final String KEY_TOPIC_ID = "to";

	private static final Uri URI_BASE = Uri.parse("http://www.linkservice.example/link.php");

	private NeroLinkGenerator()
	{
	}

	public static Uri createLinkForTopicId(Context context, int topicId)
	{
		// buildUpon returns a new builder, so URI_BASE itself stays the same across calls.
		Uri.Builder uriBuilder = URI_BASE.buildUpon();

		uriBuilder.appendQueryParameter(KEY_GENERATION, getGenerationId(context));
		uriBuilder.appendQueryParameter(KEY_LANGUAGE, getLanguage());
		uriBuilder.appendQueryParameter(KEY_TOPIC_ID, String.valueOf(topicId));

		return uriBuilder.build();
	}

	private static String getLanguage()
	{
		// Locale.toString gives forms such as en_US, so this parameter can carry both language and
		// country.
		return Locale.getDefault().toString();
	}

	private static String getGenerationId(Context context)
	{
		return context.getString(R.string.nero_generation_id);
	}

}
