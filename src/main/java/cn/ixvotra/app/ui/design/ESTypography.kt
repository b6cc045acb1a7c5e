/*
 * Defines the app's Material 3 type scale, giving each text role a weight, size, line height and
 * an ESColors color; roles not set here keep the Typography defaults. Line height is font size
 * plus 6 sp for sizes of 15 sp and up (28 gives 34) and plus 5 sp below that (14 gives 19).
 */
package cn.ixvotra.app.ui.design

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each style carries its own color, so Text using it takes that color over the surrounding content
 * color unless the caller passes one; labelLarge takes the primary accent rather than a text
 * shade.
 */
val IxvotraTypography = Typography(
  headlineMedium = TextStyle(
    fontWeight = FontWeight.Bold,
    fontSize = 28.sp,
    lineHeight = 34.sp,
    color = ESColors.textPrimary
  ),
  headlineSmall = TextStyle(
    fontWeight = FontWeight.Bold,
    fontSize = 24.sp,
    lineHeight = 30.sp,
    color = ESColors.textPrimary
  ),
  titleLarge = TextStyle(
    fontWeight = FontWeight.Bold,
    fontSize = 22.sp,
    lineHeight = 28.sp,
    color = ESColors.textPrimary
  ),
  titleMedium = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 17.sp,
    lineHeight = 23.sp,
    color = ESColors.textPrimary
  ),
  titleSmall = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 15.sp,
    lineHeight = 21.sp,
    color = ESColors.textPrimary
  ),
  bodyLarge = TextStyle(
    fontWeight = FontWeight.Medium,
    fontSize = 16.sp,
    lineHeight = 22.sp,
    color = ESColors.textPrimary
  ),
  bodyMedium = TextStyle(
    fontWeight = FontWeight.Normal,
    fontSize = 15.sp,
    lineHeight = 21.sp,
    color = ESColors.textSecondary
  ),
  bodySmall = TextStyle(
    fontWeight = FontWeight.Medium,
    fontSize = 12.sp,
    lineHeight = 17.sp,
    color = ESColors.textTertiary
  ),
  labelLarge = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 14.sp,
    lineHeight = 19.sp,
    color = ESColors.primary
  ),
  labelMedium = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 13.sp,
    lineHeight = 18.sp,
    color = ESColors.textSecondary
  ),
)
