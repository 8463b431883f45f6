/*
 * Places the invite-history card as one item of a lazy list by wrapping InviteListCardContent in
 * FeatureCard. All nine constructor values are forwarded unchanged and in the same order, so the
 * two classes must keep matching parameter lists.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import one.yymh.app.data.InviteRecordItem
import one.yymh.app.theme.YymhPalette

internal class InviteListItemContent(
    private val currentPage: Int,
    private val pageSize: Int,
    private val pageCount: Int,
    private val invitesLoading: MutableState<Boolean>,
    private val inviteError: MutableState<String?>,
    private val inviteRequest: MutableIntState,
    private val invites: MutableState<List<InviteRecordItem>>,
    private val palette: YymhPalette,
    private val invitePage: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FeatureCard {
            // The qualified this selects this class's fields, and the trailing (this) passes
            // FeatureCard's content receiver, which must be a ColumnScope for the call to compile.
            InviteListCardContent(
                this@InviteListItemContent.currentPage,
                this@InviteListItemContent.pageSize,
                this@InviteListItemContent.pageCount,
                this@InviteListItemContent.invitesLoading,
                this@InviteListItemContent.inviteError,
                this@InviteListItemContent.inviteRequest,
                this@InviteListItemContent.invites,
                this@InviteListItemContent.palette,
                this@InviteListItemContent.invitePage
            )(this)
        }
    }
}
