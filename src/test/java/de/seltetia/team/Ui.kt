package de.seltetia.team

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives the Compose screens through their semantics tree, in every window (Compose's ui-test is not served). */
object Ui {
    /** Lets the main looper run its frames and tasks for [ms] of clock time. */
    fun settle(ms: Long = 400) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Settles until [cond] holds, giving background work (the network) up to 10 s. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(20); settle(32)
        }
    }

    /** The first view of type [T] in [v]'s tree. */
    inline fun <reified T : View> find(v: View): T? = views(v).filterIsInstance<T>().firstOrNull()

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** A fresh start: no stored state from an earlier test (SessionStore and TeamApi live as long as the JVM). */
    fun reset() {
        SessionStore::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        TeamApi.demo = false
    }

    /**
     * Closes the activity and lets its last frames run: Compose's main-thread dispatcher outlives the test,
     * and a frame it awaits when Robolectric clears the looper would never come for the next test.
     */
    fun close() {
        current?.pause()?.stop()?.destroy()
        current = null
        settle()
    }

    private var current: ActivityController<MainActivity>? = null

    /** The controller of the activity that [launch] started last. */
    val controller get() = current!!

    /** MainActivity started from the launcher (or by [intent]), settled; the one before is closed. */
    fun launch(intent: Intent? = null): MainActivity {
        close()
        current = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get().also { settle() }
    }

    /** MainActivity started with a live session of the stand-in server stored. */
    fun launchSignedIn(): MainActivity {
        Stub.start()
        SessionStore.get(RuntimeEnvironment.getApplication()).setSession(Stub.session())
        return launch().also { waitFor("resume") { Stub.log().any { it.startsWith("ping") } } }
    }

    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)

    fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map(g::getRootView) }
        .flatMap { views(it).filterIsInstance<RootForTest>() }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String) = text in texts()

    /** Clicks the last clickable node that shows [text]. */
    fun click(text: String) {
        val n = nodes().lastOrNull { text in it.texts() && SemanticsActions.OnClick in it.config } ?: error("no '$text' to click: ${texts()}")
        n.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Types into the [index]th text field on the screen. */
    fun type(index: Int, value: String) {
        nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }
}

/** Base of the tests that start the app: each starts fresh and closes its activity. */
abstract class AppTest {
    @Before fun fresh() = Ui.reset()
    @After fun close() = Ui.close()
}
