package com.brivono.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import com.brivono.app.nfc.NfcTags
import com.brivono.app.ui.screens.NfcWriteScreen
import com.brivono.app.ui.theme.BrivoNoTheme
import com.brivono.app.viewmodel.MainViewModel

/** Writes the card to tags (the Connections toolbar), through the same tag code as MainActivity. */
class TagWriteActivity : FragmentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BrivoNoTheme { NfcWriteScreen(vm, onBack = ::finish) } }
    }

    override fun onResume() {
        super.onResume()
        NfcTags.listen(this)
    }

    override fun onPause() {
        NfcTags.stopListening(this)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NfcTags.onTagIntent(this, intent, null)
    }
}
