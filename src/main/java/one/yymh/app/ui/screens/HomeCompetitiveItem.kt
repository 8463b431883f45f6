/*
 * Renders one home-feed lazy-list item: a spacer, then a white column with a header, a
 * three-column grid of data.jphc and a shuffle button. The header's more action opens the page key
 * "competitive", grid taps pass a book id to onOpenBook, and shuffling runs ShuffleAction with
 * repo, data and homeState on the supplied scope.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.HomePayload
import one.yymh.app.ui.components.SectionHeaderBar

/** 首页 [HomeCompetitiveItem]：大家都在看。 */
internal class HomeCompetitiveItem(
    private val onOpenPage: (String) -> Unit,
    private val data: HomePayload,
    private val onOpenBook: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val homeState: MutableState<HomePayload>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
        androidx.compose.foundation.layout.Column(
            Modifier.background(Color.White).padding(bottom = 14.dp)
        ) {
            SectionHeaderBar("大家都在看", onAction = { onOpenPage("competitive") })
            ThreeColGrid(data.jphc, onOpenBook = onOpenBook)
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
            // Launching in scope keeps the suspend work out of the click handler; because data is
            // fixed at construction, new grid contents appear only when a new instance is built.
            ShuffleButton("换一换", onClick = {
                scope.launch { ShuffleAction(repo, data, homeState)(this) }
            })
        }
    }
}
