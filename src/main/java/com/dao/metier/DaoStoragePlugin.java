/*
 * Exposes three services to the web layer of a Capacitor app: a string key-value store kept in
 * private SharedPreferences, a biometric status check and prompt, and device identifiers. The
 * store is tied to a marker file in the no-backup directory. When prepare finds that marker
 * missing, it wipes the preferences, creates the marker and writes a new random install id, so
 * values set before the first prepare on a fresh install are lost. BiometricManager status codes
 * feed both the status query and the precondition of the prompt.
 */
package com.dao.metier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * The name is the one the web layer calls; the hosting activity still has to register the class.
 */
@CapacitorPlugin(name = "DaoStorage")
public class DaoStoragePlugin extends Plugin {
  private static final String PREFS_NAME = "DaoStorage";
  private static final String INSTALL_ID_KEY = "__install_id";
  private static final String INSTALL_MARKER_FILE = "dao_install_marker";
  /**
   * Accepts strong or weak biometrics; the mask is passed only on API 30 and later, where
   * canAuthenticate takes one.
   */
  private static final int BIOMETRIC_AUTHENTICATORS =
    BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK;

  private SharedPreferences getPreferences() {
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Android leaves the no-backup directory out of backups, so a restored install can have its
   * preferences back but no marker, and prepareInstallState treats that as a fresh install.
   */
  private File getInstallMarkerFile() {
    return new File(getContext().getNoBackupFilesDir(), INSTALL_MARKER_FILE);
  }

  /**
   * Creates missing parent directories first; createNewFile returns false if the file already
   * exists, and that case also throws here.
   */
  private String ensureInstallMarker() throws IOException {
    File marker = getInstallMarkerFile();
    if (marker.exists()) {
      return marker.getAbsolutePath();
    }

    File parent = marker.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }

    if (!marker.createNewFile()) {
      throw new IOException("unable to create install marker");
    }

    return marker.getAbsolutePath();
  }

  /**
   * Returns true on a fresh install. The clear must come before the id is written, or the new id
   * would be wiped with the old data. If marker creation throws, the preferences are already
   * cleared but no id is written, and the next call finds no marker and repeats the whole
   * sequence.
   */
  private boolean prepareInstallState() throws IOException {
    SharedPreferences preferences = getPreferences();
    File marker = getInstallMarkerFile();

    if (!marker.exists()) {
      preferences.edit().clear().apply();
      ensureInstallMarker();
      preferences.edit().putString(INSTALL_ID_KEY, UUID.randomUUID().toString()).apply();
      return true;
    }

    // The marker exists but the id is gone, for example after remove with key __install_id, so a
    // new id is made without clearing other values.
    if (!preferences.contains(INSTALL_ID_KEY)) {
      preferences.edit().putString(INSTALL_ID_KEY, UUID.randomUUID().toString()).apply();
    }

    return false;
  }

