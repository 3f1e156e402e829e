package net.ixlavex.mytools.cast

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.ixlavex.mytools.App
import net.ixlavex.mytools.R
import rikka.shizuku.Shizuku

/**
 * Owns the privileged helper ([WfdPrivilegedService]) through Shizuku.
 *
 * The helper runs as a Shizuku user service and is reached through [IWfdPrivileged].
 * [connect] brings the helper up if Shizuku is running and permission is granted; otherwise it
 * surfaces a state telling the UI what to prompt for.
 *
 * Lifecycle: call [connect] once (e.g. on entering the cast screen). It binds the user service
 * when Shizuku is ready. [disconnect] / `Shizuku.unbindUserService` tears it down.
 */
object Privileged {
    private const val PACKAGE = "net.ixlavex.mytools"
    private const val SERVICE_VERSION = 1
    private const val REQUEST_CODE = 4712

    /** Current helper/permission state, observed by the UI. */
    sealed interface State {
        data object NotRunning : State        // Shizuku isn't installed/running
        data object NoPermission : State      // Shizuku running but not granted
        data object Binding : State           // binding the user service
        data class Ready(val service: IWfdPrivileged) : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.NotRunning)
    val state: StateFlow<State> = _state

    /** The live service, or null when not ready. Convenience over [state]. */
    val service: IWfdPrivileged? get() = (state.value as? State.Ready)?.service

    private var listening = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val svc = binder?.let { IWfdPrivileged.Stub.asInterface(it) }
            // A null binder leaves the helper unusable, so it is reported as Failed rather than
            // Ready.
            _state.value = if (svc != null) State.Ready(svc)
            else State.Failed(App.str(R.string.cast_err_no_service))
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Dropping back to NotRunning lets a later connect bind again.
            _state.value = State.NotRunning
        }
    }

    private val permissionListener = Shizuku.OnRequestPermissionResultListener { code, grant ->
        if (code == REQUEST_CODE) {
            // A grant binds straight away; a denial leaves NoPermission so the UI can prompt
            // again.
            if (grant == PackageManager.PERMISSION_GRANTED) bind() else _state.value = State.NoPermission
        }
    }

    /**
     * Bring up the helper. Idempotent; safe to call when already Ready. Starts the helper if
     * Shizuku is ready and we hold permission, reports [State.NoPermission] if Shizuku is ready
     * but we don't, or [State.NotRunning] when Shizuku itself isn't available.
     */
    fun connect(ctx: Context) {
        // Only Ready returns early; a Binding state falls through to bind(), whose own guard stops
        // a second bind.
        if (_state.value is State.Ready) return
        // The listener is registered at most once for the life of this object, however often
        // connect is called.
        if (!listening) {
            Shizuku.addRequestPermissionResultListener(permissionListener)
            listening = true
        }
        if (!pingable()) {
            _state.value = State.NotRunning
            return
        }
        when {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED -> bind()
            Shizuku.shouldShowRequestPermissionRationale() -> _state.value = State.NoPermission
            else -> _state.value = State.NoPermission // UI should call [requestPermission]
        }
    }

    /** Prompt the user to grant Shizuku permission. */
    fun requestPermission() {
        if (!pingable()) {
            _state.value = State.NotRunning
            return
        }
        if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
            bind()
            return
        }
        // The grant or denial arrives later through permissionListener with REQUEST_CODE; only a
        // thrown request becomes Failed.
        runCatching { Shizuku.requestPermission(REQUEST_CODE) }.onFailure {
            _state.value = State.Failed(App.str(R.string.cast_err_permission_refused, it.toString()))
        }
    }

    private fun bind() {
        // This guard prevents a second bindUserService while a connection is pending or live.
        if (_state.value is State.Ready || _state.value is State.Binding) return
        _state.value = State.Binding
        val args = Shizuku.UserServiceArgs(
            ComponentName(PACKAGE, WfdPrivilegedService::class.java.name),
        ).daemon(false)
            .processNameSuffix("wfd")
            .debuggable(false)
            .version(SERVICE_VERSION)
        // On failure the state becomes Failed, not Binding, so a later connect can retry the bind.
        runCatching { Shizuku.bindUserService(args, connection) }
            .onFailure { _state.value = State.Failed(App.str(R.string.cast_err_helper_start, it.toString())) }
    }

    /** Tear down the helper process (call on screen leave). */
    fun disconnect() {
        // Component, process suffix and version must match those given in bind() so the same user
        // service is addressed.
        val args = Shizuku.UserServiceArgs(
            ComponentName(PACKAGE, WfdPrivilegedService::class.java.name),
        ).daemon(false)
            .processNameSuffix("wfd")
            .version(SERVICE_VERSION)
        // Unbind errors are ignored; the state is reset either way, so the next connect starts
        // from scratch.
        runCatching { Shizuku.unbindUserService(args, connection, true) }
        _state.value = State.NotRunning
    }

    /**
     * Any exception from pingBinder counts as Shizuku not running, so connect and
     * requestPermission report NotRunning.
     */
    private fun pingable(): Boolean = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
}
