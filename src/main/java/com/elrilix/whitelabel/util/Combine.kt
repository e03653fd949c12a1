package com.elrilix.whitelabel.util

import com.elrilix.whitelabel.model.Quaternion
import com.elrilix.whitelabel.model.Sixternion
import rx.functions.Func2
import rx.functions.Func3
import rx.functions.Func4
import rx.functions.Func6

/*
 * Combiners for Observable.combineLatest/zip: each turns the latest values of its sources into one
 * tuple, or keeps only one of them when the other sources merely act as triggers.
 */

class CombinePair<A, B> : Func2<A, B, Pair<A, B>> {
    override fun call(first: A, second: B): Pair<A, B> = Pair(first, second)
}

class CombineTriple<A, B, C> : Func3<A, B, C, Triple<A, B, C>> {
    override fun call(first: A, second: B, third: C): Triple<A, B, C> = Triple(first, second, third)
}

class CombineQuaternion<A, B, C, D> : Func4<A, B, C, D, Quaternion<A, B, C, D>> {
    override fun call(first: A, second: B, third: C, fourth: D): Quaternion<A, B, C, D> =
            Quaternion(first, second, third, fourth)
}

class CombineSix<A, B, C, D, E, F> : Func6<A, B, C, D, E, F, Sixternion<A, B, C, D, E, F>> {
    override fun call(first: A, second: B, third: C, fourth: D, fifth: E, sixth: F): Sixternion<A, B, C, D, E, F> =
            Sixternion(first, second, third, fourth, fifth, sixth)
}

/**
 * Pairs the first two values; the third source only triggers a new emission.
 */
class CombinePair3<A, B, C> : Func3<A, B, C, Pair<A, B>> {
    /**
     * The third value is dropped.
     */
    override fun call(first: A, second: B, third: C): Pair<A, B> = Pair(first, second)
}

/**
 * Emits null on every change of any of the three sources; used purely as a trigger.
 */
class CombineNull3<A, B, C> : Func3<A, B, C, Any?> {
    /**
     * The values are ignored. Only the fact of an emission matters.
     */
    override fun call(first: A, second: B, third: C): Any? = null
}

/**
 * The second source only triggers the emission.
 */
class CombineTakeFirst<A, B> : Func2<A, B, A> {
    override fun call(first: A, second: B): A = first
}

/**
 * The first source only triggers the emission.
 */
class CombineTakeSecond<A, B> : Func2<A, B, B> {
    override fun call(first: A, second: B): B = second
}

/**
 * The second and third sources only trigger the emission.
 */
class CombineTakeFirst3<A, B, C> : Func3<A, B, C, A> {
    override fun call(first: A, second: B, third: C): A = first
}

/**
 * The first and second sources only trigger the emission.
 */
class CombineTakeThird3<A, B, C> : Func3<A, B, C, C> {
    override fun call(first: A, second: B, third: C): C = third
}
