/*
 * Keeps one process-wide record of the configured headband (id, name, type, connection status,
 * battery level) and pushes status, attention and meditation values through RxJava
 * PublishSubjects. Code in this module writes the fields and calls the internal setters, while
 * other callers only read or subscribe. A PublishSubject replays nothing, so subscribers get only
 * later values and should read status for the current one.
 */
package com.velvivan.focus1

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus

/**
 * 方便 flutter 调用，在 flutter 之外使用时，不应该依赖这类变量以保持模块间隔离。
 * 因为是静态变量，需要在耳机状态改变时及时更新，以保证数值的准确性。
 */
object FlutterGlobalHeadband {

    var id: String = ""
        internal set

    var name: String = ""
        internal set

    /**
     * 0 未配置 1 Focus1 2 Crimson
     */
    var type: HeadbandType = HeadbandType.NONE
        internal set

    var status: HeadbandStatus = HeadbandStatus.DISCONNECTED
        /**
         * Emits every assigned status to subscribers, including repeats of the same value.
         */
        internal set(value) {
            field = value
            statusSubject.onNext(value)
        }

    /**
     * Stays -1 until the module records a reading.
     */
    var batteryLevel: Float = -1f
        internal set

    private val attentionSubject = PublishSubject.create<Double>()
    private val meditationSubject = PublishSubject.create<Double>()
    private val statusSubject = PublishSubject.create<HeadbandStatus>()

    fun onStatusChange(): Observable<HeadbandStatus> = statusSubject
    fun onAttention(): Observable<Double> = attentionSubject
    fun onMeditation(): Observable<Double> = meditationSubject

    internal fun setAttention(attention: Double) {
        attentionSubject.onNext(attention)
    }

    internal fun setMeditation(meditation: Double) {
        meditationSubject.onNext(meditation)
    }

}
