/*
 * Host setup (stand-in): Robolectric is the Android host here, and it lacks parts that a phone has.
 * This object installs the stand-ins for them, for the tests and the launcher alike: the NetEase
 * stand-in server (with the system property that points the app's NetworkClient at it), an
 * AndroidKeyStore provider, the MediaStore provider with audio files from a folder, the granted
 * runtime permissions, a validated Wi-Fi network, and the binding of MediaController to
 * CloudPlayerService.
 */
package stubs.host

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.netease.NeteaseStandIn
import java.io.File

object HostSetup {
    /** The system property that NetworkClient reads to send NetEase's requests elsewhere. */
    const val ENDPOINT_PROPERTY = "cloudplayer.netease.endpoint"

    private var standIn: NeteaseStandIn? = null
    private var endpoint = ""

    /**
     * Starts the NetEase stand-in once per Robolectric sandbox, points the app at it and installs
     * the AndroidKeyStore stand-in that keeps the sign-in cookie. The property is JVM-wide while
     * each sandbox has its own stand-in, so it is set again on every call.
     */
    @Synchronized
    fun netease(): NeteaseStandIn {
        AndroidKeyStoreStandIn.install()
        val server = standIn ?: NeteaseStandIn().also { server ->
            endpoint = server.start()
            standIn = server
        }
        System.setProperty(ENDPOINT_PROPERTY, endpoint)
        return server
    }

    /** Serves the audio files in folder through MediaStore and grants the runtime permissions. */
    fun mediaStore(app: Application, folder: File) {
        MediaStoreStandIn.install(app, folder)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /** Lets the app's MediaController reach the real CloudPlayerService. */
    fun playbackService(app: Application): ServiceController<CloudPlayerService> =
        PlaybackServiceBinding.install(app)

    /**
     * Robolectric's default network is mobile and not validated, which Media3's download
     * requirements count as no network; a phone at home is on a validated Wi-Fi network.
     */
    fun wifi(app: Application) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI,
                0,
                true,
                NetworkInfo.State.CONNECTED,
            ),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}
