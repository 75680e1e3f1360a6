/*
 * Runs Bluetooth LE operations one at a time. Callers enqueue BleOperation values, and
 * enqueueOperation starts the head of the queue when nothing is pending. doNextOperation issues
 * the matching GATT call on the operation's interactor and records it in pendingOperation.
 * signalEndOfOperation clears that slot and starts the next operation; it is called when a result
 * is observed, by this class on failure, or by a timeout. Every write to the pending slot happens
 * under this object's monitor, which is reentrant, so an operation that ends inside
 * doNextOperation starts the next one recursively.
 */
package lv.lanvito.hm_sensor_flative

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue

class BleQueue {
    private val LOG_TAG = "BleQueue"

    /**
     * Holds only the operations still waiting; the pending one has already been polled out of it.
     */
    private val operationQueue = ConcurrentLinkedQueue<BleOperation>()

    /**
     * This is true while an operation is still pending, as long as none is waiting.
     */
    fun isEmpty() =  operationQueue.isEmpty()

    /**
     * Posts a check to the main looper that runs after timeout ms (5000 by default). If an
     * operation equal to forOperation is still pending, the check ends it as if it had completed.
     * For these data-class operations, equality compares fields. If the operation finished
     * earlier, pendingOperation has moved on and the check does nothing.
     */
    @Synchronized
    private fun doTimeoutIfNeeded(forOperation: BleOperation,
                                  type: BleOperationType, timeout: Long = 5000) {
        Handler(Looper.getMainLooper()).postDelayed({
            if(pendingOperation == forOperation) {
                Log.e(LOG_TAG, "${type.name} operation timed out!")

                signalEndOfOperation(type)
            }
        }, timeout)
    }

    /**
     * The operation whose GATT call has been issued but whose end has not been signalled yet; null
     * means idle, so the next enqueue starts at once.
     */
    private var pendingOperation: BleOperation? = null

