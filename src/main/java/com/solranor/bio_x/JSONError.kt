/*
 * Models a JSON-RPC error object: numeric code, message, optional data.
 */
package com.solranor.bio_x

data class JSONError(val code: Int,
                     val message: String,
                     val data: String? = null)
