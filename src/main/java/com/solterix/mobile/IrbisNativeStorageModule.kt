package com.solterix.mobile

import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * One instance keeps the preferences handle and the audio player for its lifetime. Most methods
 * turn failures into a resolved false, null or empty value instead of a rejection, so JavaScript
 * callers must check the result as well as catching errors.
 */
class IrbisNativeStorageModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Sync and async storage methods use this same handle, so a value written by setItem is read
     * back by getItemSync and the reverse.
     */
    private val prefs: SharedPreferences =
        reactContext.getSharedPreferences("irbis_mobile_storage", Context.MODE_PRIVATE)

    /**
     * Runs on every construction of the module and drops reader page and cover entries; for
     * example "irbis_reader_page_12" is removed while "irbis_reader_settings" is kept. Any
     * exception is swallowed so that building the module never fails here.
     */
    init {
        try {
            // Suppression des entrées de pages et de couvertures du lecteur
            val keysToRemove = prefs.all.keys.filter { it.startsWith("irbis_reader_page_") || it.startsWith("irbis_reader_cover_") }
            if (keysToRemove.isNotEmpty()) {
                val editor = prefs.edit()
                for (key in keysToRemove) {
                    editor.remove(key)
                }
                // apply updates the in-memory map at once and writes to disk in the background, so
                // later reads in this process already miss the removed keys.
                editor.apply()
            }
        } catch (_: Exception) {
            // Fail silently
        }
    }

    /**
     * The JavaScript side reaches this module under this exact string.
     */
    override fun getName(): String {
        return "IrbisNativeStorage"
    }

    /**
     * Blocks the JavaScript thread while it runs; returns null when the key is absent.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getItemSync(key: String): String? {
        return prefs.getString(key, null)
    }

    /**
     * The cap only hits reader keys or image data URLs: a 70,000-character value under
     * "irbis_reader_page_3" returns false, the same value under "theme" is stored, and exactly
     * 65,536 characters passes because the test is strictly greater.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun setItemSync(key: String, value: String): Boolean {
        // Refuse les valeurs de plus de 65536 caractères pour les clés du lecteur ou les images data:
        if (value.length > 65536 && (key.startsWith("irbis_reader_") || value.startsWith("data:image/"))) {
            return false
        }
        // commit waits for the disk write and returns its success, so true means the value reached
        // storage.
        return prefs.edit().putString(key, value).commit()
    }

    /**
     * Synchronous like the other *Sync methods and reports the commit result.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun removeItemSync(key: String): Boolean {
        return prefs.edit().remove(key).commit()
    }

    @ReactMethod
    fun getItem(key: String, promise: Promise) {
        try {
            // Resolves null when the key is absent rather than rejecting.
            promise.resolve(prefs.getString(key, null))
        } catch (e: Exception) {
            promise.reject("STORAGE_ERROR", e.message, e)
        }
    }

    /**
     * Unlike setItemSync there is no size cap here, and apply means the resolved true only says
     * the change is queued, not that it reached disk.
     */
    @ReactMethod
    fun setItem(key: String, value: String, promise: Promise) {
        try {
            prefs.edit().putString(key, value).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STORAGE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun removeItem(key: String, promise: Promise) {
        try {
            // Same apply semantics as setItem: resolution comes before the disk write.
            prefs.edit().remove(key).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STORAGE_ERROR", e.message, e)
        }
    }

    /**
     * Never rejects: any exception resolves false. From Android 11 it asks whether weak (class 2)
     * biometrics can authenticate; before that it only reports whether the device has a secure
     * lock screen, which can be true with no biometric enrolled.
     */
    @ReactMethod
    fun isBiometricsAvailable(promise: Promise) {
        try {
            val context = reactApplicationContext
            // canAuthenticate(int) only exists from Android 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val biometricManager = context.getSystemService(Context.BIOMETRIC_SERVICE) as? BiometricManager
                // status stays null when the service is missing, and null never equals
                // BIOMETRIC_SUCCESS, so the result is false.
                val status = biometricManager?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                promise.resolve(status == BiometricManager.BIOMETRIC_SUCCESS)
            } else {
                val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                val isAvailable = keyguardManager?.isKeyguardSecure ?: false
                promise.resolve(isAvailable)
            }
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Resolves true on a recognised biometric and rejects on the cancel button, on a prompt error,
     * on Android below 9, or when no activity is attached. The prompt must be built and shown on
     * the UI thread, hence runOnUiThread.
     */
    @ReactMethod
    fun authenticateBiometric(title: String, subtitle: String, promise: Promise) {
        val activity: Activity? = currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_NOT_FOUND", "Activité Android indisponible pour l'authentification")
            return
        }

        activity.runOnUiThread {
            try {
                // BiometricPrompt exists only from API 28, so older devices take the reject
                // branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val prompt = BiometricPrompt.Builder(activity)
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setNegativeButton("Annuler", activity.mainExecutor) { _, _ ->
                            promise.reject("BIOMETRIC_CANCELED", "Authentification annulée par l'utilisateur")
                        }
                        .build()

                    // The CancellationSignal is not kept anywhere, so nothing in this module can
                    // dismiss the prompt once shown.
                    prompt.authenticate(
                        CancellationSignal(),
                        activity.mainExecutor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                super.onAuthenticationSucceeded(result)
                                promise.resolve(true)
                            }

                            // Reached for system errors and cancellations such as lockout or
                            // dismissal; the platform message is passed through when present.
                            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                                super.onAuthenticationError(errorCode, errString)
                                promise.reject("BIOMETRIC_ERROR", errString?.toString() ?: "Erreur d'authentification biométrique")
                            }

                            // Called once per unrecognised attempt, and the prompt is not ended by
                            // it: the user may try again, so the promise waits for success or error.
                            override fun onAuthenticationFailed() {
                                super.onAuthenticationFailed()
                            }
                        }
                    )
                } else {
                    promise.reject("BIOMETRIC_UNSUPPORTED", "Biométrie non prise en charge sur cette version Android")
                }
            } catch (e: Exception) {
                promise.reject("BIOMETRIC_EXCEPTION", e.message ?: "Erreur biométrique inattendue", e)
            }
        }
    }

    /**
     * At most one player exists: playAudioStream releases the previous one before creating the
     * next, and stopAudioStream releases and clears it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set once playback starts and cleared on error, completion or stop.
     */
    private var currentPlayingUrl: String? = null

    /**
     * Resolves with the stream duration in milliseconds once preparation finishes and playback has
     * started, or rejects on a preparation error.
     */
    @ReactMethod
    fun playAudioStream(url: String, promise: Promise) {
        var player: MediaPlayer? = null
        try {
            // Releasing first means a new call always replaces the running stream instead of
            // playing two at once.
            mediaPlayer?.release()
            mediaPlayer = null
            player = MediaPlayer()
            
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            player.setAudioAttributes(audioAttributes)

            // A bad URL or an unreadable source throws here, and the catch releases this new
            // player before rejecting.
            player.setDataSource(url)
            
            // Prepared and error callbacks can both fire for the same player; this flag lets only
            // the first settle the promise, so a later playback error after a successful start
            // leaves it untouched.
            var isPromiseResolved = false
            
            player.setOnPreparedListener {
                it.start()
                currentPlayingUrl = url
                if (!isPromiseResolved) {
                    isPromiseResolved = true
                    promise.resolve(it.duration)
                }
            }
            
            player.setOnErrorListener { _, what, extra ->
                currentPlayingUrl = null
                if (!isPromiseResolved) {
                    isPromiseResolved = true
                    promise.reject("AUDIO_ERROR", "MediaPlayer playback error (what=$what, extra=$extra)")
                }
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener for it.
                true
            }

            player.setOnCompletionListener {
                currentPlayingUrl = null
            }

            // prepareAsync returns at once and the listeners above fire later, so this method
            // returns before the promise settles.
            player.prepareAsync()
            // Stored only after preparation has begun, so pause, resume and stop can reach a
            // player that is still preparing.
            mediaPlayer = player
        } catch (e: Exception) {
            player?.release()
            promise.reject("AUDIO_ERROR", e.message ?: "Erreur de lecture audio", e)
        }
    }

    /**
     * Resolves a map with position and duration in milliseconds and the playing flag, or null when
     * no player exists or a call throws.
     */
    @ReactMethod
    fun getAudioPlaybackPosition(promise: Promise) {
        try {
            val player = mediaPlayer
            if (player != null) {
                val map = Arguments.createMap()
                map.putInt("position", player.currentPosition)
                map.putInt("duration", player.duration)
                map.putBoolean("isPlaying", player.isPlaying)
                promise.resolve(map)
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * Resolves true even when nothing was playing; pause is skipped unless the player is active.
     */
    @ReactMethod
    fun pauseAudioStream(promise: Promise) {
        try {
            val player = mediaPlayer
            if (player != null && player.isPlaying) {
                player.pause()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * start continues from the paused position; with no player the call still resolves true.
     */
    @ReactMethod
    fun resumeAudioStream(promise: Promise) {
        try {
            val player = mediaPlayer
            if (player != null) {
                player.start()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Safe calls skip stop and release when no player exists, so calling this twice still resolves
     * true.
     */
    @ReactMethod
    fun stopAudioStream(promise: Promise) {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            currentPlayingUrl = null
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Prefers the activity as context and falls back to the application. Only the first clip item
     * is read; coerceToText turns URI or intent items into text. Resolves null when the clipboard
     * is empty, has no items, or a call throws.
     */
    @ReactMethod
    fun getClipboardText(promise: Promise) {
        val context: Context = currentActivity ?: reactApplicationContext

        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                val clip = clipboard.primaryClip
                if (clip != null && clip.itemCount > 0) {
                    val text = clip.getItemAt(0).coerceToText(context)
                    promise.resolve(text?.toString())
                } else {
                    promise.resolve(null)
                }
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * Puts plain text under the label "Irbis"; resolves false when the clipboard service is
     * missing or a call throws.
     */
    @ReactMethod
    fun setClipboardText(text: String, promise: Promise) {
        val context: Context = currentActivity ?: reactApplicationContext

        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard != null) {
                val clip = ClipData.newPlainText("Irbis", text)
                clipboard.setPrimaryClip(clip)
                promise.resolve(true)
            } else {
                promise.resolve(false)
            }
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Builds a path that stays inside cacheRoot. Example: "books\12/../p 1.jpg" becomes
     * "books/12/../p 1.jpg", splits into books, 12, .., p 1.jpg, loses the "..", and maps the
     * space to "_", giving cacheRoot/books/12/p_1.jpg.
     */
    private fun resolveSafeCacheTarget(cacheRoot: File, subPath: String): File {
        val segments = subPath.replace('\\', '/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "." && it != ".." }
            .map { segment -> segment.replace(Regex("[^a-zA-Z0-9._-]"), "_") }

        // A sub-path made only of separators, dots or blanks falls back to one fixed file name.
        if (segments.isEmpty()) {
            return File(cacheRoot, "cache_item")
        }

        var current = cacheRoot
        for (segment in segments) {
            current = File(current, segment)
        }
        return current
    }

    @ReactMethod
    fun saveCacheFile(subPath: String, base64Data: String, promise: Promise) {
        try {
            val cacheDir = File(reactApplicationContext.cacheDir, "reader_cache")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            val targetFile = resolveSafeCacheTarget(cacheDir, subPath)
            val parentDir = targetFile.parentFile
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs()
            }

            // Strips a data URL header up to the first comma, so "data:image/png;base64,iVBO"
            // decodes only "iVBO"; plain base64 has no comma and is used as is.
            val cleanBase64 = if (base64Data.contains(",")) {
                base64Data.substringAfter(",")
            } else {
                base64Data
            }.trim()

            val decoded = Base64.decode(cleanBase64, Base64.DEFAULT)
            targetFile.writeBytes(decoded)

            promise.resolve("file://${targetFile.absolutePath}")
        } catch (e: Exception) {
            promise.reject("CACHE_ERROR", e.message, e)
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getCacheFileUri(subPath: String): String? {
        try {
            val cacheDir = File(reactApplicationContext.cacheDir, "reader_cache")
            val targetFile = resolveSafeCacheTarget(cacheDir, subPath)
            if (targetFile.exists() && targetFile.length() > 0L) {
                return "file://${targetFile.absolutePath}"
            }

            // Also look for a flat sanitized filename directly under the cache root
            val flatName = subPath.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val flatFile = File(cacheDir, flatName)
            if (flatFile.exists() && flatFile.length() > 0L) {
                return "file://${flatFile.absolutePath}"
            }
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Creates the folder if needed; the trailing slash lets callers append a relative name
     * directly.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getCacheDirUri(): String {
        val cacheDir = File(reactApplicationContext.cacheDir, "reader_cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return "file://${cacheDir.absolutePath}/"
    }

    /**
     * Tries both the nested and the flat location used by getCacheFileUri and resolves true if
     * either was deleted; a non-empty directory is not removed by File.delete.
     */
    @ReactMethod
    fun deleteCacheFile(subPath: String, promise: Promise) {
        try {
            val cacheDir = File(reactApplicationContext.cacheDir, "reader_cache")
            val targetFile = resolveSafeCacheTarget(cacheDir, subPath)
            var deleted = false
            if (targetFile.exists()) {
                deleted = targetFile.delete()
            }
            val flatName = subPath.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val flatFile = File(cacheDir, flatName)
            if (flatFile.exists()) {
                // delete is placed before || so it still runs when the first file was already
                // deleted; written the other way round, short-circuiting would skip it.
                deleted = flatFile.delete() || deleted
            }
            promise.resolve(deleted)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Resolves an array of folder entries with name, absolute path, category ("photos" or "docs")
     * and an exists flag. Camera, screenshots, pictures, DCIM, downloads and documents are always
     * listed, even when missing; app folders, movies and music appear only when they exist.
     */
    @ReactMethod
    fun getStandardFolders(promise: Promise) {
        try {
            val foldersArray = Arguments.createArray()
            
            val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val primaryCamera = File(dcim, "Camera")
            
            val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val primaryScreenshots = File(pictures, "Screenshots")
            val altScreenshots = File(dcim, "Screenshots")
            
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            
            // Extra app folders
            val externalStorage = Environment.getExternalStorageDirectory()
            val instagramDir = File(pictures, "Instagram")
            val whatsappImagesDir = File(externalStorage, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images")
            val altWhatsappImagesDir = File(externalStorage, "WhatsApp/Media/WhatsApp Images")
            val whatsappDocsDir = File(externalStorage, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents")
            val telegramDir = File(pictures, "Telegram")
            
            // Local helper that appends to foldersArray, so each entry keeps the order of the
            // calls below.
            fun addFolder(name: String, folder: File, category: String) {
                val map = Arguments.createMap()
                map.putString("name", name)
                map.putString("path", folder.absolutePath)
                map.putString("category", category)
                map.putBoolean("exists", folder.exists())
                foldersArray.pushMap(map)
            }
            
            // Photos
            addFolder("Photos Caméra (DCIM/Camera)", if (primaryCamera.exists()) primaryCamera else dcim, "photos")
            // The screenshots entry falls back to DCIM/Screenshots without checking it, so the
            // exists flag may be false.
            addFolder("Captures d'écran (Screenshots)", if (primaryScreenshots.exists()) primaryScreenshots else altScreenshots, "photos")
            addFolder("Images & Galerie (Pictures)", pictures, "photos")
            addFolder("Dossier DCIM complet", dcim, "photos")
            
            if (instagramDir.exists()) {
                addFolder("Instagram", instagramDir, "photos")
            }
            // Two known layouts are checked for the messaging app's image folder; the else-if adds
            // at most one entry for it.
            if (whatsappImagesDir.exists()) {
                addFolder("WhatsApp Photos", whatsappImagesDir, "photos")
            } else if (altWhatsappImagesDir.exists()) {
                addFolder("WhatsApp Photos", altWhatsappImagesDir, "photos")
            }
            if (whatsappDocsDir.exists()) {
                addFolder("WhatsApp Documents", whatsappDocsDir, "docs")
            }
            if (telegramDir.exists()) {
                addFolder("Telegram Images", telegramDir, "photos")
            }
            
            // Documents & others
            addFolder("Téléchargements (Download)", downloads, "docs")
            addFolder("Documents (Documents)", documents, "docs")
            
            // Media
            if (movies.exists()) {
                // Movies are placed in the "photos" category and music in "docs" below.
                addFolder("Vidéos & Films (Movies)", movies, "photos")
            }
            if (music.exists()) {
                addFolder("Musique (Music)", music, "docs")
            }
            
            promise.resolve(foldersArray)
        } catch (e: Exception) {
            promise.reject("FOLDERS_ERROR", e.message, e)
        }
    }

    /**
     * Blank input or "/" means the external storage root. Hidden folders are skipped and the rest
     * sorted by lower-cased name; a missing path, a file path or an unreadable folder resolves an
     * empty array.
     */
    @ReactMethod
    fun listSubDirectories(folderPath: String, promise: Promise) {
        try {
            val targetDir = if (folderPath.isBlank() || folderPath == "/") {
                Environment.getExternalStorageDirectory()
            } else {
                File(folderPath)
            }
            
            val results = Arguments.createArray()
            if (targetDir.exists() && targetDir.isDirectory) {
                val files = targetDir.listFiles()
                if (files != null) {
                    val directories = files.filter { it.isDirectory && !it.name.startsWith(".") }
                                          .sortedBy { it.name.lowercase() }
                    
                    for (dir in directories) {
                        // Count the directory's entries safely
                        val subItemsCount = try {
                            dir.listFiles()?.size ?: 0
                        } catch (e: Exception) {
                            0
                        }
                        
                        val map = Arguments.createMap()
                        map.putString("name", dir.name)
                        map.putString("path", dir.absolutePath)
                        map.putBoolean("isDirectory", true)
                        map.putInt("itemCount", subItemsCount)
                        results.pushMap(map)
                    }
                }
            }
            promise.resolve(results)
        } catch (e: Exception) {
            promise.reject("DIR_LIST_ERROR", e.message, e)
        }
    }

    /**
     * Lists up to limit files, newest first, with size in bytes and lastModified in milliseconds.
     * maxCount of 0 or less becomes 50.
     */
    @ReactMethod
    fun listFolderFiles(folderPath: String, maxCount: Int, promise: Promise) {
        val limit = if (maxCount <= 0) 50 else maxCount
        val filesArray = Arguments.createArray()
        
        // STEP 1: Direct listing through the File API
        try {
            val folder = File(folderPath)
            if (folder.exists() && folder.isDirectory) {
                val files = folder.listFiles()
                // listFiles returns null when the folder cannot be read, which sends the call on
                // to the MediaStore step.
                if (files != null && files.isNotEmpty()) {
                    val sortedFiles = files
                        .filter { it.isFile && !it.name.startsWith(".") }
                        .sortedByDescending { it.lastModified() }
                        .take(limit)
                        
                    // Only a non-empty result resolves here; an empty or hidden-only folder also
                    // falls through to MediaStore.
                    if (sortedFiles.isNotEmpty()) {
                        for (file in sortedFiles) {
                            val map = Arguments.createMap()
                            map.putString("name", file.name)
                            map.putString("path", file.absolutePath)
                            map.putDouble("size", file.length().toDouble())
                            map.putDouble("lastModified", file.lastModified().toDouble())
                            filesArray.pushMap(map)
                        }
                        promise.resolve(filesArray)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // An exception from the File API rejects at once, and the MediaStore step is not
            // tried.
            promise.reject("FS_ERROR", e.message ?: "Erreur de lecture du dossier", e)
            return
        }
        
        // STEP 2: Fallback to MediaStore
        try {
            val contentResolver = reactApplicationContext.contentResolver
            // Keyword matching runs on the lower-cased path; "/storage/emulated/0/DCIM/Camera"
            // contains "dcim", so the images table is used.
            val normalizedPath = folderPath.lowercase()
            
            // Choose the correct URI based on file type indicators in the path
            val isImageFolder = normalizedPath.contains("dcim") || 
                                normalizedPath.contains("camera") || 
                                normalizedPath.contains("picture") || 
                                normalizedPath.contains("screenshot") ||
                                normalizedPath.contains("whatsapp")
            
            val contentUri = if (isImageFolder) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Files.getContentUri("external")
            }
            
            val projection = arrayOf(
                "_display_name",
                "_data",
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
            )
            
            // Build standard selection filtering based on folder context
            val selection: String?
            val selectionArgs: Array<String>?
            val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
            
            // The first matching branch wins: a path containing both "camera" and "download"
            // filters on Camera. Otherwise "/storage/emulated/0/Documents" filters on
            // "%Documents%", and a path with no slash gets no filter and returns every row.
            when {
                normalizedPath.contains("camera") -> {
                    selection = "_data LIKE ?"
                    selectionArgs = arrayOf("%Camera%")
                }
                normalizedPath.contains("screenshot") -> {
                    selection = "_data LIKE ?"
                    selectionArgs = arrayOf("%Screenshot%")
                }
                normalizedPath.contains("whatsapp") -> {
                    selection = "_data LIKE ?"
                    selectionArgs = arrayOf("%WhatsApp%")
                }
                normalizedPath.contains("download") -> {
                    selection = "_data LIKE ?"
                    selectionArgs = arrayOf("%Download%")
                }
                folderPath.isNotEmpty() && folderPath.contains("/") -> {
                    val simpleName = folderPath.substringAfterLast("/")
                    selection = "_data LIKE ?"
                    selectionArgs = arrayOf("%$simpleName%")
                }
                else -> {
                    selection = null
                    selectionArgs = null
                }
            }
            
            var cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, sortOrder)
            
            // Retry if the query returned no result, broadening search to all images
            if ((cursor == null || cursor.count == 0) && isImageFolder) {
                cursor?.close()
                cursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    sortOrder
                )
            }
            
            cursor?.use { cursor ->
                val nameCol = cursor.getColumnIndex("_display_name")
                val pathCol = cursor.getColumnIndex("_data")
                val sizeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                val modifiedCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                
                var count = 0
                while (cursor.moveToNext() && count < limit) {
                    val fileName = if (nameCol >= 0) cursor.getString(nameCol) else ""
                    val filePath = if (pathCol >= 0) cursor.getString(pathCol) else ""
                    val fileSize = if (sizeCol >= 0) cursor.getLong(sizeCol) else 0L
                    val lastModifiedSeconds = if (modifiedCol >= 0) cursor.getLong(modifiedCol) else 0L
                    // MediaStore stores DATE_MODIFIED in seconds while step 1 reports
                    // milliseconds, so 1234 seconds becomes 1234000 here to keep both sources on
                    // one scale.
                    val lastModifiedMillis = lastModifiedSeconds * 1000L
                    
                    if (filePath.isNotEmpty() && !fileName.startsWith(".")) {
                        val map = Arguments.createMap()
                        map.putString("name", fileName)
                        map.putString("path", filePath)
                        map.putDouble("size", fileSize.toDouble())
                        map.putDouble("lastModified", lastModifiedMillis.toDouble())
                        filesArray.pushMap(map)
                        // Only accepted rows count toward limit, so hidden or pathless rows do not
                        // use up slots.
                        count++
                    }
                }
            }
        } catch (e: Exception) {
            // Resolve below with whatever was collected
        }
        
        // Errors in the MediaStore step were swallowed above, so this may resolve an empty or
        // partial array.
        try {
            promise.resolve(filesArray)
        } catch (e: Exception) {
            promise.reject("FS_ERROR", e.message ?: "Erreur de lecture du dossier", e)
        }
    }

    /**
     * Resolves the file contents as single-line base64. A readable path is read directly, but only
     * up to 50 MiB (52,428,800 bytes). Otherwise the exact path is looked up in MediaStore, images
     * first and then all files, and read through ContentResolver; that path has no size check.
     */
    @ReactMethod
    fun readFileBase64(filePath: String, promise: Promise) {
        try {
            val file = File(filePath)
            if (file.exists() && file.isFile && file.canRead()) {
                if (file.length() > 50 * 1024 * 1024) {
                    promise.reject("FILE_TOO_LARGE", "Fichier supérieur à 50Mo")
                    return
                }
                val bytes = file.readBytes()
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                promise.resolve(base64)
            } else {
                // Fallback: look the path up in MediaStore and read it via ContentResolver
                val resolver = reactApplicationContext.contentResolver
                val projection = arrayOf("_id")
                val selection = "_data = ?"
                // Matches the _data column exactly, so a path differing in case or separators
                // finds nothing.
                val selectionArgs = arrayOf(filePath)
                
                var uri: android.net.Uri? = null
                
                // Check images
                val cursorImg = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
                )
                if (cursorImg != null) {
                    if (cursorImg.moveToFirst()) {
                        val id = cursorImg.getLong(0)
                        // Builds a content URI for the row id, which ContentResolver can open even
                        // when direct file access was refused.
                        uri = android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    }
                    cursorImg.close()
                }
                
                if (uri == null) {
                    // Check generic files
                    val cursorFiles = resolver.query(
                        MediaStore.Files.getContentUri("external"),
                        projection,
                        selection,
                        selectionArgs,
                        null
                    )
                    if (cursorFiles != null) {
                        if (cursorFiles.moveToFirst()) {
                            val id = cursorFiles.getLong(0)
                            uri = android.content.ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
                        }
                        cursorFiles.close()
                    }
                }
                
                if (uri != null) {
                    val inputStream = resolver.openInputStream(uri)
                    if (inputStream != null) {
                        val bytes = inputStream.use { it.readBytes() }
                        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        promise.resolve(base64)
                        return
                    }
                }
                
                // Reached when neither table has a row for the path or the provider returned no
                // stream.
                promise.reject("NOT_FOUND", "Fichier introuvable ou inaccessible: $filePath")
            }
        } catch (e: Exception) {
            promise.reject("READ_ERROR", e.message ?: "Erreur de lecture du fichier", e)
        }
    }

    /**
     * Throws unless the canonical target sits strictly inside baseDir. Example: "../x.log" under
     * /sdcard/Download resolves to /sdcard/x.log and is rejected; appending the separator also
     * keeps a sibling such as /sdcard/Download2 from passing the prefix test.
     */
    private fun resolveLogTarget(baseDir: File, name: String): File {
        val target = File(baseDir, name)
        val basePath = baseDir.canonicalPath
        if (!target.canonicalPath.startsWith(basePath + File.separator)) {
            throw IllegalArgumentException("Nom de fichier de log invalide: $name")
        }
        return target
    }

    /**
     * Names without a .log, .json or .txt ending get ".log" appended, so "session" becomes
     * "session.log". It first writes to public Downloads, then to the app's external files folder,
     * or its internal files folder when that is missing, and resolves the path actually written.
     */
    @ReactMethod
    fun saveLogFileNative(fileName: String, content: String, promise: Promise) {
        val normalizedFileName = if (fileName.endsWith(".log") || fileName.endsWith(".json") || fileName.endsWith(".txt")) {
            fileName
        } else {
            "$fileName.log"
        }
        try {
            // 1. Try saving to public Downloads folder
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs()
            }

            val logFile = resolveLogTarget(downloadsDir, normalizedFileName)
            logFile.writeText(content, Charsets.UTF_8)

            // Asks the media scanner to index the file as text/plain; the null callback means
            // resolution does not wait for the scan.
            android.media.MediaScannerConnection.scanFile(
                reactApplicationContext,
                arrayOf(logFile.absolutePath),
                arrayOf("text/plain"),
                null
            )

            promise.resolve(logFile.absolutePath)
        } catch (e: Exception) {
            // 2. If it fails, fallback to App External Files Dir (getExternalFilesDir)
            try {
                // Any exception above leads here, whether the Downloads write failed or
                // resolveLogTarget rejected the name.
                val appExternalDir = reactApplicationContext.getExternalFilesDir(null) ?: reactApplicationContext.filesDir
                // This branch also runs when the name is rejected above.
                val logFile = resolveLogTarget(appExternalDir, normalizedFileName)
                logFile.writeText(content, Charsets.UTF_8)
                promise.resolve(logFile.absolutePath)
            } catch (e2: Exception) {
                promise.reject("SAVE_LOG_ERROR", e2.message ?: "Impossible de sauvegarder le fichier de log", e2)
            }
        }
    }

    /**
     * Clears Fresco's memory caches only when Fresco has been initialised, then asks the VM to
     * collect; System.gc is only a hint. Resolves false on any exception.
     */
    @ReactMethod
    fun clearFrescoMemoryCache(promise: Promise) {
        try {
            // Purge le cache mémoire de Fresco
            if (com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches()
            }
            System.gc()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Same purge as clearFrescoMemoryCache but fire-and-forget: no promise is involved, so
     * JavaScript gets no result.
     */
    @ReactMethod
    fun purgeFrescoMemory() {
        try {
            // Purge le cache mémoire de Fresco
            if (com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches()
            }
            System.gc()
        } catch (e: Exception) {
            // Fail silently on cleanup
        }
    }

    /**
     * Builds an array of files shared into the current activity through ACTION_SEND or
     * ACTION_SEND_MULTIPLE. Each entry has the URI, the intent's MIME type (shared by all items)
     * and a display name. Never rejects: no activity, another action or any exception yields an
     * empty array.
     */
    @ReactMethod
    fun getInitialSharedFiles(promise: Promise) {
        val arr = Arguments.createArray()
        try {
            val activity = currentActivity ?: run {
                promise.resolve(Arguments.createArray())
                return
            }
            val intent = activity.intent
            val action = intent?.action
            val type = intent?.type
            
            if (intent != null && action == android.content.Intent.ACTION_SEND && type != null) {
                // From Android 13 the typed overload is used; the older call is deprecated there.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<android.os.Parcelable>(android.content.Intent.EXTRA_STREAM) as? android.net.Uri
                }
                if (uri != null) {
                    val map = Arguments.createMap()
                    map.putString("uri", uri.toString())
                    map.putString("type", type)
                    var name: String? = "shared_file"
                    // The provider is queried with no projection just to read DISPLAY_NAME;
                    // "shared_file" stays when there is no row or no such column.
                    val cursor = reactApplicationContext.contentResolver.query(uri, null, null, null, null)
                    cursor?.use { c ->
                        if (c.moveToFirst()) {
                            val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                            if (idx >= 0) {
                                name = c.getString(idx)
                            }
                        }
                    }
                    map.putString("name", name)
                    arr.pushMap(map)
                }
            } else if (intent != null && action == android.content.Intent.ACTION_SEND_MULTIPLE && type != null) {
                val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)
                }
                if (uris != null) {
                    for (uri in uris) {
                        val map = Arguments.createMap()
                        map.putString("uri", uri.toString())
                        map.putString("type", type)
                        var name: String? = "shared_file"
                        val cursor = reactApplicationContext.contentResolver.query(uri, null, null, null, null)
                        cursor?.use { c ->
                            if (c.moveToFirst()) {
                                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                                if (idx >= 0) {
                                    name = c.getString(idx)
                                }
                            }
                        }
                        map.putString("name", name)
                        arr.pushMap(map)
                    }
                }
            }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.resolve(Arguments.createArray())
        }
    }

    /**
     * Removes the stream extra and the action from the activity's in-memory intent, so a later
     * getInitialSharedFiles call returns an empty array. Resolves true even when no activity
     * exists.
     */
    @ReactMethod
    fun clearSharedIntent(promise: Promise) {
        try {
            currentActivity?.intent?.removeExtra(android.content.Intent.EXTRA_STREAM)
            currentActivity?.intent?.action = null
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Reads any URI that ContentResolver can open, content or file, into memory and resolves
     * single-line base64; there is no size limit, and a null stream or any exception rejects with
     * READ_ERROR.
     */
    @ReactMethod
    fun readUriBase64(uriString: String, promise: Promise) {
        try {
            val uri = android.net.Uri.parse(uriString)
            val inputStream = reactApplicationContext.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                promise.reject("READ_ERROR", "Cannot open stream for URI")
                return
            }
            val bytes = inputStream.use { it.readBytes() }
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            promise.resolve(base64)
        } catch (e: Exception) {
            promise.reject("READ_ERROR", e.message, e)
        }
    }
}
