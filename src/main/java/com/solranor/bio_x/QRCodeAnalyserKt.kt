@file:JvmName("QRCodeAnalyserKt")

package com.solranor.bio_x

import java.nio.ByteBuffer

private fun ByteBuffer.toByteArray(): ByteArray {
    // Rewinding makes the copy start at zero and run to the limit, ignoring any earlier reads.
    rewind()    // Rewind the buffer to zero
    val data = ByteArray(remaining())
    get(data)   // Copy the buffer into a byte array
    return data // Return the byte array
}