  /**
   * Below API 30 the mask is not passed and the parameterless check decides.
   */
  private int getBiometricStatusCode() {
    BiometricManager biometricManager = BiometricManager.from(getContext());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return biometricManager.canAuthenticate(BIOMETRIC_AUTHENTICATORS);
    }
    return biometricManager.canAuthenticate();
  }

  /**
   * available is true only for BIOMETRIC_SUCCESS, so any unlisted code gives available false, code
   * UNKNOWN and the generic message.
   */
  private JSObject createBiometricStatusResult(int code) {
    JSObject result = new JSObject();
    result.put("available", code == BiometricManager.BIOMETRIC_SUCCESS);
    result.put("code", mapBiometricStatusCode(code));
    result.put("message", mapBiometricStatusMessage(code));
    return result;
  }

  private String mapBiometricStatusCode(int code) {
    switch (code) {
      case BiometricManager.BIOMETRIC_SUCCESS:
        return "AVAILABLE";
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
        return "NONE_ENROLLED";
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
        return "NO_HARDWARE";
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        return "HW_UNAVAILABLE";
      case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
        return "SECURITY_UPDATE_REQUIRED";
      case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
        return "UNSUPPORTED";
      default:
        return "UNKNOWN";
    }
  }

  private String mapBiometricStatusMessage(int code) {
    switch (code) {
      case BiometricManager.BIOMETRIC_SUCCESS:
        return "Biometrie disponible";
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
        return "Aucune empreinte ou biometrie enregistree";
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
        return "Capteur biometrie indisponible";
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        return "Capteur biometrie momentanement indisponible";
      case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
        return "Mise a jour de securite requise";
      case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
        return "Biometrie non prise en charge";
      default:
        return "Etat biometrie inconnu";
    }
  }

  /**
   * Every outcome of authenticateBiometric ends here, so the call is resolved, never rejected;
   * callers read success and canceled to tell the cases apart.
   */
  private void resolveBiometricAuthResult(
    PluginCall call,
    boolean success,
    boolean canceled,
    String code,
    String message
  ) {
    JSObject result = new JSObject();
    result.put("success", success);
    result.put("canceled", canceled);
    result.put("code", code);
    result.put("message", message);
    call.resolve(result);
  }

  /**
   * Unlisted error codes map to the generic ERROR; whether an error counts as a cancellation is
   * decided separately by isBiometricCancellationError.
   */
  private String mapBiometricAuthCode(int errorCode) {
    switch (errorCode) {
      case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
        return "NEGATIVE_BUTTON";
      case BiometricPrompt.ERROR_CANCELED:
        return "CANCELED";
      case BiometricPrompt.ERROR_USER_CANCELED:
        return "USER_CANCELED";
      case BiometricPrompt.ERROR_NO_BIOMETRICS:
        return "NO_BIOMETRICS";
      case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
        return "NO_DEVICE_CREDENTIAL";
      case BiometricPrompt.ERROR_HW_UNAVAILABLE:
        return "HW_UNAVAILABLE";
      case BiometricPrompt.ERROR_HW_NOT_PRESENT:
        return "HW_NOT_PRESENT";
      case BiometricPrompt.ERROR_LOCKOUT:
        return "LOCKOUT";
      case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
        return "LOCKOUT_PERMANENT";
      case BiometricPrompt.ERROR_TIMEOUT:
        return "TIMEOUT";
      default:
        return "ERROR";
    }
  }

  /**
   * Rejects only when prepareInstallState throws while creating the marker file; otherwise it
   * reports freshInstall.
   */
  @PluginMethod
  public void prepare(PluginCall call) {
    try {
      boolean freshInstall = prepareInstallState();
      JSObject result = new JSObject();
      result.put("freshInstall", freshInstall);
      call.resolve(result);
    } catch (IOException error) {
      call.reject("unable to prepare storage", error);
    }
  }

  @PluginMethod
  public void getBiometricStatus(PluginCall call) {
    call.resolve(createBiometricStatusResult(getBiometricStatusCode()));
  }

  @PluginMethod
  public void authenticateBiometric(PluginCall call) {
    // BiometricPrompt needs a FragmentActivity host; without one the call resolves with
    // NO_ACTIVITY.
    if (!(getActivity() instanceof FragmentActivity)) {
      resolveBiometricAuthResult(call, false, false, "NO_ACTIVITY", "Activite Android indisponible");
      return;
    }

    int biometricStatusCode = getBiometricStatusCode();
    // When biometrics are unavailable, the call resolves with the same code and message strings
    // that getBiometricStatus reports, with canceled false.
    if (biometricStatusCode != BiometricManager.BIOMETRIC_SUCCESS) {
      resolveBiometricAuthResult(
        call,
        false,
        false,
        mapBiometricStatusCode(biometricStatusCode),
        mapBiometricStatusMessage(biometricStatusCode)
      );
      return;
    }

    FragmentActivity activity = getActivity();
    Executor executor = ContextCompat.getMainExecutor(activity);
    // Options are read before switching threads; missing ones become empty strings, which the
    // builder step below replaces with defaults.
    String title = call.getString("title", "");
    String subtitle = call.getString("subtitle", "");
    String negativeButtonText = call.getString("negativeButtonText", "");

    // The prompt is created and shown on the UI thread, and its callbacks run on the main
    // executor, so the call resolves from the main thread.
    activity.runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt(
        activity,
        executor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            resolveBiometricAuthResult(call, true, false, "SUCCESS", "Authentification reussie");
          }

          // Cancellations set canceled true alongside their own code, for example the negative
          // button gives canceled true and NEGATIVE_BUTTON; the platform text is passed through as
          // the message.
          @Override
          public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            resolveBiometricAuthResult(
              call,
              false,
              isBiometricCancellationError(errorCode),
              mapBiometricAuthCode(errorCode),
              errString.toString()
            );
          }

          // The call therefore stays pending until a success or an error such as TIMEOUT or
          // LOCKOUT ends the prompt.
          @Override
          public void onAuthenticationFailed() {
            // A failed attempt leaves the prompt open for another try.
          }
        }
      );

      // The builder rejects an empty title or button text, so blank ones take the defaults.
      BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(title.trim().isEmpty() ? "Connexion biometrique" : title)
        .setNegativeButtonText(negativeButtonText.trim().isEmpty() ? "Annuler" : negativeButtonText);

      // The subtitle is trimmed before use, while a non-blank title or button text keeps its
      // surrounding spaces.
      if (subtitle != null && !subtitle.trim().isEmpty()) {
        promptInfoBuilder.setSubtitle(subtitle.trim());
      }

      prompt.authenticate(promptInfoBuilder.build());
    });
  }

  /**
   * The negative button, user dismissal and system cancellation count as cancellations; lockout
   * and timeout do not.
   */
  private boolean isBiometricCancellationError(int errorCode) {
    return errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
      || errorCode == BiometricPrompt.ERROR_USER_CANCELED
      || errorCode == BiometricPrompt.ERROR_CANCELED;
  }

  @PluginMethod
  public void getAndroidId(PluginCall call) {
    // Each blank or missing field is sent as JSON null rather than as an empty string.
    String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
    String brand = Build.BRAND != null ? Build.BRAND.trim() : "";
    String model = Build.MODEL != null ? Build.MODEL.trim() : "";
    // The label joins manufacturer and model but not brand; for example, an empty manufacturer
    // with model X1 gives " X1", trimmed to X1, and both empty give null.
    String deviceLabel = (manufacturer + " " + model).trim();

    JSObject result = new JSObject();
    if (androidId != null && !androidId.trim().isEmpty()) {
      result.put("androidId", androidId.trim());
    } else {
      result.put("androidId", JSONObject.NULL);
    }
    result.put("manufacturer", manufacturer.isEmpty() ? JSONObject.NULL : manufacturer);
    result.put("brand", brand.isEmpty() ? JSONObject.NULL : brand);
    result.put("model", model.isEmpty() ? JSONObject.NULL : model);
    result.put("deviceLabel", deviceLabel.isEmpty() ? JSONObject.NULL : deviceLabel);
    call.resolve(result);
  }

  @PluginMethod
  public void get(PluginCall call) {
    String key = call.getString("key");
    // Whitespace-only keys are rejected, but accepted keys are used untrimmed, so " a" and "a" are
    // distinct entries.
    if (key == null || key.trim().isEmpty()) {
      call.reject("key is required");
      return;
    }

    // Keys share these preferences with the install id, so __install_id can be read here.
    String value = getPreferences().getString(key, null);
    JSObject result = new JSObject();
    if (value != null) {
      result.put("value", value);
    } else {
      result.put("value", JSONObject.NULL);
    }
    call.resolve(result);
  }

  @PluginMethod
  public void set(PluginCall call) {
    String key = call.getString("key");
    String value = call.getString("value");
    if (key == null || key.trim().isEmpty()) {
      call.reject("key is required");
      return;
    }
    // An empty string is a valid value; only an absent or null value is refused.
    if (value == null) {
      call.reject("value is required");
      return;
    }

    // apply updates memory at once and writes to disk in the background, so the call resolves
    // before the value reaches disk.
    getPreferences().edit().putString(key, value).apply();
    call.resolve();
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String key = call.getString("key");
    if (key == null || key.trim().isEmpty()) {
      call.reject("key is required");
      return;
    }

    // Removing an absent key still resolves successfully.
    getPreferences().edit().remove(key).apply();
    call.resolve();
  }
}
