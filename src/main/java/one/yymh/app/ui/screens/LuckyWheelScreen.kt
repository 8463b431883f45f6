/*
 * The lucky draw: a coin pool and a VIP pool, each drawable once a day after recharging today;
 * the wheel turns to the prize the server draws, and the user's prizes are listed below.
 */
package one.yymh.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.LuckyDrawResult
import one.yymh.app.data.LuckyExchangeData
import one.yymh.app.data.LuckyInfoData
import one.yymh.app.data.LuckyNameData
import one.yymh.app.data.LuckyPoolState
import one.yymh.app.ui.components.WebNavbar

/** The lucky list: pool switch, the wheel of the active pool, the last result and my prizes. */
internal fun luckyListContent(
    isLoggedIn: Boolean,
    drawn: Boolean,
    pool: LuckyPoolState,
    info: LuckyInfoData?,
    gold: Long,
    scope: CoroutineScope,
    rotation: Animatable<Float, AnimationVector1D>,
    activePool: MutableState<String>,
    spinning: MutableState<Boolean>,
    red: Long,
    onRequireLogin: () -> Unit,
    onOpenPay: () -> Unit,
    repository: AppRepository,
    sweep: Float,
    labels: List<LuckyNameData>,
    error: MutableState<String?>,
    consumedPool: MutableState<String?>,
    result: MutableState<LuckyDrawResult?>,
    request: MutableIntState,
    myPrizes: List<LuckyExchangeData>,
    listScope: LazyListScope,
) = with(listScope) {
    // With no info the list gets no items at all.
    val data = info ?: return@with
    // A closed activity shows one line and nothing else, not even the user's prizes.
    if (!data.isOpen) {
        item { Text("抽奖活动暂未开放", Modifier.fillMaxWidth(), color = Color(red)) }
        return@with
    }
    item { LuckyWheelItem(isLoggedIn, drawn, pool, data, Color(red), scope, rotation, activePool, spinning) }
    // The pool item gets the draw state; the labels are reduced to their names, in the same slot
    // order as the wheel.
    item {
        LuckyWheelPoolListItem(
            pool, Color(gold), Color(red), drawn, spinning, activePool, error, consumedPool, result, data, request, rotation,
            isLoggedIn, onRequireLogin, onOpenPay, scope, repository, sweep, labels.map { it.name },
        )
    }
    // The result line appears only after result has been set to a draw, and it reads won and label
    // from that draw.
    result.value?.let { last ->
        item { Text(if (last.won) "恭喜获得 ${last.label}" else "很遗憾，未中奖", color = Color(red), fontWeight = FontWeight.Bold) }
    }
    item { Text("我的奖品", fontWeight = FontWeight.Bold, fontSize = 15.sp) }
    // When the list is empty the placeholder is shown and the items call below adds nothing.
    if (myPrizes.isEmpty()) item { Text("暂无中奖记录", color = Color(0xFF696975), fontSize = 13.sp) }
    // The prize rows have no key, so they are identified by position.
    items(myPrizes) { prize ->
        Row(Modifier.fillMaxWidth()) {
            Text(prize.prize, Modifier.weight(1f), fontSize = 13.sp)
            Text(prize.showtime, color = Color(0xFF696975), fontSize = 12.sp)
        }
    }
}

/**
 * Info is loaded again whenever the login state changes or a draw bumps request. The remembered
 * states and the rotation Animatable are created once here and shared with the list items that run
 * the draw.
 */
@Composable
fun LuckyWheelScreen(repo: AppRepository, loggedIn: Boolean, onBack: () -> Unit, onLogin: () -> Unit, onPay: () -> Unit) {
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<LuckyInfoData?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Holds "coin" or "vip"; any value other than "vip" selects the coin pool.
    val activePool = remember { mutableStateOf("coin") }
    val spinning = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Names a pool drawn during this visit, so it reads as drawn before the reload confirms it.
    val consumedPool = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<LuckyDrawResult?>(null) }
    val request = remember { mutableIntStateOf(0) }
    // Remembered so the wheel keeps its angle across recompositions, and passed into the list
    // items that animate it.
    val rotation = remember { Animatable(0f) }
    // A finished draw bumps request, which reloads the pools, the balance and my prizes.
    LaunchedEffect(loggedIn, request.intValue) {
        // An Err keeps the previous info, and loadError is shown only while info is still null, so
        // a failed reload after a success leaves the old pools on screen.
        when (val r = repo.fetchLuckyInfo()) {
            is ApiResult.Ok -> info.value = r.data
            is ApiResult.Err -> loadError.value = r.message
        }
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFFFF4E5))) {
        WebNavbar("幸运抽奖", "当日充值即可免费抽奖", onBack)
        val data = info.value
        if (data == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The error text replaces the spinner once loading has failed.
                loadError.value?.let { Text(it) } ?: CircularProgressIndicator()
            }
            return@Column
        }
        val pool = if (activePool.value == "vip") data.vipPool else data.coinPool
        // The active pool counts as drawn if the server says so or if this visit consumed it;
        // consumedPool can match only one pool at a time.
        val drawn = pool.drawn || consumedPool.value == activePool.value
        // Slot 0 is the miss; the prizes follow in the server's order, as spinLuckyWheel expects.
        val labels = listOf(LuckyNameData("谢谢参与")) + pool.prizes.map { LuckyNameData(it.label) }
        // The content is a LuckyListContent instance, which LazyColumn calls with its
        // LazyListScope. The sweep is one slot's angle: for example 5 prizes plus the miss slot
        // give 6 labels, so 60° each. The colours go in as ARGB Longs and are turned into Color by
        // luckyListContent.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = LuckyListContent(
                loggedIn, drawn, pool, data, 0xFFFFD36B, scope, rotation, activePool, spinning, 0xFFE53935, onLogin, onPay, repo,
                360f / labels.size, labels, error, consumedPool, result, request,
                data.myPrizes.map { (prize, time) -> LuckyExchangeData(prize, time) },
            ),
        )
    }
}
