// Stand-in for the host's serializer that encodes a value through its data class.
package fleet.util.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

abstract class DataSerializer<T, D>(private val dataSerializer: KSerializer<D>) : KSerializer<T> {
  abstract fun toData(value: T): D

  abstract fun fromData(data: D): T

  override val descriptor = dataSerializer.descriptor

  override fun serialize(encoder: Encoder, value: T) = encoder.encodeSerializableValue(dataSerializer, toData(value))

  override fun deserialize(decoder: Decoder): T = fromData(decoder.decodeSerializableValue(dataSerializer))
}
