/*
 * Pairs a sketch with its image so both travel as one value.
 */
package com.elrilix.whitelabel.model

data class SketchImage(val sketch: Sketch, val image: Image)
