/*
 * Holds an update's version code and name, APK URL and changelog text.
 */
package com.example.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changeLog: String
)
