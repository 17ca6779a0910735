/*
 * Keeps an online flag in Compose state, starts the Mobile Ads SDK, keeps at most one interstitial
 * preloaded and hosts the dark-themed app UI. onCreate seeds the flag from a one-off check, then
 * registers a network callback that flips it and re-runs ads setup whenever a network appears;
 * onDestroy unregisters that callback. loadInterstitialAd stores a loaded ad that
 * showInterstitialAfterExport consumes once, then clears and reloads it. The caller's onClosed
 * runs on every path, so the export flow always continues.
 */
package com.melletor.autoanim

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class MainActivity : ComponentActivity() {
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Reading this inside setContent makes the UI recompose whenever the callbacks change it.
     */
    var isOnlineState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Null until a load succeeds, and reset after each show or show failure, so each ad is shown
     * at most once.
     */
    private var interstitialAd: InterstitialAd? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager

        // Seeds the flag before any callback fires, so the first composition and the ads check
        // below see the current state.
        isOnlineState.value = isNetworkAvailable(this)

        connectivityManager?.let { manager ->
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // Connectivity callbacks do not arrive on the main thread, so each state write is
            // posted with runOnUiThread.
            connectivityCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    runOnUiThread {
                        isOnlineState.value = true
                        // Every regained network initializes the SDK again and loads a fresh
                        // interstitial once initialization completes.
                        MobileAds.initialize(this@MainActivity){
                            loadInterstitialAd()
                        }
                    }
                }
                override fun onLost(network: android.net.Network) {
                    runOnUiThread { isOnlineState.value = false }
                }
            }

            manager.registerNetworkCallback(request, connectivityCallback!!)
        }

        // Covers the case of starting already online, alongside the callback path.
        if (isOnlineState.value) {
            MobileAds.initialize(this){
                loadInterstitialAd()
            }
        }

        setContent {
            MaterialTheme(
                colorScheme = androidx.compose.material3.darkColorScheme(
                    primary = StudioAccent,
                    secondary = StudioCyan,
                    background = StudioDark,
                    onBackground = StudioText,
                    surface = StudioCard,
                    onSurface = StudioText
                )
            ) {
                AutoAnimApp(isOnlineState.value)
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Null when no ConnectivityManager existed, in which case nothing was registered.
        connectivityCallback?.let { callback ->
            val manager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
            manager?.unregisterNetworkCallback(callback)
        }
    }
    private fun loadInterstitialAd() {
        // Offline requests are skipped; the onAvailable callback retries later.
        if (!isNetworkAvailable(this)) return

        val request = AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            request,
            object : InterstitialAdLoadCallback() {

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                // Leaving this null makes showInterstitialAfterExport go straight to onClosed.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            }
        )
    }
    /**
     * onClosed runs once on every path: immediately when there is no ad or no network, otherwise
     * after dismissal or a failed show.
     */
    fun showInterstitialAfterExport(onClosed: () -> Unit) {
        val ad = interstitialAd

        if (ad == null || !isNetworkAvailable(this)) {
            onClosed()
            return
        }

        // Set before show so both dismissal and show failure are caught.
        ad.fullScreenContentCallback =
            object : FullScreenContentCallback() {

                // Drops the used ad and starts loading the next one before resuming the caller, so
                // a later export can show another.
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitialAd()
                    onClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    loadInterstitialAd()
                    onClosed()
                }
            }

        ad.show(this)
    }
}
