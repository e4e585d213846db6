package com.solranor.bio_x

/**
 * The result of a JSON-RPC reply; each field is present only for the methods that answer it.
 */
data class JSONResult(val email: String? = null,
                      val authenticationID: String? = null,
                      val userID: String? = null,
                      val teamID: String? = null,
                      val consequence: String? = null)
