/*
 * Drives the DaoStorage plugin end to end under Robolectric: each request goes through Start.call,
 * which posts it to the bridge the way the web page would and waits for the matching reply. The
 * call helper launches MainActivity on the first request only, so any preferences, files, sensor
 * state or build values a test sets before then are already in place when the activity starts. The
 * data and error helpers unwrap the reply and assert its success flag. Both answer any biometric
 * prompt with NO_PROMPT, so an unexpected prompt fails the test. Only the authentication tests
 * pass their own finger to answer the prompt.
 */
package com.dao.metier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DaoStoragePluginTest {
  /**
   * Start.call runs the finger only while a prompt is showing, so passing this turns any prompt
   * into a test failure.
   */
  private static final Runnable NO_PROMPT = () -> {
    throw new AssertionError("no prompt was expected");
  };

  /**
   * JUnit builds a new instance for each test, so this starts null in every test and then holds
   * that test's single activity.
   */
  private MainActivity activity;

  private JSONObject call(String method, String options, Runnable finger) throws Exception {
    // Launching here instead of in a setup method lets a test change state before the activity
    // starts; later calls in the same test reuse it.
    if (activity == null) {
      activity = Start.launch();
    }
    return Start.call(activity, method, options, finger);
  }

  private JSONObject data(String method, String options) throws Exception {
    JSONObject reply = call(method, options, NO_PROMPT);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    // optJSONObject gives null when the reply has no data object, which the first test rules out
    // for get.
    return reply.optJSONObject("data");
  }

  private String error(String method, String options) throws Exception {
    JSONObject reply = call(method, options, NO_PROMPT);
    assertFalse(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void mainActivityStartsWithDaoStorageAndTheBridgeAnswersItsCalls() throws Exception {
    assertNotNull(data("get", "{\"key\":\"token\"}"));
    assertNotNull(activity.getBridge().getPlugin("DaoStorage"));
  }

  @Test
  public void prepareIsFreshOnceClearsRestoredValuesAndPutsBackARemovedInstallId() throws Exception {
    // This is written before the first call, so the value already exists when the activity
    // launches, and the first prepare must wipe it.
    RuntimeEnvironment.getApplication().getSharedPreferences("DaoStorage", Context.MODE_PRIVATE)
      .edit().putString("restored", "old").commit();

    assertTrue(data("prepare", "{}").getBoolean("freshInstall"));
    assertTrue(data("get", "{\"key\":\"restored\"}").isNull("value"));
    String installId = data("get", "{\"key\":\"__install_id\"}").getString("value");
    // The second prepare below reports not fresh while this marker exists, and the install id it
    // returns stays the same.
    assertTrue(new File(activity.getNoBackupFilesDir(), "dao_install_marker").isFile());

    assertFalse(data("prepare", "{}").getBoolean("freshInstall"));
    assertEquals(installId, data("get", "{\"key\":\"__install_id\"}").getString("value"));

    // Only the install id is removed and the marker stays, so prepare still reports not fresh but
    // writes a new, different id.
    data("remove", "{\"key\":\"__install_id\"}");
    assertFalse(data("prepare", "{}").getBoolean("freshInstall"));
    assertNotEquals(installId, data("get", "{\"key\":\"__install_id\"}").getString("value"));
  }

  @Test
  public void prepareRejectsWhenTheMarkerCannotBeMade() throws Exception {
    // This runs before any call, so the directory is replaced by a plain file of the same name
    // before launch, and the marker cannot be created inside it.
    File noBackup = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
    assertTrue(noBackup.delete() && noBackup.createNewFile());
    assertEquals("unable to prepare storage", error("prepare", "{}"));
  }

  @Test
  public void setGetAndRemoveAValue() throws Exception {
    data("set", "{\"key\":\"token\",\"value\":\"abc\"}");
    assertEquals("abc", data("get", "{\"key\":\"token\"}").getString("value"));
    data("remove", "{\"key\":\"token\"}");
    assertTrue(data("get", "{\"key\":\"token\"}").isNull("value"));
  }

  @Test
  public void blankKeysAndMissingValuesAreRejectedButAnEmptyValueIsStored() throws Exception {
    // A key of only spaces is treated like an absent or empty key.
    assertEquals("key is required", error("get", "{\"key\":\" \"}"));
    assertEquals("key is required", error("set", "{\"value\":\"abc\"}"));
    assertEquals("key is required", error("remove", "{\"key\":\"\"}"));
    assertEquals("value is required", error("set", "{\"key\":\"token\"}"));

    // Unlike a missing value, an empty string is stored and read back unchanged.
    data("set", "{\"key\":\"token\",\"value\":\"\"}");
    assertEquals("", data("get", "{\"key\":\"token\"}").getString("value"));
  }

  @Test
  public void biometricStatusMapsEachSensorState() throws Exception {
    // Each row holds the state given to Start.sensor, then the expected available flag, code and
    // message.
    String[][] expected = {
      {"available", "true", "AVAILABLE", "Biometrie disponible"},
      {"none", "false", "NONE_ENROLLED", "Aucune empreinte ou biometrie enregistree"},
      {"absent", "false", "NO_HARDWARE", "Capteur biometrie indisponible"},
    };
    for (String[] state : expected) {
      // Every row after the first changes the sensor while the activity is already running, so the
      // status must be read on each call.
      Start.sensor(state[0]);
      JSONObject status = data("getBiometricStatus", "{}");
      // The state name serves as the assertion message, so a failure names its row.
      assertEquals(state[0], Boolean.parseBoolean(state[1]), status.getBoolean("available"));
      assertEquals(state[2], status.getString("code"));
      assertEquals(state[3], status.getString("message"));
    }
  }

  private JSONObject authenticate(Runnable finger) throws Exception {
    // Each authentication sends a blank subtitle. The result is read from the data object without
    // asserting the outer success flag, because a failed authentication still comes back as data.
    return call("authenticateBiometric", "{\"subtitle\":\" \"}", finger).getJSONObject("data");
  }

  @Test
  public void authenticateResolvesSuccessFromAMatchingFingerAndBlankTextsTakeTheDefaults()
    throws Exception {
    JSONObject result = authenticate(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
    assertTrue(result.getBoolean("success"));
    assertFalse(result.getBoolean("canceled"));
    assertEquals("SUCCESS", result.getString("code"));

    // This finger checks the prompt on screen before answering it, which shows that an empty title
    // and a blank button text fall back to the defaults.
    JSONObject blank = call("authenticateBiometric", "{\"title\":\"\",\"negativeButtonText\":\" \"}", () -> {
      assertEquals("Connexion biometrique", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
      assertEquals("Annuler", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText());
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }).getJSONObject("data");
    assertEquals("SUCCESS", blank.getString("code"));
  }

  @Test
  public void authenticateFlagsOnlyCancellationsAndAnswersAnUnavailableSensorWithoutAPrompt()
    throws Exception {
    JSONObject canceled = authenticate(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
      BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annule"));
    assertEquals("USER_CANCELED", canceled.getString("code"));
    assertEquals("Annule", canceled.getString("message"));
    assertTrue(canceled.getBoolean("canceled"));

    // A lockout is an error other than cancellation, so canceled stays false.
    JSONObject lockout = authenticate(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
      BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Trop de tentatives"));
    assertEquals("LOCKOUT", lockout.getString("code"));
    assertFalse(lockout.getBoolean("canceled"));
    assertFalse(lockout.getBoolean("success"));

    // With no hardware, NO_PROMPT as the finger proves the result arrives without any prompt.
    Start.sensor("absent");
    JSONObject unavailable = authenticate(NO_PROMPT);
    assertEquals("NO_HARDWARE", unavailable.getString("code"));
    assertFalse(unavailable.getBoolean("success") || unavailable.getBoolean("canceled"));
  }

  @Test
  public void androidIdIsTrimmedEmptyValuesAreNullAndTheLabelIsManufacturerAndModel()
    throws Exception {
    // Surrounding spaces are trimmed and a brand of only spaces becomes null. The label joins
    // manufacturer and model with one space: " Google " and "Pixel 7 " give "Google Pixel 7".
    ShadowBuild.setManufacturer(" Google ");
    ShadowBuild.setBrand(" ");
    ShadowBuild.setModel("Pixel 7 ");
    Settings.Secure.putString(
      RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, " a1b2 ");
    JSONObject device = data("getAndroidId", "{}");
    assertEquals("a1b2", device.getString("androidId"));
    assertEquals("Google", device.getString("manufacturer"));
    assertTrue(device.isNull("brand"));
    assertEquals("Pixel 7", device.getString("model"));
    assertEquals("Google Pixel 7", device.getString("deviceLabel"));

    // With the manufacturer empty and the model null, no label is built at all, even though the
    // brand is still set from above.
    ShadowBuild.setManufacturer("");
    ShadowBuild.setModel(null);
    Settings.Secure.putString(
      RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
    device = data("getAndroidId", "{}");
    assertTrue(device.isNull("androidId"));
    assertTrue(device.isNull("model"));
    assertTrue(device.isNull("deviceLabel"));
  }
}
