/*
 * Builds the description card inside a lazy list: a title, the description text limited to three
 * lines while collapsed, and an expand/collapse button shown only when the collapsed text
 * overflows. Two MutableState flags from the caller drive the card: the text's layout callback
 * writes the overflow flag, and the button flips the expanded flag. Each write triggers
 * recomposition. The top-level helpers read and write both flags.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.WorkDetail
import one.yymh.app.theme.YymhPalette

/**
 * 简介区域项。
 */
internal class DescriptionItem(private val detail: WorkDetail, private val descriptionExpanded: MutableState<Boolean>, private val descriptionOverflows: MutableState<Boolean>, private val palette: YymhPalette) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Padding before the clip insets the card from the list edges, and padding after the
        // background spaces the content inside the white rounded area.
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "简介",
                color = Color(4280164392L),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // A blank description is replaced by a placeholder string.
            Text(
                text = detail.desc.ifBlank { "暂无简介" },
                color = Color(4283127139L),
                fontSize = 13.sp,
                lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (isDescriptionExpanded(descriptionExpanded)) Int.MAX_VALUE else 3,
                onTextLayout = { textLayoutResult ->
                    // 仅在收起状态下记录简介是否被截断
                    if (!isDescriptionExpanded(descriptionExpanded)) {
                        // While expanded, maxLines is unlimited and hasVisualOverflow would be
                        // false, which would hide the button and leave no way to collapse;
                        // skipping the write keeps the flag true.
                        setDescriptionOverflows(
                            descriptionOverflows,
                            textLayoutResult.hasVisualOverflow
                        )
                    }
                }
            )
            // The button appears only after a collapsed layout has reported overflow, so a
            // description that fits within three lines gets no button.
            if (isDescriptionOverflowing(descriptionOverflows)) {
                TextButton(
                    onClick = {
                        setDescriptionExpanded(
                            descriptionExpanded,
                            !isDescriptionExpanded(descriptionExpanded)
                        )
                    }
                ) {
                    ExpandToggleLabel(palette, descriptionExpanded)(this)
                }
            }
        }
    }
}

/**
 * Reading the value inside a composable subscribes that composable to later changes of the flag.
 */
internal fun isDescriptionExpanded(state: MutableState<Boolean>): Boolean =
    state.value

internal fun setDescriptionExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isDescriptionOverflowing(state: MutableState<Boolean>): Boolean =
    state.value

internal fun setDescriptionOverflows(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
