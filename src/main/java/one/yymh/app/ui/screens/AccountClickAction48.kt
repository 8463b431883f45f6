/*
 * Click handler that carries the scope, the repository, a completion callback and twelve state
 * holders of mixed types, and passes them all to repositoryStateAction.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository

// 点击时把保存的状态交给 repositoryStateAction 处理
class AccountClickAction48(
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val onDone: () -> Unit,
    private val stateA: MutableState<Boolean?>,
    private val stateB: MutableState<Boolean?>,
    private val stateC: MutableState<Boolean?>,
    private val stateD: MutableState<Int>,
    private val stateE: MutableState<Long?>,
    private val stateF: MutableState<Boolean?>,
    private val stateG: MutableState<Boolean?>,
    private val stateH: MutableState<Boolean?>,
    private val stateI: MutableState<Float?>,
    private val stateJ: MutableState<Float?>,
    private val stateK: MutableState<String?>,
    private val stateL: MutableState<Boolean?>,
) : Function0<Unit> {
    override fun invoke() {
        // Neighbouring parameters share types, for example stateA to stateC are all
        // MutableState<Boolean?>. Swapping two of them still compiles, so only the call order ties
        // each state to its role.
        repositoryStateAction(
            scope, repository, onDone, stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH,
            stateI, stateJ, stateK, stateL,
        )
    }
}
