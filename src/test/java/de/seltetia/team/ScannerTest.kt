/*
 * Opens the scanner from the signed-in web screen, feeds the camera a built NV21 frame holding a
 * QR code, and checks the outcome. An app code is loaded in the WebView and closes the scanner,
 * another site's code shows the refusal, and a denied permission leads to the app settings.
 */
package de.seltetia.team

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.provider.Settings
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class ScannerTest : AppTest() {
    /**
     * Registers a back-facing camera 0 so that Camera.open() in QrCamera finds one.
     */
    @Before fun camera() = ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })

    private lateinit var camera: Camera

    /** Opens the scanner from the web screen and shows the camera a frame with a QR code of [text]. */
    private fun scan(text: String): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Ui.launchSignedIn()
        Ui.click("Scan clock-in QR")
        assertTrue(activity.showScanner && Ui.shows("Point the camera at the QR code on the time clock screen."))
        // The camera comes from the preview view, which holds one only when opening succeeded.
        camera = Ui.find<CameraPreview>(activity.window.decorView)!!.camera!!
        val size = camera.parameters.previewSize
        // The code is a square whose side is the preview height, so it fits in the frame's left
        // columns.
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
        // NV21: the luminance plane, then the chroma plane at half resolution.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width)
            // Luminance 0 is black and 255 is white, and columns past the code stay white; for a
            // 640×480 preview the code fills columns 0 to 479.
            frame[y * size.width + x] = if (x < size.height && qr[x, y]) 0 else 255.toByte()
        // Runs the callback that QrCamera registered, which decodes this frame.
        shadowOf(camera).invokePreviewCallback(frame)
        Ui.settle()
        return activity
    }

    private fun loaded(activity: MainActivity) = shadowOf(Ui.find<WebView>(activity.window.decorView)).lastLoadedUrl

    @Test
    fun aStampCodeOpensItsPageAndClosesTheScanner() {
        val activity = scan("https://teamportal.example/beispiel-cafe/app/stempeln?c=42")
        assertFalse(activity.showScanner)
        assertTrue(shadowOf(camera).isReleased)
        assertEquals("https://teamportal.example/beispiel-cafe/app/stempeln?c=42", loaded(activity))
    }

    @Test
    fun aCodeOfAnotherSiteIsRefused() {
        val activity = scan("https://example.org/stempeln")
        // The scanner stays open, but the camera is released because QrCamera left the
        // composition.
        assertTrue(activity.showScanner && Ui.shows("Not a Nordlicht code") && shadowOf(camera).isReleased)
        Ui.click("Scan again")
        assertTrue(Ui.shows("Point the camera at the QR code on the time clock screen."))
        // No new page was loaded, so the WebView still shows the app start page.
        assertEquals("https://teamportal.example/beispiel-cafe/app", loaded(activity))
    }

    @Test
    fun aRefusedCameraPointsToTheAppSettings() {
        val activity = Ui.launchSignedIn()
        Ui.click("Scan clock-in QR")
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // The denial is fed back through the activity, which passes it on to the Compose
        // permission launcher.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Ui.settle()
        Ui.click("Allow camera access in Android settings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:de.seltetia.team", settings.dataString)
    }
}
