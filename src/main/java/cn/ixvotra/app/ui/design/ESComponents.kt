/*
 * Provides reusable Compose building blocks for the app's screens: cards, page headers, buttons,
 * search and form fields, a segmented selector, status pills, metric tiles, empty states and file
 * rows, all styled from the shared ESColors, ESRadius, ESSpacing and ESIcons tokens. None of the
 * composables holds its own state; callers pass current values in and get changes back through
 * callbacks such as onValueChange, onSelect, onClear or onClick. Several pieces are built from
 * others: ESFormRow wraps ESFormTextField, ESEmptyState sits inside ESSectionCard, and
 * ESPageHeader uses ESCircleIconButton. The three button composables apply esMinimumTouchTarget
 * and show a disabled state with a surfaceMuted background and textTertiary content.
 */
package cn.ixvotra.app.ui.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * defaultMinSize only raises a size that would otherwise come out smaller, so a capsule whose text
 * and padding measure 36 dp tall is laid out at 44 dp, while a larger element keeps its own size.
 */
fun Modifier.esMinimumTouchTarget(): Modifier =
    defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)

/**
 * Full-width, bordered container that stacks an optional heading and the caller's content with md
 * spacing between them inside lg padding.
 */
@Composable
fun ESSectionCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both elevations are zero, so the 1 dp stroke border alone separates the card from the page.
    // fillMaxWidth is chained after the caller's modifier, so the card always spans the available
    // width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(ESRadius.card),
        color = ESColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, ESColors.stroke),
    ) {
        Column(
            modifier = Modifier.padding(ESSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ESSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null title emits nothing. spacedBy only adds gaps between children, so the content
            // then starts right at the top padding.
            title?.let {
                Text(
                    text = it,
                    color = ESColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            content()
        }
    }
}

/**
 * A single header row: a back slot, a weighted title, and an actions slot.
 */
@Composable
fun ESPageHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onBack, a 44 dp spacer holds the place of the back button, so the title starts
        // at the same x position on every page.
        if (onBack != null) {
            ESCircleIconButton(icon = ESIcons.back, contentDescription = "返回", onClick = onBack)
        } else {
            Spacer(Modifier.size(44.dp))
        }
        // weight(1f) gives the title all the width left after the two side slots; a long title is
        // cut to one line with an ellipsis instead of pushing the actions off screen.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = ESColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Unlike the fixed spacer, the actions row is as wide as its contents, so several actions
        // make the title area narrower.
        if (actions != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        } else {
            Spacer(Modifier.size(44.dp))
        }
    }
}

@Composable
fun ESCircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = ESColors.textPrimary,
    background: Color = ESColors.surface,
    onClick: () -> Unit,
) {
    // The order matters: clip comes before background so the fill and the click ripple stay
    // circular, and clickable is applied after clip so the tappable shape is the circle.
    Box(
        modifier = modifier
            .size(44.dp)
            .esMinimumTouchTarget()
            .clip(CircleShape)
            .background(if (enabled) background else ESColors.surfaceMuted)
            .border(1.dp, ESColors.stroke, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the tint parameter is ignored and the icon is drawn in textTertiary,
        // matching the muted background chosen above.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) tint else ESColors.textTertiary,
        )
    }
}

@Composable
fun ESSearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "搜索模块或文件名...",
    onClear: (() -> Unit)? = null,
) {
    // Padding is applied last, so the 12 dp and 10 dp insets sit inside the drawn border and the
    // rounded background.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(ESRadius.field))
            .background(ESColors.surface)
            .border(1.dp, ESColors.stroke, RoundedCornerShape(ESRadius.field))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = ESIcons.search,
            contentDescription = "搜索",
            modifier = Modifier.size(22.dp),
            tint = ESColors.textSecondary,
        )
        // weight(1f) lets the field take the space between the search icon and the optional clear
        // icon.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            readOnly = false,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = ESColors.textPrimary),
            singleLine = true,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // isBlank means a value of only spaces still shows the placeholder behind the
                    // spaces. inner() is drawn after it, so the typed text and cursor appear on
                    // top.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = ESColors.textSecondary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    inner()
                }
            },
        )
        // The clear icon shows only when there is non-blank text and the caller supplied onClear;
        // the field itself is not changed here, so onClear has to reset value through the caller's
        // state.
        if (value.isNotBlank() && onClear != null) {
            Icon(
                imageVector = ESIcons.close,
                contentDescription = "清空",
                modifier = Modifier
                    .size(22.dp)
                    .clickable(onClick = onClear),
                tint = ESColors.textTertiary,
            )
        }
    }
}

