/*
 * Downloads an update APK in a foreground worker, resuming from a partial file with an HTTP Range
 * request, and publishes progress, ETA and state through Graph.prefs. Data streams into the part
 * file. The part file is checked for size and SHA-256, then renamed onto the target. Only after
 * that does a tap-to-install notification appear. Failures keep the partial file for resuming and
 * retry up to twice before giving up.
 */
package cn.elteren.recorder

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateDownloadWorker(c:Context,p:WorkerParameters):Worker(c,p){
 override fun doWork():Result{
  // Both url and sha are required. A bytes value of 0 means the size is unknown, so the size check
  // and the ETA are skipped or become meaningless. The part file sits beside the target so that
  // the later rename stays in the same directory.
  val url=inputData.getString("url")?:return Result.failure();val sha=inputData.getString("sha")?:return Result.failure();val bytes=inputData.getLong("bytes",0);val name=inputData.getString("name")?:"";val p=Graph.prefs;val part=File(AppUpdate.dir(applicationContext),"app-release.apk.part");val target=AppUpdate.apkFile(applicationContext);try{
   // An earlier run may already have produced a verified target, so the worker finishes without
   // touching the network.
   if(target.exists()&&sha256(target)==sha){saveState(p,"已下载待安装");return Result.success()}
   // A SHA-256 hex digest is 64 characters, so any other length refuses the download before
   // anything is fetched.
   if(sha.length!=64){saveState(p,"失败重试","未核实校验值，下载已阻止");return Result.failure()}
   // resume from the partial file when one exists
   Channels.create(applicationContext);setForegroundAsync(ForegroundInfo(311,NotificationCompat.Builder(applicationContext,Channels.UPDATES).setSmallIcon(R.drawable.ic_mic).setContentTitle("正在下载随身录音新版").setContentText("下载完成前可继续录音").setOngoing(true).build(),if(Build.VERSION.SDK_INT>=29)android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)).get();saveState(p,"下载中");val resume=part.length();val req=Request.Builder().url(url).apply{if(resume>0)header("Range","bytes=$resume-")}.build();val client=OkHttpClient.Builder().connectTimeout(30,TimeUnit.SECONDS).readTimeout(60,TimeUnit.SECONDS).build();client.newCall(req).execute().use{
      // A 416 means the stored offset is past the server's file, so the part file is dropped and
      // the next attempt starts from zero.
      if(it.code==416){part.delete();throw IOException("range")}
      if(!it.isSuccessful)error("http")
      // a 206 must continue exactly where the partial file ends; anything else restarts from zero
      val start=if(it.code==206)part.length().also{s->require(it.header("Content-Range")?.startsWith("bytes $s-")==true)}else{part.delete();0L};var done=start;val last=now();var t=0L;it.body!!.byteStream().use{ins->RandomAccessFile(part,"rw").use{o->o.seek(start);val b=ByteArray(65536);while(true){if(isStopped)return Result.success();if(!inputData.getBoolean("cellular",false)&&network(applicationContext)!="Wi-Fi")throw IOException("wifi");val n=ins.read(b);if(n<0)break;o.write(b,0,n);done+=n;if(now()-t>1000){t=now();val s=(done-start)*1000/maxOf(1,now()-last);p.edit().putLong("update_bytes",done).putLong("update_eta",if(s>0)(bytes-done)/s else -1).apply()} }; o.fd.sync()}}
    }
    // The size is checked only when a size was given. A mismatch goes to the catch block and the
    // retry path.
    if(bytes>0&&part.length()!=bytes)throw IllegalArgumentException("size")
    require(sha256(part)==sha){"checksum"}
    // The rename happens only after the checksum passes, so the target never holds unverified
    // bytes.
    if(target.exists())target.delete();require(part.renameTo(target))
    // commit() writes synchronously, so readers see the final byte count before the state changes.
    p.edit().putLong("update_bytes",bytes).commit();saveState(p,"已下载待安装");notifyReady(name);return Result.success()
   }catch(e:Throwable){if(isStopped)return Result.success()}
  // A part file that reached full size but still failed is deleted, because resuming would only
  // reread the same bad bytes. With runAttemptCount at 0 or 1 it retries, and at 2 it fails, for
  // three attempts in all.
  saveState(p,"失败重试","网络、空间或校验失败；保留断点，可重试");if(part.exists()&&bytes>0&&part.length()>=bytes)part.delete();return if(runAttemptCount<2)Result.retry() else Result.failure() }
 /**
  * The error string is always rewritten, so a success clears an older failure message.
  */
 private fun saveState(p:SharedPreferences,s:String,e:String = ""){p.edit().putString("update_state",s).putString("update_error",e).commit()}
 /**
  * The APK is exposed through a FileProvider content URI with a read grant, so the installer can
  * open it.
  */
 private fun notifyReady(name:String){val uri = FileProvider.getUriForFile(applicationContext,applicationContext.packageName+".fileprovider",AppUpdate.apkFile(applicationContext));val i=Intent(Intent.ACTION_VIEW).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION);val pi=PendingIntent.getActivity(applicationContext,0,i,PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE);Channels.create(applicationContext);applicationContext.getSystemService(NotificationManager::class.java).notify(312,NotificationCompat.Builder(applicationContext,Channels.UPDATES).setSmallIcon(R.drawable.ic_mic).setContentTitle("随身录音新版已下载").setContentText("v$name 已就绪，点此安装").setContentIntent(pi).setAutoCancel(true).build())}
}
