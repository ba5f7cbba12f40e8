/*
 * Names seven kinds of dashboard tile, with no behavior attached.
 */
package com.example

enum class DashboardTileType {
    DASHBOARD,
    EPHEMERIS,
    MOON_PHASE,
    WEATHER,
    TIPS,
    CALENDAR,
    SETTINGS
}
