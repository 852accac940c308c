/*
 * Gives React Native the host through which the app's JavaScript reaches native code; one host is
 * built with the application object and returned on every request.
 */
package com.sysavan.app.code3;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.reactnativecomponent.splashscreen.RCTSplashScreenPackage;
import com.sysavan.react.opentok.OpenTokChatPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // No packager runs; JavaScript comes from the bundle in the app's assets.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // MainReactPackage holds React Native's built-in modules and views; the other two add the
      // splash screen and the RCTOpenTokChatView component.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new RCTSplashScreenPackage(),
          new OpenTokChatPackage()
      );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