    /**
     * Takes the head of the queue and issues its request. If the request cannot start (no GATT, a
     * missing characteristic, or a call that returns false), this method signals the end itself,
     * because no result will follow. Otherwise the operation stays pending until
     * signalEndOfOperation arrives with the matching type.
     */
    private fun doNextOperation() {
        synchronized(this) {
            if (pendingOperation != null) {
                Log.e(LOG_TAG, "Can't do next operation while an operation is pending.")
                return
            }

            val nextOperation = operationQueue.poll()
            if (nextOperation == null) {
                Log.v(LOG_TAG, "No operation to do")
                return
            }

            // This is set before the call is issued so that a signalEndOfOperation made inside the
            // branch finds this operation pending and matches it.
            pendingOperation = nextOperation

            val interactor = nextOperation.bt
            when(nextOperation) {
                is Connect -> {
                    // A Connect is ended without action when the interactor already has a GATT.
                    if (interactor.currentGatt != null) {
                        Log.w(LOG_TAG, "$pendingOperation already had an active GATT")
                        signalEndOfOperation(BleOperationType.CONNECT)

                        return
                    }

                    interactor.connect(nextOperation.device)

                    // If no result arrives within 5000 ms, the timeout ends the Connect and the
                    // queue moves on.
                    doTimeoutIfNeeded(nextOperation, BleOperationType.CONNECT)
                }
                is Disconnect -> {
                    if (interactor.currentGatt == null) {
                        Log.w(LOG_TAG, "$pendingOperation did not have active GATT")
                        signalEndOfOperation(BleOperationType.DISCONNECT)

                        return
                    }

                    // Disconnect gets no timeout and stays pending until DISCONNECT is signalled.
                    interactor.disconnect()
                }
                is CharacteristicWrite -> {
                    val gatt = interactor.currentGatt

                    if(gatt == null) {
                        Log.w(LOG_TAG, "$pendingOperation did not have active GATT")
                        signalEndOfOperation(BleOperationType.CHARACTERISTIC_WRITE)

                        return
                    }

                    with(gatt) {
                        // The safe call makes a missing service fall into the char == null branch
                        // below.
                        val char = getService(nextOperation.serviceUuid)
                                ?.getCharacteristic(nextOperation.characteristicUuid)

                        if (char == null) {
                            Log.w(LOG_TAG, "$pendingOperation did not find its characteristic")
                            signalEndOfOperation(BleOperationType.CHARACTERISTIC_WRITE)

                            return
                        }

                        // The write type and value are set on the characteristic object first,
                        // because writeCharacteristic sends its current value.
                        char.writeType = nextOperation.writeType
                        char.value = nextOperation.data

                        // No callback follows a write that could not be started.
                        if (!writeCharacteristic(char)) {
                            Log.e(LOG_TAG, "$pendingOperation could not be started")
                            signalEndOfOperation(BleOperationType.CHARACTERISTIC_WRITE)
                        }
                    }
                }
                is DescriptorWrite -> {
                    val gatt = interactor.currentGatt

                    if(gatt == null) {
                        Log.w(LOG_TAG, "$pendingOperation did not have active GATT")
                        signalEndOfOperation(BleOperationType.DESCRIPTOR_WRITE)

                        return
                    }

                    with(gatt) {
                        val desc = getService(nextOperation.serviceUuid)
                                .getCharacteristic(nextOperation.characteristicUuid)
                                .getDescriptor(nextOperation.descriptorUuid)
                        // The value is stored on the descriptor before writeDescriptor sends it.
                        desc.value = nextOperation.data

                        if (!writeDescriptor(desc)) {
                            Log.e(LOG_TAG, "$pendingOperation could not be started")
                            signalEndOfOperation(BleOperationType.DESCRIPTOR_WRITE)
                        }
                    }
                }
                is DescriptorRead -> {
                    val gatt = interactor.currentGatt

                    if(gatt == null) {
                        Log.w(LOG_TAG, "$pendingOperation did not have active GATT")
                        signalEndOfOperation(BleOperationType.DESCRIPTOR_READ)

                        return
                    }

                    with(gatt) {
                        val desc = getService(nextOperation.serviceUuid)
                                .getCharacteristic(nextOperation.characteristicUuid)
                                .getDescriptor(nextOperation.descriptorUuid)

                        if (!readDescriptor(desc)) {
                            Log.e(LOG_TAG, "$pendingOperation could not be started")
                            signalEndOfOperation(BleOperationType.DESCRIPTOR_READ)
                        }
                    }
                }
                is MtuRequest -> {
                    val gatt = interactor.currentGatt

                    if(gatt == null) {
                        Log.w(LOG_TAG, "$pendingOperation did not have active GATT")
                        signalEndOfOperation(BleOperationType.MTU_REQUEST)
                    } else if (!gatt.requestMtu(nextOperation.mtu)) {
                        Log.e(LOG_TAG, "$pendingOperation could not be started")
                        signalEndOfOperation(BleOperationType.MTU_REQUEST)
                    }
                }
                is ConnectionPriorityRequest -> {
                    val gatt = interactor.currentGatt

                    if(gatt == null) {
                        Log.w(LOG_TAG, "$pendingOperation did not have active GATT")
                        signalEndOfOperation(BleOperationType.PRIORITY_REQUEST)
                    } else {
                        // The return value is not checked; the operation ends only through the 250
                        // ms timeout below or a PRIORITY_REQUEST signal.
                        gatt.requestConnectionPriority(nextOperation.priority)
                    }

                    doTimeoutIfNeeded(nextOperation, BleOperationType.PRIORITY_REQUEST, 250)
                }
                is RssiRequest -> {
                    val gatt = interactor.currentGatt

                    // The null branch returns from doNextOperation, so isOk only ever holds the
                    // result of readRemoteRssi.
                    val isOk = if(gatt == null) {
                        Log.w(LOG_TAG, "$pendingOperation did not have active GATT")
                        signalEndOfOperation(BleOperationType.RSSI_REQUEST)

                        return
                    } else {
                        gatt.readRemoteRssi()
                    }

                    if (!isOk) {
                        Log.e(LOG_TAG, "$pendingOperation failed spectacularly")

                        signalEndOfOperation(BleOperationType.RSSI_REQUEST)
                    }
                }
                is NativeBluetoothSignal -> {
                    // The status goes to native code and the operation ends at once, because no
                    // Bluetooth result follows it.
                    HmBluetoothJni.setConnectionStatus(nextOperation.state)
                    signalEndOfOperation(BleOperationType.NATIVE_SIGNAL)

                    doTimeoutIfNeeded(nextOperation, BleOperationType.NATIVE_SIGNAL)
                }
            }
        }
    }

