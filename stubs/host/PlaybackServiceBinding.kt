/*
 * Service binding (stand-in for the phone's service manager): on a phone, Android binds a
 * MediaController to CloudPlayerService when the controller asks for the session service. Robolectric
 * does not start services on bindService, so this creates the real service through Robolectric and
 * registers its binder for the session service's intent. Used by the tests and the launcher only.
 */
package stubs.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object PlaybackServiceBinding {
    /** The service installed last, whose session a later install lets go of. */
    private var installed: ServiceController<CloudPlayerService>? = null

    /**
     * Creates CloudPlayerService (onCreate runs, so it restores the saved session) and maps the
     * intent that MediaController binds with to its binder. Calling it again after the service
     * was destroyed creates a new service and maps the intent to it instead.
     */
    fun install(app: Application): ServiceController<CloudPlayerService> {
        // Media3 allows one session per id in a process. On a phone each start of the app is a new
        // process; here a session left by an earlier start (a test that kept its service) is
        // released first. A destroyed service has released its session already.
        installed?.get()?.sessions?.forEach { it.release() }
        val component = ComponentName(app, CloudPlayerService::class.java)
        // The same intent MediaController builds for a service token: the session action and the
        // service's class.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val controller = Robolectric.buildService(CloudPlayerService::class.java, intent).create()
        val binder = controller.get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        return controller.also { installed = it }
    }
}
