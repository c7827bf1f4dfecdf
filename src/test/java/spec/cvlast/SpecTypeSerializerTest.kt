/*
 * Tests that the serializers for SpecType and SpecType.Single turn each registered class name into
 * that class and back into identical JSON, and reject names outside their own hierarchy. A shared
 * helper reads the registered names from each serializer's descriptor and round-trips every one.
 */
package spec.cvlast

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.elementDescriptors
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SpecTypeSerializerTest {
    /** Decodes every name that [serializer] registers, and checks it comes back as that class and encodes to the same text. */
    private fun <T : SpecType> roundTripsEveryName(serializer: KSerializer<T>, count: Int) {
        // In a sealed-class serializer's descriptor, element 1 holds one child descriptor per
        // registered subclass, and its serial name is the value written under "type".
        val names = serializer.descriptor.getElementDescriptor(1).elementDescriptors.map { it.serialName }
        assertEquals(count, names.size)
        for (name in names) {
            // Only the discriminator is given, so decoding works only for subclasses whose fields
            // all have defaults.
            val text = """{"type":"$name"}"""
            val value = Json.decodeFromString(serializer, text)
            assertEquals(name, value::class.qualifiedName)
            // The encoded text must match exactly, so a decoded value cannot add any non-default
            // field.
            assertEquals(text, Json.encodeToString(serializer, value))
        }
    }

    @Test
    fun specTypeSerializerRoundTripsEveryKind() {
        // Checking the exact count makes the test fail whenever a subclass is added or removed.
        roundTripsEveryName(SpecType.serializer(), 32)
        assertEquals(
            """{"type":"spec.cvlast.SpecType.Group.StaticEnvFree"}""",
            Json.encodeToString<SpecType>(SpecType.Group.StaticEnvFree),
        )
    }

    @Test
    fun singleSerializerRoundTripsEverySingle() {
        roundTripsEveryName(SpecType.Single.serializer(), 27)
        assertEquals(
            """{"type":"spec.cvlast.SpecType.Single.BMC.Range"}""",
            Json.encodeToString<SpecType.Single>(SpecType.Single.BMC.Range()),
        )
    }

    @Test
    fun unknownAndNonSingleNamesAreRefused() {
        assertFailsWith<SerializationException> {
            // A name that no subclass registers makes decoding throw.
            Json.decodeFromString(SpecType.serializer(), """{"type":"spec.cvlast.SpecType.Unknown"}""")
        }
        assertFailsWith<SerializationException> {
            // A Group name is not among Single's subclasses, so the narrower serializer refuses
            // it.
            Json.decodeFromString(SpecType.Single.serializer(), """{"type":"spec.cvlast.SpecType.Group.StaticEnvFree"}""")
        }
    }
}
