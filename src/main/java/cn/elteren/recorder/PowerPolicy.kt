/*
 * Reads the sticky battery broadcast for level, temperature and charging state, adds the platform
 * thermal status, and picks a power mode. The mode is stored in "power_mode", and each call starts
 * from the stored value, so leaving a state needs a lower threshold than entering it. restMs maps
 * a mode to a pause length.
 */
package cn.elteren.recorder

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.util.Log

object PowerPolicy {
    fun restMs(mode: String) = if (mode == "偏热") 500L else 120L
    fun battery(c: Context): Pair<Int,Boolean> { val i = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)); val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) ?: 100; val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100; val plugged = (i?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // Level is scaled to a percentage, for example level 50 of scale 200 gives 25.
        return level*100/scale to plugged }
    fun mode(c: Context): String {
        val i=c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)); val level=i?.getIntExtra(BatteryManager.EXTRA_LEVEL,100)?:100
        // The temperature extra is in tenths of a degree, so the default 250 reads as 25.0.
        val scale=i?.getIntExtra(BatteryManager.EXTRA_SCALE,100)?:100; val temp=(i?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,250)?:250)/10f
        val plugged=(i?.getIntExtra(BatteryManager.EXTRA_PLUGGED,0)?:0)!=0
        // Before API 29 the thermal status is 0 and only temperature counts.
        val pm=c.getSystemService(PowerManager::class.java); val thermal=if(Build.VERSION.SDK_INT>=29) pm.currentThermalStatus else 0
        val hot=temp>=42||thermal>=PowerManager.THERMAL_STATUS_SEVERE; val warm=temp>=40||thermal>=PowerManager.THERMAL_STATUS_MODERATE
        val p=Graph.prefs; val old=p.getString("power_mode","正常")!!; val next=when{
            // Leaving "过热" needs the temperature below 38 for 300000 ms, timed from "cool_since";
            // any hot reading resets that timer.
            hot->{p.edit().remove("cool_since").apply();"过热"}; old=="过热"&&temp<38->{val s=p.getLong("cool_since",now());if(!p.contains("cool_since"))p.edit().putLong("cool_since",s).apply();if(now()-s>=300_000)"正常" else "过热"}
            // Battery saving starts at 40% or lower and persists until the level rises above 50%,
            // so at 45% "省电" stays but "正常" does not change.
            old=="过热"&&temp<40->"偏热"; old=="过热"&&temp>=40->{p.edit().remove("cool_since").apply();"过热"}; warm->"偏热"; old=="偏热"->if(temp<38)"正常" else "偏热"; plugged->"正常"; else -> if(level*100/scale<=40||old=="省电"&&level*100/scale<=50)"省电" else "正常"
        }
        if (next!=old) Log.i("LocalMode", "mode=$next"); p.edit().putString("power_mode",next).apply(); return next
    }
}