    /**
     * Clears the pending slot and starts the next waiting operation, if there is one; it is
     * reached only through signalEndOfOperation.
     */
    @Synchronized
    private fun finalizeOperation() {
        pendingOperation = null

        if (operationQueue.isNotEmpty()) {
            doNextOperation()
        }
    }

    /**
     * Adds an operation and starts it when nothing is pending. A Connect is dropped if another
     * Connect is already waiting. A Connect that is currently pending does not count, so a second
     * one can still queue behind it.
     */
    @Synchronized
    fun enqueueOperation(operation: BleOperation) {
        if(operation is Connect) {
            if(operationQueue.any { it is Connect }) {
                Log.d(LOG_TAG, "Connect operation already queued, skip this one")
                return
            }
        }

        operationQueue.add(operation)

        // The queue is logged only when more than one operation is waiting.
        if(operationQueue.count() > 1) {
            Log.d(LOG_TAG, "Queue: ${operationQueue.map { it.javaClass.simpleName }}")
        }

        if (pendingOperation == null) {
            doNextOperation()
        }
    }

    /**
     * Drops the pending operation and every waiting one without issuing anything, so the next
     * enqueue starts at once.
     */
    @Synchronized
    fun reset() {
        pendingOperation = null
        operationQueue.clear()
    }

    /**
     * Ends the pending operation only if its class matches the given type. For example, a
     * DESCRIPTOR_READ signal while a DescriptorWrite is pending is ignored and the write stays
     * pending. Stale or repeated signals therefore do nothing.
     */
    @Synchronized
    fun signalEndOfOperation(from: BleOperationType) {
        when(from) {
            BleOperationType.CONNECT -> {
                if(pendingOperation is Connect) {
                    finalizeOperation()
                }
            }
            BleOperationType.DISCONNECT -> {
                if(pendingOperation is Disconnect) {
                    finalizeOperation()
                }
            }
            BleOperationType.CHARACTERISTIC_WRITE -> {
                if(pendingOperation is CharacteristicWrite) {
                    finalizeOperation()
                }
            }
            BleOperationType.DESCRIPTOR_WRITE -> {
                if(pendingOperation is DescriptorWrite) {
                    finalizeOperation()
                }
            }
            BleOperationType.DESCRIPTOR_READ -> {
                if(pendingOperation is DescriptorRead) {
                    finalizeOperation()
                }
            }
            BleOperationType.MTU_REQUEST -> {
                if(pendingOperation is MtuRequest) {
                    finalizeOperation()
                }
            }
            BleOperationType.PRIORITY_REQUEST -> {
                if(pendingOperation is ConnectionPriorityRequest) {
                    finalizeOperation()
                }
            }
            BleOperationType.RSSI_REQUEST -> {
                if(pendingOperation is RssiRequest) {
                    finalizeOperation()
                }
            }
            BleOperationType.NATIVE_SIGNAL -> {
                if(pendingOperation is NativeBluetoothSignal) {
                    finalizeOperation()
                }
            }
        }
    }
}
