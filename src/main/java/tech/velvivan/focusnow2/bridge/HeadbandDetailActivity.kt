/*
 * Hosts the headband screens in one container. On first creation it adds a HeadbandDetailFragment,
 * tagged with its class name, and passes it the intent's "mac" extra in a bundle. setupNav is
 * public and reads whichever fragment is on top of the container to set up the nav bar. For the
 * detail fragment it shows an unbind text button. For the OTA fragment it hides that button, and
 * the back arrow only shows a toast while isUpgrading is true. Unbinding always goes through a
 * confirmation dialog. Confirming dismisses the dialog, calls HeadbandManager.unpair and finishes
 * the activity.
 */
package tech.velvivan.focusnow2.bridge

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.activity_headband_detail.*
import tech.velvivan.focusnow2.BaseActivity
import tech.velvivan.focusnow2.bridge.ota.HeadbandDetailFragment
import tech.velvivan.focusnow2.bridge.ota.HeadbandOTAFragment
import tech.velvivan.headband.HeadbandManager
import tech.velvivan.headbanddemo.R

class HeadbandDetailActivity : BaseActivity() {

    /**
     * Either the fragment found by tag after recreation or the one created here.
     */
    private var defaultFragment: HeadbandDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_headband_detail)
        setupFragments()
    }

    private fun setupFragments() {
        // Looking up the tag first stops a second detail fragment from being stacked on top when
        // the activity is recreated with its fragments restored.
        defaultFragment = supportFragmentManager.findFragmentByTag(HeadbandDetailFragment::class.java.name) as? HeadbandDetailFragment
        if (defaultFragment == null) {
            val bundle = Bundle()
            // If the intent has no "mac" extra, getStringExtra returns null and null is stored
            // under that key.
            bundle.putString("mac", intent.getStringExtra("mac"))
            defaultFragment = HeadbandDetailFragment.newInstance(bundle)
            // commitAllowingStateLoss commits even after state has been saved, so this add can be
            // lost if the state is later restored.
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, defaultFragment!!, HeadbandDetailFragment::class.java.name)
                    .commitAllowingStateLoss()
        }
    }

    fun setupNav() {
        // Decides by the fragment now in R.id.container. Any other fragment, or none, leaves the
        // nav bar as it was.
        val topFragment = supportFragmentManager.findFragmentById(R.id.container)
        when (topFragment) {
            is HeadbandDetailFragment -> {
                nav_bar.apply {
                    replaceLeftButton(R.drawable.ic_big_arrow_white, View.OnClickListener {
                        finish()
                    })
                    setRightButtonVisibility(View.VISIBLE)
                    setRightButtonTextMode()
                    setRightButtonTextStyle(R.color.white, 15f)
                    // The unbind button only opens the confirmation dialog; unpairing happens in
                    // unPair.
                    setRightButtonToText(this.resources.getString(R.string.unbind), View.OnClickListener {
                        confirmUnPair()
                    })
                    setCenterContent(context.getString(R.string.device_info), ContextCompat.getColor(applicationContext, R.color.colorPrimaryTextInverse))
                    setBackgroundResource(R.color.colorHeadbandAccent)
                }
            }
            is HeadbandOTAFragment -> {
                nav_bar.apply {
                    replaceLeftButton(R.drawable.ic_big_arrow_white, View.OnClickListener {
                        // While an upgrade is running the left button only shows a toast;
                        // otherwise it leaves the screen.
                        if (topFragment.isUpgrading) {
                            Toast.makeText(applicationContext, context.getString(R.string.ota_upgrading), Toast.LENGTH_SHORT).show()
                        } else {
                            finish()
                        }
                    })
                    // INVISIBLE hides the button but keeps its layout space.
                    setRightButtonVisibility(View.INVISIBLE)
                    setCenterContent(context.getString(R.string.firmware_upgrade), ContextCompat.getColor(applicationContext, R.color.colorPrimaryTextInverse))
                    setBackgroundResource(R.color.colorHeadbandAccent)
                }
            }
        }
    }

    private fun unPair() {
        HeadbandManager.unpair()
        this.finish()
    }

    private fun confirmUnPair() {
        // 弹出提示框,确认是否忘记当前设备
        val view = layoutInflater.inflate(R.layout.dialog_unbind_headband, null)
        // Touching outside the dialog cancels it without unpairing.
        val dialog = MaterialDialog.Builder(this).apply {
            customView(view, false)
            canceledOnTouchOutside(true)
        }.build()
        // A transparent window background leaves only the custom layout's own background visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        showSessionDialog(dialog, false)
        // The buttons come from the inflated view passed to customView, so they can be found and
        // wired after the dialog is shown.
        val confirm = view.findViewById<TextView>(R.id.unbind_headband_confirm)
        val cancel = view.findViewById<TextView>(R.id.unbind_headband_cancel)
        confirm.setOnClickListener {
            dismissSessionDialog()
            unPair()
        }
        cancel.setOnClickListener {
            // Cancel only closes the dialog; the device stays bound.
            dismissSessionDialog()
        }
    }
}
