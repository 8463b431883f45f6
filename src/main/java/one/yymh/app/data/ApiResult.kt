/*
 * Either a value with an optional message, or an error message and code.
 */
package one.yymh.app.data

sealed class ApiResult<out T> {
    data class Ok<T>(val data: T, val msg: String = "") : ApiResult<T>()
    data class Err(val message: String, val code: Int = 400) : ApiResult<Nothing>()
}
