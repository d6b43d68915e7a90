/*
 * Keeps one referral code in the private "referral" preferences. apply() writes asynchronously,
 * and a missing code reads as an empty string.
 */
package com.jaldanex.albania

import android.content.Context

fun String.normalizeReferralCode(): String = trim().uppercase()

private fun referralPrefs(context: Context) = context.getSharedPreferences("referral", Context.MODE_PRIVATE)

fun saveReferralCode(context: Context, code: String) {
    referralPrefs(context).edit().putString("code", code).apply()
}

fun currentReferralCode(context: Context): String = referralPrefs(context).getString("code", "").orEmpty()
