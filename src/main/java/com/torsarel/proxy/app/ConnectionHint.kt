package com.torsarel.proxy.app

/**
 * linkText, when set, is the part of body that opens linkUrl.
 */
data class ConnectionHint(
  val body: String,
  val linkText: String?,
  val linkUrl: String?,
)
