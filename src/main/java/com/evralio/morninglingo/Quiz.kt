package com.evralio.morninglingo

/** Four-choice meaning questions. */
object Quiz {
    /** The word's meaning among three other meanings from [pool], shuffled. */
    fun questionFor(word: Word, pool: List<Word>): Question {
        // distinct() and removing the right meaning keep answerIndex unique. With fewer than three
        // other meanings the question has fewer than four choices.
        val decoys = pool.map { it.ko }.distinct().filter { it != word.ko }.shuffled().take(3)
        val choices = (decoys + word.ko).shuffled()
        return Question(word, choices, choices.indexOf(word.ko))
    }

    /** [n] questions over the pool in shuffled order, going round again when n exceeds it. */
    fun build(pool: List<Word>, n: Int): List<Question> {
        // An empty pool throws on the modulo when n > 0. For example, 3 words and n = 5 ask
        // order[0], 1, 2, 0, 1.
        val order = pool.shuffled()
        return List(n) { questionFor(order[it % order.size], pool) }
    }
}
