/*
 * The shape a destination of the root graph takes: invoked from a composable() block with the
 * transition scope and the back stack entry. The two helpers read and replace the shared bootstrap.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import one.yymh.app.data.SiteBootstrap

interface SubRouteDestination {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry)
}

fun currentBootstrap(bootstrap: MutableState<SiteBootstrap>): SiteBootstrap = bootstrap.value

fun updateBootstrap(bootstrap: MutableState<SiteBootstrap>, value: SiteBootstrap) {
    bootstrap.value = value
}
