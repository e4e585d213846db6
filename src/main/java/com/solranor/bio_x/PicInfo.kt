package com.solranor.bio_x

/**
 * One line found on a strip's profile: its middle, half width, bounds, area and intensities.
 */
data class PicInfo(var mid: Int = 0,
                   var halfWidth: Int = 0,
                   var begin: Int = 0,
                   var end: Int = 0,
                   var area: Int = 0,
                   var intensityBefore: Int = 0,
                   var intensityAfter: Int = 0,
                   var startLevel: Int = 0)
