package com.bralavan.outeyeai

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/**
 * Application whose React Native host carries only MyReactPackage; getReactNativeHost returns that
 * one host instance every time.
 */
class MainApplication : Application(), ReactApplication {
  private val host: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MyReactPackage())
      }

  override fun getReactNativeHost(): ReactNativeHost = host
}
