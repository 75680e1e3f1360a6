/*
 * Finds, connects to and talks to BLE peripherals whose advertised names are in a fixed list, and
 * reports each step to native code through HmBluetoothJni. Control runs from restartScanning to
 * onReconnectOrStartScan, which starts a name-filtered scan. A matching scan result enqueues a
 * Connect operation on BleQueue, and connect() opens GATT with connectCallback. On connection,
 * service discovery sets the flags that later gate writes and RSSI requests. GATT requests go
 * through the shared queue, and each GATT callback reports the end of its operation type so the
 * queue can continue. currentGatt and the availability flags are shared between caller threads and
 * Binder callbacks, and only some entry points are @Synchronized.
 */
package lv.lanvito.hm_sensor_flative

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.reflect.Method
import java.util.UUID

class BleInteractor (val context: Context) {
    private val LOG_TAG = "BleInteractor"

    /**
     * The scan filters use these names, and both scan callbacks check them again before enqueuing
     * a Connect.
     */
    private val deviceNames = listOf(
        "LanviTo_Golf", "LanviTo wBLE",
        "LanviTo Golf Lite", "LanviTo Bball", "HackMOTA", "HackMoti",
        "LanviTo wG3", "LanviTo HW4"
    )

    /**
     * Set only when a connection succeeds and cleared on disconnect, failure or Bluetooth off. A
     * non-null value makes onReconnectOrStartScan re-report status instead of scanning.
     */
    var currentGatt: BluetoothGatt? = null
    var servicesDiscovered = false
    var isModernCharacteristic = false
    var isLegacyHw = false
    var isOtaAvailable = false
    var isLanviToAvailable = false

    /**
     * Standard Client Characteristic Configuration Descriptor. onServicesDiscovered writes
     * ENABLE_NOTIFICATION_VALUE to it on the chosen data characteristic.
     */
    private val cccdUuid : UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val hmServiceUuid : UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455")
    private val hmEncapsulatedCharUuid : UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616")
    private val hmModernCharUuid : UUID = UUID.fromString("413c3893-b7e8-4231-9673-7af7aed06ddc")
    private val oldHwCharacteristicUuid : UUID = UUID.fromString("49535343-aca3-481c-91ec-d85e28a60318")
    private val apploaderServiceUuid : UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0")
    private val apploaderOtaControlUuid : UUID = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063")
    private val apploaderOtaDataUuid : UUID = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153")


    private val bluetoothManager : BluetoothManager by lazy {
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }

    /**
     * Non-empty means a scan is running. Each started scan adds its scanner, and stopScanning
     * stops them all and clears the list.
     */
    private val activeScanners = mutableListOf<BluetoothLeScanner>()


    /**
     * Low latency, aggressive matching and CALLBACK_TYPE_ALL_MATCHES deliver a result for each
     * matching advertisement, not just the first one.
     */
    private val scanSettings : ScanSettings = ScanSettings.Builder()
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()

    private val nameFilters : List<ScanFilter> = deviceNames.map { name -> ScanFilter.Builder().setDeviceName(name).build() }


    private fun getBluetoothAdapter(): BluetoothAdapter? {
        return bluetoothManager.adapter
    }

    private fun getBleScanner(): BluetoothLeScanner? {
        return getBluetoothAdapter()?.bluetoothLeScanner
    }


    private fun isScanning() : Boolean {
        return activeScanners.isNotEmpty()
    }

    private var isStartingScan = false
    /**
     * Debounces restarts: the first call schedules one attempt 500 ms later on the main looper,
     * and calls made while it is pending return at once. The flag is cleared only after
     * onReconnectOrStartScan has run, so calls that arrive during that run are also dropped.
     */
    @Synchronized
    fun restartScanning() {
        if (isStartingScan)
            return
        isStartingScan = true
        Handler(Looper.getMainLooper()).postDelayed({
            if (isStartingScan) {
                onReconnectOrStartScan()
                isStartingScan = false
            }
        }, 500)
    }

