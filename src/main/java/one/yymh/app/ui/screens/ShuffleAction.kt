/*
 * Asks the repository for a shuffled list and, on success, publishes a rebuilt HomePayload into
 * home.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.HomePayload

internal class ShuffleAction(
    private val repository: AppRepository,
    private val payload: HomePayload,
    private val home: MutableState<HomePayload>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = repository.shuffleJphc()
        // Any non-Ok result leaves home unchanged. The rebuild starts from the payload captured at
        // construction, not from home.value.
        if (result is ApiResult.Ok) {
            // Only the fourth section is replaced by the shuffled list
            val (ad1, ad2, carousel, _, recomend, viewTop, listInd, listFin) = payload
            home.value = HomePayload(ad1, ad2, carousel, result.data, recomend, viewTop, listInd, listFin)
        }
    }
}
