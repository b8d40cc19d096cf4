// Stand-in for the passkey provider behind android.credentials.CredentialManager (none answers under Robolectric).
// A platform authenticator in process memory: create makes a real EC P-256 key pair per credential, get signs with it
// (ECDSA SHA-256); both answer the WebAuthn JSON that androidx.credentials providers give. Registered in
// src/test/resources/robolectric.properties (shadows=).
package stubs.robolectric

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    private class Passkey(val rpId: String, val id: ByteArray, val key: PrivateKey, val user: String, var signCount: Int = 0)

    /**
     * context and cancellationSignal are never used, in this method and in getCredential. No
     * system sheet asks the user to pick or confirm, and a request cannot be cancelled. The
     * platform CredentialManager shows its own UI through the given context and lets a
     * CancellationSignal abort the call.
     */
    @Implementation
    fun createCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>
    ) {
        val json = request.credentialData.getString(REQUEST_JSON)
        if (request.type != PUBLIC_KEY || json == null) {
            executor.execute { callback.onError(CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS)) }
            return
        }
        val options = JSONObject(json)
        val rpId = options.getJSONObject("rp").getString("id")
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val id = ByteArray(16).also(SecureRandom()::nextBytes)
        val passkey = Passkey(rpId, id, pair.private, options.getJSONObject("user").getString("id"))
        synchronized(passkeys) { passkeys += passkey }
        // COSE EC2 key {1: 2, 3: -7, -1: 1, -2: x, -3: y}
        val point = (pair.public as ECPublicKey).w
        val cose = byteArrayOf(0xA5.toByte(), 0x01, 0x02, 0x03, 0x26, 0x20, 0x01) +
            byteArrayOf(0x21, 0x58, 32) + coordinate(point.affineX) + byteArrayOf(0x22, 0x58, 32) + coordinate(point.affineY)
        val authenticatorData = authenticatorData(passkey, 0x45) + ByteArray(16) +
            byteArrayOf((id.size shr 8).toByte(), id.size.toByte()) + id + cose
        // CBOR {"fmt": "none", "attStmt": {}, "authData": authenticatorData}
        val attestation = ByteArrayOutputStream().apply {
            write(0xA3); cborText("fmt"); cborText("none"); cborText("attStmt"); write(0xA0); cborText("authData")
            write(0x59); write(authenticatorData.size shr 8); write(authenticatorData.size and 0xFF); write(authenticatorData)
        }.toByteArray()
        val clientData = clientData("webauthn.create", options)
        val response = JSONObject()
            .put("clientDataJSON", b64(clientData))
            .put("authenticatorData", b64(authenticatorData))
            .put("publicKey", b64(pair.public.encoded))
            .put("publicKeyAlgorithm", -7)
            .put("attestationObject", b64(attestation))
            .put("transports", JSONArray().put("internal"))
        val result = credential(id, response)
        executor.execute {
            callback.onResult(CreateCredentialResponse(Bundle().apply { putString(REGISTRATION_JSON, result.toString()) }))
        }
    }

    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        // Only the first public-key option is read, and any other option types in the request are
        // ignored. The platform would offer matching credentials of those types too, such as saved
        // passwords.
        val options = request.credentialOptions.firstOrNull { it.type == PUBLIC_KEY }
            ?.credentialRetrievalData?.getString(REQUEST_JSON)?.let(::JSONObject)
        val rpId = options?.getString("rpId")
        val allowed = options?.optJSONArray("allowCredentials")?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }.orEmpty()
        // Empty allowCredentials: the most recent passkey of that relying party
        val passkey = synchronized(passkeys) {
            passkeys.lastOrNull { it.rpId == rpId && (allowed.isEmpty() || b64(it.id) in allowed) }
        }
        if (options == null || passkey == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)) }
            return
        }
        passkey.signCount += 1
        val authenticatorData = authenticatorData(passkey, 0x05)
        val clientData = clientData("webauthn.get", options)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.key); update(authenticatorData); update(sha256(clientData)); sign()
        }
        val response = JSONObject()
            .put("clientDataJSON", b64(clientData))
            .put("authenticatorData", b64(authenticatorData))
            .put("signature", b64(signature))
            .put("userHandle", passkey.user)
        val result = credential(passkey.id, response)
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(PUBLIC_KEY, Bundle().apply { putString(AUTHENTICATION_JSON, result.toString()) })))
        }
    }

    private fun credential(id: ByteArray, response: JSONObject) = JSONObject()
        .put("id", b64(id)).put("rawId", b64(id)).put("type", "public-key").put("response", response)
        .put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject())

    private fun clientData(type: String, options: JSONObject) = JSONObject()
        .put("type", type).put("challenge", options.getString("challenge")).put("origin", ORIGIN)
        .toString().toByteArray()

    /** SHA-256(rpId) | flags | signCount, big endian. */
    private fun authenticatorData(passkey: Passkey, flags: Int) =
        sha256(passkey.rpId.toByteArray()) + flags.toByte() + ByteBuffer.allocate(4).putInt(passkey.signCount).array()

    private fun coordinate(value: BigInteger) = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private fun ByteArrayOutputStream.cborText(text: String) { write(0x60 + text.length); write(text.toByteArray()) }

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)

    private fun b64(data: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    companion object {
        const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        const val REGISTRATION_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
        const val AUTHENTICATION_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
        // clientDataJSON always carries this fixed origin. On a real device, an app's origin is
        // "android:apk-key-hash:" followed by the base64url SHA-256 of its signing certificate.
        const val ORIGIN = "android:apk-key-hash:stub"

        /** Every passkey made in this process, oldest first. */
        private val passkeys = mutableListOf<Passkey>()
    }
}
