package com.obtazo.android.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obtazo.android.commonui.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;

/**
 * Displays EULA content with buttons to accept or decline the license agreement.
 */
public class Eula
{
	/**
	 * Callback listener interface.
	 */
	public interface OnEulaResultListener
	{
		/**
		 * Called when the user agrees with the EULA.
		 */
		void onEulaAgreed();

		/**
		 * Called when the user declines the EULA.
		 */
		void onEulaDeclined();
	}

	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	private static final String LOG_TAG = Eula.class.getSimpleName();

	/**
	 * Displays the EULA if necessary or silently proceeds as agreed. It
	 * starts an AlertDialog with OK and Cancel buttons to accept or decline the license agreement.
	 *
	 * @param activity The Context to create the dialogs.
	 *
	 * @return the declaration state of the user.
	 * @see #isAccepted(Context)
	 */
	public static boolean show(final Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA,
				Activity.MODE_PRIVATE);

		// The Application must implement DeviceSupport, otherwise this cast throws
		// ClassCastException.
		DeviceSupport deviceSupport = (DeviceSupport) activity.getApplication();

		if (!deviceSupport.isSupportedAndroidDevice())
		{
			Log.e(LOG_TAG, "Your device is not supported by this software.");

			// Show a dialog and let the user leave the activity
			new AlertDialog.Builder(activity).setTitle(R.string.app_name)
					.setMessage(R.string.txt_device_not_supported).setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							activity.finish();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							activity.finish();
						}
					}).show();

			return false;
		}

		// The flag lives in the "eula" preferences file; isAccepted() reads the same key.
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setTitle(R.string.app_eula_title);
			builder.setCancelable(true);

			builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					accept(preferences);

					if (activity instanceof OnEulaResultListener)
					{
						((OnEulaResultListener) activity).onEulaAgreed();
					}
				}
			});
			builder.setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					decline(activity);

					if (activity instanceof OnEulaResultListener)
					{
						((OnEulaResultListener) activity).onEulaDeclined();
					}
				}
			});

			// Cancelling finishes the activity like Decline does, but onEulaDeclined is not
			// called.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					decline(activity);
				}
			});

			String url = null;
			try
			{
				final PackageManager packageManager = activity.getPackageManager();
				final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity
						.getPackageName(), PackageManager.GET_META_DATA);
				if ((applicationInfo != null) && (applicationInfo.metaData != null))
				{
					// When this manifest meta-data is absent or empty, the bundled raw EULA text
					// is shown instead of the link layout.
					url = applicationInfo.metaData.getString("com.obtazo.android.sync.eula_link");
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			final AlertDialog dialog = builder.create();

			// The layout is inflated even without a URL, but it is attached to the dialog only
			// when a URL exists.
			final LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.web_eula_dialog,
					null);
			final CheckBox linkBox = (CheckBox) layout.findViewById(R.id.checkBox);
			linkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Accept stays enabled only while the box is checked.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
				}
			});

			if (TextUtils.isEmpty(url))
			{
				dialog.setMessage(readEula(activity));
			}
			else
			{
				dialog.setMessage(null);

				final String urlLink = MessageFormat.format("<br><a href=\"{0}\">{0}</a>", url);
				StringBuffer text = new StringBuffer(activity
						.getString(R.string.accept_eula_with_link).toString());
				text.append("<br>");
				text.append(urlLink);
				linkBox.setText(Html.fromHtml(text.toString()));

				final String eulaUrl = url;
				linkBox.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(eulaUrl));
						activity.startActivity(intent);
						// Returning false leaves the long click unconsumed.
						return false;
					}
				});

				// attach the layout with the URL to the dialog
				dialog.setView(layout);
			}

			dialog.show();

			if (!TextUtils.isEmpty(url))
			{
				// make sure the checkbox is not checked each time the dialog is shown
				linkBox.setChecked(false);
				// getButton returns null before show(), so the button can only be disabled here.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}

			return false;
		}
		return true;
	}

	/**
	 * Checks the current state of the accepted license agreement.<br>
	 *
	 * @param context Context of the parent activity/application.
	 * @return {@code true} when the license agreement was previously accepted.
	 */
	public static boolean isAccepted(Context context)
	{
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_EULA,
				Activity.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
	}

	/**
	 * Marks the EULA as accepted.
	 * @param preferences The EULA SharedPreferences object.
	 */
	private static void accept(final SharedPreferences preferences)
	{
		// commit() writes synchronously; its success result is not checked.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}

	/**
	 * Finishes {@link Activity} when license agreement was declined.<br>
	 * Closes the related {@link Activity} to prevent further use of the app.
	 * @param activity Activity reference of the parent activity to close.
	 */
	private static void decline(final Activity activity)
	{
		activity.finish();
	}

	/**
	 * Reads the EULA text from the bundled content of the application.
	 * @param activity The Activity whose resources hold the EULA.
	 */
	private static CharSequence readEula(final Activity activity)
	{
		BufferedReader in = null;

		try
		{
			in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(
					R.raw.eula)));
			String line;
			final StringBuilder buffer = new StringBuilder();
			// readLine strips line endings and each line gets '\n' back. CRLF becomes LF, and a
			// final newline is always present.
			while ((line = in.readLine()) != null)
			{
				buffer.append(line).append('\n');
			}

			// The finally block still closes the reader after this return.
			return buffer;
		}
		catch (IOException ignored)
		{
		}
		finally
		{
			closeStream(in);
		}

		// A read error yields an empty message.
		return "";
	}

	/**
	 * Safely closes an {@link Closeable}.
	 *
	 * @param c The Closeable.
	 */
	private static void closeStream(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{

			}
		}
	}
}
