/*
 * Binds a click to the repository: the captured values go unchanged to selectTheme on
 * every invoke.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository
import one.yymh.app.theme.YymhPalette

// 点击时把保存的状态交给 selectTheme 处理
class ThemeTileClickAction(
    private val onResult: (String) -> Unit,
    private val palette: YymhPalette,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val message: MutableState<String?>,
) : Function0<Unit> {
    /**
     * As a Function0<Unit>, this can be passed directly as an onClick handler.
     */
    override fun invoke() {
        selectTheme(onResult, palette, scope, repository, message)
    }
}
