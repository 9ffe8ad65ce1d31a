/*
 * Messages on SharedBridge.controlMailbox; SstpClient proceeds only on PROCEEDED.
 */
package evrevel.sstp

enum class Where { IP, IPv4, IPv6, ROUTE }

enum class Result { PROCEEDED, ERR_INVALID_ADDRESS, ERR_PARSING_FAILED }

data class ControlMessage(val from: Where, val result: Result)
