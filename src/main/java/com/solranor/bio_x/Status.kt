/*
 * Lists seven status values as plain enum constants, in declaration order.
 */
package com.solranor.bio_x

enum class Status
{
    waiting,
    migrating,
    ready,
    processing,
    analysed,
    expired,
    done
}
