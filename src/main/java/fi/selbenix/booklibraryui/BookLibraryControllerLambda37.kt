/*
 * Rebuilds a Tink XChaCha20Poly1305 key from its proto serialization, and separately supplies log
 * text from BookLibraryController. parseKey checks the type URL, then decodes the protobuf payload
 * and requires version 0. It then maps the output prefix type to a parameters variant and builds
 * the key with the serialization's ID requirement.
 */
package fi.selbenix.booklibraryui

import com.google.crypto.tink.Key
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.proto.XChaCha20Poly1305Key
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.util.Bytes
import com.google.crypto.tink.util.SecretBytes
import fi.selbenix.common.Log
import java.security.GeneralSecurityException

class BookLibraryControllerLambda37 : KeyParser.KeyParsingFunction, Log.LogMessage {
    @Throws(GeneralSecurityException::class)
    override fun parseKey(p0: ProtoKeySerialization): Key {
        // A wrong type URL is rejected with IllegalArgumentException before any bytes are read, so
        // a caller catching only GeneralSecurityException does not catch it.
        if (!(p0.typeUrl == "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key")) {
            throw IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters")
        } else {
            try {
                // Malformed bytes raise InvalidProtocolBufferException, which the catch below
                // turns into GeneralSecurityException.
                val key = XChaCha20Poly1305Key.parseFrom(p0.value, ExtensionRegistryLite.getEmptyRegistry())
                var variant: XChaCha20Poly1305Parameters.Variant? = null
                // This GeneralSecurityException is thrown inside the try but passes through,
                // because only InvalidProtocolBufferException is caught.
                if (key.version != 0) {
                    throw GeneralSecurityException("Only version 0 keys are accepted")
                } else {
                    val outputPrefixType: OutputPrefixType = p0.outputPrefixType
                    val ordinal = outputPrefixType.ordinal
                    // Tink's proto enum order gives 1 TINK, 2 LEGACY, 3 RAW and 4 CRUNCHY. LEGACY
                    // and CRUNCHY both yield the CRUNCHY variant, and any other ordinal throws, so
                    // variant is never null at create.
                    when (ordinal) {
                        1 -> variant = XChaCha20Poly1305Parameters.Variant.TINK
                        2 -> variant = XChaCha20Poly1305Parameters.Variant.CRUNCHY
                        3 -> variant = XChaCha20Poly1305Parameters.Variant.NO_PREFIX
                        4 -> variant = XChaCha20Poly1305Parameters.Variant.CRUNCHY
                        else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.number)
                    }

                    // The key bytes are copied into a Bytes before being wrapped as SecretBytes.
                    return com.google.crypto.tink.aead.XChaCha20Poly1305Key.create(variant, SecretBytes(Bytes.copyFrom(key.keyValue.toByteArray())), p0.idRequirement)
                }
            } catch (e: InvalidProtocolBufferException) {
                throw GeneralSecurityException("Parsing XChaCha20Poly1305Key failed")
            }
        }
    }

    override fun message(): String {
        return BookLibraryController.lambdao97U71AZbTmczALxDsa42aCArSo()
    }
}
