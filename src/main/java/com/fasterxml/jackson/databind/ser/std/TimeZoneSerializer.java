/*
 * Writes one of three JDK value types as a JSON scalar, and the constructor index picks both the
 * handled class passed to StdScalarSerializer and the branch each method takes. A TimeZone is
 * written as its ID string, an InetSocketAddress as host text plus port, and a ByteBuffer as
 * Base64 binary. The static address formatter is shared by the plain and type-wrapped paths. For
 * TimeZone and addresses, serializeWithType writes type prefix, value and suffix in that order;
 * for ByteBuffer it defers to the superclass.
 */
package com.fasterxml.jackson.databind.ser.std;

import androidx.constraintlayout.core.SolverVariable$Type$EnumUnboxingSharedUtility;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonArrayFormatVisitor;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonFormatTypes;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonFormatVisitorWrapper;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.TimeZone;

import okio.Buffer$2;

public final class TimeZoneSerializer extends StdScalarSerializer<Object> {
    // Selects the handled type: 1 = ByteBuffer, 2 = InetSocketAddress, otherwise TimeZone.
    public final int $r8$classId;

    /**
     * The handled class must match the index because the superclass uses it for format reporting
     * and type handling.
     */
    public TimeZoneSerializer(int index) {
        super((Class) (index == 1 ? ByteBuffer.class : index == 2 ? InetSocketAddress.class : TimeZone.class));
        this.$r8$classId = index;
    }

    /**
     * Only the ByteBuffer instance reports a custom schema; TimeZone and address instances report
     * whatever the scalar superclass reports.
     */
    public final void acceptJsonFormatVisitor(JsonFormatVisitorWrapper jsonFormatVisitorWrapper, JavaType javaType)
            throws JsonMappingException {
        switch (this.$r8$classId) {
            case 1:
                // ByteBuffer values are reported as an array of integers.
                JsonArrayFormatVisitor arrayVisitor = jsonFormatVisitorWrapper.expectArrayFormat(javaType);
                if (arrayVisitor != null) {
                    arrayVisitor.itemsFormat(JsonFormatTypes.INTEGER);
                }
                break;
            default:
                super.acceptJsonFormatVisitor(jsonFormatVisitorWrapper, javaType);
                break;
        }
    }

    public final void serialize(Object obj, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        int classId = this.$r8$classId;
        // Index 0 is TimeZone, and every index other than 0 and 1 goes down the address branch.
        if (classId == 0) {
            jsonGenerator.writeString(((TimeZone) obj).getID());
        } else if (classId != 1) {
            serialize((InetSocketAddress) obj, jsonGenerator);
        } else {
            ByteBuffer byteBuffer = (ByteBuffer) obj;
            // A backing array is written directly without copying, covering only position to
            // limit: position 2, limit 10 and array offset 0 write bytes 2 to 9, eight bytes.
            if (byteBuffer.hasArray()) {
                int position = byteBuffer.position();
                byte[] array = byteBuffer.array();
                int arrayOffset = byteBuffer.arrayOffset() + position;
                int limit = byteBuffer.limit() - position;
                jsonGenerator.writeBinary(Base64Variants.MIME_NO_LINEFEEDS, array, arrayOffset, limit);
                return;
            }
            // A read-only view lets this code move the position without changing the caller's
            // buffer.
            ByteBuffer asReadOnlyBuffer = byteBuffer.asReadOnlyBuffer();
            // After the rewind the view starts at index 0, so remaining equals limit: position 3
            // and limit 8 give 8 bytes.
            if (asReadOnlyBuffer.position() > 0) {
                asReadOnlyBuffer.rewind();
            }
            // The view is wrapped so writeBinary can read it as an input stream of exactly
            // remaining bytes, and the stream is closed once writing ends.
            Buffer$2 stream = new Buffer$2(asReadOnlyBuffer);
            int remaining = asReadOnlyBuffer.remaining();
            jsonGenerator.writeBinary(Base64Variants.MIME_NO_LINEFEEDS, stream, remaining);
            stream.close();
        }
    }

    /**
     * Index 1 (ByteBuffer) falls through to the superclass; 0 and 2 wrap their string value in
     * type metadata.
     */
    public final void serializeWithType(Object obj, JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer)
            throws IOException {
        int classId = this.$r8$classId;
        if (classId != 0) {
            if (classId != 2) {
                super.serializeWithType(obj, jsonGenerator, serializerProvider, typeSerializer);
                return;
            }
            InetSocketAddress inetSocketAddress = (InetSocketAddress) obj;
            JsonToken jsonToken = JsonToken.VALUE_STRING;
            WritableTypeId typeId = typeSerializer.typeId(jsonToken, inetSocketAddress);
            // Setting forValueType makes the type id name InetSocketAddress rather than whatever
            // runtime subclass was passed.
            typeId.forValueType = InetSocketAddress.class;
            // The prefix must be written before the value, and its returned id must be handed to
            // writeTypeSuffix to close the same wrapper.
            WritableTypeId writeTypePrefix = typeSerializer.writeTypePrefix(jsonGenerator, typeId);
            serialize(inetSocketAddress, jsonGenerator);
            typeSerializer.writeTypeSuffix(jsonGenerator, writeTypePrefix);
            return;
        }
        TimeZone timeZone = (TimeZone) obj;
        JsonToken valueToken = JsonToken.VALUE_STRING;
        WritableTypeId timeZoneTypeId = typeSerializer.typeId(valueToken, timeZone);
        timeZoneTypeId.forValueType = TimeZone.class;
        WritableTypeId timeZonePrefix = typeSerializer.writeTypePrefix(jsonGenerator, timeZoneTypeId);
        jsonGenerator.writeString(timeZone.getID());
        typeSerializer.writeTypeSuffix(jsonGenerator, timeZonePrefix);
    }

    /**
     * Produces host text and port, stripping the slash that InetAddress.toString puts between a
     * hostname and its literal address.
     */
    public static void serialize(InetSocketAddress inetSocketAddress, JsonGenerator jsonGenerator) throws IOException {
        String hostName;
        InetAddress address = inetSocketAddress.getAddress();
        // An unresolved address has no InetAddress, so only the hostname given at creation is
        // available.
        if (address == null) {
            hostName = inetSocketAddress.getHostName();
        } else {
            hostName = address.toString().trim();
        }
        // 47 is the character '/'.
        int indexOf = hostName.indexOf(47);
        if (indexOf >= 0) {
            // A leading slash means no hostname was known, so the literal follows; IPv6 literals
            // get brackets so the colon before the port is unambiguous, e.g. "/::1" becomes
            // "[::1]".
            if (indexOf == 0) {
                if (address instanceof Inet6Address) {
                    hostName = "[" + hostName.substring(1) + "]";
                } else {
                    hostName = hostName.substring(1);
                }
            } else {
                hostName = hostName.substring(0, indexOf);
            }
        }
        // The port is appended to the builder that the helper returns for the host text and ":".
        jsonGenerator.writeString(SolverVariable$Type$EnumUnboxingSharedUtility.m(hostName, ":")
                .append(inetSocketAddress.getPort()).toString());
    }
}
