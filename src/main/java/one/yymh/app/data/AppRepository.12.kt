/*
 * Loads the lucky wheel state, performs a draw, lists pay packages and creates pay orders over the
 * app API, turning JSON replies into typed ApiResult values. Each public call wraps the request
 * and the parsing in try, so any thrown exception becomes ApiResult.Err with its message or a
 * fixed fallback text. fetchLuckyInfo hands both pools to parsePool, which reads the same key from
 * the pool config and from the per-user state. createPayOrder checks both the gateway form and the
 * order number before it yields a PayOrder.
 */
package one.yymh.app.data

import org.json.JSONArray
import org.json.JSONObject

// This file holds the last part of the AppRepository class: the lucky wheel calls (info, draw),
// the pay package listing and the pay order creation. Members used here but declared elsewhere:
//   private suspend fun getJson(path: String): JSONObject
//   private suspend fun postForm(path: String, params: Map<String, String>): JSONObject
//   private fun parseUser(obj: JSONObject?): UserProfile
class AppRepository {

    /**
     * getJSONObject throws when data, pools or state is missing, and the catch turns that into
     * Err. No code field is checked here, so an error reply only surfaces through that exception.
     */
    suspend fun fetchLuckyInfo(): ApiResult<LuckyInfoData> = try {
        val json = getJson("/api/app/lucky/info")
        val data = json.getJSONObject("data")
        val pools = data.getJSONObject("pools")
        val state = data.getJSONObject("state")
        val mine = mutableListOf<Pair<String, String>>()
        // A missing my_prizes array leaves the list empty. Non-object entries are skipped, and
        // absent fields become empty strings.
        data.optJSONArray("my_prizes")?.let { arr ->
            (0 until arr.length()).forEach { i ->
                val o = arr.optJSONObject(i) ?: return@forEach
                mine.add(o.optString("prize") to o.optString("showtime"))
            }
        }
        ApiResult.Ok(
            LuckyInfoData(
                isOpen = data.optBoolean("is_open"),
                minAmount = data.optInt("min_amount", 1),
                userScore = data.optInt("user_score", 0),
                coinPool = parsePool(pools, state, "coin"),
                vipPool = parsePool(pools, state, "vip"),
                myPrizes = mine,
            )
        )
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "转盘数据加载失败")
    }

    /**
     * The key must exist in both pools and state, otherwise the JSONException reaches the caller's
     * catch. The weight w and miss default to 0.0.
     */
    private fun parsePool(pools: JSONObject, state: JSONObject, key: String): LuckyPoolState {
        val p = pools.getJSONObject(key)
        val s = state.getJSONObject(key)
        val prizes = mutableListOf<LuckyPrizeRange>()
        p.optJSONArray("prizes")?.let { arr ->
            (0 until arr.length()).forEach { i ->
                val o = arr.optJSONObject(i) ?: return@forEach
                prizes.add(LuckyPrizeRange(o.optInt("min"), o.optInt("max"), o.optString("label"), o.optDouble("w", 0.0)))
            }
        }
        return LuckyPoolState(
            name = p.optString("name"),
            unit = p.optString("unit"),
            eligible = s.optBoolean("eligible"),
            drawn = s.optBoolean("drawn"),
            prizes = prizes,
            miss = p.optDouble("miss", 0.0),
        )
    }

    suspend fun drawLucky(pool: String): ApiResult<LuckyDrawResult> = try {
        val json = postForm("/api/app/lucky/draw", mapOf("pool" to pool))
        // optInt yields 0 when code is absent, so a reply without a code counts as failure. The
        // return exits the whole function with Err.
        if (json.optInt("code") != 200) {
            return ApiResult.Err(json.optString("msg", "抽奖失败"))
        }
        val data = json.getJSONObject("data")
        ApiResult.Ok(
            LuckyDrawResult(
                win = data.optBoolean("win"),
                amount = data.optInt("amount"),
                label = data.optString("label"),
            )
        )
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "抽奖失败")
    }

    suspend fun fetchPayPackages(): ApiResult<Pair<List<PayPackageItem>, UserProfile>> = try {
        val json = getJson("/api/app/pay/packages")
        if (json.optInt("code") != 200) {
            // Unlike the other calls, this Err also carries the numeric code.
            return ApiResult.Err(json.optString("msg", "加载失败"), json.optInt("code"))
        }
        val data = json.getJSONObject("data")
        // A missing packages array still gives Ok with an empty list.
        val arr = data.optJSONArray("packages") ?: JSONArray()
        val items = mutableListOf<PayPackageItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            items.add(
                PayPackageItem(
                    id = o.optInt("id"),
                    title = o.optString("title"),
                    intro = o.optString("intro"),
                    price = o.optString("price"),
                    typeStatus = o.optInt("type_status"),
                    isHot = o.optInt("ishotswitch") == 1,
                    isTj = o.optInt("istjswitch") == 1,
                    isZj = o.optInt("iszjswitch") == 1,
                    addcoin = o.optInt("addcoin"),
                    addvip = o.optInt("addvip"),
                )
            )
        }
        // parseUser receives null when the reply has no user object.
        ApiResult.Ok(items to parseUser(data.optJSONObject("user")))
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "加载失败")
    }

    /**
     * @param retryOrder 要重发的原订单号；传 null 表示首次创建。
     */
    suspend fun createPayOrder(proId: Int, payType: Int, retryOrder: String? = null): ApiResult<PayOrder> = try {
        val params = mutableMapOf(
            "pro_id" to proId.toString(),
            "paytype" to payType.toString(),
        )
        // retry_order is sent only when retrying; a first creation posts just pro_id and paytype.
        if (retryOrder != null) params["retry_order"] = retryOrder
        val json = postForm("/api/app/pay/create", params)
        if (json.optInt("code") != 200) {
            return ApiResult.Err(json.optString("msg", "下单失败"))
        }
        val data = json.getJSONObject("data")
        // A missing or blank form_html becomes null, and the elvis then returns Err.
        val formHtml = data.optString("form_html").ifBlank { null }
            ?: return ApiResult.Err("支付网关未返回收银台，请稍后重试")
        // With retryOrder "A1", a reply of "A2" fails, while a first creation accepts any
        // non-blank number.
        val orderId = data.optString("ordernums").ifBlank { null }
            ?.takeIf { retryOrder == null || it == retryOrder } // 重发场景必须原样回到原订单
            ?: return ApiResult.Err("订单号异常，请返回充值中心确认")
        // supports_retry is false when absent.
        ApiResult.Ok(PayOrder(orderId, formHtml, data.optBoolean("supports_retry")))
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "下单失败")
    }

}
