package com.obtazo.android.webdavbrowser.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.neroconnect.neroconnect.INCNetwork;
import com.obtazo.android.neroconnect.neroconnect.NeroConnectItem;
import com.obtazo.android.neroconnect.neroconnect.NeroConnectUser;
import com.obtazo.android.webdavbrowser.HttpClientContext;
import com.obtazo.android.webdavbrowser.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * Activity used to create a new account on NNC
 */
public class CreateAccountActivity extends BaseActivity implements INCNetwork
{
  /**
   * Simple class name to be used as a tag in log messages
   */
  private static final String LOG_TAG = CreateAccountActivity.class.getSimpleName();

  /**
   * Name of the package in which this activity is declared
   */
  private static final String PACKAGE_NAME = CreateAccountActivity.class.getPackage().getName();

  /**
   * ID of the progress dialog shown while the registration is running
   */
  private static final int DIALOG_ID_PROGRESS = 8732;

  /**
   * Key for saving the country map in the instance state
   */
  private static final String STATE_COUNTRY_MAP = PACKAGE_NAME + ".country_map";

  /**
   * Key for saving the information about which country is selected
   */
  private static final String STATE_COUNTRY_SELECTED = PACKAGE_NAME + ".country_selected";

  /**
   * Key for saving the language map in the instance state
   */
  private static final String STATE_LANGUAGE_MAP = PACKAGE_NAME + ".language_map";

  /**
   * Key for saving the information about which language is selected
   */
  private static final String STATE_LANGUAGE_SELECTED = PACKAGE_NAME + ".language_selected";

  /**
   * Key for saving the captcha image in the instance state
   */
  private static final String STATE_CAPTCHA_BMP = PACKAGE_NAME + ".captcha_bmp";

  /**
   * ID used for identifying the error for field missing
   */
  private static final int REASON_ID_MISSING = 1;

  /**
   * ID used for identifying the error for insufficient format of a field
   */
  private static final int REASON_ID_INVALID = 2;

  /**
   * ID used for identifying the error for a too short field
   */
  private static final int REASON_ID_SHORT = 3;

  /**
   * ID used for identifying the error for a duplicate field
   */
  private static final int REASON_ID_DUPLICATE = 4;

  /**
   * ID used for identifying the error for different field values
   */
  private static final int REASON_ID_DIFFERENT = 5;

  /**
   * ID of the dialog that is shown when registration was successful
   */
  private static final int DIALOG_ID_FINISHED = 8733;

  /**
   * Locking mechanism used to avoid multiple requests at the same time
   */
  private final ReentrantLock lockConnection = new ReentrantLock();

  /**
   * HTTP client used to access the NNC
   */
  private HttpClient httpClient = null;

  /**
   * HTTP context used to access NNC
   */
  private HttpContext httpContext = null;

  /**
   * URI pointing to the server that is to be used for creating an account
   */
  private URI uriRegistrar = null;

  /**
   * View item displaying the captcha image provided by the server
   */
  private ImageView viewCaptchaImg = null;

  /**
   * View item used by the user to type in the captcha text
   */
  private EditText viewCaptchaTxt = null;

  /**
   * Progress indicator while downloading the captcha image
   */
  private ProgressBar viewCaptchaProgress = null;

  /**
   * Spinner item with the supported countries
   */
  private Spinner viewCountries = null;

  /**
   * Spinner item with the supported languages
   */
  private Spinner viewLanguages = null;

  /**
   * Task used to download supported countries from NNC
   */
  private LoadCountriesTask taskLoadCountries = null;

  /**
   * Task used to download supported languages from NNC
   */
  private LoadLanguagesTask taskLoadLanguages = null;

  /**
   * Task used to download the captcha image from NNC
   */
  private CaptchaUpdateTask taskCaptchaUpdate = null;

  /**
   * Task used to register a new account with NNC
   */
  private RegisterUserTask taskRegisterUser = null;

  /**
   * Pattern used to validate a given string as email address
   */
  private final static Pattern patternEmail = Pattern.compile(".*?(\\p{Alnum}+).*@.+\\.[a-z]+");

  /**
   * Map that contains all values needed for creating an account; the map is
   * initialized with null values when the activity is created.
   */
  private Map<Integer, String> mapValues = new TreeMap<Integer, String>();

  /**
   * Map containing all supported countries - display names of the list items
   * are used as key, and the country code is the value
   */
  private Map<String, String> mapSupportedCountries = null;

  /**
   * Map containing all supported languages - display names of the list items
   * are used as key, and the language code is the value
   */
  private Map<String, String> mapSupportedLanguages = null;

  /**
   * Key values used to store different data items with each view. This map is
   * used to get the correct field names when registration has failed.
   */
  private static final Map<Integer, String> mapData = createDataMap();

