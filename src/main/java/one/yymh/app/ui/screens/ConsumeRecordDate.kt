/*
 * Draws a date heading inside a lazy list item in small semibold grey text, set a little in from
 * the start and down from the top.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ConsumeRecordDate(date: String) {
    // The date string is shown exactly as passed, with no parsing or formatting.
    Text(
        date,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        color = Color(0xFF575761),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
