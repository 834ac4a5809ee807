/*
 * Sends SDK messages to the Android log: log writes at debug level, logError at error level.
 */
package com.synevik.library

import android.util.Log

class SdkLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
