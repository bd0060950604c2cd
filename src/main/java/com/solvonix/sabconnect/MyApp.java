/*
 * Application entry point. It stores the instance and application context in static fields, hands
 * the same context to OfflineQueue, and starts Fabric with Crashlytics and Answers reporting.
 */
package com.solvonix.sabconnect;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.solvonix.sabconnect.helpers.OfflineQueue;

import io.fabric.sdk.android.Fabric;

public class MyApp extends Application {

  private static Context mAppContext;
  private static MyApp mInstance;

  @Override
  public void onCreate() {
    super.onCreate();


    mInstance = this;
    setAppContext(getApplicationContext());
    OfflineQueue.appContext = getApplicationContext();
    Fabric.with(getApplicationContext(), new Crashlytics(), new Answers());
  }

  public void setAppContext(Context mAppContext) {
    this.mAppContext = mAppContext;
  }


}
