/*
 * Posts a fixed string on the default EventBus when invoked.
 */
package app.main.listeners

import org.greenrobot.eventbus.EventBus

internal object ClearThemeAction : (() -> Unit) {
    override fun invoke() {
        EventBus.getDefault().post("thmclr")
    }
}
