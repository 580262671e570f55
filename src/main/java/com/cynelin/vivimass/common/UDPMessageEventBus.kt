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
    // The callers' other form; the JVM name keeps it apart from the property's getter.
    @JvmName("getCreateMessageObservableK") fun getCreateMessageObservable() = createMessageObservable

    /**
     * Creates a create action event.
     */
    fun postCreateAction(message: String) {
        createMessageEventSubject.onNext(message)
    }

    companion object {
        private var mInstance: UDPMessageEventBus? = null
        @Synchronized
        fun getInstance(): UDPMessageEventBus {
            if (mInstance == null) {
                mInstance = UDPMessageEventBus()
            }
            return mInstance!!
        }
        /** The callers' property form of getInstance(). */
        @get:JvmName("instanceK") val instance: UDPMessageEventBus get() = getInstance()
    }
}
