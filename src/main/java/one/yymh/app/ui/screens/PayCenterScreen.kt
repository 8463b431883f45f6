/*
 * The recharge centre: coin and VIP packages, the pay button and the payment method, then the
 * payment gateway's page in place until the user closes it.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.PayPackageItem
import one.yymh.app.data.UserProfile
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.WebNavbar

/** Asks the server again for the attempt's order, keeping its order number. */
internal fun runCheckout(
    attempt: GatewayAttempt,
    scope: CoroutineScope,
    checkout: MutableState<GatewayAttempt?>,
    repository: AppRepository,
    placingOrder: MutableState<Boolean>,
) {
    // The flag is raised before the coroutine starts, so the pay button is disabled at once rather
    // than after the request begins.
    placingOrder.value = true
    // placeOrder receives the same checkout and flag holders and updates them with the outcome.
    scope.launch { placeOrder(repository, attempt, checkout, placingOrder) }
}

/** A titled list of packages; the selected one is outlined. */
@Composable
internal fun PayPackageSection(
    title: String,
    subtitle: String,
    items: List<PayPackageItem>,
    selectedId: Int?,
    enabled: Boolean,
    onSelect: (PayPackageItem) -> Unit,
) {
    val palette = LocalYymhPalette.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, fontSize = 12.sp, color = Color(0xFF696975))
        // Selection is matched by id, so a null selectedId outlines no package.
        items.forEach { item ->
            val selected = item.id == selectedId
            Row(
                Modifier.fillMaxWidth().background(if (selected) palette.tagBg else Color.White, RoundedCornerShape(12.dp))
                    .border(if (selected) 2.dp else 1.dp, if (selected) palette.primary else Color(0xFFE8EAEE), RoundedCornerShape(12.dp))
                    .clickable(enabled = enabled) { onSelect(item) }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // The hot tag takes precedence over the recommended tag: a package with both
                    // flags reads "title · 热卖", and one with neither shows the title alone.
                    Text(item.title + if (item.isHot) " · 热卖" else if (item.isRecommended) " · 推荐" else "", fontWeight = FontWeight.Bold)
                    Text(item.intro, fontSize = 12.sp, color = Color(0xFF696975))
                }
                // The price is printed exactly as received, after a yuan sign.
                Text("¥${item.price}", color = palette.primary, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Loads the packages once, then shows one of two views. The package list with its pay button and
 * method dialog is shown while checkout is null. The gateway page is shown as soon as an order
 * attempt sits in checkout.
 */
@Composable
fun PayCenterScreen(repo: AppRepository, user: UserProfile?, onBack: () -> Unit, onRecharge: () -> Unit) {
    val scope = rememberCoroutineScope()
    val packages = remember { mutableStateOf<List<PayPackageItem>>(emptyList()) }
    val selection = remember { mutableStateOf<PayPackageItem?>(null) }
    val placingOrder = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val showPaymentMethods = remember { mutableStateOf(false) }
    val checkout = remember { mutableStateOf<GatewayAttempt?>(null) }
    // The balance starts as the passed user and is replaced by the profile returned with the
    // packages.
    val balance = remember { mutableStateOf(user) }
    LaunchedEffect(Unit) {
        when (val r = repo.fetchPayPackages()) {
            is ApiResult.Ok -> {
                packages.value = r.data.first
                balance.value = r.data.second
                // The server's default package is preferred over the first one. An empty list
                // leaves the selection null, which keeps the pay button disabled.
                selection.value = r.data.first.firstOrNull { it.isSelectedByDefault } ?: r.data.first.firstOrNull()
            }
            is ApiResult.Err -> message.value = r.message
        }
        // Loading ends whether the request succeeded or failed; on failure the message is shown as
        // a list item.
        loading.value = false
    }
    val attempt = checkout.value
    // An active attempt replaces the whole screen, and the early return skips the package list and
    // the method dialog.
    if (attempt != null) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            // Back from the gateway only clears the attempt, which returns to the package list
            // rather than leaving the screen.
            WebNavbar("支付", "订单号 ${attempt.order.number}", onBack = { checkout.value = null })
            // The retry button appears only when the attempt carries an error, and it reruns
            // checkout for that same attempt.
            attempt.error?.let { err ->
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(err, Modifier.weight(1f), color = Color(0xFFE53935), fontSize = 13.sp)
                    TextButton(onClick = RunCheckoutAction(attempt, scope, checkout, repo, placingOrder)) { Text("重试") }
                }
            }
            // The factory builds the browser once. Any later attempt reaches it only through the
            // update block.
            AndroidView(
                factory = { context ->
                    CheckoutBrowser(
                        context,
                        onGatewayRetry = {
                            val current = checkout.value
                            (current != null && current.order.supportsRetry && current.retries < 1)
                                .also { if (it) RunCheckoutAction(current!!, scope, checkout, repo, placingOrder)() }
                        },
                        onInsecureGateway = { retry -> retry?.invoke() },
                        onGatewayVisible = {},
                        onPaymentAppOpened = {},
                    )
                },
                update = { browser ->
                    if (browser.tag != attempt.order) {
                        browser.tag = attempt.order
                        browser.closePages()
                        // The order's form HTML is opened against the repository's base URL.
                        browser.openGateway(repo.baseUrl(), attempt.order.formHtml)
                    }
                },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
        return
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        // The subtitle is null until a profile is known.
        WebNavbar("充值中心", balance.value?.let { "书币余额：${it.score} · VIP：${it.vipLabel}" }, onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            item(content = PayPackageFreeItem(packages, selection, placingOrder, loading))
            item(content = PayPackageVipItem(packages, selection, placingOrder, loading))
            message.value?.let { item(content = ErrorItem(it)) }
            item {
                Box(Modifier.fillMaxWidth().padding(14.dp)) {
                    Button(
                        onClick = { if (user != null && selection.value != null) showPaymentMethods.value = true },
                        enabled = !placingOrder.value && selection.value != null,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        content = PayButtonLabel(placingOrder),
                    )
                }
            }
        }
    }
    // The selection is read once here, so the dialog describes and orders the package chosen when
    // it was opened.
    val chosen = selection.value
    if (showPaymentMethods.value && chosen != null) {
        AlertDialog(
            onDismissRequest = { showPaymentMethods.value = false },
            title = { Text("选择支付方式") },
            text = { Text("${chosen.title} · ¥${chosen.price}") },
            confirmButton = {
                Row {
                    // Each button passes its method code, 1 or 2, with the chosen package to
                    // createOrder. The placing flag is raised first so the pay button disables
                    // immediately.
                    listOf(1 to "支付宝", 2 to "微信支付").forEach { (method, label) ->
                        TextButton(onClick = {
                            placingOrder.value = true
                            scope.launch { createOrder(repo, chosen, method, onRecharge, message, showPaymentMethods, checkout, placingOrder) }
                        }) { Text(label) }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { showPaymentMethods.value = false }) { Text("取消") } },
        )
    }
}
