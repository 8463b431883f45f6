/*
 * Billing stand-in: the payment gateway can't be had here. Orders are created and re-issued with
 * their gateway form as a real gateway would take them, and the gateway page says that this is a
 * stand-in. Nothing here ever pays an order: every order stays unpaid.
 */
package one.yymh.app.stubs

import java.time.LocalDate

class Order(val number: String, val userId: Int, val packageId: Int, val payType: Int, val price: Double, val typeStatus: Int, val day: LocalDate) {
    var paid = false
}

class Billing {
    val orders = mutableMapOf<String, Order>()
    private var next = 1000

    fun create(userId: Int, pkg: org.json.JSONObject, payType: Int, today: LocalDate): Order {
        val order = Order("YY${today.toString().replace("-", "")}${next++}", userId, pkg.getInt("id"), payType,
            pkg.getString("price").toDouble(), pkg.getInt("type_status"), today)
        orders[order.number] = order
        return order
    }

    /** The form the app submits to the gateway; it posts the order number to pay.example. */
    fun form(order: Order): String =
        """<form id="epayForm" method="post" action="https://pay.example/submit"><input type="hidden" name="order" value="${order.number}">""" +
            """<input type="hidden" name="type" value="${order.payType}"></form>"""

    fun gatewayPage(number: String): String {
        val order = orders[number]
        return "<!doctype html><html lang=\"zh-CN\"><meta charset=\"utf-8\"><body><h3>支付演示环境</h3>" +
            (if (order == null) "<p>订单不存在</p>" else "<p>订单 ${order.number} · ¥${order.price}</p><p>这是计费替身：订单不会被支付，余额不变。</p>") +
            "</body></html>"
    }
}
