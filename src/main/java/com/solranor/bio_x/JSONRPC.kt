/*
 * One JSON-RPC 2.0 message: a request fills method and params, a reply fills result or error.
 */
package com.solranor.bio_x

data class JSONRPC(val jsonrpc: String = "2.0",
                   var id: Int,
                   var method: String? = null,
                   var params: Map<String, Any?>? = null,
                   var result: JSONResult? = null,
                   var error: JSONError? = null)
