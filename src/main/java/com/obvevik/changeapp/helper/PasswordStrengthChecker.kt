/*
 * Scores a password and sorts it into four strength levels. Passwords shorter than 8 characters
 * score 0; longer ones get a base of 50 plus points from analyzePasswordString, and
 * passwordStrength maps the total to WEAK, AVERAGE, STRONG or SECURE at 50, 75 and 100. The counts
 * and bonuses live in shared companion objects, reset at the start of each analysis.
 */
package com.obvevik.changeapp.helper

import android.content.Context

import com.obvevik.changeapp.R

import timber.log.Timber

object PasswordStrengthChecker {
    enum class PasswordStrength { WEAK, AVERAGE, STRONG, SECURE }
    private const val PUNCTUATIONS = ".,:;"
    private const val minPasswordLength = 8

    class Num {
        companion object {
            /**
             * Counters are global mutable state, so two analyses running at once would overwrite
             * each other's values.
             */
            var numbers = 0
            var symbols = 0
            var upper = 0
            var lower = 0
            var excess = 0
        }
    }
    class Bonus {
        companion object {
            /**
             * The first three Bonus values are per-character weights and are never reset; combo
             * and the two flat values are reset each run.
             */
            var excess = 3
            var upper = 4
            var symbols = 5
            var combo = 0
            var flatLower = 0
            var flatNumber = 0
        }
    }

    private fun checkPassword(password: String): Int {
        return if (password.length>=minPasswordLength)
            50 + analyzePasswordString(password)
        else
            0
    }

    private fun analyzePasswordString(_password: String): Int {
        // at this point we know the password has at least the minimum number of characters.
        // Points are awarded for extra characters, upper case letters and symbols, plus a combo bonus
        // when numbers and symbols occur together.
        var score = 0
        Num.numbers = 0; Num.symbols = 0; Num.upper = 0; Num.lower = 0
        Bonus.combo = 0; Bonus.flatLower = 0; Bonus.flatNumber = 0
        for (c in _password) {
            if (Character.isDigit(c))
                Num.numbers++
            if (Character.isUpperCase(c))
                Num.upper++
            if (Character.isLowerCase(c))
                Num.lower++
            if (!Character.isLetter(c) && !Character.isDigit(c))
                // Each of the characters in PUNCTUATIONS is also not a letter or digit, so it adds
                // two to the symbol count and ten points.
                Num.symbols++
            if (PUNCTUATIONS.contains(c))
                Num.symbols++

            if (Num.upper>0 && Num.numbers>0 && Num.symbols>0)
                // The combo is rechecked after every character, so it becomes 25 as soon as an
                // upper case letter, a digit and a symbol have all appeared, and never drops back
                // once set.
                Bonus.combo=25
            else if (Num.numbers>0 && Num.symbols>0)
                Bonus.combo=15
        }
        Num.excess=_password.length-minPasswordLength
        if (Num.lower==_password.length)
            // An all-lowercase password loses 15 points.
            Bonus.flatLower -=15

        try{
            // parseInt succeeds only for an optional sign followed by digits that fit in an Int;
            // any other string throws, the exception is logged and the penalty is skipped.
            Integer.parseInt(_password) // if we have all digits, penalize the score tremendously
            Bonus.flatNumber-=35
        } catch (e: Exception) {
            Timber.e(e)
        }
        // Example: "Abcdefg1!" has 1 extra character (3), 1 upper case letter (4), 1 symbol (5)
        // and combo 25, giving 37 plus the base 50, so 87 and STRONG.
        score = score +
                Num.excess*Bonus.excess+
                Num.upper*Bonus.upper+
                Num.symbols*Bonus.symbols+
                Bonus.combo+
                Bonus.flatNumber+
                Bonus.flatLower
        return score
    }

    fun passwordStrength(password: String): PasswordStrength {
        val value = checkPassword(password)

        return when {
            value < 50 -> PasswordStrength.WEAK
            value < 75 -> PasswordStrength.AVERAGE
            value < 100 -> PasswordStrength.STRONG
            value >= 100 -> PasswordStrength.SECURE
            else -> PasswordStrength.WEAK
        }
    }

    fun mapStrengthToText(context: Context, strength: Int): String {
        // Only the integers 1 to 4 have a text; any other value gives an empty string.
        return when(strength) {
            1 -> context.getString(R.string.weak)
            2 -> context.getString(R.string.average)
            3 -> context.getString(R.string.strong)
            4 -> context.getString(R.string.secure)
            else -> ""
        }
    }
}
