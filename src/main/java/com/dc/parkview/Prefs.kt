/*
 * Reads and writes app settings in a private SharedPreferences file. Each getter supplies a
 * default when its key is absent, and setters write asynchronously through apply. Recent searches
 * are stored as one newline-joined string, newest first, capped at six.
 */
package com.dc.parkview

import android.content.Context

object Prefs {
    const val DEFAULT_HOME = "https://m.youtube.com"

    /**
     * Using the application context means any caller's context reaches the same file.
     */
    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("parkview", Context.MODE_PRIVATE)

    fun speedLimit(ctx: Context): Int = sp(ctx).getInt("speed_limit", 8)
    fun setSpeedLimit(ctx: Context, v: Int) = sp(ctx).edit().putInt("speed_limit", v).apply()

    fun adBlock(ctx: Context): Boolean = sp(ctx).getBoolean("ad_block", true)
    fun setAdBlock(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("ad_block", v).apply()

    fun resumeLast(ctx: Context): Boolean = sp(ctx).getBoolean("resume_last", true)
    fun setResumeLast(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("resume_last", v).apply()

    fun simulateDriving(ctx: Context): Boolean = sp(ctx).getBoolean("simulate_driving", false)
    fun setSimulateDriving(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("simulate_driving", v).apply()

    /**
     * The elvis operator covers a stored null so callers always get a non-null URL.
     */
    fun homeUrl(ctx: Context): String = sp(ctx).getString("home_url", DEFAULT_HOME) ?: DEFAULT_HOME

    fun lastUrl(ctx: Context): String? = sp(ctx).getString("last_url", null)
    fun setLastUrl(ctx: Context, v: String) = sp(ctx).edit().putString("last_url", v).apply()

    /**
     * A missing or empty value splits into a single blank item, which the filter drops, giving an
     * empty list.
     */
    fun recentSearches(ctx: Context): List<String> =
        (sp(ctx).getString("recent", "") ?: "").split('\n').filter { it.isNotBlank() }

    fun addRecentSearch(ctx: Context, q: String) {
        // Moves q to the front and drops its older copy; for example, [a,b,c] plus b gives
        // [b,a,c], trimmed to six.
        val list = (listOf(q) + recentSearches(ctx).filter { it != q }).take(6)
        sp(ctx).edit().putString("recent", list.joinToString("\n")).apply()
    }
}
