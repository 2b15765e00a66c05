package example

import ai.pier39.sdk.P39Attributes
import ai.pier39.sdk.P39Config
import ai.pier39.sdk.Pier39
import ai.pier39.sdk.Pier39View
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * A host app's screen: initializes the SDK, shows a Pier39View and asks it for the placement the
 * activity was started with.
 */
class ExampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Pier39.initialize(P39Config(isTestMode = true, debug = true))
        Pier39.environmentOverride = Pier39.EnvironmentOverride(
            publisherBaseUrl = intent.getStringExtra(EXTRA_PUBLISHER_URL)!!,
            eventsBaseUrl = intent.getStringExtra(EXTRA_EVENTS_URL)!!,
            viewMoreHost = intent.getStringExtra(EXTRA_VIEW_MORE_HOST)!!
        )
        Pier39.on { event -> println("event: $event") }

        val view = Pier39View(this)
        setContentView(view)
        // showPlacement needs the view attached to the window, which post waits for.
        view.post {
            view.showPlacement(
                intent.getStringExtra(EXTRA_PLACEMENT_ID),
                P39Attributes(orderId = "order-1001", customerEmail = "jane@example.com", customerPhone = "+15550100")
            )
        }
    }

    companion object {
        const val EXTRA_PLACEMENT_ID = "placementId"
        const val EXTRA_PUBLISHER_URL = "publisherUrl"
        const val EXTRA_EVENTS_URL = "eventsUrl"
        const val EXTRA_VIEW_MORE_HOST = "viewMoreHost"
    }
}
