/*
 * Chooses the camera name the app runs under. If a name is already saved in the "CameraSettings"
 * preferences, the user goes straight to ModernMainActivity. Otherwise a form is shown, and the
 * typed name is checked against a status endpoint on an IO coroutine. The result returns through a
 * callback that updates the UI. proceedToMainActivity saves the name, so later launches skip the
 * form.
 */
package com.zennedex.app

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if camera name is already saved
        val prefs = getSharedPreferences("CameraSettings", MODE_PRIVATE)
        val savedCameraName = prefs.getString("camera_name", null)

        // This branch returns before setContentView, so no layout is inflated. Calling finish
        // keeps the login screen out of the back stack.
        if (savedCameraName != null) {
            // Camera name exists, skip login and go directly to ModernMainActivity
            val intent = Intent(this, ModernMainActivity::class.java)
            intent.putExtra("CHANNEL_NAME", savedCameraName)
            intent.putExtra("AUTO_START", false) // No auto-start
            startActivity(intent)
            finish()
            return
        }

        // No saved name, show login screen
        setContentView(R.layout.activity_login)

        // Hide the action bar for login screen
        supportActionBar?.hide()

        val channelNameInput = findViewById<EditText>(R.id.channelNameInput)
        val startButton = findViewById<Button>(R.id.startButton)

        // Convertir automáticamente a minúsculas mientras se escribe
        channelNameInput.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            source.toString().lowercase()
        })

        channelNameInput.setText("test")

        startButton.setOnClickListener {
            // Trimming means input made only of spaces becomes empty and is rejected by the check
            // below.
            val channelName = channelNameInput.text.toString().trim().lowercase()

            if (channelName.isEmpty()) {
                Toast.makeText(this, "Por favor ingrese un nombre", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disable button while checking
            startButton.isEnabled = false
            // Disabling the button stops a second check from starting while one is pending. Every
            // callback outcome re-enables it.
            startButton.text = "Verificando..."

            // Check if camera name is already in use
            checkCameraNameAvailability(channelName) { isAvailable, errorMessage ->
                runOnUiThread {
                    startButton.isEnabled = true
                    startButton.text = "Iniciar"

                    // The error case must be tested first, because the failure path also reports
                    // the name as available.
                    if (errorMessage != null) {
                        // Network error - show warning but allow to proceed
                        Toast.makeText(
                            this,
                            "Advertencia: No se pudo verificar el nombre (sin conexión)",
                            Toast.LENGTH_SHORT
                        ).show()
                        proceedToMainActivity(channelName)
                    } else if (isAvailable) {
                        // Name is available, proceed
                        proceedToMainActivity(channelName)
                    } else {
                        // Name is already taken
                        Toast.makeText(
                            this,
                            "⚠️ El nombre '$channelName' ya está en uso. Por favor elija otro nombre.",
                            Toast.LENGTH_LONG
                        ).show()
                        // The rejected name stays in the field so the user can edit it.
                        channelNameInput.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * The callback receives (available, error). The error is non-null only when an exception was
     * thrown. In that case available is true, so the caller can still proceed.
     */
    private fun checkCameraNameAvailability(cameraName: String, callback: (isAvailable: Boolean, errorMessage: String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("http://camera-service.example:8082/api/camera/${cameraName}/status")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 3000
                connection.readTimeout = 3000

                // Reading responseCode sends the request. A connection or read that runs past its
                // 3000 ms timeout throws an exception, which lands in the catch block.
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)
                    val camera = json.optJSONObject("camera")
                    // A missing "camera" object or "connected" field counts as disconnected. For
                    // example, {"camera":{"connected":true}} gives callback(false, null), meaning
                    // the name is taken, while {} gives callback(true, null).
                    val isConnected = camera?.optBoolean("connected", false) ?: false

                    withContext(Dispatchers.Main) {
                        // If camera is disconnected (false), name is available (true)
                        callback(!isConnected, null)
                    }
                } else {
                    // HTTP error - assume name is available
                    withContext(Dispatchers.Main) {
                        // Any status other than 200 reports the name as free, with no error
                        // message.
                        callback(true, null)
                    }
                }

                // Disconnect runs only when no exception occurred, after the callback has been
                // dispatched.
                connection.disconnect()
            } catch (e: Exception) {
                // Network error - show error but allow to proceed
                withContext(Dispatchers.Main) {
                    // The caller only checks whether this message is non-null. It never displays
                    // the text.
                    callback(true, "Network error: ${e.message}")
                }
            }
        }
    }

    private fun proceedToMainActivity(channelName: String) {
        // Save camera name to SharedPreferences immediately
        val prefs = getSharedPreferences("CameraSettings", MODE_PRIVATE)
        // apply() writes to disk asynchronously, but the value is immediately visible to later
        // reads of these preferences, including the check in onCreate.
        prefs.edit().putString("camera_name", channelName).apply()

        val intent = Intent(this, ModernMainActivity::class.java)
        intent.putExtra("CHANNEL_NAME", channelName)
        // AUTO_START is false on both paths into ModernMainActivity, matching the saved-name
        // launch in onCreate.
        intent.putExtra("AUTO_START", false)
        startActivity(intent)
        finish()
    }
}
