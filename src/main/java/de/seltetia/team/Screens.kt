/*
 * Compose screens for the staff app: Root reads flags on MainActivity (screen, showScanner,
 * locked, session, showSettings) and layers the login or web shell with scanner, lock screen and
 * settings sheet on top. The composables write these flags back to the activity, which holds the
 * shared state. LoginScreen calls TeamApi.login in a coroutine. If the account is in several
 * tenants, it switches to a picker and logs in again with the chosen tenant id. WebScreen hosts
 * the activity's web container and overlays progress and offline views. SettingsSheet toggles the
 * app lock and asks for confirmation before sign-out.
 */
package de.seltetia.team

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

/** Root host: drives the phases off the Activity state. The web UI, the QR
 *  scanner and the lock screen all overlay the same content area. */
@Composable
fun Root(activity: MainActivity) {
    val tl = TL
    Box(
        Modifier.fillMaxSize().background(tl.panel),
        contentAlignment = Alignment.TopStart,
    ) {
        // Base layer. Later children of the Box are drawn above earlier ones, so the scanner and
        // lock screen cover whichever screen is shown here.
        when (activity.screen) {
            Screen.Login -> LoginScreen(activity)
            Screen.Web -> WebScreen(activity)
        }
        // The scanner overlay exists only while showScanner is true. Setting it to false removes
        // the scanner and its back handler from composition together.
        if (activity.showScanner) {
            // Back closes the scanner instead of leaving the current screen.
            BackHandler { activity.showScanner = false }
            // A scan result is handed to openInWeb. The scanner itself does not close here;
            // closing is left to the activity or the close callback.
            StampScanScreen(
                onResult = { target -> activity.openInWeb(target) },
                onClose = { activity.showScanner = false },
            )
        }
        // Composed last, so it also covers an open scanner. A session is required too, so a locked
        // flag without a session never blocks the login form.
        if (activity.locked && activity.session != null) {
            LockScreen(activity)
        }
    }
    // Placed outside the Box, so the sheet depends only on showSettings, not on which screen or
    // overlay is active.
    if (activity.showSettings) SettingsSheet(activity)
}

// =========================================================================
//  LOGIN
// =========================================================================
@Composable
fun LoginScreen(activity: MainActivity) {
    val tl = TL
    val scope = rememberCoroutineScope()
    // Email and password use rememberSaveable, so they survive recreation. busy, errorText and
    // choices use plain remember and reset, which returns a visible tenant picker to the form.
    var email by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var choices by remember { mutableStateOf<List<TenantChoice>?>(null) }

    // tenantId is null on the first attempt. It carries the picked tenant's id when the user
    // chooses from the list that a Choose outcome returned.
    fun submit(tenantId: Int? = null) {
        // Email is checked with isBlank but password only with isEmpty. A whitespace-only password
        // is therefore sent, and email is trimmed on sending while the password is sent unchanged.
        if (email.isBlank() || pw.isEmpty()) {
            errorText = L("Bitte E-Mail und Passwort eingeben."); return
        }
        // busy is set before launching. Together with the disabled button and the Done guard, this
        // stops a second request while one is running.
        busy = true; errorText = null
        scope.launch {
            // Ok clears the password and picker, then hands the session to the activity. Choose
            // stores the list, which swaps the form for the picker. Fail shows the server's
            // message.
            when (val r = TeamApi.login(email.trim(), pw, tenantId)) {
                is LoginOutcome.Ok -> { pw = ""; choices = null; activity.onLoggedIn(r.session) }
                is LoginOutcome.Choose -> choices = r.choices
                is LoginOutcome.Fail -> errorText = r.message
            }
            // Runs after whichever outcome branch completed, re-enabling the button and the tenant
            // rows.
            busy = false
        }
    }

    // Insets, then keyboard padding, then scrolling. The scroll viewport shrinks above the
    // keyboard, so lower fields can still be scrolled into view.
    Column(
        Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        Image(
            painter = painterResource(R.drawable.ic_logo),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )
        Spacer(Modifier.height(16.dp))
        Title("Muster Crew")
        Caption(L("Mitarbeiter-App"))
        if (activity.demo) {
            Text(
                L("Demo"),
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = tl.warn,
            )
        }
        Spacer(Modifier.height(28.dp))

        // Caps the form at 480 dp on wide screens while filling narrower ones.
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Copied to a local val because the delegated state var cannot be smart-cast. In the
            // else branch, multi is known to be non-null.
            val multi = choices
            if (multi == null) {
                TLField(
                    value = email, onChange = { email = it; errorText = null },
                    placeholder = L("E-Mail"),
                    keyboard = KeyboardType.Email,
                )
                // The keyboard's Done action submits like the button, but only when no request is
                // running.
                TLField(
                    value = pw, onChange = { pw = it; errorText = null },
                    placeholder = L("Passwort"),
                    keyboard = KeyboardType.Password, password = true,
                    imeAction = ImeAction.Done,
                    onDone = { if (!busy) submit() },
                )
                errorText?.let {
                    Text(
                        it,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        fontSize = 16.sp, color = tl.danger, lineHeight = 22.sp,
                    )
                }
                // While busy, the label changes and a small progress indicator replaces the icon
                // slot. Otherwise no icon is passed.
                TLButton(
                    if (busy) L("Anmelden …") else L("Anmelden"),
                    modifier = Modifier.padding(top = 4.dp),
                    enabled = !busy,
                    icon = if (busy) {
                        {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = tl.onHighlight,
                                strokeWidth = 2.dp,
                            )
                        }
                    } else null,
                ) { submit() }
                // Shown only on the credentials form, not in the tenant picker.
                Caption(
                    L("Dein Passwort bekommst du von deinem Betrieb (Verwaltung › Personal › Mitarbeiter-App)."),
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                )
            } else {
                Headline(L("Betrieb wählen"))
                Caption(L("Du bist in mehreren Betrieben angelegt. In welchem möchtest du dich anmelden?"))
                TLCard(Modifier.fillMaxWidth()) {
                    // A divider goes before every row except the first, so dividers only separate
                    // rows.
                    multi.forEachIndexed { idx, choice ->
                        if (idx > 0) RowDivider()
                        // Each row re-submits with the same saved email and password plus that
                        // tenant's id. Rows are not clickable while a request is running.
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                                .clickable(enabled = !busy, role = Role.Button) { submit(choice.tenantId) }
                                .padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Storefront, contentDescription = null, tint = tl.highlight)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                choice.name, modifier = Modifier.weight(1f),
                                fontSize = 17.sp, color = tl.ink, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = tl.tertiary)
                        }
                    }
                }
                errorText?.let { Text(it, fontSize = 16.sp, color = tl.danger) }
                // Clearing choices returns to the credentials form with email and password still
                // filled, since the password is cleared only on an Ok outcome.
                TLButton(L("Zurück"), kind = BtnKind.Outline, enabled = !busy) {
                    choices = null; errorText = null
                }
            }
        }
    }
}

