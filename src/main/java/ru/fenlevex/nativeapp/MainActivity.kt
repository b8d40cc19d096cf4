/*
 * Runs the whole client UI from one activity, with every screen built in code and entered through
 * screen(). screen() stores a route string and a redraw closure, so unlocking, a sync or a photo
 * import can draw the current screen again from the latest snapshot and store. Blocking work goes
 * through work() onto one background thread, and failures become toasts. Results come back through
 * runOnUiThread and are dropped when the owner or route captured before the work no longer
 * matches. Startup locks the vault; unlocking leads to start(), then open() sets the owner, shows
 * the stored snapshot and syncs. Edits become commands queued in LocalStore, and a following sync
 * sends them.
 */
package ru.fenlevex.nativeapp

import android.app.AlertDialog
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialManager
import android.credentials.CredentialOption
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The native client's only activity. Every screen is built in code through NativeStyle; the
 * activity keeps the signed-in owner, the last snapshot and the route of the screen shown.
 */
class MainActivity : AppCompatActivity(), NativeNavigationHost {
    /**
     * Created first in onCreate, because LocalStore and CatalogueMedia are both built on it. Its
     * unlocked flag decides whether the menu, restoreScreen() and sync() do anything.
     */
    lateinit var vault: Vault
    /**
     * A string key-value store whose keys embed the owner id, such as "snapshot:<owner>" or
     * "draft:<owner>:<pid>", so the data of several roles on one phone stays apart.
     */
    lateinit var store: LocalStore
    lateinit var catalogueMedia: CatalogueMedia
    /**
     * Built over the store and the media cache. Network calls such as sync, roles, switchRole,
     * logout and passkeyOptions are made from inside work blocks, never on the UI thread.
     */
    lateinit var api: NativeApi
    private lateinit var authenticator: LocalAuthenticator
    private lateinit var updates: AppUpdateChecker
    /**
     * Timed with SystemClock.elapsedRealtime(), which keeps counting while the device sleeps, so
     * time spent with the screen off counts toward the idle limit.
     */
    private val idle = IdleTimeout()
    /** One worker, so NativeApi never serves two requests at once. */
    private val worker = Executors.newSingleThreadExecutor()

