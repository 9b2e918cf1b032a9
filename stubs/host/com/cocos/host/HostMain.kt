// Stand-in for the game engine's host program: starts AppActivity under Robolectric, hands script calls to JsbBridge and prints the replies.
package com.cocos.host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.cocos.game.AppActivity
import com.cocos.lib.JsbBridge
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.system.exitProcess

/**
 * The host's part: the activity stack (started pages come up over AppActivity, finished ones go),
 * the main looper and background work run until quiet, taps, and background-and-back.
 */
class Host(private val script: (String, String) -> Unit) {
    private companion object {
        val BUSY = listOf("DefaultDispatcher-worker", "OkHttp", "pool-")
    }

    private val stack = ArrayList<ActivityController<out Activity>>()
    val top: Activity get() = stack.last().get()

    fun start(): AppActivity {
        JsbBridge.script = JsbBridge.ICallback { event, json -> script(event, json) }
        stack.add(Robolectric.buildActivity(AppActivity::class.java).setup())
        idle()
        return stack[0].get() as AppActivity
    }

    /** A script call, as the engine hands it to the app. */
    fun call(event: String, json: String) {
        JsbBridge.callByScript(event, json)
        idle()
    }

    /** Clicks the shown view whose text is [text]; false when none shows it. */
    fun tap(text: String): Boolean {
        val views = WindowManagerGlobal.getInstance().windowViews.reversed()
        val view = views.firstNotNullOfOrNull { find(it, text) } ?: return false
        var target: View = view
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        idle()
        return true
    }

    /** The app goes to the background and comes back. */
    fun away() {
        stack.last().pause().stop()
        idle()
        stack.last().restart().start().resume()
        idle()
    }

    private fun find(view: View, text: String): View? {
        if (view.isShown && view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Runs the main looper, timers and background work until nothing is left, and keeps the activity stack. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        // Idling gives up after a minute of wall-clock time even if work is left, whereas on a
        // device that work would go on running.
        val end = System.currentTimeMillis() + 60_000
        var quiet = 0
        while (quiet < 10 && System.currentTimeMillis() < end) {
            looper.idle()
            if (moveStack() || !looper.isIdle || backgroundBusy()) { quiet = 0; Thread.sleep(10); continue }
            Thread.sleep(20)
            // a timer that is due later runs now, as the time would pass on a device
            if (++quiet == 10 && looper.nextScheduledTaskTime.toMillis() > 0) { looper.runToNextTask(); quiet = 0 }
        }
    }

    /** Background work: a coroutine delay pending, or a worker, HTTP or executor thread running. */
    private fun backgroundBusy() = Thread.getAllStackTraces().keys.any {
        it.name == "kotlinx.coroutines.DefaultExecutor" ||
            it.state == Thread.State.RUNNABLE && BUSY.any { prefix -> it.name.startsWith(prefix) }
    }

    private fun moveStack(): Boolean {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val intent = app.nextStartedActivity
        if (intent != null) {
            // An intent without a component, such as a browser URL or deep link, is only reported
            // here and the stack stays as it is; Android would resolve it to an installed app or
            // throw ActivityNotFoundException.
            if (intent.component == null) { System.err.println("host: no activity for $intent"); return true }
            val below = stack.last()
            below.pause()
            stack.add(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup())
            below.stop()
            return true
        }
        if (stack.size > 1 && top.isFinishing) {
            val gone = stack.removeAt(stack.size - 1)
            gone.pause()
            stack.last().restart().start().resume()
            gone.stop().destroy()
            return true
        }
        return false
    }
}

/** Not named *Test, so Surefire skips it. Run: mvn -q test-compile exec:java < stubs/example-input.txt */
@RunWith(RobolectricTestRunner::class)
class HostMain {
    @Test
    fun run() {
        StoreServer.start()
        val host = Host { event, json -> println("$event $json") }
        val app = host.start()
        for (line in System.`in`.bufferedReader().lineSequence()) {
            val words = line.trim().split(' ', limit = 2)
            when {
                words[0].isEmpty() || words[0].startsWith("#") -> {}
                words[0] == "tap" -> if (!host.tap(words.getOrElse(1) { "" })) System.err.println("host: nothing shows ${words.getOrNull(1)}")
                words[0] == "away" -> host.away()
                else -> host.call(words[0], words.getOrElse(1) { "" })
            }
            // the game has ended (outGame)
            if (app.isFinishing) break
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HostMain::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // Robolectric's main thread is not a daemon: exec:java would wait for it forever
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
