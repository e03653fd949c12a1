/*
 * Replacement for pluralize (com.cesarferreira:pluralize, a Kotlin String extension), which is not on Maven
 * Central, the only Java registry this build reaches. Written from the app's callers, which singularize the configured
 * display names of its sections (e.g. "Projects", "Jobs", "Job Sites"): a small English singularizer,
 * not the library's full rule set.
 */
package com.cesarferreira.pluralize

/**
 * The singular of this English noun, or noun phrase (only its last word changes), keeping the
 * word's case ("Projects" -> "Project", "JOB SITES" -> "JOB SITE", "Companies" -> "Company").
 * Words that are already singular or have no singular form come back unchanged.
 */
fun String.singularize(): String {
    val start = lastIndexOfAny(charArrayOf(' ', '-', '_')) + 1
    val word = substring(start)
    if (word.isEmpty()) return this
    return substring(0, start) + matchCase(singularWord(word.lowercase()), word)
}

private val uncountable = setOf(
    "equipment", "information", "news", "series", "species", "data", "staff", "personnel", "safety", "training"
)

private val irregular = mapOf(
    "people" to "person", "men" to "man", "women" to "woman", "children" to "child",
    "criteria" to "criterion", "analyses" to "analysis", "leaves" to "leaf", "lives" to "life",
    "shelves" to "shelf", "movies" to "movie", "cookies" to "cookie"
)

/** Ordered suffix rules: the first ending that matches (with something before it) is replaced. */
private val rules = listOf(
    "ies" to "y",   // companies, activities
    "sses" to "ss", // classes, addresses
    "shes" to "sh", // crashes
    "ches" to "ch", // batches, searches
    "xes" to "x",   // boxes, taxes
    "ss" to "ss",   // process: already singular
    "us" to "us",   // status, bonus
    "is" to "is",   // analysis, axis
    "s" to ""       // projects, jobs, sites, forms
)

private fun singularWord(word: String): String {
    if (word in uncountable) return word
    irregular[word]?.let { return it }
    for ((plural, singular) in rules) {
        if (word.endsWith(plural) && word.length > plural.length) {
            return word.dropLast(plural.length) + singular
        }
    }
    return word
}

/** Gives [result] the case pattern of [original]: all upper, capitalized, or as is. */
private fun matchCase(result: String, original: String): String = when {
    original.length > 1 && original == original.uppercase() -> result.uppercase()
    original.first().isUpperCase() -> result.replaceFirstChar { it.uppercaseChar() }
    else -> result
}
