package com.brivono.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.ui.screens.CardPopupScreen
import com.brivono.app.ui.screens.QrScanScreen
import com.brivono.app.ui.theme.BrivoNoTheme
import com.brivono.app.viewmodel.MainViewModel

/** The QR scanner on its own (the Connections toolbar); a scanned card shows in the card popup. */
class QrActivity : FragmentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BrivoNoTheme {
                val card by vm.pendingCard.collectAsStateWithLifecycle()
                if (card == null) QrScanScreen(vm, onCardScanned = vm::setPendingCard, onBack = ::finish)
                else CardPopupScreen(vm, onBack = { vm.setPendingCard(null); finish() })
            }
        }
    }
}
