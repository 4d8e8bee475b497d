/*
 * Starts the bridge activity with the storage plugin registered before super.onCreate builds the
 * bridge.
 */
package com.dao.metier;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DaoStoragePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
