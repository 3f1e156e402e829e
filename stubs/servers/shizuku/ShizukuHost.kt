// Stand-in for the Shizuku server, the host program that runs apart from the app with shell rights and
// hands it a binder; it cannot be had here. It answers the calls the Shizuku client library makes:
// attach, permission, and user services. A user service is created in the app's own process, not in a
// shell process, and removing it sends it Shizuku's destroy transaction. Whether permission is granted,
// now or when asked, is the host's setting.
package shizuku

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_UID
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION
import rikka.shizuku.ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED

class ShizukuHost(private var granted: Boolean, private val grantWhenAsked: Boolean) : IShizukuService.Stub() {
    private var application: IShizukuApplication? = null
    private val services = HashMap<String, IBinder>()

    /** Hands the host's binder to the app, as the Shizuku app does once it runs. */
    fun attach(packageName: String) = Shizuku.onBinderReceived(this, packageName)

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(BIND_APPLICATION_SERVER_UID, SHELL_UID)
            putInt(BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putBoolean(BIND_APPLICATION_PERMISSION_GRANTED, granted)
        })
    }

    override fun getVersion() = ShizukuApiConstants.SERVER_VERSION
    override fun getUid() = SHELL_UID
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun requestPermission(requestCode: Int) {
        granted = grantWhenAsked
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply { putBoolean(REQUEST_PERMISSION_REPLY_ALLOWED, granted) })
    }

    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        val service = synchronized(services) {
            services.getOrPut(key(options)) {
                val component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!
                Class.forName(component.className).getDeclaredConstructor().newInstance() as IBinder
            }
        }
        conn.connected(service)
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle): Int {
        val service = synchronized(services) { services.remove(key(options)) } ?: return 0
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(service.interfaceDescriptor!!)
            service.transact(ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy, data, reply, 0)
        } finally {
            data.recycle(); reply.recycle()
        }
        return 0
    }

    private fun key(options: Bundle) = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!
        .className + ":" + options.getString(ShizukuApiConstants.USER_SERVICE_ARG_PROCESS_NAME)

    // Nothing in the app calls these.
    override fun checkPermission(permission: String?) = throw UnsupportedOperationException()
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess = throw UnsupportedOperationException()
    override fun getSELinuxContext(): String = throw UnsupportedOperationException()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException()
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun exit() = throw UnsupportedOperationException()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = throw UnsupportedOperationException()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = throw UnsupportedOperationException()
    override fun isHidden(uid: Int) = throw UnsupportedOperationException()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) =
        throw UnsupportedOperationException()
    override fun getFlagsForUid(uid: Int, mask: Int) = throw UnsupportedOperationException()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = throw UnsupportedOperationException()

    private companion object {
        const val SHELL_UID = 2000
    }
}
