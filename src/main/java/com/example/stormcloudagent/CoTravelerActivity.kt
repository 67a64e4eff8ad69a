/*
 * Shows devices that keep turning up alongside the user across scans. Each scan published on
 * ScanBus goes to a SignatureTracker in the current Wi-Fi or Bluetooth mode. The rows it returns
 * replace the list, and each type:key pair not seen before triggers one vibration and beep.
 * Thresholds typed into three fields are saved in SharedPreferences, restored on creation, and
 * pushed into the tracker at load and on Apply. Start checks location and Bluetooth runtime
 * permissions first; if any are missing, launching the foreground ScanService waits until
 * onRequestPermissionsResult reports them all granted.
 */
package com.example.stormcloudagent

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Default surveillance-detection window for co-traveler logic.
 * Baseline tuning for Wi-Fi/BT co-traveler heuristics.
 */
private const val DEFAULT_SURV_WINDOW_SCANS = 20

/**
 * Co-Traveler screen.
 * Displays rolling co-travel candidates, scans for signals, and offers alerts.
 */
class CoTravelerActivity : ComponentActivity() {
  // --- UI ---
  lateinit var status: TextView
  private lateinit var recycler: RecyclerView
  private lateinit var rbWifi: RadioButton
  private lateinit var rbBT: RadioButton
  private lateinit var inputMinConsec: EditText
  private lateinit var inputMinMeters: EditText
  private lateinit var inputWindow: EditText
  private lateinit var btnApply: Button
  private lateinit var btnClose: Button
  private lateinit var btnStartScan: Button
  private lateinit var btnStopScan: Button
  lateinit var scanCount: TextView
  private lateinit var debugLog: TextView
  lateinit var adapter: CoTravelerAdapter

  // --- Scan config / state ---
  var mode: Mode = Mode.WIFI

  // Runtime threshold config is read/written to SharedPreferences (prefs) and re-applied live.
  private val prefs by lazy { getSharedPreferences("co_traveler_prefs", MODE_PRIVATE) }
  /**
   * Main-thread scope, so the scan collector can touch views directly; onDestroy cancels it.
   */
  private val scope = MainScope()

  // In-memory tracker & alert de-dup set for the current session.
  val tracker = SignatureTracker(3, 800.0, DEFAULT_SURV_WINDOW_SCANS, 3, 5 * 60_000L)
  /**
   * Entries have the form "type:key"; the set is cleared on every mode switch, so a device alerts
   * again after switching away and back.
   */
  val alerted = mutableSetOf<String>()  // remember which keys we've alerted this session
  /**
   * Formats scan timestamps as 24-hour wall-clock time for the status line; it is only used inside
   * the main-thread collector.
   */
  val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
  /**
   * Counts scans received since this activity was created; a mode switch does not reset it.
   */
  var scanCounter = 0
  /**
   * Set when Start is blocked on permissions and cleared only after a fully granted result, so a
   * later grant resumes the start.
   */
  private var pendingStartAfterPerms = false  // track if we were waiting on permission(s)

  // Lifecycle/UI init, mode switch, config set, service control, scan subscribe.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_co_traveler)

    // --- UI refs ---
    status = findViewById(R.id.status)
    recycler = findViewById(R.id.recycler)
    rbWifi = findViewById(R.id.rbWifi)
    rbBT = findViewById(R.id.rbBT)
    inputMinConsec = findViewById(R.id.inputMinConsec)
    inputMinMeters = findViewById(R.id.inputMinMeters)
    inputWindow = findViewById(R.id.inputWindow)
    btnApply = findViewById(R.id.btnApply)
    btnClose = findViewById(R.id.btnClose)
    btnStartScan = findViewById(R.id.btnStartScan)
    btnStopScan = findViewById(R.id.btnStopScan)
    scanCount = findViewById(R.id.scanCount)
    debugLog = findViewById(R.id.debugLog)

