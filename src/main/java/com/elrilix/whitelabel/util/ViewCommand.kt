/*
 * Fixes the Command input type to View and passes workFactory through.
 */
package com.elrilix.whitelabel.util

import android.view.View
import rx.Observable

class ViewCommand<T: Any>(
        workFactory: (View) -> Observable<T>
): Command<View, T>(workFactory)