    /**
     * If a GATT link is held, it re-announces the connection state and never scans. Otherwise it
     * maps the adapter state to a status and scans only when the adapter is STATE_ON and no scan
     * is running.
     */
    private fun onReconnectOrStartScan() {
        val adapterState = getBluetoothAdapter()?.state

        if (currentGatt != null) {
            Log.d(LOG_TAG, "Reconnecting to previously connected device")
            if (servicesDiscovered) {
                // OTA_READY requires the apploader service with no LanviTo service. A device
                // exposing both reports PERIPHERAL_READY, which matches the end of
                // onServicesDiscovered.
                if (isOtaAvailable && !isLanviToAvailable) {
                    HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.OTA_READY)
                } else {
                    HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.PERIPHERAL_READY)
                }
            } else {
                // Services were not discovered on this link yet, so it reports connected and asks
                // for discovery again. Readiness then comes from onServicesDiscovered.
                HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.PERIPHERAL_CONNECTED)
                val discoverServicesSuccess = currentGatt?.discoverServices()
                Log.d(LOG_TAG, "discoverServices returned $discoverServicesSuccess")
            }
            return
        }

        // A null adapter or a transitional state such as STATE_TURNING_ON sends no status, then
        // stops at the check below.
        when (adapterState) {
            BluetoothAdapter.STATE_OFF -> {
                HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.BLUETOOTH_OFF)
            }
            BluetoothAdapter.STATE_ON -> {
                HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.PERIPHERAL_DISCONNECTED)
            }
            else -> {
            }
        }
        if (adapterState != BluetoothAdapter.STATE_ON) {
            Log.w(LOG_TAG, "Don't start scanning because adapter state is ${adapterState}")
            return
        }
        if (isScanning()) {
            Log.d(LOG_TAG, "Scan is already active, no-op.")
            return
        }
        val scanner = getBleScanner()
        if (scanner != null) {
            // Matching results arrive in scanCallback. The scanner is recorded so that
            // stopScanning can later stop it.
            scanner.startScan(nameFilters, scanSettings, scanCallback)
            activeScanners.add(scanner)
            Log.d(LOG_TAG, "Active scanners: $activeScanners")
        } else {
            Log.e(LOG_TAG, "Got null scanner")
        }
    }

    @Synchronized
    fun stopScanning() {
        for (scanner in activeScanners) {
            try {
                scanner.stopScan(scanCallback)
            } catch (e: Exception) {
                Log.d(LOG_TAG, "Failed to stop scan: $e")
            }
        }
        activeScanners.clear()
    }

    /**
     * Drops the GATT reference and resets the queue, so the next restart takes the scanning path
     * in onReconnectOrStartScan.
     */
    @Synchronized
    fun onBluetoothOff() {
        stopScanning()
        queue.reset()
        currentGatt = null
    }

    /**
     * Scanning stops first, so no further scan results enqueue Connect operations while this
     * connection is being made.
     */
    fun connect(device: BluetoothDevice) {
        stopScanning()
        val bondedDevices = getBluetoothAdapter()?.bondedDevices
        if (bondedDevices != null) {
            for (bondedDevice in bondedDevices) {
                if (bondedDevice.address == device.address) {
                    try {
                        Log.w(LOG_TAG, "Trying to remove bonded LanviTo device")
                        // removeBond is reached by reflection, and any failure is only logged, so
                        // the connection attempt goes ahead either way.
                        val removeBondMethod: Method = bondedDevice.javaClass.getMethod("removeBond");
                        removeBondMethod.invoke(bondedDevice);
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "Failed to remove bond: $e");
                    }
                }
            }
        }
        // autoConnect is false, so this is a direct connection attempt, and TRANSPORT_LE forces LE
        // for dual-mode devices. The returned handle is not kept here; currentGatt is set in
        // onConnectionStateChange.
        device.connectGatt(
            context,
            false,
            connectCallback,
            BluetoothDevice.TRANSPORT_LE
        )
    }

    fun disconnect() {
        currentGatt?.disconnect()
    }

    fun writeWithoutResponse(data: ByteArray) {
        // Writes are dropped silently when the LanviTo service was not found. The target
        // characteristic follows the last discovery.
        if (!isLanviToAvailable)
            return
        queue.enqueueOperation(CharacteristicWrite(
            this,
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
            hmServiceUuid,
            if (isModernCharacteristic) hmModernCharUuid else hmEncapsulatedCharUuid,
            data
        ))
    }

    /**
     * WRITE_TYPE_DEFAULT asks for an acknowledged write. onCharacteristicWrite passes its status
     * to native code through receiveOtaControl.
     */
    fun writeWithResponseOtaControl(data: ByteArray) {
        if (isOtaAvailable) {
            queue.enqueueOperation(CharacteristicWrite(
                this,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                apploaderServiceUuid,
                apploaderOtaControlUuid,
                data
            ))
            // Spins on the calling thread and returns only once queue.isEmpty() reports true.
            while(!queue.isEmpty()) { }
        }
    }

    /**
     * Same pattern as the control write, but aimed at the OTA data characteristic, and its status
     * comes back through receiveOtaData.
     */
    fun writeWithResponseOtaData(data: ByteArray) {
        if (isOtaAvailable) {
            queue.enqueueOperation(
                CharacteristicWrite(
                    this,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    apploaderServiceUuid,
                    apploaderOtaDataUuid,
                    data
                )
            )
            while(!queue.isEmpty()) { }
        }
    }

    /**
     * isLegacyHw is set during service discovery, so on legacy hardware the call does nothing.
     */
    fun requestRssi() {
        if (isLegacyHw)
            return
        queue.enqueueOperation(RssiRequest(
            this
        ))
    }

    /**
     * Shared by the public write methods and both callback objects. Every GATT callback below ends
     * its operation type here.
     */
    val queue = BleQueue()

    private val connectCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Log.d(LOG_TAG, "onConnectionStateChange status: $status newState: $newState")
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // servicesDiscovered and isLegacyHw are reset before discovery starts,
                            // so a reconnect does not keep the previous device's values. The OTA
                            // and LanviTo flags are recomputed in onServicesDiscovered.
                            this@BleInteractor.currentGatt = gatt
                            this@BleInteractor.servicesDiscovered = false
                            this@BleInteractor.isLegacyHw = false
                            this@BleInteractor.onConnected()
                            this@BleInteractor.currentGatt?.discoverServices()
                        }
                        // The GATT handle is closed here, but scanning is not restarted on this
                        // path.
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            this@BleInteractor.currentGatt = null
                            gatt?.close()
                            this@BleInteractor.onDisconnected()
                        }
                    }
                }
                else -> {
                    // Hack, signal the queue that it should continue operating.
                    if (this@BleInteractor.currentGatt == null)
                        // A null currentGatt here means a connection attempt failed rather than an
                        // established link dropping, so scanning resumes.
                        this@BleInteractor.restartScanning()
                    this@BleInteractor.currentGatt = null
                    gatt?.close()
                    // Both CONNECT and NATIVE_SIGNAL are ended, whichever operation was pending
                    // when the failure arrived.
                    queue.signalEndOfOperation(BleOperationType.CONNECT)
                    queue.signalEndOfOperation(BleOperationType.NATIVE_SIGNAL)
                    this@BleInteractor.onDisconnected()
                }
            }
        }

        // Builds the native discovery flags in order: SILABS_OTA if the apploader service exists,
        // HM_MODERN or HM_ENCAPSULATED, LEGACY_WORKAROUNDS, then finalizeDiscoveryFlags. If
        // enabling notifications fails, the method returns early, leaving servicesDiscovered
        // false, skipping finalization and sending no ready signal.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (gatt == null) {
                Log.e(LOG_TAG, "onServicesDiscovered but with null gatt... seems impossible.");
                return
            }
            Log.w(LOG_TAG, "Discovered ${gatt.services?.size ?: "null"} services for ${gatt.device?.address ?: "null"}")
            isModernCharacteristic = false
            val apploaderService = gatt.getService(apploaderServiceUuid)
            val hmService = gatt.getService(hmServiceUuid)
            isOtaAvailable = apploaderService != null
            if (isOtaAvailable)
                HmBluetoothJni.setDiscoveryFlags(DiscoveryFlags.SILABS_OTA.value)
            isLanviToAvailable = hmService != null
            if (isLanviToAvailable) {
                val hmServiceCharacteristic : BluetoothGattCharacteristic? = hmService.getCharacteristic(hmEncapsulatedCharUuid)
                val hmServiceModernCharacteristic : BluetoothGattCharacteristic? = hmService.getCharacteristic(hmModernCharUuid)
                // The modern characteristic wins when both exist. The encapsulated branch is taken
                // only when the modern one is absent.
                if (hmServiceModernCharacteristic != null) {
                    isModernCharacteristic = true
                    HmBluetoothJni.setDiscoveryFlags(DiscoveryFlags.HM_MODERN.value)
                    Log.i(LOG_TAG, "Using encapsulation-less characteristic")
                    if (!gatt.setCharacteristicNotification(hmServiceModernCharacteristic, true)) {
                        Log.e(LOG_TAG, "setCharacteristicNotification failed for ${hmServiceModernCharacteristic.uuid}")
                        return
                    }
                } else {
                    isModernCharacteristic = false
                    HmBluetoothJni.setDiscoveryFlags(DiscoveryFlags.HM_ENCAPSULATED.value)
                    Log.i(LOG_TAG, "Using encapsulated characteristic")
                    if (!gatt.setCharacteristicNotification(hmServiceCharacteristic!!, true)) {
                        Log.e(LOG_TAG, "setCharacteristicNotification failed for ${hmServiceCharacteristic.uuid}")
                        return
                    }
                }

                val hmHeaderHwCharacteristic : BluetoothGattCharacteristic? = hmService.getCharacteristic(oldHwCharacteristicUuid)
                isLegacyHw = hmHeaderHwCharacteristic != null
                if (isLegacyHw) {
                    HmBluetoothJni.setDiscoveryFlags(DiscoveryFlags.LEGACY_WORKAROUNDS.value)
                    Log.w(LOG_TAG, "Legacy HW characteristic found, setting flag!")
                }
                // setCharacteristicNotification only enables delivery on the Android side, and
                // this CCCD write asks the peripheral to send notifications.
                queue.enqueueOperation(
                    DescriptorWrite(
                        this@BleInteractor,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                        this@BleInteractor.hmServiceUuid,
                        if (this@BleInteractor.isModernCharacteristic) this@BleInteractor.hmModernCharUuid else this@BleInteractor.hmEncapsulatedCharUuid,
                        this@BleInteractor.cccdUuid
                    )
                )
            }
            servicesDiscovered = true
            // Non-legacy devices request an MTU of 250. Legacy ones get high connection priority
            // instead, and onMtuChanged then never fires for them.
            if (!isLegacyHw)
                queue.enqueueOperation(MtuRequest(this@BleInteractor, 250))
            else {
                queue.enqueueOperation(ConnectionPriorityRequest(
                    this@BleInteractor,
                    BluetoothGatt.CONNECTION_PRIORITY_HIGH
                ))
            }
            HmBluetoothJni.finalizeDiscoveryFlags()
            // The ready signal is enqueued after the descriptor write and the MTU or priority
            // request, so native code hears of readiness only after those queued operations.
            if (isOtaAvailable && !isLanviToAvailable) {
                queue.enqueueOperation(NativeBluetoothSignal(
                    this@BleInteractor,
                    HmBluetoothStatus.OTA_READY
                ))
            } else {
                queue.enqueueOperation(NativeBluetoothSignal(
                    this@BleInteractor,
                    HmBluetoothStatus.PERIPHERAL_READY
                ))
            }
        }

        // The boolean tells native code how to parse the bytes: true for encapsulated, false for
        // modern. Changes on any other characteristic are ignored.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            val uuid = characteristic?.uuid
            if (uuid == hmEncapsulatedCharUuid) {
                HmBluetoothJni.receiveData(characteristic!!.value, true)
            } else if (uuid == hmModernCharUuid) {
                HmBluetoothJni.receiveData(characteristic!!.value, false)
            }
        }

        // Little-endian encoding of the lowest `size` bytes of the number.
        private fun numberToByteArray(data: Number, size: Int = 4) : ByteArray {
            // Example: status 257 (0x101) with size 4 gives bytes 0x01, 0x01, 0x00, 0x00, and
            // GATT_SUCCESS gives four zero bytes.
            val bytes = ByteArray(size)
            for (i in bytes.indices) {
                bytes[i] = (data.toLong() shr (i * 8)).toByte()
            }
            return bytes
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            // Failed writes are logged but still reported to native code and still end the queue
            // operation.
            if (status != BluetoothGatt.GATT_SUCCESS)
                Log.e(LOG_TAG, "onCharacteristicWrite error: $status")
            if (characteristic?.uuid == apploaderOtaDataUuid) {
                HmBluetoothJni.receiveOtaData(numberToByteArray(status))
            } else if (characteristic?.uuid == apploaderOtaControlUuid) {
                HmBluetoothJni.receiveOtaControl(numberToByteArray(status))
            }
            queue.signalEndOfOperation(BleOperationType.CHARACTERISTIC_WRITE)
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            Log.i(LOG_TAG, "onMtuChanged: $status $mtu")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                HmBluetoothJni.setCurrentMtu(mtu)
            }
            // Signalled even on failure, so the queue moves on and native code keeps its previous
            // MTU.
            queue.signalEndOfOperation(BleOperationType.MTU_REQUEST)
        }

        override fun onDescriptorRead(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            queue.signalEndOfOperation(BleOperationType.DESCRIPTOR_READ)
        }

        // The write status is not checked, so a failed CCCD write still lets the queue proceed to
        // the MTU request.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            queue.signalEndOfOperation(BleOperationType.DESCRIPTOR_WRITE)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                Log.e(LOG_TAG, "onReadRemoteRssi: ${status}");
            // The value is forwarded whatever the status, after logging any non-success code.
            HmBluetoothJni.sendRssi(rssi)
            queue.signalEndOfOperation(BleOperationType.RSSI_REQUEST)
        }
    }

    /**
     * Discovery flags are reset here, before discoverServices is called in the connection
     * callback, so onServicesDiscovered builds them from a clean state.
     */
    private fun onConnected() {
        currentGatt?.let {
            HmBluetoothJni.sendBluetoothName(it.device.name)
        }
        queue.signalEndOfOperation(BleOperationType.CONNECT)
        HmBluetoothJni.resetDiscoveryFlags()
        HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.PERIPHERAL_CONNECTED)
    }

    /**
     * Discovery flags are reset so that the next connection's discovery does not inherit this
     * device's flags.
     */
    private fun onDisconnected() {
        queue.signalEndOfOperation(BleOperationType.DISCONNECT)
        HmBluetoothJni.resetDiscoveryFlags()
        HmBluetoothJni.setConnectionStatus(HmBluetoothStatus.PERIPHERAL_DISCONNECTED)
    }

    private val scanCallback : ScanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Dual-mode and LE devices pass, while classic-only and unknown types are skipped even
            // if their names match.
            if (device.type != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.type != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                if (device.name != null) {
                    Log.i(LOG_TAG, "Found BLE device! Name: ${device.name}, address: ${device.address}")
                }

                // Each matching result enqueues another Connect until connect() stops the scan.
                if (deviceNames.contains(result.device.name)) {
                    queue.enqueueOperation(Connect(
                        this@BleInteractor,
                        result.device
                    ))
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            Log.d(LOG_TAG, "onBatchScanResults")
            if (results == null)
                return;
            for (result in results) {
                val device = result.device
                if (device.type != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.type != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                    if (device != null) {
                        Log.i(LOG_TAG, "Found BLE device! Name: ${device.name}, address: ${device.address}")
                    }
                    // Unlike onScanResult, the loop breaks at the first match, so a batch enqueues
                    // at most one Connect.
                    if (deviceNames.contains(result.device?.name)) {
                        queue.enqueueOperation(Connect(
                            this@BleInteractor,
                            result.device
                        ))
                        break
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the scanner list first means a later restart is not blocked by the
            // already-scanning check.
            stopScanning()
            when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> {
                    Log.e(LOG_TAG, "Scan failed with code SCAN_FAILED_ALREADY_STARTED $errorCode")
                }
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                    Log.e(LOG_TAG, "Scan failed with code SCAN_FAILED_APPLICATION_REGISTRATION_FAILED $errorCode")
                    Log.i(LOG_TAG, "Restarting scan with delay")
                    // Only registration failures retry. With restartScanning's own 500 ms delay,
                    // the scan starts again about 1500 ms after the failure.
                    Handler(Looper.getMainLooper()).postDelayed({ restartScanning() } , 1000L)
                }
                SCAN_FAILED_FEATURE_UNSUPPORTED -> {
                    Log.e(LOG_TAG, "Scan failed with code SCAN_FAILED_FEATURE_UNSUPPORTED $errorCode")
                }
                SCAN_FAILED_INTERNAL_ERROR -> {
                    Log.e(LOG_TAG, "Scan failed with code SCAN_FAILED_INTERNAL_ERROR $errorCode")
                }
                else -> {
                    Log.e(LOG_TAG, "Scan failed with unknown code $errorCode")
                }
            }
        }
    }
}
