package one.yymh.app.data

/*
 * A captcha issued by the server: the key sent back with the answer, and its image as base64.
 */
data class CaptchaData(val key: String, val image: String)
