/*
 * Keeps the process-wide application object, set in onCreate, and loads the native "card" library
 * when the class initialises so the external string methods can bind to it.
 */
package com.cynelin.vivimass.base

import android.app.Application
import androidx.multidex.MultiDex

class MyApplication : Application() {
    companion object {

        @get:Synchronized
        lateinit var instance: MyApplication
            private set

        init {
            System.loadLibrary("card")
        }
    }

    override fun onCreate() {
        super.onCreate()

        instance = this

        MultiDex.install(this)
    }
    external fun prefix():String
    external fun key1():String
    external fun key2():String
    external fun key3():String
}