  /**
   * Creates a map with all user data known by this activity.
   * 
   * @return The initialized map
   */
  private static Map<Integer, String> createDataMap()
  {
    final Map<Integer, String> map = new HashMap<Integer, String>();

    map.put(R.id.captcha_text, "captcha");
    map.put(R.id.country, "country");
    map.put(R.id.email, "email");
    map.put(R.id.language, "language");
    map.put(R.id.newsletter, "newsletter");
    map.put(R.id.nickname, "nickname");
    map.put(R.id.password, "passwordnew");

    return Collections.unmodifiableMap(map);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    final boolean featureAdded = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.account_create);
    if (featureAdded) {
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
    }

    final TextView textActTitle = (TextView) findViewById(R.id.title);
    final ImageView imageLogo = (ImageView) findViewById(R.id.icon);
    textActTitle.setText(R.string.connectbrowserlib_app_name);
    imageLogo.setImageResource(R.drawable.browser_app_icon);

    for (final Integer key : mapData.keySet()) {
      mapValues.put(key, null);
    }
    // Also add the view ID of repeated password
    mapValues.put(R.id.password_repeat, null);

    // Get the HTTP client and context from the application context
    final HttpClientContext appContext = (HttpClientContext) getApplicationContext();
    if (appContext != null) {
      httpClient = appContext.getHttpClient();
      httpContext = appContext.getHttpContext();
    }

    setInitialValues();
    initializeViews();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    bindViews();
    initializeLocales();

