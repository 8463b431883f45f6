/*
 * Removes a lifecycle observer when a Compose DisposableEffect leaves composition, so it stops
 * receiving events.
 */
package one.yymh.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class YymhAppRootObserverDisposal(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
