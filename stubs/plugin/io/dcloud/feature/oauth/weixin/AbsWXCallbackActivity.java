/* Stand-in for WeChat's sign-in callback base (io.dcloud.feature.oauth.weixin), a sign-in service not rebuilt here: a plain Activity that finishes once opened. */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
