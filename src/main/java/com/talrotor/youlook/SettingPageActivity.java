package com.talrotor.youlook;

import android.app.Activity;

/**
 * The settings page that the result screen's setting_btn opens.
 */
public class SettingPageActivity extends Activity {
}
