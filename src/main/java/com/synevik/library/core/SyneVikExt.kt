@file:JvmName("SyneVikExt")

package com.synevik.library.core

import com.google.firebase.messaging.RemoteMessage

/** A SyneVik push carries sender = "synevik" in its data. */
fun RemoteMessage.isSyneVikMessage(): Boolean = data["sender"] == "synevik"
