/*
 * Connects a Flutter method channel named "wise_gallery_plugin" to MediaImageHelper for listing
 * albums and images, counting images, making thumbnails, loading originals, cropping and aligning
 * rotation. onMethodCall routes each call by name. Most branches run an Rx chain on the io
 * scheduler, answer on the main thread and store the chain's Disposable in requests under a key.
 * Thumbnails instead run in a coroutine on the Default dispatcher and answer through a Main child
 * job. registerWith must run before any call, because it sets activity and calls attach, which
 * supplies the context that onMethodCall dereferences with !!.
 */
package app.image

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Size
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

class WiseGalleryPlugin : MethodCallHandler, RequestPermissionsResultListener {
    /**
     * Set only by attach; until then onMethodCall throws on its !! dereference.
     */
    private var context: Context? = null
    private var channel: MethodChannel? = null
    /**
     * Result of the latest getAlbumPermission call; a later call overwrites it, and
     * onRequestPermissionsResult answers whichever one is stored.
     */
    private var pendingResult: Result? = null
    /**
     * Set only in registerWith; while null, getAlbumPermission stores the result but sends no
     * answer.
     */
    private var activity: Activity? = null

    /**
     * Disposable of Rx Chain started from current MethodCall. This map and the two below are
     * written from the main thread and from Default dispatcher threads, so they are concurrent.
     */
    private val requests = ConcurrentHashMap<Int, Disposable>()
    /**
     * SupervisorJob lets one failed thumbnail coroutine fail without cancelling the other
     * coroutines in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Jobs of current generating thumbnail(Jobs that launched from scope.launch {}) */
    private val thumbnailJobs = ConcurrentHashMap<String, Job>()

    /** Jobs that deliver thumbnail results / errors on the main thread */
    private val originJobs = ConcurrentHashMap<String, Job>()

    /**
     * Clean All Rx Disposable
     */
    private fun disposeAll() {
        // Rx chains are disposed first, then thumbnail coroutines, then their Main delivery jobs.
        // Each map is cleared after it is handled.
        requests.forEach { (_, disposable) -> disposable.dispose() }
        requests.clear()

        thumbnailJobs.forEach { (_, job) -> job.cancel() }
        thumbnailJobs.clear()

        originJobs.forEach { (_, job) -> job.cancel() }
        originJobs.clear()
    }

    /**
     * Dispose Rx Disposable of current [hash]
     * @param [hash] is the Hash Id of current MethodCall's disposable.
     */
    private fun disposeRequest(hash: Int) {
        // An unknown hash is a no-op, because remove returns null.
        requests.remove(hash)?.dispose()
    }

    /** put current rx disposable to [requests]
     * @param [hash] Id of current MethodCall
     * @param [request]  The disposable of current operation
     */
    private fun putRequest(hash: Int, request: Disposable) {
        // A later request with the same key replaces the earlier one, so disposeRequest reaches
        // the latest.
        requests[hash] = request
    }

