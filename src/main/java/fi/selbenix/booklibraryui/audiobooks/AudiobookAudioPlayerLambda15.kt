/*
 * Wraps a Kotlin Function1 as an RxJava Function so it can be used in Rx operators. apply hands
 * both the input and the wrapped function to an AudiobookAudioPlayer function.
 */
package fi.selbenix.booklibraryui.audiobooks

import io.reactivex.functions.Function

class AudiobookAudioPlayerLambda15 : Function<Any, Any> {
    val function: Function1<Any, Any>

    constructor(function: Function1<Any, Any>) {
        this.function = function
    }

    public override fun apply(p1: Any): Any {
        return AudiobookAudioPlayer.lambdaQZ_u_vJmqINYVPUUkyAnzZyyWXo(p1, this.function)
    }
}
