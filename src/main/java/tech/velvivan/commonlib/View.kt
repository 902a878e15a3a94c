/*
 * Small Android and RxJava helpers: short toasts, a Boolean visibility flag, io-to-main
 * scheduling, disposal grouping and a dp conversion on Float.
 */
package tech.velvivan.commonlib

import android.content.Context
import android.view.View
import android.widget.Toast
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        // False means GONE, so the view also gives up its layout space, and an INVISIBLE view
        // reads back as false.
        visibility = if (value) View.VISIBLE else View.GONE
    }

/**
 * Work on the io scheduler, results on the main thread.
 */
fun <T> Observable<T>.schedule(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun Completable.schedule(): Completable = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Returns the same disposable so calls can chain.
 */
fun Disposable.addTo(compositeDisposable: CompositeDisposable): Disposable = apply { compositeDisposable.add(this) }

/**
 * Delegates to the top-level dp2px, so it uses the application's density.
 */
fun Float.dp2px(): Int = dp2px(this)
