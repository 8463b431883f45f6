/*
 * Bundles the bookshelf screen's state holders, repository, coroutine scope, palette and
 * open/changed callbacks into one object. When invoked with a LazyListScope, it passes them all to
 * bookshelfListContent, which builds the list content. It keeps no logic or state of its own, so
 * every call forwards the same captured references.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository
import one.yymh.app.data.ShelfItem
import one.yymh.app.theme.YymhPalette

/**
 * The state holders are held by reference rather than as copied values, so writes made by the list
 * content reach the screen that owns them.
 */
class BookshelfListContent(
    private val loading: MutableState<Boolean>,
    private val mode: MutableIntState,
    private val onOpenNovel: (Int) -> Unit,
    private val onOpenBook: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val onShelfChanged: () -> Unit,
    private val palette: YymhPalette,
    private val error: MutableState<String?>,
    private val reload: MutableIntState,
    private val page: MutableIntState,
    private val lastPage: MutableState<Boolean>,
    private val items: MutableState<List<ShelfItem>>,
    private val isNovel: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        bookshelfListContent(
            loading = loading,
            mode = mode,
            onOpenNovel = onOpenNovel,
            onOpenBook = onOpenBook,
            scope = scope,
            repo = repo,
            onShelfChanged = onShelfChanged,
            palette = palette,
            error = error,
            reload = reload,
            page = page,
            lastPage = lastPage,
            items = items,
            isNovel = isNovel,
            listScope,
        )
    }
}