    /** The user whose data is shown; 0 while nobody is signed in. */
    @Volatile var owner = 0L
    /**
     * Replaced as a whole by receivedSnapshot() and loaded from "snapshot:<owner>" by open().
     * Screens read it each time they draw; it is null until a snapshot is stored or arrives.
     */
    var snapshot: JSONObject? = null
    /** Route of the shown screen, e.g. "home", "report:<pid>", "create-project", "quote:<id>". */
    var currentScreen = ""
    /** How to draw the current screen again; set by [screen]. */
    private var redraw: () -> Unit = {}
    /** The owner a role switch is waiting for; a running sync stops on it. */
    @Volatile var pendingRoleSwitch: Long? = null
    /**
     * The text shown in home's status label. updateQuoteLoad() checks its prefix, so the wording
     * of these texts affects the quote screen.
     */
    var syncStatus = ""
    /**
     * Volatile because it is written from both the UI thread and worker callbacks. It is true
     * after onDestroy and while signOut's logout runs, and is set back to false on the UI thread
     * when the logout finishes.
     */
    @Volatile var exiting = false
    /** A passkey request is open. */
    var prompting = false
    /**
     * The identity left after a password or code check while the passkey offer is shown. "Not now"
     * signs in with it; signIn() and signedIn() clear it.
     */
    var verifiedIdentity: JSONObject? = null
    /**
     * Refilled into the login field by signIn() and shown on the code screen, so going back from
     * the code screen keeps what was typed.
     */
    var enteredLogin = ""
    /** Picks the file for DocumentUploadScreen. */
    val documentPicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> documentPicked(uri) }
    /** The quote screen while it is shown (route "quote:<id>"). */
    internal var quoteScreen: QuoteScreen? = null

    /**
     * screen() and lock() clear it; back() tries it before any default route.
     */
    override var nativeBack: (() -> Unit)? = null
    /**
     * The menu is offered only while the vault is open and an owner is signed in, so the lock and
     * sign-in screens have none.
     */
    override val nativeMenuAvailable: Boolean get() = vault.unlocked && owner != 0L

    /** Shown as a toast from any thread. */
    fun message(text: String) {
        // message() is called from the worker inside work(), and a Toast has to be shown from the
        // main thread. runOnUiThread runs at once when already on it.
        runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }
    }

    /** Runs [block] on the worker; a failure is shown through message(). */
    fun work(block: () -> Unit) {
        // A single-thread executor runs tasks in the order they were queued. A role switch or
        // logout submitted during a sync therefore starts only after that sync's task returns or
        // throws.
        worker.execute {
            try {
                // Any Exception is caught here, so one failed task does not stop the tasks queued
                // behind it.
                block()
            } catch (_: RoleSwitchRequested) {
            } catch (error: Exception) {
                // A RoleSwitchRequested is left silent by the catch above, because the switch that
                // caused it opens the new owner itself.
                message(failure(error))
            }
        }
    }

    /**
     * Every screen opens through here: it records the route, forgets the previous screen's back
     * handler and draws. restoreScreen() draws it again (after sync, unlock or a photo import), so
     * [draw] should read its data from [snapshot] and the store when it runs.
     */
    fun screen(route: String, draw: () -> Unit) {
        // The route and closure are stored before draw() runs. A draw that falls back with
        // return@screen home() calls screen() again, so home's route and closure replace these,
        // and the last call wins.
        currentScreen = route
        redraw = draw
        // Cleared before drawing, so a screen that sets no back handler of its own gets the
        // default from back() and never the previous screen's handler.
        nativeBack = null
        // Draws synchronously on the calling thread, which must be the UI thread. Callers on the
        // worker reach it through runOnUiThread.
        draw()
    }

    fun restoreScreen() {
        // Does nothing while locked, so the lock screen stays up, and nothing while signed out, so
        // the sign-in screens are not redrawn by a sync or import.
        if (vault.unlocked && owner != 0L) redraw()
    }

    /** The cached files and the record store are opened here, before the activity starts. */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Each later object depends on an earlier one: the vault feeds the store and the media
        // cache, and those two feed the API.
        super.onCreate(savedInstanceState)
        vault = Vault(this)
        store = LocalStore(this, vault)
        catalogueMedia = CatalogueMedia(this, vault)
        api = NativeApi(store, catalogueMedia)
        authenticator = LocalAuthenticator(this)
        updates = AppUpdateChecker(this)
        // The callback is tied to this activity's lifecycle and always enabled, so every system
        // back press goes through back().
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        // The app always starts locked. The lock screen is the first thing drawn, and nothing is
        // read until the device confirms the user.
        lock()
        updates.check()
    }

    override fun onResume() {
        super.onResume()
        // Returning to the app after longer than the idle limit locks it at once, even if the
        // posted idle check has not fired yet.
        if (vault.unlocked && idle.expired(SystemClock.elapsedRealtime())) lock()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        if (!vault.unlocked) return
        // Each touch either locks, when the limit has already passed, or restarts the idle timer.
        // Touches on the lock screen are ignored.
        if (idle.expired(SystemClock.elapsedRealtime())) lock() else touch()
    }

    override fun onDestroy() {
        // Set first so anything still finishing sees that the activity is going away.
        exiting = true
        // Removes the pending idle check, so no lock() is posted after destroy.
        idleCheck.removeCallbacksAndMessages(null)
        updates.close()
        // shutdown() lets tasks already queued run but accepts no new ones.
        worker.shutdown()
        super.onDestroy()
    }

    /** Text for a failed block: the message of expected failures, the first frames of others. */
    private fun failure(error: Exception): String = when (error) {
        is ApiFailure, is IllegalStateException, is IllegalArgumentException -> error.message ?: "Не удалось выполнить действие"
        is IOException -> "Нет связи с сервером"
        else -> "Ошибка ${error.javaClass.simpleName}\n" + error.stackTrace.take(3).joinToString("\n", transform = StackFrameFormatter)
    }

    // Device lock: the vault opens only after the device confirms the user, and closes again
    // after IdleTimeout.LIMIT without a touch.
    private val idleCheck = Handler(Looper.getMainLooper())

    /**
     * Records the touch time and keeps exactly one pending check. For example, touches at 0 s and
     * 10 s leave only the check due at 10 s plus the limit.
     */
    private fun touch() {
        idle.touch(SystemClock.elapsedRealtime())
        idleCheck.removeCallbacksAndMessages(null)
        // The delayed check tests expiry again rather than locking outright, in case the vault was
        // already locked or a later touch moved the timer.
        idleCheck.postDelayed({ if (vault.unlocked && idle.expired(SystemClock.elapsedRealtime())) lock() }, IdleTimeout.LIMIT)
    }

    /** The screen under the lock is kept, so unlocking draws it again. */
    private fun lock() {
        // Closing the vault first makes sync(), restoreScreen() and the menu refuse at once.
        // currentScreen and redraw are left as they were, so unlocking can draw the same screen
        // again.
        vault.unlocked = false
        idleCheck.removeCallbacksAndMessages(null)
        // With no handler and the vault locked, back() finishes the activity instead of leaving
        // the lock screen.
        nativeBack = null
        val content = NativeStyle.body(this, "FenleVex")
        content.addView(NativeStyle.label(this, "Данные на телефоне зашифрованы. Подтвердите вход отпечатком или PIN устройства."))
        // The lock screen is drawn directly rather than through screen(), so the route of the
        // screen beneath it is kept.
        content.addView(NativeStyle.button(this, "Разблокировать", true) { unlock() })
    }

    /**
     * Failures and cancellations of the device prompt are passed to message() as text.
     */
    private fun unlock() = authenticator.authenticate("Вход в FenleVex", {
        vault.unlocked = true
        touch()
        // Before the first unlock, and after sign-out, the owner is 0, so the stored session is
        // looked at again. Otherwise the screen that was shown before locking is drawn again.
        if (owner == 0L) start() else restoreScreen()
    }, ::message)

    /** Opens the stored session, or asks to sign in. */
    private fun start() {
        // A missing or unparsable value counts as nobody signed in.
        val stored = store.get("owner")?.toLongOrNull() ?: 0L
        // A session is resumed only when both an owner id and a non-blank cookie are stored.
        // Otherwise the user signs in again.
        if (stored != 0L && !store.get("cookie").isNullOrBlank()) {
            // The stored session is restored into the API before open() starts the first sync.
            api.resumeStoredSession()
            open(stored)
        } else signIn()
    }

    /** Shows [id]'s stored snapshot at once and syncs it. */
    private fun open(id: Long) {
        // Set before drawing, because home() and sync() both read the owner.
        owner = id
        // The last stored snapshot of this owner lets home draw at once without network; it is
        // null for an owner who has never synced.
        snapshot = store.get("snapshot:$id")?.let(::JSONObject)
        syncStatus = ""
        // home() runs before sync() so that home's status label exists when sync() shows its
        // starting status.
        home()
        sync()
    }

    /**
     * The hint is also used as the content description, so screen readers announce the field.
     */
    private fun field(hint: String, password: Boolean = false) = NativeStyle.input(EditText(this).apply {
        this.hint = hint
        contentDescription = hint
        setSingleLine()
        if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    })

    private fun signIn() {
        // Dropping the owner turns off the menu and restoreScreen(), so a late sync result cannot
        // draw over the sign-in screen.
        owner = 0L
        snapshot = null
        verifiedIdentity = null
        // Called on every entry to sign-in, including the way back from the code screen, so the
        // sign-in flow restarts each time.
        api.beginAuthentication()
        screen("sign-in") {
            val content = NativeStyle.body(this, "Вход")
            val user = field("Логин").apply { setText(enteredLogin) }
            val password = field("Пароль", true)
            content.addView(user)
            content.addView(password)
            // LoginCheck gets both fields and the activity and runs when the button is tapped.
            content.addView(NativeStyle.button(this, "Войти", true, LoginCheck(user, this, password)))
            // Signs in with an existing passkey; passkey(true) creates one.
            content.addView(NativeStyle.button(this, "Войти с ключом доступа") { passkey(false) })
        }
    }

    fun otp() = screen("otp") {
        val content = NativeStyle.body(this, "Код из письма")
        content.addView(NativeStyle.label(this, "Введите код, отправленный на почту пользователя $enteredLogin"))
        val code = field("Код")
        content.addView(code)
        content.addView(NativeStyle.button(this, "Подтвердить", true, OtpSubmitAction(code, this)))
        // The on-screen back button and the system back both return to sign-in, which restarts
        // authentication.
        content.addView(NativeStyle.backButton(this) { signIn() })
        nativeBack = { signIn() }
    }

    /**
     * The screen sets no back handler, and the owner is still 0 while signing in, so system back
     * here finishes the activity.
     */
    fun changePassword() = screen("change-password") {
        val content = NativeStyle.body(this, "Смена пароля")
        content.addView(NativeStyle.label(this, "Перед началом работы задайте новый пароль."))
        val current = field("Текущий пароль", true)
        val next = field("Новый пароль", true)
        val confirm = field("Повторите новый пароль", true)
        listOf(current, next, confirm).forEach(content::addView)
        content.addView(NativeStyle.button(this, "Сменить пароль", true, ChangePasswordCheck(current, next, confirm, this)))
    }

    fun offerPasskey() = screen("passkey-offer") {
        val content = NativeStyle.body(this, "Ключ доступа")
        content.addView(NativeStyle.label(this, "Создайте ключ доступа, чтобы входить отпечатком или PIN телефона без пароля и кода."))
        content.addView(NativeStyle.button(this, "Создать ключ доступа", true) { passkey(true) })
        // Does nothing unless a verified identity is waiting, which is the case only after a
        // completed password or code check.
        content.addView(NativeStyle.button(this, "Не сейчас") { verifiedIdentity?.let(::signedIn) })
    }

    /** Asks the server for options, then the platform credential manager for the passkey. */
    private fun passkey(register: Boolean) {
        // Keeps a second tap from opening a second request while one is in progress.
        if (prompting) return
        // The android.credentials framework API exists only from API level 34. `return
        // message(...)` returns the Unit from message().
        if (Build.VERSION.SDK_INT < 34) return message("Ключи доступа работают на Android 14 и новее")
        prompting = true
        work {
            // On failure the flag is cleared on the UI thread, then the error is rethrown so
            // work() shows it as a toast.
            val options = try { api.passkeyOptions(register) } catch (error: Exception) { runOnUiThread { prompting = false }; throw error }
            runOnUiThread { credential(register, options) }
        }
    }

    @RequiresApi(34)
    private fun credential(register: Boolean, options: String) {
        // These are the type and bundle keys the Jetpack credentials library uses, so the platform
        // manager gets the server's WebAuthn options JSON in the format its providers expect.
        val type = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        // One bundle serves as both the credential data and the candidate query data of the
        // request.
        val data = Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", options) }
        val manager = getSystemService(CredentialManager::class.java)
        // Receives the response JSON, or null when the user cancels or the platform reports an
        // error.
        val complete = PasskeyCompleteHandler(this, register)
        // Callbacks arrive on mainExecutor, so the handler runs on the UI thread.
        if (register) manager.createCredential(this, CreateCredentialRequest.Builder(type, data, data).build(), CancellationSignal(), mainExecutor,
            object : OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> {
                override fun onResult(result: CreateCredentialResponse) = complete(result.data.getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"))
                override fun onError(error: CreateCredentialException) = complete(null)
            })
        else manager.getCredential(this, GetCredentialRequest.Builder(Bundle()).addCredentialOption(CredentialOption.Builder(type, data, data).build()).build(), CancellationSignal(), mainExecutor,
            object : OutcomeReceiver<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) = complete(result.credential.data.getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"))
                override fun onError(error: GetCredentialException) = complete(null)
            })
    }

    fun passkeyVerified(identity: JSONObject) {
        // The request is over, so another passkey prompt may open.
        prompting = false
        // The confirmation is shown only when a new passkey was registered from the offer screen,
        // not for a sign-in with an existing one.
        if (currentScreen == "passkey-offer") message("Ключ доступа создан")
        signedIn(identity)
    }

    /** Keeps the new session and its owner on the phone. */
    private fun signedIn(identity: JSONObject) {
        // The new session is saved before the owner id is stored, so a later start() finds both
        // the cookie and the owner.
        api.saveAuthentication()
        val id = identity.getJSONObject("user").getLong("id")
        // Stored so that the next launch resumes this owner through start().
        store.put("owner", id.toString())
        verifiedIdentity = null
        open(id)
    }

    private fun signOut() {
        // The flag stays up while logout runs on the worker.
        exiting = true
        work {
            // finally clears the flag even when logout throws. In that case the sign-in screen is
            // not shown, and work() reports the failure.
            try { api.logout() } finally { runOnUiThread { exiting = false } }
            // Clearing currentScreen and syncStatus keeps the previous user's route and status out
            // of the next session.
            runOnUiThread { currentScreen = ""; syncStatus = ""; signIn() }
        }
    }

    // Sync: the snapshot is shown as it arrives; a role switch stops it.
    private var statusView: TextView? = null

    /**
     * statusView is set only by home(). After leaving home it still points at home's last label,
     * so updates have no visible effect until home is drawn again.
     */
    private fun showStatus() { statusView?.text = syncStatus }

    fun sync() {
        if (owner == 0L || !vault.unlocked) return
        // Captured so that a result arriving after a sign-out or a role switch is not applied to
        // the new owner.
        val active = owner
        syncStatus = "Синхронизация…"
        showStatus()
        work {
            try {
                val fresh = api.sync(active, progress = SyncDataCallback(this, active))
                // The finished snapshot is applied only when the check built for this owner
                // passes. ended = true forces a redraw, and the time stamp uses the device locale
                // in 24-hour "HH:mm" format.
                runOnUiThread { if (SyncSwitchedCheck(this, active)()) { receivedSnapshot(fresh, ended = true); syncStatus = "Обновлено в " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()); showStatus(); updateQuoteLoad() } }
                // A principal who may switch keeps the other roles ready for use without network.
                if (store.get("can-switch:$active") == "1" && store.get("session-principal") == active.toString()) {
                    // Progress of role caching is written into the status with done and total
                    // counts, then shown on the UI thread.
                    val status = SyncStatusUpdate(this)
                    val cached = api.cacheRoles(active, SyncSwitchedCheck(this, active)) { done, total -> status(done, total); runOnUiThread(::showStatus) }
                    // Switching back dropped the delivery token; this sync renews it without redrawing.
                    if (cached && SyncSwitchedCheck(this, active)()) api.sync(active, progress = SyncRoleSwitchCheck(this))
                }
            } catch (error: Exception) {
                // A role switch is not reported as an interrupted update, because the switch draws
                // the new owner itself. The status is changed only if the owner is still the one
                // this sync ran for.
                if (error !is RoleSwitchRequested) runOnUiThread { if (owner == active) { syncStatus = "Обновление прервано: ${failure(error)}"; showStatus(); updateQuoteLoad() } }
                // Rethrown so that work() shows the toast, or stays silent for a role switch.
                throw error
            }
        }
    }

    /** Called with each snapshot a sync passes on; a new one redraws the screen unless a field is being typed in. */
    fun receivedSnapshot(partial: JSONObject, ended: Boolean = false) {
        // The end of a sync also redraws: media downloaded after the snapshot shows then.
        val fresh = partial !== snapshot || ended
        // A sync may pass the same object more than once. The !== test above redraws only for a
        // new object, or when the sync has ended.
        snapshot = partial
        showStatus()
        if (!fresh) return
        // The quote screen is refreshed in place rather than rebuilt, and any other screen is
        // redrawn only when no text field has focus, so typing is not interrupted.
        if (currentScreen.startsWith("quote:")) quoteScreen?.refreshAfterSync()
        else if (currentFocus !is EditText) restoreScreen()
    }

    /** The quote screen adopts the catalogue once it is stored, then follows the photo download. */
    fun updateQuoteLoad() {
        if (!currentScreen.startsWith("quote:")) return
        // The catalogue is taken over only once the status says it is stored. The loading text is
        // passed on for every status.
        if (syncStatus.startsWith("Каталог открыт")) quoteScreen?.refreshAfterSync()
        quoteScreen?.updateLoadingStatus(syncStatus)
    }

    // Roles: a switch waits on the worker until the running sync has stopped.
    fun switchRole(id: Long) {
        // Only one switch at a time; taps during a switch are ignored.
        if (pendingRoleSwitch != null) return
        // Set before the task is queued, so the running sync sees it at its next progress call and
        // stops. The switch task then runs behind it on the same worker.
        pendingRoleSwitch = id
        syncStatus = "Переключение роли…"
        showStatus()
        work {
            // finally clears the flag even when the server refuses. In that case the owner stays
            // as it was, and work() reports the error.
            try { api.switchRole(id) } finally { pendingRoleSwitch = null }
            runOnUiThread {
                // The new owner is stored so the next launch resumes in this role.
                store.put("owner", id.toString())
                open(id)
            }
        }
    }

    /** The roles this session may take, from the phone at once and then from the server. */
    fun takeovers() {
        screen("takeovers") {
            val content = NativeStyle.body(this, "Роли")
            // Roles are listed for the session's principal, the user who signed in, even while
            // another role is active. With no principal stored, the current owner stands in.
            val principal = store.get("session-principal")?.toLongOrNull() ?: owner
            val data = store.get("role-users:$principal")?.let(::JSONObject)
            if (data == null) content.addView(NativeStyle.label(this, "Список ролей загружается…"))
            else {
                // A way back is shown only while a role other than the principal's own is active.
                if (owner != data.getLong("owner_id")) content.addView(NativeStyle.button(this, "Вернуться к своей роли", true, RoleSwitchAction(this, data)))
                val users = data.getJSONArray("users")
                for (index in 0 until users.length()) {
                    val user = users.getJSONObject(index)
                    // The active role is left out of the list.
                    if (user.getLong("id") == owner) continue
                    // A user with no full name is listed by username.
                    val name = user.optString("full_name").ifBlank { user.optString("username") }
                    content.addView(NativeStyle.projectRow(this, name, user.optString("role"), null, RoleSwitchByIdAction(this, user)))
                }
            }
            content.addView(NativeStyle.button(this, "Обновить", false, TakeoversRefreshAction(this)))
            content.addView(NativeStyle.backButton(this, back = HomeAction(this)))
        }
        // The owner is captured before the server refresh, so a change of role meanwhile stops the
        // redraw.
        val active = owner
        work {
            api.roles()
            // Redraws only when the same owner is still on this screen.
            runOnUiThread { if (owner == active && currentScreen == "takeovers") restoreScreen() }
        }
    }

    /**
     * "project-photo:<owner>:<token>" maps a project's photo token to a media hash. A missing key,
     * a read failure or undecodable bytes give null, and the row is shown without a picture.
     */
    private fun cover(project: JSONObject): Bitmap? = try {
        store.get("project-photo:$owner:${project.optString("photo_token")}")?.let {
            val bytes = catalogueMedia.read(it)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    } catch (_: Exception) { null }

    fun home() = screen("home") {
        val data = snapshot
        val content = NativeStyle.body(this, "Объекты")
        // home's status label is kept in statusView so sync() can update it without redrawing.
        statusView = NativeStyle.label(this, syncStatus, 12f).also(content::addView)
        if (data == null) {
            content.addView(NativeStyle.label(this, "Данные появятся после синхронизации"))
            content.addView(NativeStyle.button(this, "Синхронизировать") { sync() })
            return@screen
        }
        val rows = data.getJSONArray("projects")
        // Projects are taken from the snapshot as they are.
        val projects = (0 until rows.length()).map(rows::getJSONObject)
        content.addView(NativeStyle.metricCards(this, listOf(
            "Объекты" to projects.size.toString(),
            "Ждут отправки" to store.pending(owner).size.toString(),
        )))
        val issues = store.issues(owner)
        // The outbox button appears only when the store reports at least one problem command.
        if (issues > 0) content.addView(NativeStyle.button(this, "Не отправлено: $issues") { outbox() })
        ProjectsList(this, store, owner, data.getString("role"), true, projects, ::cover, ::openProject).attach(content)
    }

    /** Rows without an action are headers; each section appears when the snapshot carries its data. */
    override fun showNativeMenu() {
        val data = snapshot ?: JSONObject()
        val role = data.optString("role")
        // Rows with a null action are section headers; tapping one does nothing.
        val rows = mutableListOf<Pair<String, (() -> Unit)?>>("Работа" to null, "Объекты" to HomeAction(this))
        // A section is added only when the snapshot carries its key, so each role sees only what
        // its snapshot includes.
        fun row(key: String, label: String, action: () -> Unit) { if (data.has(key)) rows += label to action }
        row("notifications", "Уведомления") { notifications(0) }
        rows += "Очередь отправки" to { outbox() }
        row("project_creation", "Новый объект") { createProject() }
        row("module_stages", "Модули") { moduleStages("module") }
        row("construction_stages", "Этапы стройки") { moduleStages("construction") }
        row("work_review", "Проверка работ") { workReview() }
        row("calendar", "Производственный календарь") { calendar() }
        // The sales header and the quotes row are chosen by role name, not by a snapshot key.
        if (role in setOf("admin", "manager_op", "rop", "marketer")) rows += "Продажи" to null
        if (role in setOf("admin", "manager_op", "rop", "marketer")) rows += "Коммерческие предложения" to { quote(null) }
        row("sales_requests", "Заявки") { salesRequests() }
        row("crm_sources", "Источники и план") { crmSources() }
        row("crm", "Отчёты amoCRM") { crmReports() }
        rows += "Управление" to null
        row("analytics", "Аналитика") { analytics() }
        row("labour", "Трудозатраты") { labourReport() }
        row("user_directory", "Пользователи") { users() }
        row("directories", "Справочники") { directories() }
        row("audit", "Журнал аудита") { audit() }
        // Drops the management header when none of its rows was added. For example, with no
        // analytics, labour, users, directories or audit data, the header would otherwise be the
        // last row.
        if (rows.last().second == null) rows.removeAt(rows.size - 1)
        rows += "Приложение" to null
        // Roles are offered only to an owner stored as able to switch.
        if (store.get("can-switch:$owner") == "1") rows += "Роли" to TakeoversAction(this)
        rows += "Синхронизировать" to { sync() }
        rows += "Проверить обновление" to { updates.check(true) }
        rows += "Выйти" to { signOut() }
        // The dialog shows the labels through NativeMenuAdapter. A tap runs the chosen row's
        // action, or nothing for a header.
        AlertDialog.Builder(this)
            .setAdapter(NativeMenuAdapter(this, rows, rows.map { it.first })) { _, which -> rows[which].second?.invoke() }
            .show()
    }

    /** System back: the screen's own handler, else the dashboard, else leave. */
    private fun back() {
        // When locked, the screen's handler is skipped and the activity finishes.
        val handler = nativeBack
        when {
            vault.unlocked && handler != null -> handler()
            // Any screen other than home falls back to home when it has no handler of its own.
            vault.unlocked && owner != 0L && currentScreen != "home" -> home()
            else -> finish()
        }
    }

    /**
     * The text waits here because the document picker's result gives only the chosen location.
     */
    private var csv = ""
    /**
     * CreateDocument uses its default MIME type here, so the user picks the name and place of the
     * file.
     */
    private val csvSaver = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        val text = csv
        // The text is copied at the time of the result, and the file is written on the worker.
        // Cancelling the picker gives a null uri and writes nothing.
        if (uri != null) work {
            contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
            message("Файл сохранён")
        }
    }

    /** Asks where to save the CSV a report screen produced. */
    fun exportCsv(fileName: String, text: String) {
        // The text is set before the picker opens, so the result callback finds it.
        csv = text
        csvSaver.launch(fileName)
    }

    // Project screens, documents, support, outbox and notifications.

    /** The report form's photo picker; the form's route "report:<pid>" names the project. */
    private val reportPhotos = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val pid = currentScreen.takeIf { it.startsWith("report:") }?.substringAfter(':')?.toLongOrNull()
        // Importing runs on the worker, with the owner and project fixed when the picker returned.
        if (pid != null && uris.isNotEmpty()) work(ImportReportPhotosByProject(uris, this, owner, pid))
    }

    /** The support form's photo picker; the route "support:<pid>" names the project. */
    private val supportPhotos = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val route = currentScreen
        // The route is read once when the picker returns and is passed on, so the import can
        // redraw the same support screen.
        val pid = route.takeIf { it.startsWith("support:") }?.substringAfter(':')?.toLongOrNull()
        if (pid != null && uris.isNotEmpty()) {
            // SupportScreen keys a reply's draft by its ticket and a new ticket's by 0.
            val nav = store.get("support-nav:$owner:$pid").orEmpty()
            // The support screen's stored navigation "reply:<ticket>" selects a reply's draft.
            // Anything else selects the new-ticket draft, keyed 0.
            val ticket = if (nav.startsWith("reply:")) nav.substringAfter(':') else "0"
            work(ImportSupportPhotos(uris, this, owner, "support-draft:$owner:$pid:$ticket", route))
        }
    }

    /** Rows of a JSON array of [parent] (the snapshot by default); none when it is absent. */
    private fun jsonRows(name: String, parent: JSONObject? = snapshot): List<JSONObject> =
        parent?.optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()

    /**
     * Looks the project up in the current snapshot, so edits from a newer sync are used.
     */
    private fun projectById(pid: Long) = jsonRows("projects").firstOrNull { it.getLong("id") == pid }

    /**
     * A project missing from the snapshot, for example after a sync removed it, leads back to
     * home.
     */
    private fun backToProject(pid: Long) = projectById(pid)?.let { openProject(it) } ?: home()

    /** Queued commands of [type] for project [pid]. */
    private fun queuedFor(type: String, pid: Long) = store.pending(owner).filter {
        // optLong gives 0 when the payload carries no project id, so such commands never match a
        // real project.
        it.optString("type") == type && it.getJSONObject("payload").optLong("project_id") == pid
    }

    private fun LinearLayout.addNote(value: String, size: Float = 16f) = addView(NativeStyle.label(this@MainActivity, value, size))

    private fun LinearLayout.addAction(title: String, primary: Boolean = false, run: () -> Unit) =
        addView(NativeStyle.button(this@MainActivity, title, primary, run))

    /** Keeps a field's text in its draft on every keystroke. */
    private fun keepDraft(field: EditText, save: (String) -> Unit) = field.addTextChangedListener(QuoteScreenTextWatcher(save))

    /** A stored photo, scaled down; a tap opens it full size and comes back to this screen. */
    private fun LinearLayout.addPhoto(sha: String?) {
        // No hash, or a failed read, shows a note instead of the image.
        val bytes = sha?.let { try { catalogueMedia.read(it) } catch (_: Exception) { null } }
            ?: return addNote("Фото ещё не загружено")
        addView(ImageView(this@MainActivity).apply {
            // inSampleSize 2 decodes at half the width and height, so a 4000×3000 photo becomes
            // 2000×1500. The viewer gets the full bytes.
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = 2 }))
            adjustViewBounds = true
            // The restore action given to the viewer decides which screen is drawn when the viewer
            // closes.
            setOnClickListener { PhotoViewer.show(this@MainActivity, bytes, ReportImageRestoreAction(this@MainActivity)) }
        })
    }

    /** A project of the snapshot with the actions its data offers this user. */
    fun openProject(project: JSONObject) {
        // Only the id is captured, so each redraw picks up the project from the latest snapshot.
        val pid = project.getLong("id")
        screen("project:$pid") {
            // Falls back to the passed object when the snapshot no longer holds the project.
            val p = projectById(pid) ?: project
            val body = NativeStyle.body(this, p.getString("name"))
            // org.json's optString turns a JSON null into the text "null", so that text is
            // filtered out like a blank value.
            p.optString("address").takeIf { it.isNotBlank() && it != "null" }?.let { body.addNote(it) }
            // Editing is offered only when the project row grants it.
            if (p.optBoolean("can_edit")) body.addAction("Название и адрес") { editProject(pid) }
            body.addAction("Чат объекта") { chat(p, 0) }
            body.addAction("Фотоотчёты") { reports(p) }
            jsonRows("stages", p).forEach { stage ->
                val title = listOf(stage.getString("name"), stage.optString("status_label")).filter { it.isNotBlank() }.joinToString(" · ")
                body.addAction(title) { stageComments(p, stage.getLong("id")) }
            }
            // The client's documents to read and decide on; the manager's uploads.
            jsonRows("document_approvals").filter { it.optLong("project_id") == pid }.forEach { document ->
                val kind = document.getString("kind")
                body.addAction("${documentTitle(kind)} · ${document.optString("status_label")}") { reviewDocument(pid, kind, 0) }
            }
            // The upload row of this project holds the documents that can be uploaded. When the
            // project has none, the parent is null and no rows are added.
            jsonRows("documents", jsonRows("document_uploads").firstOrNull { it.getLong("project_id") == pid }).forEach { document ->
                val kind = document.getString("kind")
                body.addAction("${documentTitle(kind)} · загрузка") { uploadDocument(pid, kind) }
            }
            if (snapshot?.has("support") == true) body.addAction("Обращения") { support(pid) }
            if (jsonRows("team").any { it.getLong("project_id") == pid }) body.addAction("Работники объекта") { team(pid) }
            // Work days are offered when the daily_work part of the snapshot lists this project.
            if (jsonRows("projects", snapshot?.optJSONObject("daily_work")).any { it.getLong("project_id") == pid }) body.addAction("Рабочие дни") { daily(pid) }
            // The card is offered only when the management part of the snapshot holds this
            // project.
            if (managementCard(pid) != null) body.addAction("Карточка проекта") { manageProject(pid) }
            if (jsonRows("stage_plans").any { it.getLong("project_id") == pid }) body.addAction("План этапов") { stagePlan(pid) }
            body.addView(NativeStyle.backButton(this) { home() })
        }
    }

    /** Name and address; what is typed stays in the "draft:<owner>:<pid>" draft the outbox also recovers. */
    private fun editProject(pid: Long): Unit = screen("project-edit:$pid") {
        // A project that has left the snapshot returns to home.
        val p = projectById(pid) ?: return@screen home()
        val key = "draft:$owner:$pid"
        // A blank stored draft counts as none. A new draft starts from the project's current name
        // and address, with a JSON null address turned into an empty string.
        val draft = store.get(key)?.takeIf { it.isNotBlank() }?.let(::JSONObject)
            ?: JSONObject().put("name", p.getString("name")).put("address", p.optString("address").takeIf { it != "null" }.orEmpty())
        val body = NativeStyle.body(this, "Название и адрес")
        val name = NativeStyle.input(EditText(this)).apply { hint = "Название"; setText(draft.optString("name")) }
        val address = NativeStyle.input(EditText(this)).apply { hint = "Адрес"; setText(draft.optString("address")) }
        // Each keystroke writes the whole draft back to the store, so leaving the screen or
        // locking keeps the text.
        keepDraft(name) { draft.put("name", it); store.put(key, draft.toString()) }
        keepDraft(address) { draft.put("address", it); store.put(key, draft.toString()) }
        body.addView(name); body.addView(address)
        // The project's revision is handed to the save action together with the draft key.
        body.addAction("Сохранить", true, EditProjectSave(name, address, this, p, p.getString("revision"), key))
        body.addView(NativeStyle.backButton(this) { openProject(p) })
        // The on-screen back button and the system back both return to the project.
        nativeBack = { openProject(p) }
    }

    /** The project's chat, newest first, twenty messages a page; the typed message is kept as a draft. */
    fun chat(project: JSONObject, page: Int) {
        val pid = project.getLong("id")
        screen("chat:$pid:$page") {
            val p = projectById(pid) ?: project
            val key = "chat-draft:$owner:$pid"
            // A blank draft counts as none, so the field starts empty.
            val draft = store.get(key)?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
            val body = NativeStyle.body(this, "Чат объекта")
            body.addNote(p.getString("name"), 18f)
            val field = NativeStyle.input(EditText(this)).apply { hint = "Сообщение"; minLines = 2; setText(draft.optString("message")) }
            keepDraft(field) { draft.put("message", it); store.put(key, draft.toString()) }
            body.addView(field)
            // The send action gets the draft and its key along with the page, so it can redraw the
            // same chat page.
            body.addAction("Отправить", true, ChatSendAction(field, this, pid, draft, key, p, page))
            // Messages still waiting in the outbox are shown above the sent ones.
            queuedFor("chat.send", pid).forEach { body.addNote(it.getJSONObject("payload").getString("message") + " · ожидает отправки") }
            // The order of the snapshot's rows is reversed to put the newest message first.
            val messages = jsonRows("chat", p).reversed()
            if (messages.isEmpty()) body.addNote("Сообщений пока нет")
            // Twenty messages a page. With 45 messages, page 0 shows 1–20, page 1 shows 21–40 and
            // page 2 shows 41–45.
            messages.drop(page * 20).take(20).forEach {
                body.addNote("${it.optString("author_name")} · ${it.optString("created_at")}", 12f)
                body.addNote(it.getString("message"))
            }
            if (page > 0) body.addAction("Новые сообщения") { chat(p, page - 1) }
            // Older pages are offered while messages remain past this one. With 45 messages, page
            // 1 offers one (40 < 45) and page 2 does not (60 ≥ 45).
            if ((page + 1) * 20 < messages.size) body.addAction("Предыдущие сообщения") { chat(p, page + 1) }
            body.addView(NativeStyle.backButton(this) { openProject(p) })
            nativeBack = { openProject(p) }
        }
    }

    /** Comments on one stage of the project and a field for a new one. */
    fun stageComments(project: JSONObject, sid: Long) {
        val pid = project.getLong("id")
        screen("stage:$pid:$sid") {
            val p = projectById(pid) ?: project
            // This draft is the plain comment text, not JSON like the chat draft.
            val key = "stage-comment-draft:$owner:$pid:$sid"
            // A stage missing from the snapshot still opens the screen under a general title, with
            // no comments.
            val stage = jsonRows("stages", p).firstOrNull { it.getLong("id") == sid }
            val body = NativeStyle.body(this, stage?.getString("name") ?: "Этап")
            body.addNote(p.getString("name"), 18f)
            // Queued comments are filtered both by project and by this stage.
            queuedFor("stage.comment", pid).filter { it.getJSONObject("payload").optLong("stage_id") == sid }
                .forEach { body.addNote(it.getJSONObject("payload").getString("comment") + " · ожидает отправки") }
            val comments = jsonRows("comments", stage)
            if (comments.isEmpty()) body.addNote("Комментариев пока нет")
            comments.forEach {
                body.addNote("${it.optString("author_name")} · ${it.optString("created_at")}", 12f)
                body.addNote(it.getString("comment"))
            }
            // A missing draft starts the field empty.
            val field = NativeStyle.input(EditText(this)).apply { hint = "Комментарий"; minLines = 2; setText(store.get(key).orEmpty()) }
            keepDraft(field) { store.put(key, it) }
            body.addView(field)
            body.addAction("Добавить комментарий", true, StageCommentSubmitAction(field, this, p, sid, key))
            body.addView(NativeStyle.backButton(this) { openProject(p) })
            nativeBack = { openProject(p) }
        }
    }

    /** The project's photo reports; a tap on a photo opens it full size. */
    fun reports(project: JSONObject) {
        val pid = project.getLong("id")
        screen("reports:$pid") {
            val p = projectById(pid) ?: project
            val body = NativeStyle.body(this, "Фотоотчёты")
            body.addNote(p.getString("name"), 18f)
            if (p.optBoolean("can_report")) body.addAction("Новый отчёт", true) { reportForm(p) }
            // Each queued report shows how many photos it carries.
            queuedFor("report.create", pid).forEach { body.addNote("Отчёт ожидает отправки · фото: ${it.getJSONObject("payload").getJSONArray("photos").length()}") }
            // The snapshot has a row per photo; the rows of one report go together.
            val reports = jsonRows("reports").filter { it.optLong("project_id") == pid }.groupBy { it.optLong("report_id", it.optLong("id")) }
            if (reports.isEmpty()) body.addNote("Отчётов пока нет")
            reports.values.forEach { rows ->
                val report = rows.first()
                body.addNote(listOf(report.optString("created_at"), report.optString("stage_name"), report.optString("author_name")).filter { it.isNotBlank() && it != "null" }.joinToString(" · "), 12f)
                report.optString("comment").takeIf { it.isNotBlank() && it != "null" }?.let { body.addNote(it) }
                // The photo token leads through "report-photo:<owner>:<token>" to a media hash. A
                // photo not yet downloaded shows the note from addPhoto.
                rows.forEach { row -> row.optString("photo_token").takeIf { it.isNotBlank() && it != "null" }?.let { body.addPhoto(store.get("report-photo:$owner:$it")) } }
            }
            body.addView(NativeStyle.backButton(this) { openProject(p) })
            nativeBack = { openProject(p) }
        }
    }

    /** The report form: stage, comment and up to six photos, all kept in the draft as they change. */
    fun reportForm(project: JSONObject) {
        val pid = project.getLong("id")
        screen("report:$pid") {
            val p = projectById(pid) ?: project
            val key = "report-draft:$owner:$pid"
            // The draft is read from the store on each draw, so photos added by the import show
            // after the redraw.
            val draft = reportDraft(pid)
            val photos = draft.getJSONArray("photos")
            val stages = jsonRows("stages", p)
            val body = NativeStyle.body(this, "Новый отчёт")
            body.addNote(p.getString("name"), 18f)
            val stage = NativeStyle.spinner(Spinner(this)).apply {
                adapter = NativeStyle.choices(this@MainActivity, stages.map { it.getString("name") })
                // With no matching stage, indexOfFirst gives −1 and the first stage is selected.
                setSelection(stages.indexOfFirst { it.getLong("id") == draft.optLong("stage_id") }.coerceAtLeast(0))
            }
            stage.onItemSelectedListener = ReportStageSelectListener(this, draft, stages, stage, key)
            // The spinner is shown only when the project has stages. Without stages, its position
            // is invalid and the saved stage is null.
            if (stages.isNotEmpty()) body.addView(stage)
            val comment = NativeStyle.input(EditText(this)).apply { hint = "Комментарий"; minLines = 3; setText(draft.optString("comment")) }
            // Comment changes go through a watcher that saves the draft with the current stage.
            comment.addTextChangedListener(ReportFormCommentWatcher(draft, this, stages, stage, key))
            body.addView(comment)
            for (index in 0 until photos.length()) {
                body.addPhoto(photos.getJSONObject(index).getString("sha256"))
                // The remove action gets the photo list and the index; the buttons are numbered
                // from 1.
                body.addAction("Убрать фото ${index + 1}", false, ReportFormRemovePhotoAction(photos, index, this, p, draft, stages, stage, key))
            }
            // At most six photos. The button disappears at 6/6.
            if (photos.length() < 6) body.addAction("Добавить фото · ${photos.length()}/6") {
                // The draft is saved with the current stage before the picker opens, because the
                // import writes photos into the stored draft and the redraw reads everything from
                // it.
                reportFormSave(this, draft, stages, stage, key); reportPhotos.launch("image/*")
            }
            body.addAction("Отправить отчёт", true, ReportFormSubmitAction(photos, this, draft, key, p, stages, stage))
            body.addView(NativeStyle.backButton(this) { reports(p) })
            nativeBack = { reports(p) }
        }
    }

    /** The project's report draft, or a new empty one. */
    fun reportDraft(pid: Long): JSONObject = store.get("report-draft:$owner:$pid")?.takeIf { it.isNotBlank() }?.let(::JSONObject)
        ?: JSONObject().put("project_id", pid).put("stage_id", JSONObject.NULL).put("comment", "").put("photos", JSONArray())

    /** A document sent for this user's approval: its pages, a comment and the decision. */
    fun reviewDocument(pid: Long, kind: String, page: Int): Unit = screen("review:$pid:$kind:$page") {
        // Falls back to home when the project is gone, and to the project when the document is no
        // longer awaiting approval.
        val p = projectById(pid) ?: return@screen home()
        val row = jsonRows("document_approvals").firstOrNull { it.optLong("project_id") == pid && it.optString("kind") == kind }
            ?: return@screen openProject(p)
        // The file comes with the sync; until it is here nothing can be decided.
        val hash = store.get("document:$owner:${row.getString("token")}")?.takeIf { catalogueMedia.has(it) }
        val body = NativeStyle.body(this, documentTitle(kind))
        body.addNote(p.getString("name"), 18f)
        body.addNote(row.optString("status_label"))
        row.optString("comment").takeIf { it.isNotBlank() && it != "null" }?.let { body.addNote(it) }
        if (hash == null) body.addNote("Документ ещё не загружен. Обновите данные.")
        else try {
            // Only the requested page is rendered. The renderer also reports the page count, which
            // bounds the previous and next buttons.
            val (bitmap, pages) = DocumentPage.render(this, catalogueMedia.read(hash), page)
            body.addNote("Страница ${page + 1} из $pages", 12f)
            body.addView(ImageView(this).apply { setImageBitmap(bitmap); adjustViewBounds = true; contentDescription = "Страница документа" })
            if (page > 0) body.addAction("Предыдущая") { reviewDocument(pid, kind, page - 1) }
            if (page + 1 < pages) body.addAction("Следующая") { reviewDocument(pid, kind, page + 1) }
        } catch (_: Exception) { body.addNote("Не удалось открыть PDF") }
        // While a decision for this document waits to be sent, the decision buttons are hidden, so
        // a second decision cannot be queued.
        if (queuedFor("document.review", pid).any { it.getJSONObject("payload").optString("kind") == kind }) body.addNote("Решение ожидает отправки")
        else if (row.optBoolean("can_review")) {
            val comment = NativeStyle.input(EditText(this)).apply { hint = "Комментарий" }
            body.addView(comment)
            // Approve and reject share one comment field and the file's hash, and differ only in
            // the decision they send.
            body.addAction("Согласовать", true, ReviewDocumentSubmitAction(hash, this, pid, kind, row, "approve", comment, page))
            body.addAction("Вернуть на доработку", false, ReviewDocumentSubmitAction(hash, this, pid, kind, row, "reject", comment, page))
        }
        body.addView(NativeStyle.backButton(this) { openProject(p) })
        nativeBack = { openProject(p) }
    }

    /**
     * Every kind other than "contract" gets the estimate title.
     */
    private fun documentTitle(kind: String) = if (kind == "contract") "Договор" else "Смета"

    /** Queues one command, draws the screen again through [retry] and sends it. */
    fun queueAction(type: String, payload: JSONObject, retry: () -> Unit) {
        try {
            // Each command gets a fresh UUID as its id, which the outbox and background delivery
            // key their records on.
            store.enqueue(owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", type).put("payload", payload))
            // The redraw comes first so the queued item shows at once, then sync sends it. If
            // enqueueing fails, neither runs.
            retry(); sync()
        } catch (error: Exception) {
            message(error.message ?: "Не удалось сохранить")
        }
    }

    /** The upload of the project's contract or estimate. */
    fun uploadDocument(pid: Long, kind: String): Unit = screen("upload:$pid:$kind") {
        val row = jsonRows("document_uploads").firstOrNull { it.getLong("project_id") == pid } ?: return@screen home()
        // The upload screen gets the sync and back actions as closures, so it does not need the
        // activity's navigation.
        DocumentUploadScreen(this, store, catalogueMedia, owner, row, kind, UploadDocumentAction(row, this, pid, kind), { sync() }, { backToProject(pid) }).show()
        nativeBack = { backToProject(pid) }
    }

    /** The file picked for the upload screen "upload:<pid>:<kind>": kept in CatalogueMedia and put in its draft. */
    fun documentPicked(uri: Uri?) {
        // The route is read once when the picker returns. Leaving the upload screen before then
        // ignores the pick.
        val route = currentScreen
        if (uri == null || !route.startsWith("upload:")) return
        // The route is "upload:<pid>:<kind>", so "upload:12:contract" gives pid 12 and kind
        // "contract".
        val (pid, kind) = route.split(':').let { it[1].toLong() to it[2] }
        val active = owner
        work {
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // The name shown is the provider's display name, else the last path segment, else
            // "document".
            val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "document"
            // Files are stored under the same content hash used for report photos, so one file is
            // kept once.
            val hash = ReportPhoto.hash(bytes)
            // Reading the file may take a while. If the app locked or the owner changed meanwhile,
            // this throws and nothing is stored.
            check(vault.unlocked && owner == active)
            catalogueMedia.put(hash, bytes)
            // The revision UploadDocumentAction saw when the picker opened.
            store.put("document-upload:$active:$pid:$kind", JSONObject().put("project_id", pid).put("kind", kind)
                .put("revision", store.get("document-selection:$active:$pid:$kind").orEmpty())
                .put("file", JSONObject().put("name", name).put("sha256", hash)).toString())
            // Redraws only when the same owner is still on the same upload screen.
            runOnUiThread { if (owner == active && currentScreen == route) restoreScreen() }
        }
    }

    private fun support(pid: Long): Unit = screen("support:$pid") {
        val p = projectById(pid) ?: return@screen home()
        // A missing snapshot is passed as an empty object, so the support screen can still draw.
        SupportScreen(this, store, catalogueMedia, owner, p, snapshot ?: JSONObject(), { supportPhotos.launch("image/*") }, { sync() }, { openProject(p) }).show()
        nativeBack = { openProject(p) }
    }

    private fun team(pid: Long): Unit = screen("team:$pid") {
        // A project no longer in the team part returns to home.
        val row = jsonRows("team").firstOrNull { it.getLong("project_id") == pid } ?: return@screen home()
        TeamScreen(this, store, owner, row, { sync() }, { backToProject(pid) }).show()
        nativeBack = { backToProject(pid) }
    }

    private fun daily(pid: Long): Unit = screen("daily:$pid") {
        val p = projectById(pid)
        val work = snapshot?.optJSONObject("daily_work")
        // Both the project and the daily_work part are needed, or home is shown.
        if (p == null || work == null) return@screen home()
        DailyWorkScreen(this, store, owner, p, work, { sync() }, { openProject(p) }).show()
        nativeBack = { openProject(p) }
    }

    /** The project's management card of the snapshot. */
    private fun managementCard(pid: Long) = jsonRows("projects", snapshot?.optJSONObject("project_management"))
        .firstOrNull { it.getJSONObject("fields").getLong("id") == pid }

    /**
     * Fields without a label are shown under their raw key.
     */
    private val cardLabels = mapOf(
        "name" to "Название", "address" to "Адрес", "type" to "Направление", "client_id" to "Заказчик", "master_id" to "Мастер или прораб",
        "responsible_manager_id" to "Менеджер", "director_production_id" to "Директор производства",
        "director_construction_id" to "Директор строительства", "production_modules" to "Количество модулей",
        "sales_contract_signed_date" to "Дата договора", "sales_site_target_date" to "Сдача участка",
        "production_start_date" to "Начало производства", "production_end_date" to "Окончание производства",
    )
    /** The roles each people field of the card is chosen from. */
    private val cardPeople = mapOf(
        "client_id" to setOf("client"), "master_id" to setOf("master", "foreman"), "responsible_manager_id" to setOf("manager_op"),
        "director_production_id" to setOf("director_production"), "director_construction_id" to setOf("director_construction"),
    )

    /**
     * The project management card. The draft keeps the card's fields as they were (base), the
     * edited ones and the revision; only the fields that differ from base are sent.
     */
    fun manageProject(id: Long): Unit = screen("manage:$id") {
        val card = managementCard(id) ?: return@screen home()
        val key = "project-management-draft:$owner:$id"
        // A blank draft counts as none. A new draft keeps the card's fields twice: base as
        // received, and fields as a separate copy parsed from text, so editing fields leaves base
        // unchanged.
        val draft = store.get(key)?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
            .put("base", card.getJSONObject("fields")).put("fields", JSONObject(card.getJSONObject("fields").toString()))
            .put("revision", card.getString("revision"))
        val base = draft.getJSONObject("base")
        val fields = draft.getJSONObject("fields")
        val management = snapshot?.optJSONObject("project_management")
        val types = management?.optJSONObject("building_types") ?: JSONObject()
        val body = NativeStyle.body(this, "Карточка проекта")
        body.addNote(base.optString("name"), 18f)
        // A queued card change blocks editing, so a second change is not built on the same
        // revision.
        val pending = queuedFor("project.manage", id).isNotEmpty()
        if (pending) body.addNote("Изменения ожидают отправки")
        // The recovered flag marks a draft taken back from the outbox, which should be checked
        // before sending.
        if (draft.optBoolean("recovered")) body.addNote("Черновик восстановлен из очереди. Проверьте поля перед отправкой.")
        // The card's permissions and the pending queue together decide whether fields can be
        // edited.
        val editable = card.getJSONObject("permissions").getBoolean("edit") && !pending
        // Every field of the draft except id is shown, in the order the JSON keeps them.
        fields.keys().asSequence().filter { it != "id" }.toList().forEach { name ->
            val value = if (fields.isNull(name)) "" else fields.optString(name)
            body.addNote(cardLabels[name] ?: name, 12f)
            // People and the building type are picked from the card's lists; the rest is typed.
            val options: List<Pair<Any, String>>? = when (name) {
                "type" -> types.keys().asSequence().map { it to types.getString(it) }.toList()
                in cardPeople -> listOf<Pair<Any, String>>(JSONObject.NULL to "—") + jsonRows("people", management)
                    .filter { it.getString("role") in cardPeople.getValue(name) }.map { it.getLong("id") to it.getString("full_name") }
                else -> null
            }
            // Read-only fields show the label of the matching option, so a master_id of 7 shows
            // that person's name. An empty value shows a dash.
            if (!editable) body.addNote(options?.firstOrNull { it.first.toString() == value }?.second ?: value.ifBlank { "—" })
            else if (options == null) body.addView(NativeStyle.input(EditText(this)).apply {
                setSingleLine(); hint = cardLabels[name] ?: name; setText(value)
                keepDraft(this) { fields.put(name, it); store.put(key, draft.toString()) }
            }) else body.addView(NativeStyle.spinner(Spinner(this)).apply {
                adapter = NativeStyle.choices(this@MainActivity, options.map { it.second })
                setSelection(options.indexOfFirst { it.first.toString() == value }.coerceAtLeast(0))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // The spinner reports its first item too; only a real change is kept.
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Values are compared as text, so a Long id and a JSON number with the
                        // same digits count as equal.
                        if (options[position].first.toString() != fields.opt(name).toString()) { fields.put(name, options[position].first); store.put(key, draft.toString()) }
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            })
        }
        if (editable) body.addAction("Сохранить", true) {
            val changed = JSONObject()
            // Only fields whose text differs from base are sent. If just address changed, the
            // payload's fields hold address alone.
            fields.keys().forEach { if (fields.opt(it).toString() != base.opt(it).toString()) changed.put(it, fields.get(it)) }
            // With nothing changed the draft is cleared to blank, which the next draw treats as
            // none.
            if (changed.length() == 0) { store.put(key, ""); return@addAction message("Нет изменений") }
            try {
                // enqueueDraft receives the draft key along with the command, while the payload
                // carries the revision the draft started from.
                store.enqueueDraft(owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "project.manage")
                    .put("payload", JSONObject().put("project_id", id).put("revision", draft.getString("revision")).put("fields", changed)), key)
                // Redrawing shows the card as pending and read-only, then sync sends the change.
                manageProject(id); sync()
            } catch (error: Exception) { message(error.message ?: "Не удалось сохранить") }
        }
        body.addView(NativeStyle.backButton(this) { backToProject(id) })
        nativeBack = { backToProject(id) }
    }

    fun stagePlan(id: Long): Unit = screen("stage-plan:$id") {
        // A project with no stage plan returns to home.
        val row = jsonRows("stage_plans").firstOrNull { it.getLong("project_id") == id } ?: return@screen home()
        StagePlanningScreen(this, store, owner, row, { sync() }, { backToProject(id) }).show()
        nativeBack = { backToProject(id) }
    }

    /**
     * Command types not listed here are shown by their raw type name.
     */
    private val commandTitles = mapOf(
        "chat.send" to "Сообщение в чат", "stage.comment" to "Комментарий к этапу", "report.create" to "Фотоотчёт",
        "project.edit" to "Название и адрес", "document.review" to "Решение по документу", "document.upload" to "Загрузка документа",
        "support.create" to "Обращение", "support.reply" to "Ответ в обращении", "team.assign" to "Назначение работника",
        "daily.create" to "Закрытие дня", "daily.withdraw" to "Отзыв дня", "project.manage" to "Карточка проекта",
        "plan.save" to "План этапов", "plan.structure" to "Состав этапов", "user.edit" to "Профиль пользователя",
        "user.create" to "Новый пользователь", "directory.edit" to "Справочник", "crm.plan" to "План CRM",
        "calendar.capacity" to "Мощность производства", "project.create" to "Новый объект",
    )

    /** Changes not yet applied: what each is, its state, and the ways back to its draft or section. */
    fun outbox(): Unit = screen("outbox") {
        val body = NativeStyle.body(this, "Очередь изменений")
        // Only this owner's unresolved commands are listed; an empty list shows everything sent.
        val items = store.unresolved(owner)
        if (items.isEmpty()) body.addNote("Все изменения отправлены")
        items.forEach { command ->
            val type = command.optString("type")
            val payload = command.getJSONObject("payload")
            val state = command.optString("local_state")
            body.addNote(commandTitles[type] ?: type, 18f)
            // Any state other than pending or conflict is shown as rejected by the server.
            body.addNote(when (state) { "pending" -> "Ожидает отправки"; "conflict" -> "Данные изменились на сервере"; else -> "Отклонено сервером" })
            if (type in setOf("directory.edit", "crm.plan", "calendar.capacity", "project.manage")) body.addAction("Подробнее", false, OutboxDetailsAction(payload, this))
            // The navigate action gets the calendar and directory flags, so it can choose which
            // section to open.
            if (type in setOf("directory.edit", "crm.plan", "calendar.capacity")) body.addAction("Открыть раздел", false, OutboxNavigateAction(type == "calendar.capacity", this, type == "directory.edit", payload))
            // A rejected change goes back to its draft, to be checked and sent again.
            if (state != "pending") when (type) {
                "project.edit", "report.create" -> body.addAction("Восстановить черновик", false, OutboxDraftAction(type == "report.create", this, payload, command))
                "document.upload" -> body.addAction("Восстановить черновик", false, OutboxUploadAction(payload, this, command))
                "project.manage" -> body.addAction("Восстановить черновик", false, OutboxProjectDraft(payload, this, command))
                "plan.save" -> body.addAction("Восстановить черновик", false, OutboxStagePlanDraft(payload, this, command))
                "user.edit" -> body.addAction("Восстановить черновик", false, OutboxUserDraft(payload, this, command))
            }
        }
        body.addAction("Обновить") { sync() }
        body.addView(NativeStyle.backButton(this) { home() })
    }

    /** The snapshot's notifications, twenty a page. */
    fun notifications(page: Int): Unit = screen("notifications:$page") {
        val body = NativeStyle.body(this, "Уведомления")
        val items = jsonRows("notifications")
        if (items.isEmpty()) body.addNote("Уведомлений нет")
        // Twenty a page, in the order the snapshot gives them.
        items.drop(page * 20).take(20).forEach {
            body.addNote(it.optString("created_at"), 12f)
            body.addNote(it.getString("title"), 18f)
            it.optString("message").takeIf { text -> text.isNotBlank() && text != "null" }?.let { text -> body.addNote(text) }
        }
        if (page > 0) body.addAction("Новые", false, NotificationsPageAction(this, page - 1))
        // Older pages are offered while notifications remain past this page.
        if ((page + 1) * 20 < items.size) body.addAction("Ранее", false, NotificationsPageAction(this, page + 1))
        body.addView(NativeStyle.backButton(this) { home() })
    }

    // Management, sales and admin screens, opened from the menu.

    /** Snapshot part [key] of this role, or null when its snapshot does not carry it. */
    private fun part(key: String): JSONObject? = snapshot?.optJSONObject(key)

    /**
     * Blank when there is no snapshot.
     */
    private fun role() = snapshot?.optString("role").orEmpty()

    /** Photos picked for the new project go into its draft "project-create:<owner>". */
    private val projectPhotos = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) work(ImportReportPhotosByKey(uris, this, owner, "project-create:$owner"))
    }

    fun audit() = screen("audit") {
        // Each management screen falls back to home when its snapshot part is missing. That home()
        // call replaces this screen's route and redraw.
        snapshot?.takeIf { it.has("audit") }?.let { AuditScreen(this, store, owner, it) { home() }.show() } ?: home()
    }

    fun calendar() = screen("calendar") {
        val rows = snapshot?.optJSONArray("calendar") ?: return@screen home()
        // The calendar's project link opens a project still in the snapshot, or says it is
        // unavailable.
        CalendarScreen(this, store, owner, rows, snapshot?.optJSONObject("production_load"), { sync() }, { id -> projectById(id)?.let { openProject(it) } ?: message("Объект недоступен") }) { home() }.show()
    }

    fun crmReports() = screen("crm-reports") {
        part("crm")?.let { CrmReportsScreen(this, store, owner, it) { home() }.show() } ?: home()
    }

    fun crmSources() = screen("crm-sources") {
        part("crm_sources")?.let { SourcesReportScreen(this, store, owner, it, { sync() }) { home() }.show() } ?: home()
    }

    fun directories() = screen("directories") {
        part("directories")?.let { DirectoriesScreen(this, store, owner, it, { sync() }) { home() }.show() } ?: home()
    }

    fun analytics() = screen("analytics") {
        part("analytics")?.let { ManagementAnalyticsScreen(this, it) { home() }.show() } ?: home()
    }

    /** Stage review of "module" (production) or "construction" (site) stages. */
    fun moduleStages(namespace: String) = screen("stages:$namespace") {
        val rows = snapshot?.optJSONArray("${namespace}_stages") ?: return@screen home()
        // The namespace chooses both the snapshot key, "module_stages" or "construction_stages",
        // and the screen's kind.
        ModuleStagesScreen(this, store, catalogueMedia, owner, role(), rows, { sync() }, namespace) { home() }.show()
    }

    fun createProject() = screen("create-project") {
        part("project_creation")?.let {
            // The photo picker is passed in so the creation screen can add photos to its draft.
            ProjectCreationScreen(this, store, catalogueMedia, owner, role(), it, { projectPhotos.launch("image/*") }, { sync() }) { home() }.show()
        } ?: home()
    }

    fun salesRequests() = screen("sales-requests") {
        // A sales request can open a quote by id.
        part("sales_requests")?.let { SalesRequestsScreen(this, store, owner, it, { sync() }, { id -> quote(id) }) { home() }.show() } ?: home()
    }

    fun users() = screen("users") {
        part("user_directory")?.let { UsersScreen(this, store, owner, it, { sync() }) { home() }.show() } ?: home()
    }

    fun workReview() = screen("work-review") {
        part("work_review")?.let { WorkReviewScreen(this, store, owner, it, { sync() }) { home() }.show() } ?: home()
    }

    /** The quote list (id null) or one quote draft of "quotes:<owner>". */
    fun quote(id: String?) {
        // The list is a plain screen redrawn through quotes().
        if (id == null) return screen("quotes") { quotes() }
        // One screen per opening, so a redraw keeps its pinned catalog and state.
        val shown = QuoteScreen(this, store, catalogueMedia, owner, id, { sync() }) { quote(null) }.apply { onNewQuote = { newQuote() } }
        // Kept so receivedSnapshot() and updateQuoteLoad() can refresh this screen in place.
        quoteScreen = shown
        screen("quote:$id") { shown.show() }
    }

    private fun newQuote() {
        val id = UUID.randomUUID().toString()
        val ids = store.get("quotes:$owner")?.let(::JSONArray) ?: JSONArray()
        // The new id is appended to the owner's list of quote ids before the quote opens.
        store.put("quotes:$owner", ids.put(id).toString())
        quote(id)
    }

    /** Drafts, newest first, and the issued quotes of the registry. */
    private fun quotes() {
        val page = NativeStyle.body(this, "Коммерческие предложения")
        page.addView(NativeStyle.button(this, "Новое КП", true) { newQuote() })
        val ids = store.get("quotes:$owner")?.let(::JSONArray) ?: JSONArray()
        // Iterating from the end shows the most recently created draft first.
        for (index in ids.length() - 1 downTo 0) {
            val id = ids.getString(index)
            val draft = store.get("quote:$owner:$id")?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
            // A positive issued value is a time in milliseconds, shown as a date in Russian
            // format.
            val issued = draft.optLong("issued").takeIf { it > 0 }?.let {
                SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(it))
            }
            page.addView(NativeStyle.projectRow(this, draft.optString("client").ifBlank { "Черновик КП" },
                listOfNotNull(draft.optString("product").takeIf { it.isNotBlank() }, issued).joinToString(" · "), null) { quote(id) })
        }
        // The registry section is shown only when the snapshot carries a registry, even an empty
        // one.
        snapshot?.optJSONArray("kp_registry")?.let { rows ->
            page.addView(NativeStyle.label(this, "Реестр КП", 20f))
            if (rows.length() == 0) page.addView(NativeStyle.label(this, "Выданных КП нет"))
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                val meta = listOf("client", "project_name", "author_name", "created_at").map(row::optString)
                    .filter { it.isNotBlank() && it != "null" }.joinToString(" · ")
                page.addView(NativeStyle.projectRow(this, "КП № ${row.getString("n")}", meta, null) { registryDetail(row.getString("n")) })
            }
        }
        page.addView(NativeStyle.backButton(this) { home() })
    }

    /** An issued quote of the registry; it can be copied as a new draft. */
    fun registryDetail(number: String) = screen("registry:$number") {
        val page = NativeStyle.body(this, "КП № $number")
        val rows = snapshot?.optJSONArray("kp_registry") ?: JSONArray()
        // Finds the registry row by number and takes its saved quote; a missing row or quote
        // offers a retry.
        val payload = (0 until rows.length()).map(rows::getJSONObject).firstOrNull { it.optString("n") == number }?.optJSONObject("quote")
        if (payload == null) {
            page.addView(NativeStyle.label(this, "КП нет в реестре. Обновите данные и повторите."))
            page.addView(NativeStyle.button(this, "Повторить", true, RegistryDetailRetry(this, number)))
        } else {
            listOf("projectName" to "Проект", "client" to "Заказчик", "clientPhone" to "Телефон заказчика",
                "managerName" to "Менеджер", "managerPhone" to "Телефон менеджера").forEach { (key, label) ->
                payload.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { page.addView(NativeStyle.label(this, "$label: $it")) }
            }
            page.addView(NativeStyle.button(this, "Создать копию как новое КП", true) {
                // A copy needs the owner's stored catalogue, which comes with a sync.
                val catalog = store.get("catalog:$owner") ?: return@button message("Сначала обновите данные")
                RegistryQuoteCreate(JSONObject(catalog), payload, number, this)()
            })
        }
        page.addView(NativeStyle.backButton(this) { quote(null) })
    }

    /** Work done by workers (or foremen) with filters saved per owner, by day or week, and CSV. */
    fun labourReport(): Unit = screen("labour") {
        val data = part("labour") ?: return@screen home()
        val key = "labour-filters:$owner"
        val filters = store.get(key)?.let(::JSONObject) ?: JSONObject()
        // Only the kinds the labour data carries are offered.
        val kinds = listOf("workers" to "Работники", "foremen" to "Прорабы").filter { data.has(it.first) }
        // The saved kind is used when present, else the first available one; with no kind at all,
        // home is shown.
        val kind = kinds.firstOrNull { it.first == filters.optString("kind") }?.first ?: kinds.firstOrNull()?.first ?: return@screen home()
        val workers = kind == "workers"
        val weekly = filters.optBoolean("weekly")
        val rows = data.getJSONArray(kind)
        val all = (0 until rows.length()).map(rows::getJSONObject)
        val page = NativeStyle.body(this, "Отчёт по работам")
        if (kinds.size > 1) page.addView(NativeStyle.segmented(this, kinds.map { it.second }, kinds.indexOfFirst { it.first == kind }) {
            // Switching kind keeps only the kind and the weekly flag, so filters of the other list
            // are dropped.
            store.put(key, JSONObject().put("kind", kinds[it].first).put("weekly", weekly).toString()); labourReport()
        })
        page.addView(NativeStyle.segmented(this, listOf("По дням", "По неделям"), if (weekly) 1 else 0) {
            // Switching between days and weeks keeps every other filter.
            store.put(key, filters.put("weekly", it == 1).toString()); labourReport()
        })
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A local variable captured by draw(), so "show more" and filter changes affect only this
        // drawing of the screen.
        var limit = 50
        fun draw() {
            // Every redraw also saves the filters, so the next opening restores them.
            store.put(key, filters.toString())
            list.removeAllViews()
            val shown = LabourReportData.filtered(rows, filters)
            list.addView(NativeStyle.metricCards(this, listOf("Записей" to shown.size.toString()) +
                if (workers) listOf("Сумма, ₽" to QuotePdf.money(shown.sumOf { it.optDouble("amount", 0.0) })) else emptyList()))
            if (shown.isNotEmpty()) list.addView(NativeStyle.button(this, "Сохранить CSV") {
                exportCsv("labour-$kind.csv", LabourReportData.csv(shown, workers, weekly))
            })
            // The limit is applied before grouping, so the last period shown may be cut short.
            shown.take(limit).groupBy { LabourReportData.period(it.optString("report_date"), weekly) }.forEach { (period, group) ->
                list.addView(NativeStyle.label(this, period, 18f))
                group.forEach { row ->
                    val work = if (workers) "${row.optString("work_name")} · ${row.optString("percent")}% · ${row.optString("amount")} ₽"
                        else "${row.optString("stage_name")} · ${row.optString("work_name")}"
                    val meta = listOf(row.optString("report_date"), row.optString("project_name"), work, row.optString("comment"))
                        .filter { it.isNotBlank() && it != "null" }.joinToString("\n")
                    list.addView(NativeStyle.projectCard(this, row.optString("person_name"), meta, null) {})
                }
            }
            if (shown.isEmpty()) list.addView(NativeStyle.label(this, "Нет записей"))
            // With 120 rows, the button offers 70 more; after one tap the limit is 100 and it
            // offers 20.
            if (shown.size > limit) list.addView(NativeStyle.button(this, "Показать ещё (${shown.size - limit})") { limit += 50; draw() })
        }
        // Text filters: a blank one is removed, so "to" falls back to no upper bound.
        val texts = listOf("from" to "С даты, ГГГГ-ММ-ДД", "to" to "По дату, ГГГГ-ММ-ДД") +
            if (workers) listOf("percent" to "Процент", "min" to "Сумма от, ₽", "max" to "Сумма до, ₽") else emptyList()
        // The percent and amount filters exist only for the workers' list.
        page.addView(NativeStyle.formGrid(this, texts.map { (field, hint) ->
            NativeStyle.input(EditText(this).apply {
                setSingleLine(); this.hint = hint; setText(filters.optString(field))
                addTextChangedListener(QuoteScreenTextWatcher { text ->
                    if (text.isBlank()) filters.remove(field) else filters.put(field, text.trim())
                    limit = 50; draw()
                })
            })
        }))
        // Choice filters: index 0 means all; ids and names come from the rows themselves.
        fun choice(field: String, title: String, values: List<Pair<Any, String>>) {
            // The first option has an empty value and means no filter.
            val options = listOf<Pair<Any, String>>("" to title) + values
            page.addView(NativeStyle.spinner(Spinner(this)).apply {
                adapter = NativeStyle.choices(this@MainActivity, options.map { it.second })
                setSelection(options.indexOfFirst { it.first.toString() == filters.optString(field) }.coerceAtLeast(0))
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                        val value = options[position].first
                        // The spinner also reports its initial selection. When the value has not
                        // changed, nothing is redrawn.
                        if (value.toString() == filters.optString(field)) return
                        // Choosing the first option removes the filter; any other stores its id or
                        // value.
                        if (position == 0) filters.remove(field) else filters.put(field, value)
                        limit = 50; draw()
                    }
                    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
                }
            })
        }
        // The choices come from the rows themselves, with zero or missing ids skipped and each
        // pair listed once, sorted by name.
        fun named(id: String, name: String) = all.filter { it.optLong(id) > 0 }.map { it.getLong(id) to it.optString(name) }
            .distinct().sortedBy { it.second }
        choice("project_id", "Все объекты", named("project_id", "project_name"))
        choice("person_id", if (workers) "Все работники" else "Все прорабы", named("person_id", "person_name"))
        if (workers) choice("work_item_id", "Все работы", named("work_item_id", "work_name"))
        choice("comment", "Все записи", listOf("has" to "С комментарием", "none" to "Без комментария"))
        // The list is added after the filters so it sits below them, and draw() fills it in place.
        page.addView(list)
        draw()
        page.addView(NativeStyle.backButton(this) { home() })
    }

    companion object {
        /** Saves the report form's draft with the picked stage (none when the project has no stages). */
        fun reportFormSave(activity: MainActivity, draft: JSONObject, stages: List<JSONObject>, stage: Spinner, key: String) {
            // An empty spinner has no valid position, so getOrNull gives null and the stage is
            // saved as JSON null.
            draft.put("stage_id", stages.getOrNull(stage.selectedItemPosition)?.getLong("id") ?: JSONObject.NULL)
            activity.store.put(key, draft.toString())
        }
    }

    /** Thrown from a sync's progress callback to stop it for a role switch. */
    class RoleSwitchRequested : RuntimeException()
}