    // If an image view has been bound and the image was not recovered from a
    // saved instance, then start a task to load the image
    if ((viewCaptchaImg != null) && (viewCaptchaImg.getDrawable() == null)) {
      updateCaptcha();
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    unbindViews();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (taskCaptchaUpdate != null) {
      taskCaptchaUpdate.cancel(true);
      taskCaptchaUpdate = null;
    }
    if (taskRegisterUser != null) {
      taskRegisterUser.cancel(true);
      taskRegisterUser = null;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    Log.d(LOG_TAG, "Restore instance states");

    super.onRestoreInstanceState(state);

    mapSupportedCountries = convertBundleToMap(state.getBundle(STATE_COUNTRY_MAP));
    fillCountrySpinner();
    final int countrySelected = state.getInt(STATE_COUNTRY_SELECTED, -1);
    if (countrySelected != -1) {
      viewCountries.setSelection(countrySelected, false);
    }

    mapSupportedLanguages = convertBundleToMap(state.getBundle(STATE_LANGUAGE_MAP));
    fillLanguageSpinner();
    final int languageSelected = state.getInt(STATE_LANGUAGE_SELECTED, -1);
    if (languageSelected != -1) {
      viewLanguages.setSelection(languageSelected, false);
    }

    final Bitmap captchaBmp = (Bitmap) state.getParcelable(STATE_CAPTCHA_BMP);
    if ((viewCaptchaImg != null) && (captchaBmp != null)) {
      viewCaptchaImg.setImageBitmap(captchaBmp);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    Log.d(LOG_TAG, "Save instance states");

    super.onSaveInstanceState(outState);

    outState.putBundle(STATE_COUNTRY_MAP, convertMapToBundle(mapSupportedCountries));
    outState.putInt(STATE_COUNTRY_SELECTED, ((Spinner) findViewById(R.id.country)).getSelectedItemPosition());
    outState.putBundle(STATE_LANGUAGE_MAP, convertMapToBundle(mapSupportedLanguages));
    outState.putInt(STATE_LANGUAGE_SELECTED, ((Spinner) findViewById(R.id.language)).getSelectedItemPosition());

    final BitmapDrawable captchaDrawable = (BitmapDrawable) ((ImageView) findViewById(R.id.captcha_img)).getDrawable();
    if (captchaDrawable != null) {
      final Bitmap captchaBmp = captchaDrawable.getBitmap();
      outState.putParcelable(STATE_CAPTCHA_BMP, captchaBmp);
    }
  }

  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    Log.d(LOG_TAG, "Create dialog for ID " + dialogId);

    Dialog dialog = null;
    switch (dialogId) {
      case DIALOG_ID_PROGRESS:
        dialog = ProgressDialog.show(this, "", getString(R.string.txt_please_wait), true);
        break;

      case DIALOG_ID_FINISHED:
        AlertDialog.Builder builderFinished = new AlertDialog.Builder(this);
        builderFinished.setTitle(R.string.connectbrowserlib_account_creation_finished_title);
        final String email = mapValues.get(R.id.email);
        final String text = String.format(getString(R.string.connectbrowserlib_account_creation_finished_text), email);
        builderFinished.setMessage(text);
        builderFinished.setCancelable(false);
        builderFinished.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            finish();
          }
        });
        dialog = builderFinished.create();
        break;
    }
    return dialog;
  }

  /** Implements the <code>INCNetwork</code> interface */
  @Override
  public HttpResponse sendRequest(HttpRequestBase request)
  {
    HttpResponse response = null;
    if (httpClient != null) {
      try {
        // Lock the URL connection
        lockConnection.lockInterruptibly();
        // Send the request and return the reply
        response = httpClient.execute(request, httpContext);
      } catch (IOException e) {
        Log.e(LOG_TAG, "Register user request failed", e);
      } catch (NullPointerException e) {
        Log.e(LOG_TAG, "Looks like a problem in Apache HTTP", e);
      } catch (InterruptedException e) {
        Log.w(LOG_TAG, "Send request was interrupted", e);
      } finally {
        // Unlock the connection, unless locking was interrupted
        if (lockConnection.isHeldByCurrentThread()) {
          lockConnection.unlock();
        }
      }
    }
    return response;
  }

  /**
   * Sets initial values for nickname or e-mail address and password, if they
   * are provided with the call to this activity.
   */
  private void setInitialValues()
  {
    // Set either nickname or e-mail address based on the given string
    final String username = getIntent().getStringExtra("username");
    if (!TextUtils.isEmpty(username)) {
      final int viewId = isValidEmailAddress(username) ? R.id.email : R.id.nickname;

      final EditText nickname = (EditText) findViewById(viewId);
      if (nickname != null) {
        nickname.setText(username);
      }
    }

    final String password = getIntent().getStringExtra("password");
    if (!TextUtils.isEmpty(password)) {
      final TextView passwordView = (TextView) findViewById(R.id.password);
      if (passwordView != null) {
        passwordView.setText(password);
      }
    }
  }

  /**
   * Checks the country and language spinners. If a spinner has no list yet, a
   * new set of values will be fetched from the server. The UI thread will
   * continue with execution while the task is running in background.
   */
  private void initializeLocales()
  {
    // Check if the country spinner has been initialized and if not, start
    // a task to receive the list of supported countries and fill the list view
    if (viewCountries != null) {
      if (viewCountries.getAdapter() == null) {
        Log.d(LOG_TAG, "Country list is empty");
        if ((taskLoadCountries == null) || (taskLoadCountries.getStatus() != AsyncTask.Status.RUNNING)) {
          Log.d(LOG_TAG, "Trigger download of supported countries");
          taskLoadCountries = new LoadCountriesTask();
          taskLoadCountries.execute();
        }
      }
    }

    // Then check the language view for the same reasons as the country view
    if (viewLanguages != null) {
      if (viewLanguages.getAdapter() == null) {
        Log.d(LOG_TAG, "Language list is empty");
        if ((taskLoadLanguages == null) || (taskLoadLanguages.getStatus() != AsyncTask.Status.RUNNING)) {
          Log.d(LOG_TAG, "Trigger download of supported languages");
          taskLoadLanguages = new LoadLanguagesTask();
          taskLoadLanguages.execute();
        }
      }
    }
  }

  /**
   * Fills the country spinner from the global set of country names and
   * corresponding country codes.
   * 
   * @return List of country names, which is used as source for the adapter; can
   *         be <code>null</code>
   */
  private List<String> fillCountrySpinner()
  {
    List<String> listCountries = null;

    if (mapSupportedCountries != null) {
      final Set<String> countries = mapSupportedCountries.keySet();
      listCountries = new ArrayList<String>(countries);

      final SpinnerAdapter adapter = createAdapter(listCountries);
      viewCountries.setAdapter(adapter);
    }
    return listCountries;
  }

  /**
   * Fills the language spinner from list of languages. An additional entry
   * meaning "no language" will be added to the beginning of the list of
   * languages.
   * 
   * @return List of language names, which is used as source for the adapter;
   *         can be <code>null</code>
   */
  private List<String> fillLanguageSpinner()
  {
    List<String> listLanguages = null;
    if (mapSupportedLanguages != null) {
      final Set<String> languages = mapSupportedLanguages.keySet();
      listLanguages = new ArrayList<String>(languages.size() + 1);
      listLanguages.add(getString(R.string.connectbrowserlib_account_none));
      listLanguages.addAll(languages);

      final SpinnerAdapter adapter = createAdapter(listLanguages);
      viewLanguages.setAdapter(adapter);
    }
    return listLanguages;
  }

  /**
   * Creates a new spinner adapter from the given list of name items.
   * 
   * @param items
   *          List of names of the items to show in the spinner list; can be
   *          <code>null</code>
   * @return SpinnerAdapter using the given <code>items</code>, or
   *         <code>null</code> if <code>items</code> is <code>null</code>
   */
  private SpinnerAdapter createAdapter(List<String> items)
  {
    ArrayAdapter<String> adapter = null;
    if (items != null) {
      // The "items" list is used as data source to this adapter
      adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
      // For the list element layout we set the defined layout in
      // "simple_spinner_dropdown_item"
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    return adapter;
  }

  /**
   * Initializes the views by adding a listener to the e-mail field, the
   * captcha image and the submit button.
   */
  private void initializeViews()
  {
    final TextView viewEmail = (TextView) findViewById(R.id.email);
    viewEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (!hasFocus) {
          final String nickname = getNicknameFromEmailAddress(viewEmail.getText());
          final TextView viewNickname = (TextView) findViewById(R.id.nickname);
          if (viewNickname != null && !TextUtils.isEmpty(nickname) && TextUtils.isEmpty(viewNickname.getText())) {
            viewNickname.setText(nickname);
          }
        }
      }

    });

    bindViews();

    viewCaptchaImg.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        updateCaptcha();
      }
    });

    final View viewSubmit = findViewById(R.id.btn_create_account);
    viewSubmit.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        onBtnSubmit();
      }
    });
  }

  /**
   * Binds all dynamic views used by this activity.
   */
  private void bindViews()
  {
    viewCountries = (Spinner) findViewById(R.id.country);
    viewLanguages = (Spinner) findViewById(R.id.language);
    viewCaptchaTxt = (EditText) findViewById(R.id.captcha_text);
    viewCaptchaImg = (ImageView) findViewById(R.id.captcha_img);
    viewCaptchaProgress = (ProgressBar) findViewById(R.id.captcha_wait);
  }

  /**
   * Unbinds all dynamic views when the activity is paused.
   */
  private void unbindViews()
  {
    viewCountries = null;
    viewLanguages = null;
    viewCaptchaTxt = null;
    viewCaptchaImg = null;
    viewCaptchaProgress = null;
  }

  /**
   * Starts a new task that will download the current captcha image from the
   * server. Does nothing if a task is already running for this purpose. The
   * UI thread will continue while the task is doing its work in background.
   */
  protected void updateCaptcha()
  {
    // Start the background task only if there is no task running
    if ((taskCaptchaUpdate == null) || (taskCaptchaUpdate.getStatus() != AsyncTask.Status.RUNNING)) {
      if (viewCaptchaProgress != null) {
        viewCaptchaProgress.setVisibility(View.VISIBLE);
      }
      taskCaptchaUpdate = new CaptchaUpdateTask();
      taskCaptchaUpdate.execute();
    }
  }

  /**
   * This method is called when the button in the UI is pushed, which means the
   * user wants to create the new account; it will start a background task that
   * will run the registration.
   */
  protected void onBtnSubmit()
  {
    Log.d(LOG_TAG, "Submit button pushed");

    // Start the background task only if there is no task running and the
    // information provided is ok
    if ((taskRegisterUser == null || (taskRegisterUser.getStatus() != AsyncTask.Status.RUNNING))
        && verfiyValues()) {

      // Before registering, hide the keyboard (if it is up and the user hits
      // the button)
      ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
          getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

      // Show progress dialog
      showDialog(DIALOG_ID_PROGRESS);

      // Then run registration request
      taskRegisterUser = new RegisterUserTask();
      taskRegisterUser.execute();
    }
  }

  /**
   * Updates all value from the editable views in this activity in the "values"
   * map. For prepared data types, that are not all the time updated, like
   * check boxes, dedicated values are stored in the values map.
   */
  private void updateValues()
  {
    for (final Integer viewId : mapValues.keySet()) {

      final View view = findViewById(viewId);
      if (view != null) {
        String value = null;

        if (view instanceof EditText) {
          // edits are simply the text that has been entered
          final EditText edit = (EditText) view;
          value = edit.getText().toString();
        } else if (view instanceof Spinner) {
          // spinner boxes require some exceptions
          final Spinner spinner = (Spinner) view;
          final String stringValue = (String) spinner.getSelectedItem();
          Map<String, String> entry = null;
          if (viewId == R.id.country) {
            entry = mapSupportedCountries;
          } else if (viewId == R.id.language) {
            entry = mapSupportedLanguages;
          }
          if (entry != null) {
            value = entry.get(stringValue);
          }
        } else if (view instanceof CheckBox) {
          // check boxes are bool value as text
          CheckBox checkBox = (CheckBox) view;
          if (checkBox != null) {
            value = String.valueOf(checkBox.isChecked());
          }
        }

        mapValues.put(viewId, value);
      }
    }
  }

  /**
   * Checks all values for the proper format and (if needed) for a consistent
   * relationship (such as two passwords must be the same). If one of the values
   * has not the expected value, then the appropriate field will be marked and
   * an error message will be shown why the value is not usable.
   * 
   * @return <code>true</code> if the values are all ok and can be used for a
   *         new item, otherwise <code>false</code>
   */
  private boolean verfiyValues()
  {
    // Update all edited values for checking
    updateValues();

    for (Map.Entry<Integer, String> entry : mapValues.entrySet()) {

      final int viewId = entry.getKey();
      if (viewId == R.id.password_repeat) {
        // Check a repeated password
        if (TextUtils.isEmpty(entry.getValue())) {
          handleValueError(viewId, REASON_ID_MISSING, null);
          return false;
        } else if (!TextUtils.equals(entry.getValue(), mapValues.get(R.id.password))) {
          handleValueError(viewId, REASON_ID_DIFFERENT, null);
          return false;
        }
      } else if (viewId == R.id.language) {
        // The language field is optional
        continue;
      } else if (TextUtils.isEmpty(entry.getValue())) {
        // Every other value must not be empty
        // Usually the user will get a hint which field is needed in the view by
        // the error message that will be shown
        handleValueError(viewId, REASON_ID_MISSING, null);
        return false;
      }
    }
    return true;
  }

  /**
   * Shows an error message and marks the field that has a wrong value for the
   * value with the given view ID. If no possible problem for the value was
   * found, then only the "message" will be shown.
   * 
   * @param viewId
   *          View ID of the field that could not pass the check
   * @param reason
   *          ID of the reason why the check has failed, e.g.
   *          <code>REASON_ID_MISSING</code>
   * @param message
   *          Additional server message - such as error IDs or text that was
   *          finally sent to the server (for checking later) - this can be
   *          <code>null</code>
   */
  private void handleValueError(int viewId, int reason, String message)
  {
    Log.d(LOG_TAG, "Detect error in view " + viewId + " with reason " + reason);

    int resIdMessage = 0;
    if (viewId == R.id.nickname) {
      switch (reason) {
        case REASON_ID_INVALID:
          resIdMessage = R.string.connectbrowserlib_account_invalid_nickname;
          break;
        case REASON_ID_SHORT:
          message = String.format(getString(R.string.connectbrowserlib_account_short_field), 5);
          break;
        case REASON_ID_DUPLICATE:
          resIdMessage = R.string.connectbrowserlib_account_duplicate_nickname;
          break;
        default:
          break;
      }
    } else if (viewId == R.id.email) {
      switch (reason) {
        case REASON_ID_INVALID:
          resIdMessage = R.string.connectbrowserlib_account_invalid_email;
          break;
        case REASON_ID_DUPLICATE:
          resIdMessage = R.string.connectbrowserlib_account_duplicate_email;
          break;
        default:
          break;
      }
    } else if (viewId == R.id.password) {
      switch (reason) {
        case REASON_ID_INVALID:
          resIdMessage = R.string.connectbrowserlib_account_invalid_password;
          break;
        case REASON_ID_SHORT:
          message = String.format(getString(R.string.connectbrowserlib_account_short_field), 6);
          break;
        default:
          break;
      }
    } else if (viewId == R.id.password_repeat) {
      switch (reason) {
        case REASON_ID_DIFFERENT:
          resIdMessage = R.string.connectbrowserlib_account_different_passwords;
          break;
        default:
          break;
      }
    } else if (viewId == R.id.captcha_text) {
      switch (reason) {
        case REASON_ID_INVALID:
          resIdMessage = R.string.connectbrowserlib_account_invalid_captcha;
          break;
        default:
          break;
      }
    } else if ((viewId == R.id.country) || (viewId == R.id.language)) {
      switch (reason) {
        case REASON_ID_INVALID:
          resIdMessage = R.string.connectbrowserlib_account_invalid_language;
          break;
        default:
          break;
      }
    }

    final View view = findViewById(viewId);
    if (view != null) {
      view.requestFocus();
    }
    if (resIdMessage != 0) {
      message = getString(resIdMessage);
    }
    if (!TextUtils.isEmpty(message)) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Writes the account data to the shared preferences, so that it will be used
   * later.
   */
  protected void saveAccountPrefs()
  {
    final String email = mapValues.get(R.id.email);
    final String password = mapValues.get(R.id.password);

    // Save the information into the shared preferences
    final Context context = getApplicationContext();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor peditor = prefs.edit();
    peditor.putString(getString(R.string.libneroconnect_pref_registrarUsername_key), email);
    peditor.putString(getString(R.string.libneroconnect_pref_registrarPassword_key), password);
    peditor.commit();
  }

  /**
   * Returns the URI that can be used to access the account registration
   * service. The URI is based on the information in shared preferences and
   * is stored internally after it has been created once.
   * 
   * @return URI to the registration server; <code>null</code> if the information
   *         in the preferences was not usable
   */
  private URI getUriRegistrar()
  {
    if (uriRegistrar == null) {
      // Get host name and port number from the preferences
      final Context context = getApplicationContext();
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      final String defaultRegistrarHost = getString(R.string.libneroconnect_pref_registrarHost_default);
      final String keyRegistrarHost = getString(R.string.libneroconnect_pref_registrarHost_key);
      final String registrarHost = prefs.getString(keyRegistrarHost, defaultRegistrarHost);
      final String defaultRegistrarPort = getString(R.string.libneroconnect_pref_registrarPort_default);
      final String keyRegistrarPort = getString(R.string.libneroconnect_pref_registrarPort_key);
      final String registrarPort = prefs.getString(keyRegistrarPort, defaultRegistrarPort);

      // Check if the preferences are ok and use them to create the URI
      if (!TextUtils.isEmpty(registrarHost) && !TextUtils.isEmpty(registrarPort)) {
        try {
          final int port = Integer.parseInt(registrarPort);
          final String scheme = (port == 443 ? "https" : "http");
          final String uristring = new HttpHost(registrarHost, port, scheme).toString();
          uriRegistrar = new URI(uristring);
        } catch (NumberFormatException e) {
          Log.e(LOG_TAG, "Invalid registrar port", e);
        } catch (URISyntaxException e) {
          Log.e(LOG_TAG, "Invalid registrar URL", e);
        }
      }
    }
    return uriRegistrar;
  }
  
  /**
   * Tests, whether the given string is an e-mail address.
   * 
   * @param      data    the string that is to be tested
   * 
   * @return     {@code True}  if the string is an e-mail address, otherwise
   *             {@code false}
   */
  private static boolean isValidEmailAddress(final CharSequence data)
  {
    Matcher matcher = patternEmail.matcher(data);
    return matcher.matches();
  }

  /**
   * Extracts the nick name from a given e-mail address.
   * 
   * @param      address the e-mail address from which the nick name will be
   *             extracted from
   * 
   * @return     The nick name as a string or {@code null} if the e-mail pattern
   *             does not match the given e-mail address
   */
  private static String getNicknameFromEmailAddress(final CharSequence address)
  {
    String nickname = null;
    Matcher matcher = patternEmail.matcher(address);
    if (matcher.find()) {
      nickname = matcher.group(1);
    }
    return nickname;
  }

  /**
   * The method tries to minimize the scheduling priority of the current thread.
   */
  private static void minimizeThreadPriority()
  {
    try {
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    } catch (final SecurityException e) {
      Log.w(LOG_TAG, "Not allowed to set thread priority to minimum");
    }
  }

  /**
   * Converts the given map into a bundle. If the given <code>map</code> is
   * <code>null</code>, then also the bundle will be <code>null</code>.
   * 
   * @param map
   *          The map where each entry points from a string key to a string value
   * @return Bundle containing a set of Strings with the same mappings as in the
   *         given map; is <code>null</code> if the <code>map</code> is
   *         <code>null</code>
   */
  private static Bundle convertMapToBundle(Map<String, String> map)
  {
    Bundle bundle = null;
    if (map != null) {
      bundle = new Bundle(map.size());
      for (String key : map.keySet()) {
        bundle.putString(key, map.get(key));
      }
    }
    return bundle;
  }

  /**
   * Converts the given bundle into a map. If the given bundle is
   * <code>null</code>, then also the map will be <code>null</code>.
   * 
   * @param bundle
   * @return Map that has been created from the given bundle; is <code>null</code>
   *         if <code>bundle</code> is <code>null</code>. It may be empty though
   *         if the bundle is also empty.
   */
  private static Map<String, String> convertBundleToMap(Bundle bundle)
  {
    Map<String, String> map = null;
    if (bundle != null) {
      map = new TreeMap<String, String>();
      for (String key : bundle.keySet()) {
        map.put(key, bundle.getString(key));
      }
    }
    return map;
  }

  /**
   * Background task that will update the captcha image shown with the registration
   * form by downloading it from the server.
   */
  private class CaptchaUpdateTask extends AsyncTask<Void, Void, Bitmap>
  {
    @Override
    protected Bitmap doInBackground(Void... params)
    {
      minimizeThreadPriority();

      URI captchaURL = null;
      Bitmap captchaBitmap = null;
      final URI uriRegistrar = getUriRegistrar();
      if (uriRegistrar != null) {
        try {
          // Get the URL where the captcha image is hosted
          NeroConnectUser user = new NeroConnectUser(uriRegistrar, CreateAccountActivity.this);
          captchaURL = user.getCaptchaUrl();
        } catch (IOException e) {
          Log.e(LOG_TAG, "Could not receive captcha URL", e);
        }
      }

      if (captchaURL != null) {
        try {
          // Send the request - need to handle even the response object itself
          // as empty (no connection established)
          final HttpGet request = new HttpGet(captchaURL);
          final HttpResponse response = sendRequest(request);
          HttpEntity entity = null;
          if (response != null) {
            entity = response.getEntity();
          }
          InputStream stream = null;
          if (entity != null) {
            stream = entity.getContent();
          }
          if (stream != null) {
            try {
              captchaBitmap = BitmapFactory.decodeStream(stream);
            } finally {
              stream.close();
            }
          }
        } catch (IOException e) {
          Log.e(LOG_TAG, "Download of " + captchaURL.toString() + " failed", e);
        } catch (NullPointerException e) {
          Log.e(LOG_TAG, "Looks like a problem in Apache HTTP", e);
        }
      }
      return captchaBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
      super.onPostExecute(result);

      // Hide the progress indicator
      if (viewCaptchaProgress != null) {
        viewCaptchaProgress.setVisibility(View.INVISIBLE);
      }

      // In case of success: Put the captcha image into the view and empty the
      // text the user may have typed
      if (result != null) {
        if (viewCaptchaImg != null) {
          viewCaptchaImg.setImageBitmap(result);
        }
        if (viewCaptchaTxt != null) {
          viewCaptchaTxt.getText().clear();
        }
      }
    }
  }

  /**
   * Asynchronous task used to download a list of all supported languages
   * from the server.
   */
  private class LoadLanguagesTask extends AsyncTask<Void, Void, Map<String, String>>
  {
    @Override
    protected Map<String, String> doInBackground(Void... params)
    {
      minimizeThreadPriority();
      Log.d(LOG_TAG, "Download supported languages");
      Map<String, String> supportedLanguages = mapSupportedLanguages;
      if (supportedLanguages == null) {
        try {
          final URI uriRegistrar = getUriRegistrar();
          NeroConnectItem nci = new NeroConnectItem(uriRegistrar, CreateAccountActivity.this);
            if (nci.setConfigLanguages(Boolean.FALSE, null, null)) {
            supportedLanguages = nci.getLanguages();
          }
        } catch (IOException e) {
          Log.e(LOG_TAG, "Could not receive list of languages", e);
        }
      }
      return supportedLanguages;
    }

    @Override
    protected void onPostExecute(Map<String, String> result)
    {
      super.onPostExecute(result);

      // Assign new languages map to the global map
      mapSupportedLanguages = result;

      if (viewLanguages != null
          && mapSupportedLanguages != null) {
        // Fill the spinner with the list of language names
        List<String> listLanguages = fillLanguageSpinner();

        // Find out, what is the current default locale
        String language = Locale.getDefault().toString();
        final String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(language)) {
          if (TextUtils.equals(lang, Locale.ENGLISH.getLanguage())) {
            // English is identified by "C" on the server
            language = "C";
          }
          final int countListItem = listLanguages.size();
          int iListItem = 0;
          for (iListItem = 0; iListItem < countListItem; ++iListItem) {
            if (language.equals(mapSupportedLanguages.get(listLanguages.get(iListItem)))) {
              viewLanguages.setSelection(iListItem);
              break;
            }
          }
          if (iListItem >= listLanguages.size()) {
            // If there is none exactly matching, select the first one whose
            // code starts with the language part of the locale
            iListItem = 0;
            for (final String languageName : listLanguages) {
              language = mapSupportedLanguages.get(languageName);
              if ((language != null) && language.startsWith(lang)) {
                viewLanguages.setSelection(iListItem);
                break;
              }
              ++iListItem;
            }
          }
        }
      }
    }
  }

  /**
   * Background task used to download a list of all supported countries from the server.
   */
  private class LoadCountriesTask extends AsyncTask<Void, Void, Map<String, String>>
  {
    @Override
    protected Map<String, String> doInBackground(Void... params)
    {
      minimizeThreadPriority();
      Log.d(LOG_TAG, "Download supported countries");
      Map<String, String> supportedCountries = mapSupportedCountries;
      if (supportedCountries == null) {
        try {
          final URI uriRegistrar = getUriRegistrar();
          NeroConnectItem nci = new NeroConnectItem(uriRegistrar, CreateAccountActivity.this);
          if (nci.setConfigCountries(false, false, null)) {
            supportedCountries = nci.getCountries();
          }
        } catch (IOException e) {
          Log.e(LOG_TAG, "Could not receive list of languages", e);
        }
      }
      return supportedCountries;
    }

    @Override
    protected void onPostExecute(Map<String, String> result)
    {
      super.onPostExecute(result);

      // Assign new countries map to the global map
      mapSupportedCountries = result;

      if (viewCountries != null
          && mapSupportedCountries != null) {
        // Fill the spinner with the list of country names
        List<String> listCountries = fillCountrySpinner();

        // Find out, what is the country of the default locale
        // (will be "" if the locale has no country)
        String country = Locale.getDefault().getCountry();
        if (!TextUtils.isEmpty(country)) {
          country = country.toLowerCase();
          int iListItem = 0;
          for (final String name : listCountries) {
            final String code = mapSupportedCountries.get(name);
            if (country.equals(code)) {
              viewCountries.setSelection(iListItem);
              break;
            }
            ++iListItem;
          }
        }
      }
    }
  }

  /**
   * Background task used to register a new user.
   */
  private class RegisterUserTask extends AsyncTask<Void, Void, Map<String, String>>
  {
    @Override
    protected Map<String, String> doInBackground(Void... params)
    {

      minimizeThreadPriority();
      Map<String, String> errors = null;

      final URI uriRegistrar = getUriRegistrar();
      if (uriRegistrar != null) {
        // Create a new bundle and use the data map and the values from the
        // members map to transfer the values for all
        Bundle data = new Bundle();
        for (final Integer viewKey : mapData.keySet()) {
          addNonEmptyDataString(data, mapData.get(viewKey), mapValues.get(viewKey));
        }
        // The nickname is also sent as "forename"
        addNonEmptyDataString(data, "forename", mapValues.get(R.id.nickname));

        NeroConnectUser user;
        try {
          // Create a new user object from the URI and use it to register the user
          user = new NeroConnectUser(uriRegistrar, CreateAccountActivity.this);
          errors = user.registerUser(data);
        } catch (IOException e) {
          Log.e(LOG_TAG, "Could not register user", e);
        }
      }
      return errors;
    }
    
    /**
     * Adds a field of the given <code>type</code> and with the given
     * <code>data</code> into the bundle <code>bundle</code>. The field is only
     * added if neither the <code>type</code> nor the <code>data</code> is
     * <code>null</code> or an empty string.
     * 
     * @param bundle
     *          bundle where the fields are added to
     * @param type
     *          type of the field (a short string)
     * @param data
     *          data of the field (may be a rather long string)
     */
    private void addNonEmptyDataString(final Bundle bundle, final String type, final String data)
    {
      if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(data)) {
        bundle.putString(type, data);
      }
    }

    @Override
    protected void onPostExecute(Map<String, String> result)
    {
      super.onPostExecute(result);

      removeDialog(DIALOG_ID_PROGRESS);
      // If the registration was successful (that is: no error code), then
      // save the account and show a dialog that finishes this activity
      if (result != null) {
        if (result.isEmpty()) {
          saveAccountPrefs();
          showDialog(DIALOG_ID_FINISHED);
        } else {
          Log.d(LOG_TAG, "Received following registration error(s): " + result.toString());
          processNcErrors(result);
          updateCaptcha();
        }
      } else {
        Toast.makeText(CreateAccountActivity.this, R.string.connectbrowserlib_nc_reason_connect_error,
            Toast.LENGTH_LONG).show();
        updateCaptcha();
      }
    }

    /**
     * Process the available errors after a registration has failed. The error
     * will be shown to the user by marking the appropriate field.
     * 
     * @param errors
     */
    private void processNcErrors(Map<String, String> errors)
    {
      // Sort all errors by the resource ID of their associated value field
      TreeMap<Integer, String> sortedErrors = new TreeMap<Integer, String>();
      for (final String error : errors.keySet()) {
        sortedErrors.put(getResIdForError(error), error);
      }

      // Process only the entry with the lowest resource ID and show it to the user
      int viewId = sortedErrors.firstKey();
      final String error = sortedErrors.get(viewId);
      handleValueError(viewId, getReasonForError(error), errors.get(error));
    }

    /**
     * Returns the resource ID of the given error code string.
     * 
     * @param error
     *          Error code string consisting of four parts separated by ":",
     *          with the field name at index 1
     * @return If the given error is in the expected format, then the resource ID
     *         of the view that is associated with the named field is
     *         returned. Otherwise 0 is returned.
     */
    private int getResIdForError(String error)
    {
      int resId = 0;

      // Split the error into parts...
      String[] errorParts = TextUtils.split(error, ":");
      // There must be four elements - so "attr" is at index 1
      if (errorParts.length == 4) {
        // Search all data in the data map for the view resource ID
        final String attr = errorParts[1];
        for (Map.Entry<Integer, String> dataEntry : mapData.entrySet()) {
          if (TextUtils.equals(attr, dataEntry.getValue())) {
            resId = dataEntry.getKey();
            break;
          }
        }
      }
      return resId;
    }

    /**
     * Returns the error reason (missing, invalid ...) for the given error code
     * string.
     * 
     * @param error
     *          Error code string consisting of four parts separated by ":",
     *          with the numeric reason code at index 3
     * @return One of the pre-defined error reasons for a registration error
     *         (REASON_ID_DUPLICATE, REASON_ID_INVALID, REASON_ID_MISSING,
     *         REASON_ID_SHORT), or 0 if the reason is unknown
     */
    private int getReasonForError(String error)
    {
      int reason = 0;
      String[] errorParts = TextUtils.split(error, ":");
      if (errorParts.length == 4) {
        int reasonCode = 0;
        try {
          reasonCode = Integer.parseInt(errorParts[3]);
        } catch (NumberFormatException e) {
          Log.w(LOG_TAG, "Unknown error format", e);
        }

        switch (reasonCode) {
          case 1:
            reason = REASON_ID_MISSING;
            break;
          case 2:
            reason = REASON_ID_INVALID;
            break;
          case 3:
            reason = REASON_ID_SHORT;
            break;
          case 1001:
            reason = REASON_ID_INVALID;
            break;
          case 1002:
            reason = REASON_ID_INVALID;
            break;
          case 1202:
            reason = REASON_ID_DUPLICATE;
            break;
        }
      }
      return reason;
    }
  }
}
