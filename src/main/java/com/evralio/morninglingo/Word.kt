/*
 * Holds a word's en and ko forms, tagged "core" unless given.
 */
package com.evralio.morninglingo

data class Word(val en: String, val ko: String, val tag: String = "core")