// =========================================================================
//  WEB SHELL
// =========================================================================
@Composable
fun WebScreen(activity: MainActivity) {
    val tl = TL
    // System back walks web history only when there is history and the scanner is closed. With the
    // scanner open, Root's handler closes it instead.
    BackHandler(enabled = activity.canGoBack && !activity.showScanner) { activity.goBack() }
    Column(Modifier.fillMaxSize()) {
        // The top bar pads for the status bar and display cutout, only on top and horizontal
        // sides. Its background therefore extends behind them.
        Row(
            Modifier.fillMaxWidth().background(tl.card)
                .windowInsetsPadding(
                    WindowInsets.statusBars.union(WindowInsets.displayCutout)
                        .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
                )
                .heightIn(min = 60.dp).padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painterResource(R.drawable.ic_logo), null,
                Modifier.size(32.dp),
            )
            Spacer(Modifier.width(10.dp))
            // This weighted spacer takes the remaining width, pushing the scan and settings
            // buttons to the end of the bar.
            Spacer(Modifier.weight(1f))
            TLButton(
                L("Stempel-QR scannen"), kind = BtnKind.Secondary, small = true, full = false,
                icon = { qrCodeScannerIcon() },
            ) {
                // Root reacts to this flag by composing the scanner overlay.
                activity.showScanner = true
            }
            // Opens the settings sheet via the activity flag that Root reads.
            IconButton(onClick = { activity.showSettings = true }, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Filled.Settings, L("Einstellungen"), tint = tl.secondary)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = tl.line)
        // Union keeps the larger of the navigation bar and keyboard insets per side. The web
        // content therefore sits above whichever is taller.
        Box(
            Modifier.fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.navigationBars.union(WindowInsets.ime)
                        .only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
                )
        ) {
            // The factory runs when this view enters composition and takes its view from the
            // activity. With no update block, later changes to the view come from the activity,
            // not from recomposition.
            AndroidView(
                factory = { activity.webContainer() },
                modifier = Modifier.fillMaxSize(),
            )
            // A 2 dp bar drawn over the top edge of the web view while the activity reports
            // loading.
            if (activity.loading) {
                LinearProgressIndicator(
                    color = tl.highlight, trackColor = tl.panel,
                    modifier = Modifier.fillMaxWidth().height(2.dp).align(Alignment.TopCenter),
                )
            }
            // Drawn last, with an opaque background, so it covers the web view. The retry button
            // calls the activity's reload.
            if (activity.offline) OfflineView { activity.reload() }
        }
    }
}

