/*
 * Stores the running Application in a static field during onCreate; instance() throws if called
 * earlier.
 */
package com.example.stormcloudagent

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        fun instance(): App = instance
    }
}
