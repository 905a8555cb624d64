/*
 * Scans one QR code with the back camera and passes its text to onResult when
 * TeamApi.isSeltetiaUrl accepts it, and otherwise shows a notice with a retry button. Camera
 * permission is checked on first composition and requested if it is missing; a denial offers the
 * app's system settings page instead. QrCamera opens the camera in a DisposableEffect,
 * CameraPreview starts the preview once camera and surface both exist, and a preview callback
 * decodes frames until the first hit.
 */
package de.seltetia.team

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Full-screen scanner for the stamp QR code shown on the time clock screen. */
@Composable
fun StampScanScreen(onResult: (String) -> Unit, onClose: () -> Unit) {
    val tl = TL
    val ctx = LocalContext.current
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // Until the permission request is answered, no branch of the when below matches and only the
    // header row shows.
    var refused by remember { mutableStateOf(false) }
    // Set by a code that is not an app URL; scanning stops until "Nochmal scannen".
    var foreign by remember { mutableStateOf(false) }
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it; refused = !it
    }
    LaunchedEffect(Unit) { if (!granted) perm.launch(Manifest.permission.CAMERA) }

    Column(
        Modifier.fillMaxSize().background(tl.panel)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            qrCodeScannerIcon()
            Spacer(Modifier.width(8.dp))
            Headline(L("Stempel-QR scannen"), modifier = Modifier.weight(1f))
            TLButton(L("Schließen"), kind = BtnKind.Outline, small = true, full = false, onClick = onClose)
        }
        when {
            // Checked first so a foreign code hides the camera even when permission is granted;
            // leaving QrCamera runs its onDispose, which releases the camera, and retry opens it
            // afresh.
            foreign -> {
                Headline(L("Kein Seltetia-Code"))
                Caption(L("Dieser Code gehört nicht zu seltetia.de. Scanne den QR-Code auf dem Stempeluhr-Bildschirm."))
                TLButton(L("Nochmal scannen")) { foreign = false }
            }
            granted -> {
                Caption(L("Halte die Kamera auf den QR-Code auf dem Stempeluhr-Bildschirm."))
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // At most one code per camera opening is delivered, so a rejected code stops
                    // scanning until retry resets foreign.
                    QrCamera { text -> if (TeamApi.isSeltetiaUrl(text)) onResult(text) else foreign = true }
                }
            }
            refused -> TLButton(L("Kamerazugriff in den Android-Einstellungen erlauben")) {
                ctx.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}

/**
 * Live preview of the back camera. Each preview frame (NV21) is decoded for a QR code; the first
 * code found is handed to [onCode] once. The camera is released when this leaves the composition.
 */
@Composable
private fun QrCamera(onCode: (String) -> Unit) {
    val ctx = LocalContext.current
    // The preview callback is registered once below; reading through this state makes it call the
    // latest onCode rather than the first one.
    val deliver by rememberUpdatedState(onCode)
    val preview = remember { CameraPreview(ctx) }
    DisposableEffect(Unit) {
        // An open failure is logged and yields null; every later step uses safe calls, which
        // leaves the preview empty.
        val cam = runCatching { Camera.open() }.onFailure { Log.w("KT", "Kamera: $it") }.getOrNull()
        // decodeQr needs this size to read the buffer: a 640×480 NV21 frame has 460800 bytes, and
        // the first 307200 of them are luminance.
        val size = cam?.parameters?.previewSize
        // Fresh for each camera opening and set before deliver, so later frames are neither
        // decoded nor delivered again.
        var done = false
        cam?.setPreviewCallback { frame, _ ->
            if (!done) decodeQr(frame, size!!.width, size.height)?.let { done = true; deliver(it) }
        }
        preview.camera = cam
        onDispose {
            // Cleared first so a later surfaceCreated cannot restart the camera that is released
            // next.
            preview.camera = null
            cam?.apply { setPreviewCallback(null); stopPreview(); release() }
        }
    }
    AndroidView(factory = { preview }, modifier = Modifier.fillMaxSize())
}

internal class CameraPreview(ctx: Context) : SurfaceView(ctx), SurfaceHolder.Callback {
    /**
     * Setting a camera starts its preview now if the surface is valid, and otherwise
     * surfaceCreated does; setting null starts nothing.
     */
    var camera: Camera? = null
        set(v) { field = v; if (v != null && holder.surface?.isValid == true) start(v) }

    init { holder.addCallback(this) }

    private fun start(c: Camera) {
        runCatching { c.setPreviewDisplay(holder); c.startPreview() }.onFailure { Log.w("KT", "Vorschau: $it") }
    }

    override fun surfaceCreated(h: SurfaceHolder) { camera?.let(::start) }
    override fun surfaceChanged(h: SurfaceHolder, format: Int, w: Int, hgt: Int) {}
    /**
     * The camera stays assigned, so surfaceCreated restarts its preview when the surface returns.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { camera?.stopPreview() }
}

/** The text of a QR code in an NV21 frame, or null when none is found. */
fun decodeQr(nv21: ByteArray, width: Int, height: Int): String? = try {
    // Only the first width × height bytes, the NV21 luminance plane, are read; the crop is the
    // whole frame, and false means no mirroring.
    val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
    // Missing, damaged or malformed codes raise ReaderException subclasses, so a frame without a
    // readable code gives null.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (e: ReaderException) {
    null
}
