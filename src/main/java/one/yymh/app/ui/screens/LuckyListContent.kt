/*
 * Packages what the lucky draw list needs into one lazy list content block. That covers two flags,
 * the pool state, optional info, two Long colours, an Animatable float, the shared draw states and two
 * data lists, all passed to luckyListContent.
 */
package one.yymh.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository
import one.yymh.app.data.LuckyDrawResult
import one.yymh.app.data.LuckyInfoData
import one.yymh.app.data.LuckyPoolState

// 保存抽奖页列表所需的状态，列表内容交给 luckyListContent 构建
class LuckyListContent(
    private val isLoggedIn: Boolean,
    private val drawn: Boolean,
    private val pool: LuckyPoolState,
    private val info: LuckyInfoData?,
    private val gold: Long,
    private val scope: CoroutineScope,
    private val rotation: Animatable<Float, AnimationVector1D>,
    private val activePool: MutableState<String>,
    private val spinning: MutableState<Boolean>,
    private val red: Long,
    private val onRequireLogin: () -> Unit,
    private val onOpenPay: () -> Unit,
    private val repository: AppRepository,
    private val sweep: Float,
    private val labels: List<one.yymh.app.data.LuckyNameData>,
    private val error: MutableState<String?>,
    private val consumedPool: MutableState<String?>,
    private val result: MutableState<LuckyDrawResult?>,
    private val request: MutableIntState,
    private val myPrizes: List<one.yymh.app.data.LuckyExchangeData>,
) : Function1<LazyListScope, Unit> {
    /**
     * info is nullable and is passed through unchecked. The Animatable is a shared object, so any
     * animation the list runs acts on the caller's instance.
     */
    override fun invoke(listScope: LazyListScope) {
        // All twenty captured values go positionally ahead of listScope. Flags, Longs, the Float
        // and the lists are fixed at construction, so changing them needs a new instance, while
        // the state holders stay live.
        luckyListContent(
            isLoggedIn, drawn, pool, info, gold, scope, rotation, activePool, spinning, red,
            onRequireLogin, onOpenPay, repository, sweep, labels, error, consumedPool, result,
            request, myPrizes, listScope,
        )
    }
}
