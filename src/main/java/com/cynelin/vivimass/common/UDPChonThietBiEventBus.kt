/*
 * Lazily created singleton that relays chosen Wi-Fi devices: postCreateAction pushes into a
 * PublishSubject exposed by getCreateChonThietBiObservable, so subscribers get only devices posted
 * after they subscribe.
 */
package com.cynelin.vivimass.common

import com.cynelin.vivimass.dialog.DialogChonThietBiWifi
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class UDPChonThietBiEventBus private constructor() {
    companion object {

        private var mInstance: UDPChonThietBiEventBus? = null

        val instance: UDPChonThietBiEventBus
            /**
             * Synchronized so concurrent first calls create a single instance.
             */
            @Synchronized get() {
                if (mInstance == null)
                    mInstance = UDPChonThietBiEventBus()
                return mInstance!!
            }
        // The Kotlin callers' form; the JVM name keeps it apart from the property's getter.
        @JvmName("getInstanceK") fun getInstance() = instance
    }
    private val createChonThietBiEventSubject: PublishSubject<DialogChonThietBiWifi.ObjectThietBi> = PublishSubject.create()

    fun postCreateAction(thietBiWifi: DialogChonThietBiWifi.ObjectThietBi) {
        this.createChonThietBiEventSubject.onNext(thietBiWifi)
    }

    fun getCreateChonThietBiObservable(): Observable<DialogChonThietBiWifi.ObjectThietBi> {
        // Returns the subject itself, upcast to Observable for subscribers.
        return createChonThietBiEventSubject
    }
}
