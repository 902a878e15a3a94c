/*
 * Base fragment that inflates the layout id given by the subclass, passes loading-dialog calls on
 * to the host BaseActivity, and keeps network subscriptions keyed by tag. In onDestroy it closes
 * the dialogs and cancels every tracked subscription, so subclasses only need to register requests
 * through addNetRequest.
 */
package tech.velvivan.focusnow2

import android.content.DialogInterface
import android.os.Bundle
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import org.reactivestreams.Subscription

abstract class BaseFragment : Fragment() {

    /**
     * Holds one subscription per tag. Adding under a tag already present cancels and replaces the
     * earlier entry.
     */
    private val subscriptionMap = ArrayMap<String, Subscription>()
    private var loadingDialog: MaterialDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(getLayoutId(), container, false)
    }

    /**
     * Each dialog helper casts the host to BaseActivity and then delegates to it. A detached
     * fragment has a null activity, so the call does nothing. A host of any other type makes the
     * cast throw ClassCastException.
     */
    protected fun showLoadingDialog() {
        (activity as BaseActivity?)?.showLoadingDialog()
    }

    protected fun showLoadingDialog(cancelable: Boolean) {
        (activity as BaseActivity?)?.showLoadingDialog(cancelable)
    }

    protected fun showLoadingDialog(cancelable: Boolean, onCancelListener: DialogInterface.OnCancelListener) {
        (activity as BaseActivity?)?.showLoadingDialog(cancelable, onCancelListener)
    }

    protected fun dismissLoadingDialog() {
        (activity as BaseActivity?)?.dismissLoadingDialog()
    }

    protected fun dismissAllDialogs() {
        (activity as BaseActivity?)?.dismissAllDialogs()
    }

    /**
     * Each tracked subscription is cancelled, but its entry stays in the map. An empty map returns
     * at once.
     */
    protected fun cancelAllNetRequest() {
        if (subscriptionMap.isEmpty()) {
            return
        }
        for (key in subscriptionMap.keys) {
            cancelNetRequestByTag(key)
        }
    }

    protected fun cancelNetRequestByTag(tag: String) {
        subscriptionMap[tag]?.cancel()
    }

    protected fun addNetRequest(tag: String, subscription: Subscription) {
        subscriptionMap.put(tag, subscription)?.cancel()
    }

    /**
     * Drops the entry for this tag without cancelling it. An unknown tag or an empty map changes
     * nothing.
     */
    protected fun removeNetRequestBytag(tag: String) {
        if (subscriptionMap.isEmpty()) {
            return
        }
        subscriptionMap.remove(tag)
    }

    /**
     * Runs after the superclass teardown, so open dialogs are closed and pending requests are
     * cancelled once the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissAllDialogs()
        cancelAllNetRequest()
    }

    abstract fun getLayoutId(): Int

}
