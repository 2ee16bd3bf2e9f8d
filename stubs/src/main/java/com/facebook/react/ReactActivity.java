// Stand-in for React Native's ReactActivity: the real one shows the JavaScript screens, rendered
// by native libraries that cannot load on the JVM. This one hands its lifecycle to its delegate,
// which joins the activity to the app's host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only create and destroy reach the delegate; React Native's ReactActivity also forwards pause and
 * resume.
 */
public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate();
  }

  @Override
  protected void onDestroy() {
    mDelegate.onDestroy();
    super.onDestroy();
  }
}
