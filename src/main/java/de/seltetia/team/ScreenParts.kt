/*
 * Small shared composables: three icons with no content description, and a caption whose German
 * text goes through L so it follows the current language.
 */
package de.seltetia.team

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun qrCodeScannerIcon() {
    // Fixed at 20 dp, while the other two icons keep Icon's default size.
    Icon(Icons.Default.QrCodeScanner, null, Modifier.size(20.dp))
}

@Composable
fun fingerprintIcon() {
    Icon(Icons.Default.Fingerprint, null)
}

@Composable
fun logoutIcon() {
    Icon(Icons.AutoMirrored.Filled.Logout, null)
}

@Composable
fun signOutCaption() {
    Caption(L("Du musst dich danach wieder mit Passwort anmelden."))
}
