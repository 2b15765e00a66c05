package example

import ai.pier39.sdk.P39Event
import ai.pier39.sdk.Pier39
import ai.pier39.sdk.R
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

/**
 * Does the host's part under Robolectric: starts the backend stand-in and ExampleActivity with the
 * placement given as -Dplacement, runs the main looper until the overlay has its offers or the
 * placement ends, then lets the analytics queue flush. Run it with
 * `mvn -q test -Dtest=ExampleLauncher -Dplacement=popup-offers`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        BackendStandIn().use { backend ->
            val environment = backend.environment()
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_PLACEMENT_ID, System.getProperty("placement", "popup-offers"))
                .putExtra(ExampleActivity.EXTRA_PUBLISHER_URL, environment.publisherBaseUrl)
                .putExtra(ExampleActivity.EXTRA_EVENTS_URL, environment.eventsBaseUrl)
                .putExtra(ExampleActivity.EXTRA_VIEW_MORE_HOST, environment.viewMoreHost)
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            var ended = false
            Pier39.on { if (it is P39Event.Close || it is P39Event.Error) ended = true }

            val overlay = { activity.supportFragmentManager.findFragmentByTag("pier39_overlay") as DialogFragment? }
            runMainLooperUntil { ended || overlay()?.view?.findViewById<ViewPager2>(R.id.offersPager)?.adapter != null }
            runMainLooperUntil { Pier39.analyticsService!!.queueSize() == 0 }
            println("stand-in received ${backend.posted.size} analytics events: ${backend.posted.map { it.endpoint }}")
        }
    }
}

/**
 * Runs the main looper, giving the SDK's background work time too, until the condition holds, for
 * 20 seconds at most; returns whether it held.
 */
fun runMainLooperUntil(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
    return true
}
