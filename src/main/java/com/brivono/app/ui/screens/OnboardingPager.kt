/*
 * Animates a pager forward by one page from its current page.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun advanceToNextPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
