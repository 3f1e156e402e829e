package net.ixlavex.mytools

import android.app.Application
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import net.ixlavex.mytools.data.AppLanguage
import net.ixlavex.mytools.data.Logger
import net.ixlavex.mytools.data.Prefs
import net.ixlavex.mytools.location.Locations

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Everything a screen, a service or a receiver reads first: the settings, then the log.
        Prefs.init(this)
        Logger.init(this)
        Locations.init(this)
    }

    companion object {
        lateinit var instance: App

        /** A string in the language AppLanguage chose; callable from any thread. */
        fun str(@StringRes id: Int, vararg args: Any): String =
            AppLanguage.wrap(instance).resources.getString(id, *args)

        fun plural(@PluralsRes id: Int, count: Int, vararg args: Any): String =
            AppLanguage.wrap(instance).resources.getQuantityString(id, count, *args)
    }
}
