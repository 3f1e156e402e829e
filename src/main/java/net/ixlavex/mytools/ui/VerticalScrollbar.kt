/*
 * Draws a scrollbar overlay for a LazyListState and lets the user drag it to move the list. Each
 * recomposition reads the list's layout info and estimates how many items fit in the viewport.
 * From that it derives the thumb height and the thumb offset along the measured track height. The
 * drag handler runs in a long-lived pointer coroutine, so it reads the latest derived values
 * through rememberUpdatedState. It writes dragging and dragFraction back into state, so the thumb
 * follows the finger while scrollToItem calls move the list.
 */
package net.ixlavex.mytools.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val MIN_THUMB_HEIGHT = 48.dp

/**
 * Vertical scrollbar for a lazy list, drawn at the right edge of a 28dp wide box.
 * Faint and thin while idle, brighter and wider while scrolling or dragging; dragging the thumb jumps the list.
 *
 * The total content height is estimated as the average visible item height times the item count.
 */
@Composable
fun VerticalScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Track height in pixels, set by onSizeChanged; it stays 0 until the first layout, and the
    // scrollbar is hidden until then.
    var trackPx by remember { mutableFloatStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    // Thumb position as a 0 to 1 fraction while a drag is active; it is only read when dragging is
    // true.
    var dragFraction by remember { mutableFloatStateOf(0f) }

    val layoutInfo = state.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    val totalItems = layoutInfo.totalItemsCount
    val canScroll = state.canScrollForward || state.canScrollBackward

    // Visible sizes 100, 120 and 80 give an average of 100; with no visible items, 1 is used so
    // the later division stays defined.
    val avgSize = if (visibleItems.isEmpty()) 1f else visibleItems.sumOf { it.size }.toFloat() / visibleItems.size
    val viewportHeight = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).toFloat()
    val visibleCount = if (avgSize > 0f) viewportHeight / avgSize else 1f
    val totalF = totalItems.toFloat()
    // With a 600px viewport, 6 items fit, and 50 items give a range of 44; the floor of 1 keeps
    // the scroll and drag divisions positive when nearly everything fits.
    val rangeF = (totalF - visibleCount).coerceAtLeast(1f)

    val minThumbPx = with(density) { MIN_THUMB_HEIGHT.toPx() }
    // A 1200px track in that example gives 1200 * 6 / 50 = 144px; the upper bound is raised to the
    // minimum height so coerceIn never gets an empty range on a very short track.
    val thumbPx = if (totalItems <= 0) minThumbPx else (trackPx * visibleCount / totalF).coerceIn(minThumbPx, trackPx.coerceAtLeast(minThumbPx))
    // 1200 - 144 = 1056px of travel; the floor of 1 avoids dividing by zero in the drag fraction.
    val maxThumbOffsetPx = (trackPx - thumbPx).coerceAtLeast(1f)

    val first = visibleItems.firstOrNull()
    // Index 22 scrolled 50px into a 100px item gives 22.5 / 44, about 0.51, which puts the thumb
    // about 540px down.
    val scrollFraction = if (first != null) {
        ((state.firstVisibleItemIndex + state.firstVisibleItemScrollOffset.toFloat() / first.size.coerceAtLeast(1)) / rangeF).coerceIn(0f, 1f)
    } else 0f
    // While dragging, the thumb follows the finger's fraction instead of the size estimate, so it
    // does not jitter as item sizes change.
    val thumbOffsetPx = if (dragging) dragFraction * maxThumbOffsetPx else scrollFraction * maxThumbOffsetPx

    val active = dragging || state.isScrollInProgress
    val alpha by animateFloatAsState(targetValue = if (active) 1f else 0.4f, label = "scrollbarAlpha")
    val widthDp by animateFloatAsState(targetValue = if (active) 6f else 3f, label = "scrollbarWidth")

    // pointerInput(Unit) never restarts, so its lambdas would keep the first composition's values;
    // these holders let them read the latest ones.
    val currentThumbOffsetPx by rememberUpdatedState(thumbOffsetPx)
    val currentRangeF by rememberUpdatedState(rangeF)
    val currentAvgSize by rememberUpdatedState(avgSize)
    val currentTotalItems by rememberUpdatedState(totalItems)
    val currentMaxThumbOffsetPx by rememberUpdatedState(maxThumbOffsetPx)

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(28.dp)
            .onSizeChanged { trackPx = it.height.toFloat() }
    ) {
        // The scrollbar stays hidden when nothing can scroll, when the track is not measured yet,
        // or when the list is empty.
        if (!canScroll || trackPx <= 0f || totalItems <= 0) return@Box

        // Track
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .fillMaxHeight()
                .width(widthDp.dp)
                .alpha(alpha * 0.5f)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.25f), RoundedCornerShape(50))
        )
        // Thumb touch area: full box width, right aligned, draggable
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset { IntOffset(0, thumbOffsetPx.toInt()) }
                .width(28.dp)
                .height(with(density) { thumbPx.toDp() })
                .pointerInput(Unit) {
                    // This is where inside the thumb the finger landed, so the drag keeps that
                    // point under the finger instead of snapping the thumb's top to it.
                    var dragOffsetInThumb = 0f
                    // change.position is relative to the offset thumb, so adding the current
                    // offset and subtracting the grab point gives the thumb's top in track pixels.
                    detectVerticalDragGestures(
                        onDragStart = { offset ->
                            dragOffsetInThumb = offset.y
                            dragFraction = (currentThumbOffsetPx / currentMaxThumbOffsetPx).coerceIn(0f, 1f)
                            dragging = true
                        },
                        onDragEnd = { dragging = false },
                        onDragCancel = { dragging = false },
                        onVerticalDrag = { change, _ ->
                            change.consume()
                            val fraction = ((change.position.y + currentThumbOffsetPx - dragOffsetInThumb) / currentMaxThumbOffsetPx).coerceIn(0f, 1f)
                            dragFraction = fraction
                            val target = fraction * currentRangeF
                            val targetIndex = target.toInt().coerceIn(0, (currentTotalItems - 1).coerceAtLeast(0))
                            scope.launch {
                                // A fraction of 0.5 gives target 22.0, so index 22 with offset 0;
                                // the fractional part becomes a pixel offset based on the average
                                // item size.
                                val offsetInItem = ((target - targetIndex) * currentAvgSize).toInt().coerceAtLeast(0)
                                // scrollToItem suspends, so each drag event launches its own
                                // coroutine in the composition's scope.
                                state.scrollToItem(targetIndex, offsetInItem)
                            }
                        }
                    )
                },
            contentAlignment = Alignment.CenterEnd
        ) {
            // Visible thumb bar
            Box(
                Modifier
                    .fillMaxHeight()
                    .width(widthDp.dp)
                    .alpha(alpha)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.6f), RoundedCornerShape(50))
            )
        }
    }
}
