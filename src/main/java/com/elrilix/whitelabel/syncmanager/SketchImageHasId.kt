/*
 * Predicate on an Image that is true when its id is non-null.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Image

internal object SketchImageHasId : (Image) -> Boolean {
    override fun invoke(it: Image): Boolean {
        return it.id != null
    }
}
