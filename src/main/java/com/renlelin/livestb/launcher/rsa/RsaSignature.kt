package com.renlelin.livestb.launcher.rsa

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object RsaSignature {

    /**
     * Reads a Base64 X.509 (DER) RSA public key.
     */
    fun loadPublicKey(publicKey: String): PublicKey {
        // trim drops surrounding whitespace, which the basic Base64 decoder rejects; any other bad
        // character throws IllegalArgumentException.
        val spec = X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim()))
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    /**
     * True when signature is the SHA256withRSA signature of data under key.
     */
    fun verify(data: ByteArray, signature: ByteArray, key: PublicKey): Boolean {
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(key)
        verifier.update(data)
        // A mismatch gives false; a malformed signature can throw SignatureException instead.
        return verifier.verify(signature)
    }
}
