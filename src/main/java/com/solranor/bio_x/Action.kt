/*
 * Enumerates seven lowercase action values, including a none value.
 */
package com.solranor.bio_x

enum class Action {
    none,
    insert,
    foundQR,
    update,
    startTimer,
    scan,
    delete
}
