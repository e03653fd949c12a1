/*
 * Entry activity for incoming links. After injection and setting its layout, it hands the intent's
 * data URI, as a string, to DeepLinkViewModel for saving, then starts MainActivity and finishes
 * itself, so it never stays on the back stack.
 */
package com.elrilix.whitelabel

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.util.DeepLinkValidator
import com.elrilix.whitelabel.viewmodel.DeepLinkViewModel

class DeepLinkActivity : AppCompatActivity() {

  private lateinit var deepLinkValidator: DeepLinkValidator
  lateinit var viewModel: DeepLinkViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    DaggerService.appComponent.inject(this)
    setContentView(R.layout.deeplink_activity)

    this.viewModel = DeepLinkViewModel()
    validateData()
  }

  private fun validateData() {
    val action: String? = intent?.action
    // Calling toString on a null data URI gives the text "null", so the empty branch runs only
    // when the URI itself renders as an empty string.
    val deeplink = intent?.data.toString()

    if (deeplink.isEmpty()) {
      moveToAuth()

    } else {
      viewModel.saveDeepLink(deeplink)
      moveToAuth()
      
    }
  }

  private fun moveToAuth() {
    val intent = Intent(this@DeepLinkActivity, MainActivity::class.java)
    startActivity(intent)
    finish()
  }

  companion object {
    const val TAG = "DeepLinkActivity"
  }

  fun log(message: String) {
    Log.d(TAG, message)
  }
}
