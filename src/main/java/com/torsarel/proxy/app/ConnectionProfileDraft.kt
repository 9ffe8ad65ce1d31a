/*
 * Holds a connection profile's hostname, username and password as plain strings.
 */
package com.torsarel.proxy.app

data class ConnectionProfileDraft(
  val hostname: String,
  val username: String,
  val password: String,
)
