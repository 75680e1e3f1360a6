package lv.lanvito.hm_sensor_flative

import java.util.UUID

/**
 * A [BleOperation] used to read from a descriptor.
 *
 * @param serviceUuid The UUID of the descriptor's service.
 * @param characteristicUuid The UUID of the characteristic that contains the descriptor.
 * @param descriptorUuid The UUID of the descriptor.
 */
data class DescriptorRead(
        override val bt: BleInteractor,
        val serviceUuid: UUID,
        val characteristicUuid: UUID,
        val descriptorUuid: UUID
) : BleOperation()