    // Load Thumbnail
    private fun loadThumbnail(context: Context, arguments: Map<String, Any?>?, result: Result) {
        val uriString = arguments?.get("uriString") as? String
        // Defaults apply when a value is missing or is not an Int, for example a Dart double.
        val width: Int = arguments?.get("width") as? Int ?: 144
        val height: Int = arguments?.get("height") as? Int ?: 144
        val quality: Int = arguments?.get("quality") as? Int ?: 80
        val enableMemory : Boolean = arguments?.get("enableMemory") as? Boolean ?: false
        // The memory path uses only the smaller side. With width 200 and height 144, loadImage
        // gets 144, while encodeThumbnail gets Size(200, 144).
        val fixSize = min(width, height)

        uriString?.let {
            val uri = Uri.parse(uriString)
            // Keyed by the URI string. A second request for the same URI replaces the entry, so
            // disposeUri cancels only the newest coroutine.
            thumbnailJobs[uriString] = scope.launch {
                val ok: (NativeImageInfo?) -> Unit = { info ->
                    try {
                        // This launch uses the receiver of scope.launch, so the delivery job is a
                        // child of the thumbnail job. Cancelling the thumbnail job also stops a
                        // delivery that has not run yet.
                        originJobs[uriString] = launch(Dispatchers.Main) {
                            result.success(info?.toMap())
                        }
                    } catch (e: Exception) {
                    }
                }
                // Reports ERR_THUMB with the throwable's message. When encodeThumbnail returns
                // null, it is called with null and sends the fallback text.
                val fail: (Throwable?) -> Unit = { e ->
                    try {
                        originJobs[uriString] = launch(Dispatchers.Main) {
                            result.error(
                                "ERR_THUMB", e?.message ?: "Cannot generate Thumbnail", ""
                            )
                        }
                    } catch (e: Exception) {
                    }
                }

                if (enableMemory) {
                    // The Disposable is keyed by uriString.hashCode(), the same key
                    // getImageOriginal uses. One disposeRxIt therefore reaches whichever of the
                    // two was stored last.
                    MediaImageHelper.loadImage(context, uri, fixSize, quality)
                        .subscribe(ok, fail)
                        .also { putRequest(uriString.hashCode(), it) }
                }
                else {
                    // This runs on the Default coroutine thread. A null return falls through the
                    // elvis operator to fail(null).
                    MediaImageHelper.encodeThumbnail(
                        context = context,
                        uri = uri,
                        size = Size(width, height),
                        quality = quality
                    )?.also(ok) ?: fail(null)
                }
            }
            // The return skips the missing-URI error below. The Result is answered later by ok or
            // fail.
            return
        }

        result.error("ERR_THUMB", "Missing Uri String", "")
    }

    /**
     * Cancel All request of current MediaStore Uri.
     * @param [uriString] Thumbnail / Original Image of current MediaStore's Uri String.
     * @param [context] The Valid Application Context. Cannot Be Null.
     */
    private fun disposeUri(uriString: String, context: Context) {
        val uri = Uri.parse(uriString)
        // Cancels the helper's own thumbnail work for the URI, then the coroutine and its pending
        // Main delivery.
        MediaImageHelper.cancelThumbnail(context, uri)
        thumbnailJobs.remove(uriString)?.cancel()
        originJobs.remove(uriString)?.cancel()
    }

