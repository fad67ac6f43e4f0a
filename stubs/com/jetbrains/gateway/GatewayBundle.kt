// Stand-in for Gateway's message bundle: the texts come from messages/GatewayBundle.properties beside it.
package com.jetbrains.gateway

import java.util.ResourceBundle

object GatewayBundle {
  private val bundle = ResourceBundle.getBundle("messages.GatewayBundle")

  fun message(key: String): String = bundle.getString(key)
}
