package com.dao.metier;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The start. Robolectric plays the Android device and launches MainActivity; this class plays the
 * web page: it posts each line of the calls file (-Dcalls, one `method {json options}` a line) to
 * the bridge as Capacitor's JS does and prints the bridge's reply. The device's stand-in is set
 * through Robolectric's shadows: -Dsensor=available|none|absent, -Dfinger=match|cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Static, so ids keep rising across calls and activities; each reply is matched to its call by
   * this id.
   */
  private static int lastCallbackId;

  @Test
  public void run() throws Exception {
    sensor(System.getProperty("sensor", "available"));
    MainActivity activity = launch();
    Runnable finger = "cancel".equals(System.getProperty("finger"))
      ? () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annule par l'utilisateur")
      : ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.example")))) {
      // Splits only at the first whitespace run, so options containing spaces stay whole: "get
      // {\"key\":\"a b\"}" gives ["get", "{\"key\":\"a b\"}"]. A blank line gives an empty method
      // and is skipped.
      String[] call = line.trim().split("\\s+", 2);
      if (!call[0].isEmpty()) {
        JSONObject reply = call(activity, call[0], call.length > 1 ? call[1] : "{}", finger);
        System.out.println(line.trim() + "\n  -> " + reply);
      }
    }
  }

  static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Sets the biometric sensor: available, none (nothing enrolled) or absent (no hardware). */
  static void sensor(String state) {
    ShadowBiometricManager sensor =
      Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    // Absent turns off canAuthenticate; none keeps it on but reports nothing enrolled.
    sensor.setCanAuthenticate(!"absent".equals(state));
    sensor.setAuthenticatorType("none".equals(state) ? BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED : 0);
  }

  /**
   * Posts one call to the bridge as Capacitor's JS does and returns the reply sent back to the web
   * view; when a biometric prompt shows, the user answers it with finger.
   */
  static JSONObject call(MainActivity activity, String method, String options, Runnable finger)
    throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String callbackId = String.valueOf(++lastCallbackId);
    // The page posts through the JavaScript interface named androidBridge, in the JSON shape
    // below.
    MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    androidBridge.postMessage(new JSONObject()
      .put("callbackId", callbackId)
      .put("pluginId", "DaoStorage")
      .put("methodName", method)
      .put("options", new JSONObject(options))
      .toString());
    String prefix = "window.Capacitor.fromNative(";
    // Polls for up to 10 seconds, every 5 ms, running queued main-looper work on each pass so the
    // plugin can answer.
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
        finger.run();
      }
      // Only the last evaluated script is visible, and it may be a reply to another call, hence
      // the callbackId check.
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix)) {
        // Drops the prefix and the closing ")": "window.Capacitor.fromNative({...})" gives
        // "{...}".
        JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        if (callbackId.equals(reply.getString("callbackId"))) {
          return reply;
        }
      }
    }
    throw new AssertionError("no reply to " + method);
  }
}
