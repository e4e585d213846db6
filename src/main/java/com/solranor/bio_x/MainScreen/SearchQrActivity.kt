/*
 * Scans QR codes with CameraX, either to identify a product for a new test or to read an existing
 * test from a still picture. onCreate reads an optional JSON test from the intent, gets camera
 * permission and calls startCamera, which binds a preview, a still capture and a frame analyzer to
 * the activity lifecycle. Analyzer results are posted to the UI thread: with no test, a known
 * product code finishes the activity at once; with a test, a matching code enables the buttons.
 * The picture button runs takePicture, which decodes the QR in the still image and straightens a
 * product-specific region next to it into a bitmap. From that bitmap it takes one byte per pixel
 * for handleLevelsOfGray. The shared `test` field is changed by the button handlers and the
 * capture callback, then serialized by finishAskingFor, which also queues the picture for the
 * server.
 */
package com.solranor.bio_x.MainScreen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solranor.bio_x.Action
import com.solranor.bio_x.AnalysisResult
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.DWTrace
import com.solranor.bio_x.My
import com.solranor.bio_x.ProductsManager
import com.solranor.bio_x.QrCodeAnalyzer
import com.solranor.bio_x.R
import com.solranor.bio_x.RawResult
import com.solranor.bio_x.ServerAction
import com.solranor.bio_x.ServerReply
import com.solranor.bio_x.Status
import com.solranor.bio_x.Test
import com.solranor.bio_x.TestsManager
import com.solranor.bio_x.UserDefaults.UserDefaults
import com.solranor.bio_x.databinding.SearchQrActivityBinding
import com.solranor.bio_x.extractQRInfo
import com.solranor.bio_x.Extras.CGPoint
import com.solranor.bio_x.Extras.calculateDist
import com.solranor.bio_x.Extras.getF4
import com.solranor.bio_x.Extras.getP
import com.solranor.bio_x.Extras.vibrate
import com.solranor.bio_x.Processing.handleLevelsOfGray
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SearchQrActivity : AppCompatActivity() {

    /**
     * Builds the activity result and closes the screen; callers must update `test` first, because
     * it is serialized here as it stands, and when `test` is null no "test" extra and no picture
     * upload are produced.
     */
    private fun finishAskingFor(action:Action, scannedValue:String? = null, isUniversal : Boolean? = null) {
        val intent = Intent()
        test?.let{
            intent.putExtra("test", gson.toJson(it))
            // The picture upload is queued whenever a test exists, carrying whatever `picture`
            // holds at this moment, which is null unless takePicture has already filled it.
            ServerReply.addToQueue(ServerAction.picture, mapOf("testID" to it.uuid, "picture" to it.picture))
        }
        scannedValue?.let{intent.putExtra("scannedValue", it) }
        // Optional extras are written only when the caller passed them, so the receiver must treat
        // "scannedValue" and "isUniversal" as possibly absent.
        isUniversal?.let{intent.putExtra("isUniversal", isUniversal) }

        intent.putExtra("action", action.name)
        setResult(RESULT_OK, intent)
        finish()
    }

    private var positiveButton : Button? = null
    private var negativeButton : Button? = null
    private var takePictureButton : Button? = null

    private lateinit var binding: SearchQrActivityBinding
    /**
     * Current test being analysed; null means this screen only has to identify a new QR code.
     */
    private var test: Test? = null
    private val gson = Gson()
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        DWTrace("onCreate [SearchQrActivity]")

        super.onCreate(savedInstanceState)

        binding = SearchQrActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        takePictureButton = binding.takePictureButton
        positiveButton = binding.positiveButton
        negativeButton = binding.negativeButton

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A missing "test" extra gives a null string, which Gson turns into a null test, so the
        // activity falls into the new-test branch below.
        intent.extras?.let{bundle ->
            val testString = bundle.getString("test")
            test = gson.fromJson(testString, Test::class.java)
        }

        // Request camera permissions
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }

        // Local copy lets the compiler smart-cast the nullable field; the click handlers still
        // write through `this.test`.
        val test = this.test
        if (test != null) {

            title = test.displayName

            // Below three recorded failures only the picture button is shown; from the third
            // failure on, the picture button is hidden and the user enters the result by hand with
            // the positive or negative button.
            if(test.nbFailures < 3) {
                positiveButton?.visibility = View.INVISIBLE
                negativeButton?.visibility = View.INVISIBLE
            }
            else {
                takePictureButton?.visibility = View.INVISIBLE
            }

            // Manual results skip image analysis entirely: the test is marked analysed with a
            // fixed raw result and returned as an update.
            positiveButton?.setOnClickListener {
                this.test?.status = Status.analysed
                this.test?.analysisResult = AnalysisResult(RawResult.positive)
                finishAskingFor(Action.update)
            }

            negativeButton?.setOnClickListener {
                this.test?.status = Status.analysed
                this.test?.analysisResult = AnalysisResult(RawResult.negative)
                finishAskingFor(Action.update)
            }

            // Status becomes processing before the capture starts, so a failed capture that only
            // logs still leaves the test in that state.
            takePictureButton?.setOnClickListener {
                this.test?.status = Status.processing
                takePicture()
            }
        } else {
            // next test number
            val newOne  = UserDefaults.standard.int("number") + 1
            // Shows the next number without storing it, e.g. a stored "number" of 41 gives "Test
            // #42".
            title = "Test #" + newOne
            positiveButton?.visibility = View.INVISIBLE
            negativeButton?.visibility = View.INVISIBLE
            takePictureButton?.visibility = View.INVISIBLE
        }

        // Must be assigned before startCamera's listener builds the analyzer and before onDestroy
        // shuts it down.
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults:
        IntArray) {
        DWTrace("onRequestPermissionsResult [SearchQrActivity]")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denial of any listed permission closes the screen without calling setResult, so the
        // caller sees a cancelled result.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(this,
                    getString(R.string.permissions_not_granted),
                    Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private var imageCapture: ImageCapture? = null

    private lateinit var cameraExecutor: ExecutorService

    /**
     * Converts a camera frame to a Bitmap by copying plane 0 (luma) and then plane 2 into one NV21
     * array, which relies on plane 2 already holding interleaved V/U bytes; the frame is then
     * JPEG-encoded at quality 50 and decoded again.
     */
    fun Image.toBitmap(): Bitmap {
        val yBuffer = planes[0].buffer // Y
        val vuBuffer = planes[2].buffer // VU

        val ySize = yBuffer.remaining()
        val vuSize = vuBuffer.remaining()

        val nv21 = ByteArray(ySize + vuSize)

        yBuffer.get(nv21, 0, ySize)
        vuBuffer.get(nv21, ySize, vuSize)

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, this.width, this.height, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, out)
        val imageBytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    /**
     * Warps the source quadrilateral onto the destination rectangle with a four-point perspective
     * matrix and returns a new bitmap the size of that rectangle.
     */
    fun CreateRedressedBitmap(
        bitmap: Bitmap,
        srcPoints: FloatArray,
        dstPoints: FloatArray
    ): Bitmap {
        // The fourth destination point (indices 6 and 7) is taken as the far corner, so its x and
        // y set the output width and height; the other corners must lie inside that box.
        val width = dstPoints[6].toInt()
        val height = dstPoints[7].toInt()

        val bitmapOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val canvas = Canvas(bitmapOut)

        val matrix = Matrix()
        // With four point pairs setPolyToPoly solves a full perspective transform, so a tilted
        // region in the photo comes out as an axis-aligned rectangle.
        matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4)

        canvas.matrix = matrix
        // Drawing the whole source bitmap through the canvas matrix leaves only the mapped region
        // inside the output bounds; everything else is clipped.
        canvas.drawBitmap(bitmap, 0.0f,0.0f,paint)

        return bitmapOut
    }

    /**
     * Snapshot of the test taken after a decode, read by broadcastUpdatedTest.
     */
    private var updatedTest : Test? = null

    /**
     * Blocks the calling thread for two seconds before broadcasting, so it must not run on the
     * main thread; `updatedTest` must already be set or the `!!` throws.
     */
    private fun broadcastUpdatedTest(activity: SearchQrActivity) {
        Thread.sleep(2000)
        val intent = Intent("gotScanToValidate")
        intent.putExtra("test", activity.gson.toJson(activity.updatedTest!!))
        LocalBroadcastManager.getInstance(activity.baseContext).sendBroadcast(intent)
    }

    private fun takePicture() {
        // Returns silently when the camera has not been bound yet, so an early tap does nothing.
        val imageCapture = imageCapture ?: return

        val byteOutputStream = ByteArrayOutputStream()
        val outputOptions = ImageCapture.OutputFileOptions
            .Builder(byteOutputStream)
            .build()

        // The image is written into memory rather than a file, and both callbacks run on the main
        // thread, which is why the UI calls and finish below are allowed there.
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                // A failed capture is only logged: no failure is counted and the activity stays
                // open.
                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    val capturedByteArray = byteOutputStream.toByteArray()
                    val capturedBitmap = BitmapFactory.decodeByteArray(capturedByteArray, 0, capturedByteArray.size)
                    // The photo is normalised to a width of 1512 pixels with its aspect ratio
                    // kept; e.g. a 3024×4032 capture gives a ratio of 1.3333 and a 1512×2016
                    // working bitmap, so the geometry below sees similar pixel scales across
                    // devices.
                    val capturedRatio = capturedBitmap.height.toDouble() / capturedBitmap.width.toDouble()
                    Log.e("capturedRatio", capturedRatio.toString())
                    val referenceWidth = 1512
                    val referenceHeight = (referenceWidth.toDouble() * capturedRatio).toInt()
                    val bitmap = Bitmap.createScaledBitmap(capturedBitmap, referenceWidth, referenceHeight, true)
                    Log.e("bitmap.height", bitmap.height.toString())
                    Log.e("bitmap.width", bitmap.width.toString())

                    // smaller copy stored as the test's picture
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 396, 528, true)
                    // The stored thumbnail is always 396×528 whatever the capture ratio, JPEG
                    // quality 85, then Base64 text so it can travel inside the JSON test.
                    val stream = ByteArrayOutputStream()
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                    test!!.picture = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
                    // Location comes from values saved earlier in UserDefaults, not from a fresh
                    // fix.
                    test!!.latitude = UserDefaults.standard.float("latitude")
                    test!!.longitude = UserDefaults.standard.float("longitude")

                    // ZXing needs ARGB ints for RGBLuminanceSource; HybridBinarizer then
                    // thresholds locally, which copes with uneven lighting better than one global
                    // threshold.
                    val intArray = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(intArray, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    val source = RGBLuminanceSource(bitmap.width, bitmap.height, intArray)
                    val hybridBinarizer = HybridBinarizer(source)
                    Log.e("hybridBinarizer.height", hybridBinarizer.height.toString())
                    Log.e("hybridBinarizer.width", hybridBinarizer.width.toString())
                    val binaryBitmap = BinaryBitmap(hybridBinarizer)
                    Log.e("binaryBitmap.height", binaryBitmap.height.toString())
                    Log.e("binaryBitmap.width", binaryBitmap.width.toString())

                    try {
                        // Any decode failure, like every later error in this block, lands in the
                        // catch below and counts as a failure.
                        val result = reader.decode(binaryBitmap)
                        val resultText = result.text

                        // code to extract the scan value here
                        var isUniversal = false
                        // Stripping a known prefix marks the code as universal, which changes the
                        // geometry ratios below; note that replace removes every occurrence of the
                        // prefix, not only the leading one.
                        val prefixA = "https://links.example/"
                        val prefixB = "a.codes.example/"
                        val prefixC = "b.codes.example/"

                        val scannedValue = if(resultText.startsWith(prefixA)){
                            isUniversal = true
                            resultText.replace(prefixA, "")
                        }
                        else if(resultText.startsWith(prefixB))
                        {
                            isUniversal = true
                            resultText.replace(prefixB, "")
                        }
                        else if(resultText.startsWith(prefixC))
                        {
                            isUniversal = true
                            resultText.replace(prefixC, "")
                        }
                        else
                        {
                            resultText
                        }

                        Log.e("ME", scannedValue)

                        // Points are packed as 0, 1, 3, 2, so the decode must report at least four
                        // result points; with fewer, the indexing throws and the catch records a
                        // failure.
                        val srcPoints: FloatArray =
                            floatArrayOf(
                                result.resultPoints[0].x,
                                result.resultPoints[0].y,
                                result.resultPoints[1].x,
                                result.resultPoints[1].y,
                                result.resultPoints[3].x,
                                result.resultPoints[3].y,
                                result.resultPoints[2].x,
                                result.resultPoints[2].y
                            )

                        // f1, f2 and f3 are the first three reported points and p4 is the fourth,
                        // which getF4 uses with a ratio to derive a fourth corner f4.
                        val f1 = CGPoint(srcPoints[0], srcPoints[1])
                        Log.e("Geometry f1", f1.toString())
                        val f2 = CGPoint(srcPoints[2], srcPoints[3])
                        Log.e("Geometry f2", f2.toString())
                        val f3 = CGPoint(srcPoints[6], srcPoints[7])
                        Log.e("Geometry f3", f3.toString())
                        val p4 = CGPoint(srcPoints[4], srcPoints[5])
                        Log.e("Geometry p4", p4.toString())

                        // The ratio passed to getF4 depends only on the code type chosen from the
                        // prefix above.
                        val qrRatioI = if (isUniversal) 0.8636364f else 0.8333333f
                        val zf4 = getF4(f1, f2, f3, p4, qrRatioI)
                        val f4 = zf4.end
                        Log.e("Geometry f4", f4.toString())

                        // in qr size
                        val DF = -(if (isUniversal) 3.5f / 22.0f else 3.5f / 18.0f)
                        val c1 = getP(f1, f4, DF, f2, DF, f3).end
                        Log.e("Geometry c1", c1.toString())
                        val c2 = getP(f2, f1, DF, f3, DF, f4).end
                        Log.e("Geometry c2", c2.toString())
                        val c3 = getP(f3, f2, DF, f4, DF, f1).end
                        Log.e("Geometry c3", c3.toString())
                        val c4 = getP(f4, f3, DF, f1, DF, f2).end
                        Log.e("Geometry c4", c4.toString())

                        // Distance between c2 and c3 is used as the unit length that turns the
                        // product's relative ROI into pixels.
                        val qrSize = calculateDist(c2, c3)
                        Log.e("Geometry qrSize", qrSize.toString())

                        // Region of interest expressed in QR-size units relative to the corners
                        // c1..c4.
                        data class Rel(var x: Float, var y: Float, var width: Float, var height: Float);

                        // default ROI, replaced by the product's geometry
                        var rel = Rel(x = 2.879794f,y = 0.218182f,width = 1.983736f,height = 0.572727f)
                        // The default is always replaced here; a missing products entry, geometry
                        // or ROI makes a `!!` throw, which the catch turns into a counted failure.
                        rel = test!!.productsEntry!!.geometry!!.roi.let {
                            Rel(it.x.toFloat(), it.y.toFloat(), it.width.toFloat(), it.height.toFloat())
                        }

                        // r1..r4 are the ROI corners: r1 at (x, y), r2 at (x, y+height), r3 at
                        // (x+width, y+height), r4 at (x+width, y) in the c1..c4 frame.
                        val r1 = getP(c1, c4, rel.x, c2, rel.y, c3).end
                        Log.e("Geometry r1", r1.toString())
                        val r2 = getP(c1, c4, rel.x, c2, rel.y + rel.height, c3).end
                        Log.e("Geometry r2", r2.toString())
                        val r3 = getP(c1, c4, rel.x + rel.width, c2, rel.y + rel.height, c3).end
                        Log.e("Geometry r3", r3.toString())
                        val r4 = getP(c1, c4, rel.x + rel.width, c2, rel.y, c3).end
                        Log.e("Geometry r4", r4.toString())

                        // Order r1, r2, r4, r3 matches dstPoints2 so that the height axis of the
                        // ROI lands on the output x axis and the width axis on the output y axis.
                        val srcPoints2: FloatArray =
                            floatArrayOf(
                                r1.x,
                                r1.y,
                                r2.x,
                                r2.y,
                                r4.x,
                                r4.y,
                                r3.x,
                                r3.y
                            )

                        // E.g. a ROI 2.0 wide and 0.5 high on a code with qrSize 200 gives
                        // targetWidth 400 and targetHeight 100, so the warped bitmap is 100 wide
                        // and 400 high.
                        val targetHeight = (rel.height * qrSize)
                        val targetWidth = (rel.width * qrSize)
                        val dstPoints2: FloatArray =
                            floatArrayOf(
                                0.0f,
                                0.0f,
                                targetHeight.toFloat(),
                                0.0f,
                                0.0f,
                                targetWidth.toFloat(),
                                targetHeight.toFloat(),
                                targetWidth.toFloat()
                            )

                        val redressedBitmap = CreateRedressedBitmap(bitmap, srcPoints2, dstPoints2)

                        val matrix = Matrix()
                        // Turning by -90 degrees swaps the axes back; in the example above the
                        // 100×400 warp becomes a 400×100 strip lying along the ROI width.
                        matrix.postRotate(-90.0f)

                        val rotatedBitmap = Bitmap.createBitmap(
                            redressedBitmap, 0, 0, redressedBitmap.width, redressedBitmap.height,
                            matrix, true
                        )
                        // The intermediate bitmap is released at once, since only the rotated copy
                        // is used from here on.
                        redressedBitmap.recycle()

                        // low byte of each pixel, passed to handleLevelsOfGray
                        val width = rotatedBitmap.width
                        val height = rotatedBitmap.height

                        val pixels = IntArray(width * height)
                        rotatedBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

                        // toByte keeps the lowest 8 bits of each ARGB int, which is the blue
                        // channel, e.g. 0xFF336699 gives 0x99.
                        val rgb = ByteArray(width * height)
                        var count = 0;
                        for(i in 0 until width * height){
                            rgb[count++] = pixels[i].toByte()
                        }

                        // A null result means the grey-level analysis did not recognise an item,
                        // which is handled as a failure below.
                        val physicalItem = handleLevelsOfGray(scannedValue, width, height, rgb)

                        // Snapshot taken before the failure branch changes status and nbFailures,
                        // so it keeps the values the test had when the decode succeeded.
                        updatedTest = test!!.copy()

                        val qrInfo = extractQRInfo(scannedValue)

                        // only type 1 codes with a recognized item are sent for validation
                        if (physicalItem == null || qrInfo == null || qrInfo.type != 1) {
                            // Failure marks the test as migrating and raises nbFailures; on the
                            // third failure the next visit to this screen shows the manual buttons
                            // instead of the picture button.
                            Log.e("ME", "unknown")
                            test!!.status = Status.migrating
                            test!!.nbFailures += 1

                        } else {
                            // The broadcast is sent after a two-second wait on a separate thread,
                            // so the activity finishes first; the test itself is returned
                            // unchanged except for picture and location.
                            Thread {
                                Thread.sleep(2000)
                                val intent = Intent("gotScanToValidate")
                                intent.putExtra("physicalItem", gson.toJson(physicalItem))
                                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent)
                            }.start()
                        }
                    }
                    catch (e : Exception) {
                        // Every exception from decode, geometry or analysis ends up here and
                        // counts as one failure, and its text is shown to the user.
                        test?.status = Status.migrating
                        test!!.nbFailures += 1
                        Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_SHORT).show()
                        Log.e("ME", e.toString())
                        e.printStackTrace()
                    }
                    // Runs on both success and failure, so each finished capture returns the
                    // updated test and closes the screen.
                    finishAskingFor(Action.update)
                }
            }
        )
    }

    companion object {

        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"

        private const val TAG = "SearchQrActivity"

        /**
         * Request code that onRequestPermissionsResult matches against.
         */
        private const val REQUEST_CODE_PERMISSIONS = 10

        /**
         * Storage write access is requested only up to API 28; newer versions leave it out.
         */
        private val REQUIRED_PERMISSIONS = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        ).apply {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.toTypedArray()

        /**
         * Shared across instances; it holds the corner points of the last frame whose code parsed,
         * even after this activity has finished.
         */
        var lastSeenCorners: Array<ResultPoint>? = null
    }

    /**
     * Binding happens once the provider future completes on the main thread; unbindAll first makes
     * repeated calls replace the earlier use cases instead of adding to them.
     */
    private fun startCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            // Preview
            val previewUseCase = Preview.Builder()
                .build()
                .also {
                    it.setSurfaceProvider(binding.viewFinder.surfaceProvider)
                }

            // Kept in a field so takePicture can use it later; until this runs, takePicture
            // returns without doing anything.
            imageCapture = ImageCapture.Builder().build()

            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so decoding
            // never builds up a queue.
            val imageAnalyzer = ImageAnalysis.Builder()
                .setTargetResolution(Size(binding.viewFinder.width, binding.viewFinder.height))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    // Analysis runs on cameraExecutor, and each result is posted to the view's
                    // thread because the handler touches buttons and can finish the activity.
                    it.setAnalyzer(cameraExecutor, QrCodeAnalyzer { qrResult ->
                        binding.viewFinder.post {

                            var resultText = qrResult.text

                            // code to extract the scan value here
                            var isUniversal = false
                            val prefixA = "https://links.example/"
                            val prefixB = "a.codes.example/"
                            val prefixC = "b.codes.example/"

                            val scannedValue = if(resultText.startsWith(prefixA)){
                                isUniversal = true
                                resultText.replace(prefixA, "")
                            }
                            else if(resultText.startsWith(prefixB))
                            {
                                isUniversal = true
                                resultText.replace(prefixB, "")
                            }
                            else if(resultText.startsWith(prefixC))
                            {
                                isUniversal = true
                                resultText.replace(prefixC, "")
                            }
                            else
                            {
                                resultText
                            }
                            DWInfo("isUniversal = " + isUniversal)
                            DWInfo("scannedValue = " + scannedValue)

                            // Codes that extractQRInfo cannot parse are ignored silently; only
                            // parsed ones reach the product check.
                            val qrInfo  = extractQRInfo(scannedValue)
                            qrInfo?.let {
                                DWInfo("qrInfo = " + qrInfo)

                                // Updated for every parsed code, before the product is checked.
                                lastSeenCorners = qrResult.resultPoints

                                val biok = qrInfo.item

                                DWInfo("biok = $biok")

                                // Only products known to ProductsManager go further; others cause
                                // a vibration with a message and leave the scan running.
                                if (ProductsManager.shared.productsEntry(biok) != null) {
                                    DWTrace("we can handle this product")
                                    // Remembers the product number, so a later screen can tell
                                    // which product was seen last.
                                    UserDefaults.standard.setInt(biok, "lastSeenBIOK")

                                    // with a current test, the buttons are only enabled when its QR code is scanned
                                    test?.let { savedTest ->
                                        if (savedTest.scannedValue != scannedValue) {
                                            // With a test open, scanning a different known code
                                            // disables all three buttons, so a result can only be
                                            // recorded while the matching code is in view.
                                            vibrate(applicationContext, getString(R.string.not_the_desired_test))

                                            takePictureButton?.isEnabled = false
                                            positiveButton?.isEnabled = false
                                            negativeButton?.isEnabled = false
                                        } else {
                                            takePictureButton?.isEnabled = true
                                            positiveButton?.isEnabled = true
                                            negativeButton?.isEnabled = true
                                        }
                                    }
                                        ?: kotlin.run {
                                            // Without a test, the code is added to the stored
                                            // history when new, and the screen finishes with
                                            // foundQR in both cases; several frames may reach here
                                            // before the activity closes.
                                            val history = UserDefaults.standard.stringArray("history")
                                            if (history.contains(scannedValue)) {
                                                finishAskingFor(Action.foundQR, scannedValue, isUniversal)
                                            } else {
                                                history.add(scannedValue)
                                                UserDefaults.standard.setStringArray(history, "history")
                                                finishAskingFor(Action.foundQR, scannedValue, isUniversal)
                                            }
                                        }
                                } else {
                                    // unknown product
                                    vibrate(applicationContext, getString(R.string.unknown_test))
                                }
                            }
                        }
                    })
                }


            // Select back camera as a default
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Binding can fail, for example if the device cannot combine these use cases; the
            // failure is only logged and the preview stays blank.
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, previewUseCase, imageCapture, imageAnalyzer)

            } catch(exc: Exception) {
                Log.e(TAG, "Use case binding failed", exc)
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * True only when every entry in REQUIRED_PERMISSIONS is granted, including audio recording.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Adds the menu item that inserts a dummy test without scanning.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        DWTrace("onCreateOptionsMenu [SearchQrActivity]")
        menuInflater.inflate(R.menu.top_insert_dummy_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        DWTrace("onOptionsItemSelected [SearchQrActivity]")

        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }

            R.id.insert_dummy -> {
                // Always takes the first dummy content from the globals.
                val qrContents = My.globals.dummyQRContents[0]

                val qrInfo = extractQRInfo(qrContents)

                // Zero stands for "no item": either the contents did not parse or the item really
                // is zero, and in both cases nothing is remembered.
                val biok = qrInfo?.item ?: 0

                if (biok != 0) {
                    DWInfo("Remembering last seen BIOK #$biok")
                    UserDefaults.standard.setInt(biok, "lastSeenBIOK")
                }

                val history = UserDefaults.standard.stringArray("history")
                // History here is keyed by the raw contents, while the analyzer stores the value
                // with its prefix removed.
                if (history.contains(qrContents)) {
                    finishAskingFor(Action.foundQR, qrContents)
                }
                else
                {
                    history.add(qrContents)
                    UserDefaults.standard.setStringArray(history, "history")

                    // A new test is created only for contents not yet in the history;
                    // finishAskingFor then serializes it and queues its picture.
                    test = TestsManager.shared.newTest(qrContents, true, false)

                    finishAskingFor(Action.insert)
                }
            }
        }
        // The super result is returned even for handled items, so the menu item still counts as
        // handled by the framework's default logic.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        DWTrace("onDestroy [SearchQrActivity]")
        super.onDestroy()
        // Stops the analyzer thread; frames already submitted may still finish, but no new ones
        // are accepted.
        cameraExecutor.shutdown()
    }
}
