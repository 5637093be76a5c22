/*
 * One Function1 shared by two callers and chosen by classId. Id 0 treats target as an
 * AudiobookAudioPlayer and the input as an Exception. Any other id treats them as a
 * LibraryFilterController and a List.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.controllers.LibraryFilterController

class AudiobookAudioPlayerLambda73 : Function1<Any, Any> {
    val classId: Int

    val target: Any

    constructor(classId: Int, target: Any) {
        this.classId = classId
        this.target = target
    }

    public override operator fun invoke(p1: Any): Any {
        // The target and input casts must match the id given at construction. For example, id 0
        // built with a LibraryFilterController target throws ClassCastException on the first call.
        return when (classId) {
            0 -> AudiobookAudioPlayer.lambda_93cRHcGVYQivMEPqtCSR_77UdZY(
                this.target as AudiobookAudioPlayer,
                p1 as Exception
            )

            else -> LibraryFilterController.lambdaAMZM_3mHcMF7fkykn2mqyQevjPg(
                this.target as LibraryFilterController,
                p1 as List<*>
            )
        }
    }
}
