/*
 * Screen for editing the server settings kept in the private "EasyWifiExplorer" preferences.
 * onCreate binds the views and then load fills them from stored values or defaults. The options
 * menu routes to save, reset or finish. Save validates the port, the cache TTL and the
 * credentials, then writes all six keys together and closes. Reset changes only the views, so
 * nothing is stored until save runs.
 */
package com.cyvirix.easywifiexplorer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
  *
  * Allows the user to set the application settings.
  *
  */

public class SettingsActivity extends Activity {

  private static final String TAG = SettingsActivity.class.getName();

  private SharedPreferences prefs;

  private Spinner camera;
  private EditText ttl;
  private EditText port;
  private CheckBox auth;
  private EditText username;
  private EditText password;

  @Override
  protected void onCreate(Bundle state) {

    super.onCreate(state);

    setContentView(R.layout.settings);

    // The keys written in save must match the keys and defaults read in load.
    prefs = getSharedPreferences("EasyWifiExplorer", MODE_PRIVATE);

    camera = (Spinner) findViewById(R.id.camera);
    ttl = (EditText) findViewById(R.id.settings_ttl);
    port = (EditText) findViewById(R.id.settings_port);
    auth = (CheckBox) findViewById(R.id.settings_authentication);
    username = (EditText) findViewById(R.id.settings_username);
    password = (EditText) findViewById(R.id.settings_password);

    // Must run after the view lookups, because load uses every view field.
    load();

    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.d(TAG, "onCreateOptionsMenu");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.settings_menu, menu);
    return true;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.d(TAG, "onOptionsItemSelected");
    switch(item.getItemId()) {
      case R.id.save:
        save();
        break;
      case R.id.reset:
        reset();
        break;
      case R.id.cancel:
        finish();
        break;
      default :
        break;
      }
    // Returns true for every item, including unknown ones, so each selection counts as handled.
    return true;
    }

  private void load() {

    // The list has one more slot than there are cameras. Index 0 is "None" and index i+1 is camera
    // i, so the stored "Camera" value is a spinner position, not a camera id. With two cameras, a
    // stored 2 selects camera 1.
    int num = Camera.getNumberOfCameras();
    String[] cameras = new String[num + 1];
    cameras[0] = "None";
    for (int i = 0; i < num; i++) {
      CameraInfo ci = new CameraInfo();
      Camera.getCameraInfo(i, ci);
      // Every camera that is not back-facing is labelled Front.
      if (ci.facing == CameraInfo.CAMERA_FACING_BACK)
        cameras[i + 1] = i + " - Back";
      else
        cameras[i + 1] = i + " - Front";
      }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cameras);
    adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
    camera.setAdapter(adapter);
    camera.setSelection(prefs.getInt("Camera", 0));
    port.setText("" + prefs.getInt("ServerPort", 9000));
    ttl.setText("" + prefs.getInt("CacheTTL", 7200));
    auth.setChecked(prefs.getBoolean("Authentication", false));
    // Keeps the credential fields enabled only while authentication is checked. setChecked does
    // not fire this click listener, so the lines below set the initial enabled state directly.
    auth.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if(auth.isChecked()) {
          username.setEnabled(true);
          password.setEnabled(true);
        } else {
          username.setEnabled(false);
          password.setEnabled(false);
        }
      }
    });
    username.setText(prefs.getString("Username", ""));
    username.setEnabled(auth.isChecked());
    password.setText(prefs.getString("Password", ""));
    password.setEnabled(auth.isChecked());

  }

  /**
   * Puts the views back to the defaults load uses: no camera, port 9000, TTL 7200 and
   * authentication off. The stored values change only if save follows.
   */
  private void reset() {
    
    camera.setSelection(0);
    port.setText("9000");
    ttl.setText("7200");
    auth.setChecked(false);
    username.setText("");
    username.setEnabled(false);
    password.setText("");
    password.setEnabled(false);

  }

  /**
   * The checks run in order, and the first failure shows a toast and returns before anything is
   * written. The port must be 1024 to 65535 inclusive, so "80" is rejected. The TTL must be 0 to
   * 86400.
   */
  private void save() {

    // a field that is empty or not a number counts as out of range
    int tmpPort;
    try {
      tmpPort = Integer.parseInt(port.getText().toString());
    } catch (NumberFormatException ex) {
      tmpPort = -1;
    }
    if(tmpPort < 1024 || tmpPort > 65535) {
      Toast.makeText(this, "Port number must be in range 1024-65535", Toast.LENGTH_SHORT).show();
      return;
    }
    int tmpTTL;
    try {
      tmpTTL = Integer.parseInt(ttl.getText().toString());
    } catch (NumberFormatException ex) {
      tmpTTL = -1;
    }
    if(tmpTTL < 0 || tmpTTL > 86400) {
      Toast.makeText(this, "Browser cache TTL must be in range 0-86400 (max 24 hours)", Toast.LENGTH_SHORT).show();
      return;
    }
    // Credentials are required only when authentication is checked. Whatever text the fields hold
    // is stored either way.
    String tmpUsername = username.getText().toString();
    if(auth.isChecked() && (tmpUsername == null || tmpUsername.length() == 0)) {
      Toast.makeText(this, "If authentication is enabled, the username must be specified", Toast.LENGTH_SHORT).show();
      return;
    }
    String tmpPassword = password.getText().toString();
    if(auth.isChecked() && (tmpPassword == null || tmpPassword.length() == 0)) {
      Toast.makeText(this, "If authentication is enabled, the password must be specified", Toast.LENGTH_SHORT).show();
      return;
    }

    Editor editor = prefs.edit();

    editor.putInt("Camera", camera.getSelectedItemPosition());
    editor.putInt("ServerPort", tmpPort);
    editor.putInt("CacheTTL", tmpTTL);
    editor.putBoolean("Authentication", auth.isChecked());
    editor.putString("Username", tmpUsername);
    editor.putString("Password", tmpPassword);
    // commit writes synchronously, so the values are on disk before finish closes the screen.
    editor.commit();

    Toast.makeText(this, "Saved settings", Toast.LENGTH_SHORT).show();
    finish();

  }

}
