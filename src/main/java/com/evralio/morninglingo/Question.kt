package com.evralio.morninglingo

/** A four-choice question: [choices] holds the meanings, [answerIndex] the right one. */
data class Question(val word: Word, val choices: List<String>, val answerIndex: Int)
