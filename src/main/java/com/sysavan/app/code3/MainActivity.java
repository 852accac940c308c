/*
 * Runs a background HTTPS request at start-up to check that the device can complete a TLS
 * handshake, and asks Google Play services to update the security provider when the handshake
 * fails with an SSLException. Once the provider is installed, the check runs again unless an
 * earlier request already succeeded. If the install fails, a Play services error dialog is shown
 * when the error can be resolved; otherwise a dialog ends the activity. The two boolean fields are
 * shared by the background task, the provider callbacks and onPostResume, which reruns the check
 * after the user returns from the error dialog.
 */
package com.sysavan.app.code3;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.facebook.react.ReactActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.reactnativecomponent.splashscreen.RCTSplashScreen;

import java.io.IOException;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MainActivity extends ReactActivity implements
        ProviderInstaller.ProviderInstallListener {

  /**
   * Set whenever a request fails or the user comes back from the error dialog; onPostResume
   * consumes it to run one more check.
   */
  private boolean mRetrySSLTest = false;
  /**
   * Becomes true once any request completes, after which neither onProviderInstalled nor
   * onPostResume starts another check.
   */
  private boolean mSSLTestSuccess = false;
  /**
   * Passed to the Play services error dialog so onActivityResult can tell its result apart from
   * others.
   */
  private static final int ERROR_DIALOG_REQUEST_CODE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Show splash screen
    RCTSplashScreen.openSplashScreen(this, true, ImageView.ScaleType.FIT_XY);

    super.onCreate(savedInstanceState);

    testSSLHandshake();
  }

  public void testSSLHandshake() {
    // TEST HTTP REQUEST TO START ANY TLS DOWNGRADE/UPGRADE/DEFAULT
    OkHttpHandler operation = new OkHttpHandler();
    operation.execute("https://app.clinic-portal.example/ng/");
  }

  /**
   * The Boolean result means "SSL failure, try a provider update", not "request succeeded".
   */
  public class OkHttpHandler extends AsyncTask<String, Integer, Boolean> {

    OkHttpClient client = new OkHttpClient();
    @Override
    protected Boolean doInBackground(String... params) {

      Request.Builder builder = new Request.Builder();
      builder.url(params[0]);
      Request request = builder.build();

      try {
        // The response is closed at once because only the connection matters; any HTTP status
        // counts as success, since execute throws only on I/O failure.
        client.newCall(request).execute().close();
        mRetrySSLTest = false;
        mSSLTestSuccess = true;
        return false;
      } catch (SSLException e) {
        mRetrySSLTest = true;
        return true;
      } catch (IOException e) {
        mRetrySSLTest = true;
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean error) {
      super.onPostExecute(error);
      // Runs on the main thread, and only a true result (an SSLException) triggers the
      // asynchronous provider install.
      if (error) {
        // If the security provider has been updated,
        // It will return a ProviderInstalled event on another thread
        ProviderInstaller.installIfNeededAsync(getThisActivity(), (ProviderInstaller.ProviderInstallListener)getThisActivity());
      }
    }
  }

  @Override
  public void onProviderInstalled() {
    if (!mSSLTestSuccess) {
      testSSLHandshake();
    }
  }

  @Override
  public void onProviderInstallFailed(int errorCode, Intent intent) {
    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    // A resolvable error shows the Play services dialog, and cancelling it leads to the exit
    // dialog; an unresolvable error goes straight to the exit dialog.
    if (availability.isUserResolvableError(errorCode)) {
      // Start callback for startActivityForResult so we complete after google update
      availability.showErrorDialogFragment(
              this,
              errorCode,
              ERROR_DIALOG_REQUEST_CODE,
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  onProviderInstallerNotAvailable();
                }
              });
    } else {
      onProviderInstallerNotAvailable();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result code from the dialog schedules a retry, which onPostResume performs once the
    // activity is back in front.
    if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
      mRetrySSLTest = true;
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    if (mRetrySSLTest && !mSSLTestSuccess) {
      // The flag is cleared before the check so that one resume starts only one request.
      mRetrySSLTest = false;
      testSSLHandshake();
    }
  }

  /**
   * Lets the inner AsyncTask reach the activity, since `this` there is the task; the cast to the
   * listener holds because MainActivity implements it.
   */
  ReactActivity getThisActivity() {
    return this;
  }

  public void stopApplication() {
    finish();
  }

  public void displayCanNotUseAppDialogAndExit() {
    AlertDialog.Builder canNotUseAppAlert;
    // On Lollipop and later the builder is wrapped in the AppCompat alert dialog overlay theme.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        canNotUseAppAlert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dialog_Alert));
    } else {
      canNotUseAppAlert = new AlertDialog.Builder(MainActivity.this);
    }
    canNotUseAppAlert
            .setTitle("Unsupported")
            .setMessage("We are sorry but your device doesn't support functionality required to use this application. Please use a different device and try again.")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              // Tapping OK finishes the activity.
              public void onClick(DialogInterface dialog, int which) {
                stopApplication();
              }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
  }

  public void onProviderInstallerNotAvailable() {
    // SSL Upgrade not available
    displayCanNotUseAppDialogAndExit();
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "SysaVan";
  }
}
