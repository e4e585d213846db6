/*
 * Chooses the first screen at launch from flags kept in the shared preferences store `standard`.
 * If the user was already welcomed but the cleanup flag is missing, it wipes the whole store once,
 * then sets that flag. If no installation ID is stored, it creates one, resets the user and team
 * IDs, and queues an install action for the server. It then starts the welcome, login or main
 * screen and closes itself.
 */
package com.solranor.bio_x.SwitchScreen

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solranor.bio_x.AppDelegate
import com.solranor.bio_x.DWInfo
import com.solranor.bio_x.LoginScreen.LoginActivity
import com.solranor.bio_x.My
import com.solranor.bio_x.ServerAction
import com.solranor.bio_x.ServerReply
import com.solranor.bio_x.UserDefaults.UserDefaults.Companion.standard
import com.solranor.bio_x.WelcomeScreen.WelcomeActivity
import java.util.UUID

class SwitchScreenActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SwitchScreenActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The wipe also clears "welcomed" and "installationID", so this launch creates a new ID
        // and then goes to the welcome screen.
        if (standard.boolean("welcomed") && !standard.boolean("cleanedForVersion1dot9")) {
            DWInfo("full reset at first use of 1.6")
            standard.removePersistentDomain()
        }

        // The flag is written after the wipe so that it survives it, and later launches skip the
        // reset.
        standard.setBoolean(true, "cleanedForVersion1dot9")

        // A missing key reads as "", so this runs on a fresh install and right after the reset
        // above.
        if (standard.string("installationID") == "") {
            // For example, a random UUID is stored in upper case as the device's installation ID.
            val installationID = UUID.randomUUID().toString().uppercase()
            DWInfo("new installationID = $installationID")
            standard.setString(installationID, "installationID")
            standard.setString(My.nullID, "userID")
            standard.setString(My.nullID, "teamID")
            ServerReply.addToQueue(ServerAction.install)
        }

        // Pick the first screen from the onboarding and login state
        if (standard.boolean("welcomed")) {
            if (standard.boolean("authentified")) {
                intent = Intent(this, AppDelegate::class.java)
            }
            else {
                intent = Intent(this, LoginActivity::class.java)
            }
        }
        else {
            intent = Intent(this, WelcomeActivity::class.java)
        }
        // This reassigns the activity's own intent property before starting it. finish() takes
        // this screen off the back stack, so pressing back never returns here.
        startActivity(intent)
        finish()
    }

}
