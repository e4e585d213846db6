/*
 * Holds one processed scan's region measurements, area ratio, preview and base64 PGM crop.
 */
package com.solranor.bio_x.Processing

import com.solranor.bio_x.PicInfo

data class PhysicalItem(
	var scannedValue: String,
	var ratio: Double,
	var control: PicInfo,
	var test: PicInfo,
	var preview: String,
	var image: String,
	var qrPixels: Double
)
