package com.zennedex.app

import android.widget.Button

class CloseButtonNameCheckCallback(
    private val activity: ModernMainActivity,
    private val button: Button,
    private val newName: String
) : (Boolean, String?) -> Unit {
    override fun invoke(isAvailable: Boolean, errorMessage: String?) {
        activity.runOnUiThread {
            // The button is restored on every outcome, so the user can try again.
            button.isEnabled = true
            button.text = "Guardar y Cerrar"
            
            // This is checked before isAvailable, so a failed check still saves, with a warning
            // instead of blocking.
            if (errorMessage != null) {
                // Network error — save anyway (offline use case)
                android.widget.Toast.makeText(activity,
                    "Advertencia: No se pudo verificar (sin conexión). Guardando de todas formas...",
                    android.widget.Toast.LENGTH_SHORT).show()
                activity.saveCameraNameAndReconnect(newName)
                // The panel closes only after a save; the in-use branch leaves it open.
                activity.toggleSettingsPanel()
            } else if (!isAvailable) {
                // Name is in use — block save and show error
                android.widget.Toast.makeText(activity,
                    "⚠️ El nombre '$newName' ya está en uso. Por favor elija otro nombre.",
                    android.widget.Toast.LENGTH_LONG).show()
                // Keep the panel open so user can fix the name
                activity.streamKeyEdit.requestFocus()
            } else {
                // Name is available — save
                activity.saveCameraNameAndReconnect(newName)
                activity.toggleSettingsPanel()
            }
        }
    }
}
