/*
 * The property is read on every call, so a value set at run time, as the socket tests do, applies
 * to the next lookup.
 */
package com.synevik.library

/**
 * Host ending of the chat servers, as in "https://{domain}.chatdesk.{ending}". The system property
 * "synevik.endingHost" replaces it, e.g. "test:8443" for a server on this machine.
 */
object ServerConfig {
    private const val PRODUCTION_ENDING_HOST = "synevik.com"

    fun getEndingHost(): String = System.getProperty("synevik.endingHost") ?: PRODUCTION_ENDING_HOST
}
