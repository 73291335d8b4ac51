package com.caltanex.nativeLayer

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Lets the user pick an image with the system photo picker and hands its Uri back under
 * "photoUri"; nothing picked ends RESULT_CANCELED.
 */
class PhotoLibraryActivity : AppCompatActivity() {
    private val pickImage = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) {
            setResult(RESULT_CANCELED, Intent())
        } else {
            setResult(RESULT_OK, Intent().putExtra("photoUri", uri))
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the picker is already open and its result still comes back here.
        if (savedInstanceState == null) {
            pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
}