/**
 * Selection is decided by ==, so T needs meaningful equality. If an item appears twice, both
 * copies are highlighted together, and an empty items list renders only the bordered pill.
 */
@Composable
fun <T> ESSegmentedControl(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(ESColors.surface)
            .border(1.dp, ESColors.stroke, CircleShape)
            .padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each segment gets an equal weight. Example: a 300 dp row minus 10 dp of padding leaves
        // 290 dp; two 4 dp gaps for three items leave 282 dp, so each segment is 94 dp wide.
        items.forEach { item ->
            val isSelected = item == selected
            // The selected segment inverts the colors, with a textPrimary fill and surface-colored
            // text, while the other segments stay transparent over the bar's background.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) ESColors.textPrimary else Color.Transparent)
                    .clickable { onSelect(item) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label(item),
                    color = if (isSelected) ESColors.surface else ESColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A 28 dp icon centred in a 42 dp rounded box. contentDescription is null, so accessibility
 * services treat the icon as decorative.
 */
@Composable
fun ESModuleIcon(
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    showBackground: Boolean = false,
) {
    // With showBackground, the box is filled with the same tint at 12% alpha, so the fill always
    // matches the icon color.
    Box(
        modifier = modifier
            .size(42.dp)
            .clip(RoundedCornerShape(ESRadius.iconBox))
            .background(if (showBackground) tint.copy(alpha = 0.12f) else Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = tint,
        )
    }
}


/**
 * Small rounded label whose text and fill colors come from the tone.
 */
@Composable
fun ESStatusPill(
    text: String,
    tone: ESPillTone = ESPillTone.Neutral,
    modifier: Modifier = Modifier,
) {
    // Each branch yields a (content, container) pair that is destructured here. The when is an
    // expression with no else branch, so it must cover every ESPillTone, and adding a tone
    // requires a new branch.
    val (content, container) = when (tone) {
        ESPillTone.Blue -> ESColors.primary to ESColors.primarySoft
        ESPillTone.Green -> ESColors.success to ESColors.successSoft
        ESPillTone.Red -> ESColors.danger to ESColors.dangerSoft
        ESPillTone.Orange -> ESColors.warning to ESColors.warningSoft
        ESPillTone.Neutral -> ESColors.textSecondary to ESColors.surfaceMuted
    }
    // Padding follows background, so the container color extends under the 10 dp by 5 dp padding
    // and the pill grows with its text.
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(container)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = content,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun ESFormPanel(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = ESColors.primary,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The whole panel is clipped to the panel radius, so children that paint backgrounds at its
    // edges take on the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ESRadius.panel)),
        verticalArrangement = Arrangement.spacedBy(ESSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Titles carrying the input prefix are not shown as a heading.
        if (!title.startsWith("输入 ·")) {
            Text(
                text = title,
                color = ESColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        content()
    }
}

/**
 * Bordered single- or multi-line input. Display options are passed through to BasicTextField, and
 * the value stays with the caller.
 */
@Composable
fun ESFormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    minHeight: Dp = 48.dp,
    enabled: Boolean = true,
    textAlign: TextAlign = TextAlign.Start,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // visualTransformation changes only what is drawn; onValueChange still receives the raw text.
    // When disabled, the field cannot be edited and its text turns textTertiary, but the
    // background and border stay the same.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(ESRadius.field))
            .background(ESColors.surface)
            .border(1.dp, ESColors.stroke, RoundedCornerShape(ESRadius.field))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            color = if (enabled) ESColors.textPrimary else ESColors.textTertiary,
            textAlign = textAlign,
        ),
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The default empty placeholder shows nothing, so callers that want a hint must
                // pass one.
                if (value.isBlank() && placeholder.isNotBlank()) {
                    Text(
                        text = placeholder,
                        color = ESColors.textTertiary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                inner()
            }
        },
    )
}

/**
 * Label and field side by side. The fixed labelWidth keeps the fields of stacked rows aligned at
 * the same x position.
 */
@Composable
fun ESFormRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    labelWidth: Dp = 76.dp,
    enabled: Boolean = true,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Labels longer than labelWidth are cut to one line with an ellipsis, never wrapped.
        Text(
            text = label,
            modifier = Modifier.width(labelWidth),
            color = ESColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only placeholder and enabled are passed on, so a row's field always uses the
        // single-line, start-aligned defaults.
        ESFormTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = placeholder,
            enabled = enabled,
        )
    }
}

@Composable
fun ESPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole pill, padding included, responds to taps. The
    // minimum height of 46 dp is already larger than the 44 dp touch minimum.
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .esMinimumTouchTarget()
            .clip(CircleShape)
            .background(if (enabled) ESColors.primary else ESColors.surfaceMuted)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 8 dp spacer are added together, so a text-only button has no leading
        // gap.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (enabled) ESColors.surface else ESColors.textTertiary,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            color = if (enabled) ESColors.surface else ESColors.textTertiary,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

@Composable
fun ESCapsuleButton(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Same structure as ESPrimaryButton but with a soft primary fill, primary content and tighter
    // padding, so it suits secondary actions.
    Row(
        modifier = modifier
            .esMinimumTouchTarget()
            .clip(CircleShape)
            .background(if (enabled) ESColors.primarySoft else ESColors.surfaceMuted)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (enabled) ESColors.primary else ESColors.textTertiary,
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = text,
            color = if (enabled) ESColors.primary else ESColors.textTertiary,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/**
 * Declared on RowScope so it can apply weight(1f); tiles placed in one Row share its width
 * equally, and the function can only be called inside a Row.
 */
@Composable
fun RowScope.ESMetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // Long labels or values are limited to one line and are clipped without an ellipsis.
    Column(
        modifier = modifier
            .weight(1f)
            .clip(RoundedCornerShape(ESRadius.card))
            .background(ESColors.surfaceMuted)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = ESColors.textSecondary,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
        Text(
            text = value,
            color = ESColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
        )
    }
}

@Composable
fun ESIcon(
    icon: ImageVector,
    contentDescription: String?,
    tint: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The size is applied after the caller's modifier, so the explicit size parameter decides the
    // icon's dimensions.
    Icon(imageVector = icon, contentDescription = contentDescription, modifier = modifier.size(size), tint = tint)
}

/** A centred card with a title and a secondary line, for empty lists. */
@Composable
fun ESEmptyState(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    // No title is passed, so the card's heading is skipped and only the centred text block is
    // shown.
    ESSectionCard(modifier = modifier) {
        Column(Modifier.fillMaxWidth().padding(vertical = ESSpacing.lg), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = title, color = ESColors.textPrimary, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(ESSpacing.xs))
            Text(text = description, color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}

/** One file row: name over "type · size · date". */
@Composable
fun ESFileListItem(
    name: String,
    type: String,
    size: String,
    date: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(ESRadius.panel))
            .background(ESColors.surface)
            .padding(horizontal = ESSpacing.md, vertical = ESSpacing.sm),
    ) {
        Text(text = name, color = ESColors.textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank parts are dropped before joining, so missing fields leave no stray separators:
        // type "PDF", a blank size and date "d" give "PDF · d".
        Text(text = listOf(type, size, date).filter { it.isNotBlank() }.joinToString(" · "), color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}