    // --- Load saved prefs (or defaults) ---
    mode = if ((prefs.getString("mode", "WIFI") ?: "WIFI") == "BT") Mode.BT else Mode.WIFI
    // The radio buttons are checked before their listeners are attached further down, so restoring
    // the saved mode does not write prefs, clear rows or log.
    rbWifi.isChecked = (mode == Mode.WIFI)
    rbBT.isChecked = (mode == Mode.BT)

    // These defaults match the values the tracker is constructed with: 3 scans, 800 m and the
    // default window.
    val savedMinConsec = prefs.getInt("minConsec", 3)
    val savedMinMeters = prefs.getInt("minMeters", 800)
    val savedWindow    = prefs.getInt("window", DEFAULT_SURV_WINDOW_SCANS)

    inputMinConsec.setText(savedMinConsec.toString())
    inputMinMeters.setText(savedMinMeters.toString())
    inputWindow.setText(savedWindow.toString())

    // The tracker reads back the fields just filled from prefs, so it starts with the saved
    // thresholds; a saved distance only ever comes back as a whole number of metres.
    tracker.updateThresholds(
      inputMinConsec.text.toString().toIntOrNull() ?: 3,
      inputMinMeters.text.toString().toDoubleOrNull() ?: 800.0,
      inputWindow.text.toString().toIntOrNull() ?: DEFAULT_SURV_WINDOW_SCANS
    )

    // --- Recycler setup ---
    adapter = CoTravelerAdapter()
    recycler.layoutManager = LinearLayoutManager(this)
    recycler.adapter = adapter

    // --- Mode selection ---
    rbWifi.setOnCheckedChangeListener { _, isChecked ->
      if (isChecked) {
        mode = Mode.WIFI
        prefs.edit().putString("mode", "WIFI").apply()
        // Only the displayed rows and the alert set are reset here; the tracker keeps its history
        // and the next scan is evaluated in the new mode.
        adapter.setRows(emptyList<CoTravelerRow>())
        alerted.clear()
        logStatus("[mode] Wi-Fi")
      }
    }
    rbBT.setOnCheckedChangeListener { _, isChecked ->
      if (isChecked) {
        mode = Mode.BT
        prefs.edit().putString("mode", "BT").apply()
        adapter.setRows(emptyList<CoTravelerRow>())
        alerted.clear()
        logStatus("[mode] Bluetooth")
      }
    }

    // --- Config apply ---
    btnApply.setOnClickListener {
      // Empty or non-numeric input falls back to the defaults, e.g. "abc" gives 3; numbers are
      // passed on without range checks.
      val minConsec = inputMinConsec.text.toString().toIntOrNull() ?: 3
      val minMeters = inputMinMeters.text.toString().toDoubleOrNull() ?: 800.0
      val win = inputWindow.text.toString().toIntOrNull() ?: DEFAULT_SURV_WINDOW_SCANS

      tracker.updateThresholds(minConsec, minMeters, win)
      // The distance is saved truncated: 850.7 is applied now as 850.7 but stored as 850, so the
      // next launch uses 850.0.
      prefs.edit()
        .putInt("minConsec", minConsec)
        .putInt("minMeters", minMeters.toInt())
        .putInt("window", win)
        .apply()

      Toast.makeText(this, "Applied thresholds", Toast.LENGTH_SHORT).show()
      logStatus("[cfg] minConsec=$minConsec minMeters=${minMeters.toInt()} window=$win")
    }

    // --- Close ---
    btnClose.setOnClickListener { finish() }

    // --- Start/Stop scanning ---
    btnStartScan.setOnClickListener {
      // A false result means a permission request is already in flight; the start resumes in
      // onRequestPermissionsResult.
      if (!ensureRuntimePermissions()) {
        logStatus("[perm] requesting runtime permissions\u2026")
        pendingStartAfterPerms = true
        return@setOnClickListener
      }
      logStatus("[svc] starting ScanService\u2026")
      startScanService()
    }
    btnStopScan.setOnClickListener {
      logStatus("[svc] stopping ScanService.")
      // Only the service is stopped; the collector keeps running, so any scans still published on
      // ScanBus keep updating the list.
      stopService(Intent(this, ScanService::class.java))
      status.text = "Scanning: OFF"
      Toast.makeText(this, "Scanning stopped", Toast.LENGTH_SHORT).show()
    }