@Composable
fun OfflineView(retry: () -> Unit) {
    val tl = TL
    Column(
        Modifier.fillMaxSize().background(tl.panel).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative icon, so no content description.
        Icon(Icons.Filled.WifiOff, contentDescription = null, modifier = Modifier.size(48.dp), tint = tl.secondary)
        Spacer(Modifier.height(12.dp))
        Headline(L("Keine Verbindung"))
        Spacer(Modifier.height(6.dp))
        Caption(
            L("seltetia.de ist gerade nicht erreichbar. Prüfe WLAN oder mobile Daten."),
        )
        Spacer(Modifier.height(20.dp))
        // Width is capped at 360 dp so the button does not stretch across tablets.
        TLButton(L("Erneut versuchen"), modifier = Modifier.widthIn(max = 360.dp), onClick = retry)
    }
}

@Composable
fun LockScreen(activity: MainActivity) {
    // Back closes the activity instead of revealing the content behind the lock.
    BackHandler { activity.finish() }
    Column(
        Modifier.fillMaxSize().background(TL.panel)
            .windowInsetsPadding(WindowInsets.systemBars)
            .clickable(enabled = false) {}
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Same logo resource as the login screen, at 88 dp.
        Image(painterResource(R.drawable.ic_logo), null, Modifier.size(88.dp))
        Spacer(Modifier.height(16.dp))
        Title(L("Gesperrt"))
        Spacer(Modifier.height(24.dp))
        // Unlocking is delegated entirely to the activity. Root hides this screen once the
        // activity clears locked.
        TLButton(
            L("Entsperren"), modifier = Modifier.widthIn(max = 360.dp),
            icon = { fingerprintIcon() },
        ) { activity.unlock() }
    }
}

// =========================================================================
//  SETTINGS (bottom sheet)
// =========================================================================
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(activity: MainActivity) {
    val tl = TL
    // Kept local to the sheet. The dialog it controls is composed outside the sheet's content.
    var confirmSignOut by remember { mutableStateOf(false) }
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { activity.showSettings = false },
        sheetState = sheetState,
        containerColor = tl.panel,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Title(L("Einstellungen"), modifier = Modifier.padding(horizontal = 4.dp))
            // Shown only with a session. Blank names are dropped before joining, so a staff name
            // with a blank tenant name yields just the staff name, with no separator.
            activity.session?.let { s ->
                val who = listOf(s.staffName, s.tenantName).filter { it.isNotBlank() }.joinToString(" · ")
                Caption(L("Angemeldet als {0}", who), modifier = Modifier.padding(horizontal = 4.dp))
            }
            TLCard(Modifier.fillMaxWidth()) {
                // Tapping anywhere on the row toggles the lock like the switch does. Both paths
                // call setLock, and the switch only moves once lockOn changes on the activity.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 64.dp)
                        .clickable(role = Role.Switch) { activity.setLock(!activity.lockOn) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Fingerprint, contentDescription = null, tint = tl.highlight)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(L("Mit Fingerabdruck / Gesicht sperren"), fontSize = 17.sp, color = tl.ink)
                        SubLine(L("Beim Öffnen der App entsperren"))
                    }
                    Switch(
                        checked = activity.lockOn,
                        onCheckedChange = { activity.setLock(it) },
                        colors = SwitchDefaults.colors(checkedThumbColor = tl.onHighlight, checkedTrackColor = tl.highlight),
                    )
                }
            }
            // Only opens the confirmation dialog. Sign-out happens from the dialog's confirm
            // button.
            TLButton(
                L("Abmelden"), kind = BtnKind.Danger,
                icon = { logoutIcon() },
            ) { confirmSignOut = true }
            // The version line gets the localized demo suffix only in demo mode.
            Caption(
                L("Version {0}", TeamApi.version) +
                    (if (activity.demo) " · " + L("Demo") else ""),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // Confirm closes the dialog first, then signs out. Cancel or dismiss only closes the dialog,
    // and the sheet stays open.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = { Text(L("Wirklich abmelden?"), color = tl.ink) },
            text = { signOutCaption() },
            confirmButton = {
                TextButton(
                    onClick = { confirmSignOut = false; activity.signOut() },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(L("Abmelden"), color = tl.danger, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmSignOut = false },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    // The cancel button uses the highlight color, and the confirm button uses the
                    // danger color.
                    Text(L("Abbrechen"), color = tl.highlight, fontSize = 17.sp)
                }
            },
            containerColor = tl.card,
        )
    }
}
