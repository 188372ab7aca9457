/*
 * Hosts the Compose UI around a single MailViewModel and forwards two outside events to it:
 * changes of the default network and the activity's resume. The network callback is registered in
 * onCreate and unregistered in onDestroy, so it is attached for the life of this activity
 * instance. Its events are posted to the main thread before they reach the view model.
 */
package de.ixdevo.x.mail

import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import de.ixdevo.x.mail.ui.LeviMailRoot
import de.ixdevo.x.mail.ui.MailViewModel
import de.ixdevo.x.mail.ui.theme.LeviMailTheme

/** Einstieg der App; eine FragmentActivity, weil der biometrische Dialog eine braucht. */
class MainActivity : FragmentActivity() {
    private val viewModel: MailViewModel by viewModels()

    /**
     * ConnectivityManager runs these callbacks on its own thread, so runOnUiThread moves each call
     * to the main thread before the view model handles it.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runOnUiThread { viewModel.onNetworkAvailable() }
        override fun onLost(network: Network) = runOnUiThread { viewModel.onNetworkLost() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LeviMailTheme { LeviMailRoot(viewModel) } }
        getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onAppResume()
    }

    override fun onDestroy() {
        getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }
}
