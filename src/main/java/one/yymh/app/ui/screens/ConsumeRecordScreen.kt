/*
 * The coins spent on chapters, newest first and paged; tapping a record opens its chapter.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.ConsumeRecordItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.WebNavbar

@Composable
fun ConsumeRecordScreen(repo: AppRepository, onBack: () -> Unit, onOpenRecord: (Int, Int) -> Unit) {
    val palette = LocalYymhPalette.current
    val records = remember { mutableStateOf<List<ConsumeRecordItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val request = remember { mutableIntStateOf(0) }
    val lastPage = remember { mutableStateOf(true) }
    val page = remember { mutableIntStateOf(1) }
    LaunchedEffect(page.intValue, request.intValue) {
        when (val r = repo.fetchConsumeRecords(page.intValue)) {
            is ApiResult.Ok -> {
                records.value = if (page.intValue == 1) r.data.first else records.value + r.data.first
                lastPage.value = r.data.second
                error.value = null
            }
            is ApiResult.Err -> error.value = r.message
        }
        loading.value = false
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        WebNavbar("消费记录", "书币购买章节的明细", onBack)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val items = records.value
            // Records are grouped under the date part of their time ("2026-12-16 08:00").
            items.indices.forEach { index ->
                val date = items[index].showtime.substringBefore(' ')
                if (index == 0 || items[index - 1].showtime.substringBefore(' ') != date) item { ConsumeRecordDate(date) }
                item { ConsumeRecordItemContent(items, onOpenRecord, palette)(this, index) }
            }
            item { ConsumeRecordStatus(loading, error, request, records, lastPage, page) }
        }
    }
}
