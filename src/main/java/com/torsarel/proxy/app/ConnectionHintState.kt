/*
 * Inputs for the hint selector; null tariffBw or expiredUtc disables the subscription hints.
 */
package com.torsarel.proxy.app

data class ConnectionHintState(
  val hasProfile: Boolean,
  val useAllApplications: Boolean,
  val selectedApplicationCount: Int,
  val tariffBw: Int?,
  val expiredUtc: String?,
)
