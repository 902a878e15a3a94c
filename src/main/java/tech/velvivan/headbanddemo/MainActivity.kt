/*
 * Demo screen that initialises HeadbandSetup and opens BridgeActivity from a button.
 */
package tech.velvivan.headbanddemo

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import tech.velvivan.HeadbandSetup
import tech.velvivan.focusnow2.bridge.BridgeActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The lambda gets a Context and restarts MainActivity. FLAG_ACTIVITY_CLEAR_TOP finishes
        // the activities above an existing MainActivity instead of stacking another one.
        HeadbandSetup.init(applicationContext) {
            val intent = Intent(it, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            it.startActivity(intent)
        }

        findViewById<Button>(R.id.btn_entry).setOnClickListener {
            val intent = Intent(this, BridgeActivity::class.java)
            startActivity(intent)
        }
    }

}
