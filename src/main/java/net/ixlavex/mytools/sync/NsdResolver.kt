package net.ixlavex.mytools.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import net.ixlavex.mytools.data.DebugLog
import net.ixlavex.mytools.data.Prefs

/**
 * 串行化 NsdManager.resolveService：同时只解析一个。
 *
 * 队列按 serviceName 去重；失败或 5s 超时 giveUp 后按 attempt 延迟重试（3s、6s），最多 3 次。
 */
internal object NsdResolver {
    private const val TAG = "MyToolsIntercom"
    private const val MAX_ATTEMPTS = 3
    private const val RETRY_DELAY_MS = 3000L
    private const val GIVE_UP_MS = 5000L

    private class Job(
        val info: NsdServiceInfo,
        val callback: (NsdServiceInfo) -> Unit,
        var attempt: Int = 1,
    )

    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Job>()
    private var current: Job? = null
    private var resolving = false
    // token 用来丢弃"超时回调之后又真收到 resolved"或"失败后开了新一轮"的过期闭包。
    private var token = 0
    // 被 cancel 的 serviceName，阻止其延迟重试再次入队。
    private val lost = HashSet<String>()

    @Synchronized
    fun resolve(ctx: Context, info: NsdServiceInfo, onResolved: (NsdServiceInfo) -> Unit) {
        // 重新请求解析时清掉 lost 标记。
        lost.remove(info.serviceName)
        // 同名排队去重：每个 serviceName 同时最多一个待办。
        queue.removeAll { it.info.serviceName == info.serviceName }
        queue.addLast(Job(info, onResolved))
        // Posted retries and timeouts keep this context, so it is the application context, not the
        // caller's.
        next(ctx.applicationContext)
    }

    @Synchronized
    fun cancel(serviceName: String) {
        // The mark stays until resolve is called again for this name.
        lost.add(serviceName)
        queue.removeAll { it.info.serviceName == serviceName }
        // 正在解析里的那一台改不动——NsdManager 不给取消；lost 标记只阻止它之后的重试入队。
    }

    @Synchronized
    private fun next(ctx: Context) {
        // Only one resolve is in flight. Later requests wait in the queue until done or fail
        // releases the slot.
        if (resolving) return
        val job = queue.removeFirstOrNull() ?: return
        resolving = true
        current = job
        // Every start bumps the token. Timeouts, listener calls and retries from an earlier run
        // see a different token and return.
        val myToken = ++token
        val serviceName = job.info.serviceName

        if (Prefs.diagnosticLogging) {
            val line = "resolve start $serviceName (attempt ${job.attempt}/$MAX_ATTEMPTS)"
            Log.i(TAG, line); DebugLog.add('I', TAG, line)
        }

        // 单一兜底：超时即放弃，并按 attempt 决定是否挂延迟重试。
        main.postDelayed({ fail(ctx, myToken, "give-up after ${GIVE_UP_MS / 1000} s") }, GIVE_UP_MS)

        try {
            ctx.getSystemService(NsdManager::class.java).resolveService(job.info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                    fail(ctx, myToken, "failed, error $error")
                }

                override fun onServiceResolved(info: NsdServiceInfo) {
                    // A success after the give-up belongs to an abandoned run and is dropped; a retry may deliver it.
                    if (synchronized(this@NsdResolver) { token != myToken || !resolving }) return
                    if (Prefs.diagnosticLogging) {
                        val line = "resolve ok $serviceName host=${info.host?.hostAddress} port=${info.port} txt i=${info.attributes.containsKey("i")} n=${info.attributes.containsKey("n")} g=${info.attributes.containsKey("g")}"
                        Log.i(TAG, line); DebugLog.add('I', TAG, line)
                    }
                    // The callback runs before the slot is released. The finally block still
                    // releases it and moves to the next job if the callback throws.
                    try { job.callback(info) } finally { done(ctx, myToken) }
                }
            })
        } catch (e: Exception) {
            // resolveService 同步抛异常时立即走 fail，不等超时。
            fail(ctx, myToken, "exception ${e.javaClass.simpleName}")
        }
    }

    private fun done(ctx: Context, mine: Int) {
        synchronized(this) {
            // The timeout posted for a successful run still fires later. This check drops it.
            if (token != mine || !resolving) return
            resolving = false
            current = null
        }
        next(ctx)
    }

    private fun fail(ctx: Context, mine: Int, why: String) {
        // 同步段只做状态机：决定 retry-job、释放 resolving、分发下一个。
        // delay 调度放同步段之外。
        val retry: Job?
        synchronized(this) {
            // Whichever of timeout, failure or exception comes first wins; the rest return here.
            if (token != mine || !resolving) return
            resolving = false
            // With MAX_ATTEMPTS = 3, the third failure drops the job and no retry is scheduled.
            retry = current?.takeIf { it.attempt < MAX_ATTEMPTS }
            if (Prefs.diagnosticLogging) {
                val line = "resolve ${current?.info?.serviceName} $why" +
                    (if (retry != null) ", retry later" else ", no more attempts")
                Log.i(TAG, line); DebugLog.add('I', TAG, line)
            }
            current = null
        }
        retry?.let { job ->
            job.attempt += 1
            main.postDelayed({
                synchronized(this) {
                    // No re-queue if the name was cancelled meanwhile, or a new request for it is
                    // already queued, which starts again at attempt 1.
                    if (job.info.serviceName !in lost && queue.none { it.info.serviceName == job.info.serviceName }) {
                        queue.addLast(job)
                    }
                }
                next(ctx)
            }, RETRY_DELAY_MS * (job.attempt - 1))  // attempt 2 → 3s, attempt 3 → 6s
        }
        // Other queued services go ahead during the retry delay instead of waiting for it.
        next(ctx)
    }
}
