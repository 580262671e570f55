package com.cynelin.vivimass.common

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class UDPMessageEventBus

/**
 * A basic ctor
 */
private constructor() {

    private val createMessageEventSubject = PublishSubject.create<String>()

    val createMessageObservable: Observable<String>
        get() = createMessageEventSubject

    /**
     * Creates a create action event.
     */
    fun postCreateAction(message: String) {
        createMessageEventSubject.onNext(message)
    }

    companion object {
        private var mInstance: UDPMessageEventBus? = null
        fun getInstance(): UDPMessageEventBus {
            if (mInstance == null) {
                mInstance = UDPMessageEventBus()
            }
            return mInstance!!
        }
    }
}