    // --- Local scan listener ---
    scope.launch {
      status.text = "Listening for local scans\u2026"
      // collectLatest cancels an unfinished block when a newer scan arrives; this block contains
      // no suspension points.
      ScanBus.scans.collectLatest { scan ->
        val rows = tracker.onScan(scan, mode)
        adapter.setRows(rows)

        scanCounter += 1
        scanCount.text = "Scans received: $scanCounter"
        status.text = "Last scan: ${timeFmt.format(Date(scan.timestamp))} \u2022 ${rows.size} co-travelers"

        // "GPS" only when both latitude and longitude are present.
        val gps = if (scan.lat != null && scan.lon != null) "GPS" else "noGPS"
        logStatus("[scan#${scanCounter}] wifi=${scan.wifi.size} bt=${scan.bluetooth.size} $gps rows=${rows.size}")

        // Alert once per key, per session
        for (r in rows) {
          // The mode is part of the key, so a Wi-Fi and a Bluetooth row with the same key string
          // each alert once.
          val k = "${r.type}:${r.key}"
          if (!alerted.contains(k)) {
            alerted.add(k)
            // Every new key alerts on its own, so three new rows in one scan fire three
            // overlapping vibrations and beeps.
            alertOnce()
          }
        }
      }
    }
  }

  // Clean up scope to avoid leaks.
  override fun onDestroy() {
    super.onDestroy()
    // Only the collector stops here; the foreground service is not stopped by closing this screen.
    scope.cancel()
  }

  // Start the foreground ScanService and reflect state.
  private fun startScanService() {
    val svc = Intent(this, ScanService::class.java)
    // A service launched this way must promote itself to the foreground shortly after it starts,
    // or the system stops it.
    ContextCompat.startForegroundService(this, svc)
    status.text = "Scanning: ON \u2022 Listening for local scans\u2026"
    Toast.makeText(this, "Scanning started", Toast.LENGTH_SHORT).show()
    logStatus("[svc] foreground service started.")
  }

  // --- RecyclerView adapter ---
  inner class CoTravelerAdapter : RecyclerView.Adapter<CoTravelerVH>() {
    private var rows: List<CoTravelerRow> = emptyList()
    /**
     * Rebinds every visible row, since the tracker returns a whole new list on each scan.
     */
    fun setRows(newRows: List<CoTravelerRow>) { rows = newRows; notifyDataSetChanged() }
    override fun onCreateViewHolder(p: ViewGroup, vt: Int): CoTravelerVH {
      val v = LayoutInflater.from(p.context).inflate(R.layout.item_cotraveler, p, false)
      return CoTravelerVH(v)
    }
    override fun getItemCount() = rows.size
    override fun onBindViewHolder(h: CoTravelerVH, i: Int) { h.bind(rows[i]) }
  }

  inner class CoTravelerVH(v: View): RecyclerView.ViewHolder(v) {
    private val tvPrimary: TextView = v.findViewById(R.id.tvPrimary)
    private val tvDistance: TextView = v.findViewById(R.id.tvDistance)
    private val tvConsec: TextView = v.findViewById(R.id.tvConsec)
    private val tvLastSeen: TextView = v.findViewById(R.id.tvLastSeen)
    private val tvRssi: TextView = v.findViewById(R.id.tvRssi)

    fun bind(r: CoTravelerRow) {
      val primary = when (r.type) {
        Mode.WIFI -> "${r.key}  \u2022  ${r.oem}"
        Mode.BT   -> "${r.key}  \u2022  ${r.oem}"
      }
      tvPrimary.text = primary
      tvDistance.text = prettyMeters(r.traveledMeters)
      // Shows how many scans in a row the signal was seen, e.g. "×4 scans".
      tvConsec.text = "\u00d7${r.consecutive} scans"
      tvLastSeen.text = " \u2022 ${fmtHms(r.elapsedMs)}"
      // A row without an RSSI shows nothing rather than a placeholder.
      tvRssi.text = r.lastRSSI?.let { " \u2022 RSSI $it" } ?: ""
    }
  }

  // Trigger a short vibrate/tone when a new surveillance candidate appears.
  fun alertOnce() {
    try {
      // Failures are swallowed here so that a device without a vibrator still gets the tone below.
      val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
      v.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
    } catch (_: Exception) {}
    try {
      // Volume 80 on ToneGenerator's 0–100 scale, played on the notification stream.
      val gen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
      gen.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
      // Frees the generator's native audio resources once the 150 ms beep has played.
      Handler(Looper.getMainLooper()).postDelayed({ gen.release() }, 200)
    } catch (_: Exception) {}
  }

  // ---------- Logging helper ----------
  // Append a line to debugLog and auto-scroll to bottom.
  fun logStatus(msg: String) {
    // The log keeps only the newest eight lines; older ones are dropped on each append.
    val maxLines = 8
    val lines = (debugLog.text?.toString()?.lines() ?: emptyList()) + msg
    debugLog.text = lines.takeLast(maxLines).joinToString("\n")
    // Posted so that it runs after the new text is laid out; before the first layout pass, layout
    // is null and no scroll happens.
    debugLog.post {
      val layout = debugLog.layout ?: return@post
      // Scrolls by the text height minus the view height, e.g. 200 px of text in a 120 px view
      // scrolls by 80, and text that fits stays at 0.
      val scrollAmt = layout.getLineTop(debugLog.lineCount) - debugLog.height
      debugLog.scrollTo(0, if (scrollAmt > 0) scrollAmt else 0)
    }
  }

  // ---------- Robust Runtime Permissions ----------
  // Ensure all required runtime permissions are granted before scanning.
  private fun ensureRuntimePermissions(): Boolean {
    // The same four permissions are checked on every call; request code 1001 is matched in
    // onRequestPermissionsResult.
    val needed = mutableListOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT
    )
    // Only the permissions not yet granted are requested, so a partial earlier grant shortens the
    // dialog.
    val toAsk = needed.filter { checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
    return if (toAsk.isNotEmpty()) {
      requestPermissions(toAsk.toTypedArray(), 1001)
      false
    } else true
  }

  // Handle the permission result; if granted and we were blocked, start the scan service.
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == 1001) {
      // An interrupted request returns empty arrays, which grant nothing.
      val allGranted = grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }
      // After a denial the flag stays set, so the next Start press asks again and a later full
      // grant still starts the service.
      if (allGranted && pendingStartAfterPerms) {
        logStatus("[perm] granted, starting ScanService.")
        pendingStartAfterPerms = false
        startScanService()
      } else if (!allGranted) {
        logStatus("[perm] denied \u2014 cannot scan.")
        Toast.makeText(this, "Permissions required to scan", Toast.LENGTH_SHORT).show()
      }
    }
  }

  // ---------- Formatting helpers (local to Activity) ----------
  private fun fmtHms(ms: Long): String {
    // Whole seconds only, e.g. 3,725,000 ms gives 3725 s, shown as 01:02:05; hours do not wrap, so
    // 100 hours prints as 100.
    val total = (ms / 1000).toInt()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return String.format("%02d:%02d:%02d", h, m, s)
  }

  /**
   * The check comes before rounding: 999.6 shows as "1000 m", while 1234.0 becomes 12.34, rounds
   * to 12 and shows as "1.2 km".
   */
  private fun prettyMeters(m: Double): String =
    if (m >= 1000) "${(m / 1000.0 * 10).roundToInt() / 10.0} km" else "${m.roundToInt()} m"
}
