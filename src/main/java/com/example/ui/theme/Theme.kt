/*
 * Defines eight Material 3 color schemes, one light and one dark for each of four seasons, and
 * applies one of them to composable content. MyApplicationTheme chooses a scheme from the season
 * string and the dark-mode flag. It then passes that scheme and the Typography value to
 * MaterialTheme, which provides them to everything inside content. The schemes are private values
 * created once, so callers select them only through the seasonTheme and darkTheme arguments. Any
 * color role not set in a scheme keeps the default from lightColorScheme or darkColorScheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// --- SPRING SEASON ---
private val SpringLightColorScheme = lightColorScheme(
    primary = Color(0xFF42632B),
    onPrimary = Color.White,
    secondary = Color(0xFF5D4037),
    onSecondary = Color.White,
    tertiary = Color(0xFFF57C00),
    onTertiary = Color.White,
    
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF0A0C08),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0A0C08),
    
    surfaceVariant = Color(0xFFF0F5EB),
    onSurfaceVariant = Color(0xFF42632B)
)

/**
 * Used when darkTheme is true and seasonTheme matches none of the named cases. This makes it the
 * dark fallback for unknown or misspelled season names.
 */
private val SpringDarkColorScheme = darkColorScheme(
    primary = Color(0xFF81C784),
    onPrimary = Color(0xFF002400),
    secondary = Color(0xFF4CAF50),
    onSecondary = Color(0xFF002400),
    tertiary = Color(0xFFA5D6A7),
    onTertiary = Color(0xFF002400),
    
    background = Color(0xFF071107),
    onBackground = Color(0xFFE8F5E9),
    surface = Color(0xFF112211),
    onSurface = Color(0xFFE8F5E9),
    
    surfaceVariant = Color(0xFF173017),
    onSurfaceVariant = Color(0xFF81C784)
)

// --- SUMMER SEASON ---
private val SummerLightColorScheme = lightColorScheme(
    primary = Color(0xFF4E6B32),
    onPrimary = Color.White,
    secondary = Color(0xFF6E4F42),
    onSecondary = Color.White,
    tertiary = Color(0xFFFF6D00),
    onTertiary = Color.White,
    
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF0D0F0C),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0D0F0C),
    
    surfaceVariant = Color(0xFFFFF8EE),
    onSurfaceVariant = Color(0xFF4E6B32)
)

/**
 * Selected only for the exact string "Summer" with darkTheme true. Matching is case-sensitive, so
 * "summer" falls through to Spring.
 */
private val SummerDarkColorScheme = darkColorScheme(
    primary = Color(0xFFFFB74D),
    onPrimary = Color(0xFF3E2723),
    secondary = Color(0xFFFF9800),
    onSecondary = Color(0xFF3E2723),
    tertiary = Color(0xFFFFD54F),
    onTertiary = Color(0xFF3E2723),
    
    background = Color(0xFF140D04),
    onBackground = Color(0xFFFFF3E0),
    surface = Color(0xFF241505),
    onSurface = Color(0xFFFFF3E0),
    
    surfaceVariant = Color(0xFF321E0B),
    onSurfaceVariant = Color(0xFFFFB74D)
)

// --- AUTUMN SEASON ---
private val AutumnLightColorScheme = lightColorScheme(
    primary = Color(0xFF3D5320),
    onPrimary = Color.White,
    secondary = Color(0xFF5D4037),
    onSecondary = Color.White,
    tertiary = Color(0xFFD84315),
    onTertiary = Color.White,
    
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF0E0F0D),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0E0F0D),
    
    surfaceVariant = Color(0xFFF3F5F0),
    onSurfaceVariant = Color(0xFF3D5320)
)

/**
 * In every scheme, onSurfaceVariant equals primary, so content drawn on surfaceVariant areas uses
 * the season's primary accent.
 */
private val AutumnDarkColorScheme = darkColorScheme(
    primary = Color(0xFFA1887F),
    onPrimary = Color(0xFF261005),
    secondary = Color(0xFF8D6E63),
    onSecondary = Color(0xFF261005),
    tertiary = Color(0xFFBCAAA4),
    onTertiary = Color(0xFF261005),
    
    background = Color(0xFF0F0A09),
    onBackground = Color(0xFFF5EBE6),
    surface = Color(0xFF1D1411),
    onSurface = Color(0xFFF5EBE6),
    
    surfaceVariant = Color(0xFF2D1E18),
    onSurfaceVariant = Color(0xFFA1887F)
)

// --- WINTER SEASON ---
private val WinterLightColorScheme = lightColorScheme(
    primary = Color(0xFF384F25),
    onPrimary = Color.White,
    secondary = Color(0xFF5C4033),
    onSecondary = Color.White,
    tertiary = Color(0xFFE65100),
    onTertiary = Color.White,
    
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF0C0E0A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0C0E0A),
    
    surfaceVariant = Color(0xFFF4F6F2),
    onSurfaceVariant = Color(0xFF384F25)
)

/**
 * When editing a palette, keep each on-color readable against its paired role, because
 * MaterialTheme hands these pairs to components as-is.
 */
private val WinterDarkColorScheme = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF002244),
    secondary = Color(0xFF42A5F5),
    onSecondary = Color(0xFF002244),
    tertiary = Color(0xFF80DEEA),
    onTertiary = Color(0xFF002244),
    
    background = Color(0xFF080F16),
    onBackground = Color(0xFFE3F2FD),
    surface = Color(0xFF0F1B2A),
    onSurface = Color(0xFFE3F2FD),
    
    surfaceVariant = Color(0xFF1E2E42),
    onSurfaceVariant = Color(0xFF90CAF9)
)

/**
 * darkTheme defaults to the system setting read during composition, so it follows system changes
 * on recomposition. seasonTheme defaults to "Spring".
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    seasonTheme: String = "Spring",
    content: @Composable () -> Unit
) {
    // Picks the scheme by season first, then by darkTheme. For example, "Winter" with false gives
    // WinterLightColorScheme. "Fall" with true matches no case and gives SpringDarkColorScheme.
    val colorScheme = when (seasonTheme) {
        "Summer" -> if (darkTheme) SummerDarkColorScheme else SummerLightColorScheme
        "Winter" -> if (darkTheme) WinterDarkColorScheme else WinterLightColorScheme
        "Autumn" -> if (darkTheme) AutumnDarkColorScheme else AutumnLightColorScheme
        else -> if (darkTheme) SpringDarkColorScheme else SpringLightColorScheme
    }

    // Content reads these values through MaterialTheme.colorScheme and MaterialTheme.typography. A
    // nested MyApplicationTheme call overrides them only for its own subtree.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
