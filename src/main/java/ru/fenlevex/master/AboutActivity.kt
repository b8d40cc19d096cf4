/*
 * Shows the about screen: the toolbar's back arrow closes it, two text views get fixed version and
 * server values, and the button starts a manual update check.
 */
package ru.fenlevex.master

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.about_version).text =
            getString(R.string.about_version_fmt, "1.0.7", 8)
        findViewById<TextView>(R.id.about_server).text = "https://portal.example"
        findViewById<MaterialButton>(R.id.check_update_btn).setOnClickListener {
            // promptIfCurrent makes the checker confirm an up-to-date or failed result with a
            // toast.
            AppUpdateChecker.check(this, promptIfCurrent = true)
        }
    }
}
