/*
 * Click handler that forwards two fixed flags, the scope, the repository and shared Boolean?, Int
 * and String? states to toggleSaveAction, usable as a plain () -> Unit.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository

// 点击时把保存的开关和状态交给 toggleSaveAction 处理
class AccountClickAction47(
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val scope: CoroutineScope,
    private val stateA: MutableState<Boolean?>,
    private val stateB: MutableState<Boolean?>,
    private val stateC: MutableState<Boolean?>,
    private val stateD: MutableState<Int>,
    private val repository: AppRepository,
    private val stateE: MutableState<Boolean?>,
    private val stateF: MutableState<String?>,
) : Function0<Unit> {
    /**
     * The flags keep their construction-time values, while toggleSaveAction sees the states'
     * current values.
     */
    override fun invoke() {
        toggleSaveAction(flagA, flagB, scope, stateA, stateB, stateC, stateD, repository, stateE, stateF)
    }
}