    fun attach(context: Context, messenger: BinaryMessenger) {
        this.context = context
        channel = MethodChannel(messenger, "wise_gallery_plugin").also {
            it.setMethodCallHandler(this@WiseGalleryPlugin)
        }

        // Clears work left over from an earlier attachment before new calls arrive.
        disposeAll()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        val method = call.method
        // The cast is unchecked. Arguments that are not a map become null and lead to the "Missing
        // ..." errors below.
        val arguments = call.arguments as? Map<String, Any?>
        val ctx = context!!
        // Calls with the same method and the same argument text share this key. For getAlbums with
        // no arguments, the key is the hash of "getAlbums-null", and the later Disposable replaces
        // the earlier one in requests.
        val hashCode = (method + "-" + arguments).hashCode()

        when (method) {
            "getAlbumPermission" -> {
                pendingResult = result
                activity?.also {
                    // This branch answers immediately only when access is already granted.
                    // Otherwise the stored pendingResult is answered by
                    // onRequestPermissionsResult.
                    val granted = MediaImageHelper.checkStoragePermission(it)
                    if (granted) result.success(granted)
                }
            }

            // MediaStore Buckets
            "getAlbums" -> {
                MediaImageHelper.listBuckets(ctx)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { result.success(it) },
                        { result.error("ERR_BUCKET", it.message, "") })
                    .also { putRequest(hashCode, it) }
                return
            }

            // MediaStore Images / Counts
            "getAlbumImages" -> {
                val bucketId = arguments?.get("bucketId") as? String
                // -1 is passed through to listImages when no limit is given.
                val limit = arguments?.get("limit") as? Int ?: -1
                if (bucketId != null) {
                    MediaImageHelper.listImages(ctx, bucketId, limit)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result.success(it) },
                            { result.error("ERR_IMAGE", it.message, "") }
                        )
                        .also { putRequest(hashCode, it) }
                    return
                }
                result.error("ERR_IMAGE", "Missing Bucket ID", "")
            }

            "getAlbumImageCount" -> {
                val bucketId = arguments?.get("bucketId") as? String
                if (bucketId != null) {
                    MediaImageHelper.countImages(ctx, bucketId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result.success(it) },
                            { result.error("ERR_IMAGE_COUNT", it.message, "") }
                        )
                        .also { putRequest(hashCode, it) }
                    return
                }
                result.error("ERR_IMAGE_COUNT", "Missing Bucket ID", "")
            }

            // Media Images / Thumbnails
            "getImageThumbnail" -> {
                loadThumbnail(ctx, arguments, result)
            }

            // Media Images / Origin
            "getImageOriginal" -> {
                val uriString = arguments?.get("uriString") as? String
                // With no value given, the image is requested at targetSize 1080 and quality 100.
                val targetSize: Int = arguments?.get("targetSize") as? Int ?: 1080
                val quality: Int = arguments?.get("quality") as? Int ?: 100

                if (uriString != null) {
                    val uri = Uri.parse(uriString)
                    MediaImageHelper.loadImage(ctx, uri, targetSize, quality)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result.success(it.toMap()) },
                            { result.error("ERR_ORIGIN", it.message, "") }
                        )
                        .also { putRequest(uriString.hashCode(), it) }
                    return
                }

                result.error("ERR_ORIGIN", "Missing Uri String", "")
                return
            }


            "disposeRxAll" -> {
                disposeAll()
                result.success(true); return
            }

            "disposeRxIt" -> {
                (arguments?.get("uriString") as? String)?.also { disposeUri(it, ctx) }
                // A missing or non-string uriString gives key 0.
                val uriHash = ((arguments?.get("uriString") as? String)?.hashCode() ?: 0)
                disposeRequest(uriHash)
                result.success(true); return
            }

            "crop" -> {
                if (arguments != null) {
                    // The whole argument map is handed to cropImage, which reads its own keys.
                    MediaImageHelper.cropImage(arguments)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result.success(it.toMap()) },
                            { result.error("ERR_CROP", it.message, "") }
                        )
                        .also { putRequest(hashCode, it) }
                    return
                }
                result.error("ERR_CROP", "Missing Crop Arguments", "")
            }

            "alignRotation" -> {
                val imagePath = arguments?.get("imagePath") as? String
                val targetSize = arguments?.get("targetSize") as? Int ?: 1080
                val quality = arguments?.get("quality") as? Int ?: 100

                if (imagePath != null) {
                    // Reads a file path rather than a MediaStore URI. Its Disposable is keyed by
                    // the path's hash.
                    MediaImageHelper.loadFile(imagePath, targetSize, quality)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result.success(it.toMap()) },
                            { result.error("ERR_ALIGN_ROTATION", it.message, "") }
                        )
                        .also { putRequest(imagePath.hashCode(), it) }
                    return
                }

                result.error("ERR_ALIGN_ROTATION", "Missing Image Path", "")
            }

            else -> {
                // Any unknown method name is reported as not implemented.
                result.notImplemented()
                return
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ): Boolean {

        // Only request code 5678 is handled. Returning false for other codes leaves the result to
        // other registered listeners.
        return if (requestCode == 5678) {
            // An empty result array (a cancelled request) or one with a denied entry counts as
            // denied; a null array, or one with no denied entry, counts as granted.
            if (grantResults != null && (grantResults.isEmpty() || grantResults.contains(PackageManager.PERMISSION_DENIED)))
                pendingResult?.success(false)
            else
                pendingResult?.success(true)
            true
        } else
            false
    }

    /**
     * registerWith uses the old Registrar API.
     */
    companion object PluginRegistration {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            // Each registration creates a fresh plugin instance. It becomes the permission
            // listener and uses the activity as the Context given to attach.
            with(WiseGalleryPlugin()) {
                registrar.addRequestPermissionsResultListener(this)
                activity = registrar.activity()
                attach(registrar.activity(), registrar.messenger())
            }
        }
    }
}
